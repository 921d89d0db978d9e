/*
 * Lets listeners receive this subclass rather than the platform RadioGroup.
 * setOnCheckedChangeListener wraps the given listener in a platform one that passes on each change
 * with this group and the checked id.
 */
package com.lormebex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A radio group whose listener is told this group.
 */
public class RadioGroup extends android.widget.RadioGroup {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(RadioGroup group, int checkedId);
	}

	public RadioGroup(Context context) {
		super(context);
	}

	public RadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
		super.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(android.widget.RadioGroup group, int checkedId) {
				listener.onCheckedChanged(RadioGroup.this, checkedId);
			}
		});
	}
}
