/*
 * A custom layout that shows the current choice in a text field and, when tapped, opens a popup
 * list of options just below itself. The popup, adapter and arrow icon are all wired once in init.
 * setOptions fills the list, tapping opens it and flips the arrow up, and picking a row updates
 * the label, closes the popup and reports the row index to any registered listener.
 */
package com.lormebex.sdk.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormebex.sdk.bean.FactoryInfo;
import com.lormebex.sdk.adapter.OptionAdapter;
import com.lormebex.sdk.util.ResourceUtil;

import java.util.List;

public class DropSelectView extends RelativeLayout {
	private TextView tvSelected;
	private ImageView arrow;
	private PopupWindow choiceWin;
	private OptionAdapter choiceAdapter;
	private OnOptionSelectedListener mOptionSelectedListener;

	public DropSelectView(Context context) {
		super(context);
		init();
	}

	public DropSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DropSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Every constructor calls this, so inflation, popup wiring and the click handler are set up
	 * however the view is created.
	 */
	private void init() {

		inflate(getContext(), ResourceUtil.getLayoutId(getContext(), "drop_select"), this);
		tvSelected = (TextView) findViewById(ResourceUtil.getId(getContext(), "tv_selected"));
		arrow = (ImageView) findViewById(ResourceUtil.getId(getContext(), "arrow"));

		ListView lv = new ListView(getContext());
		// getWidth is still zero here because the view has not been laid out, so the width is set
		// again on each opening.
		choiceWin = new PopupWindow(lv, getWidth(), LayoutParams.WRAP_CONTENT);

		choiceAdapter = new OptionAdapter(getContext());
		lv.setAdapter(choiceAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FactoryInfo data = (FactoryInfo) parent.getAdapter().getItem(position);
				tvSelected.setText(data.getLabel());
				// Dismissing here also runs the dismiss listener below, which turns the arrow back
				// down.
				choiceWin.dismiss();
				
				if (mOptionSelectedListener != null) {
					mOptionSelectedListener.OnOptionItemSelected(position);
				}
			}
		});

		choiceWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				arrow.setImageResource(ResourceUtil.getDrawableId(getContext(),
						"ic_arrow_down"));
			}
		});

		// A non-null background, with the focusable and outside-touch flags, lets a tap outside
		// the popup close it.
		choiceWin.setBackgroundDrawable(new BitmapDrawable());
		choiceWin.setFocusable(true);
		choiceWin.setOutsideTouchable(true);

		setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				choiceWin.setWidth(getWidth());
				choiceWin.showAsDropDown(DropSelectView.this);
				arrow.setImageResource(ResourceUtil.getDrawableId(getContext(),
						"ic_arrow_up"));
			}
		});
	}

	/**
	 * The first element's label is shown at once, so options must hold at least one element or
	 * get(0) throws.
	 */
	public void setOptions(List options) {
		choiceAdapter.setItems(options);
		choiceAdapter.notifyDataSetChanged();
		
		OptionAdapter.OptionData data = (OptionAdapter.OptionData) options.get(0);
		tvSelected.setText(data.getLabel());
	}

	public void setOnOptionSelectedListener(OnOptionSelectedListener lis) {
		mOptionSelectedListener = lis;
	}

	public interface OnOptionSelectedListener {
		void OnOptionItemSelected(int position);
	}
}
