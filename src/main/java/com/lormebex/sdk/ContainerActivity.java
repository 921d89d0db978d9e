/*
 * Hosts a single fragment screen under a title bar made of back, cancel, title and logo views.
 * onCreate reads the requested action type from the intent and passes it to a SignChoiceFragment
 * as its "actionType" argument. The fragment can then change the bar through the public setters.
 * Back navigation pops the fragment back stack first and uses the default handling once that stack
 * is empty, while cancel finishes the activity at once.
 */
package com.lormebex.sdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormebex.sdk.a.web.SignChoiceFragment;
import com.lormebex.sdk.util.ResourceUtil;

public class ContainerActivity extends FragmentActivity {
	private ImageView backButton;
	private ImageView cancelButton;
	private TextView titleView;
	private ImageView logoView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GumpSDK.startLogin fills this extra with the saved login type. A missing extra gives -1,
		// which is the same value GumpPreference.getLoginType returns when nothing is saved.
		int actionType = getIntent().getIntExtra("action_type", -1);
		showActionFragment(actionType);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed while fragments remain on the back stack, so it steps back
		// through screens. With an empty stack the default key handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
				return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
	}
	/**
	 * These setters use views that initViews binds, so they work only after onCreate has run
	 * showActionFragment.
	 */
	public void setBackVisibility(int visibility) {
		backButton.setVisibility(visibility);
	}

	public void setCancelVisibility(int visibility) {
		cancelButton.setVisibility(visibility);
	}

	public void setLogoVisibility(int visibility) {
		logoView.setVisibility(visibility);
	}
	public void setLogoImage(int id) {
		logoView.setImageResource(id);
	}
	public void setTitleText(String title) {
		titleView.setText(title);
	} 
	private void showActionFragment(int type) {
		initViews();
		// The first screen has nothing to go back to, so the back arrow starts hidden. INVISIBLE
		// still keeps its space in the bar, where GONE would not.
		setBackVisibility(View.INVISIBLE);
		SignChoiceFragment actionFragment = new SignChoiceFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("actionType", type);
		actionFragment.setArguments(bundle);
		// After a recreation the restored fragments are shown again, so nothing is added.
		if (getSupportFragmentManager().findFragmentById(ResourceUtil.getId(this, "container")) == null) {
			getSupportFragmentManager().beginTransaction().add(ResourceUtil.getId(this, "container"), actionFragment).commit();
		}
	}

	/**
	 * The layout and views are looked up by name through ResourceUtil. Every setter and click
	 * listener depends on this binding.
	 */
	private void initViews() {
		setContentView(ResourceUtil.getLayoutId(ContainerActivity.this, "container"));
		backButton = (ImageView) findViewById(ResourceUtil.getId(ContainerActivity.this, "btn_back"));
		cancelButton = (ImageView) findViewById(ResourceUtil.getId(ContainerActivity.this, "btn_cancel"));
		titleView = (TextView) findViewById(ResourceUtil.getId(this, "title"));
		logoView = (ImageView) findViewById(ResourceUtil.getId(this, "log"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSupportFragmentManager().popBackStack();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

}
