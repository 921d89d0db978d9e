/*
 * Feeds a drop-down list from a list of options, showing each option's getLabel in the label view
 * of the option_item layout.
 */
package com.lormebex.sdk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormebex.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a drop-down list, one label per option.
 */
public class OptionAdapter extends BaseAdapter {

	public interface OptionData {
		String getLabel();
	}

	private final Context context;
	/**
	 * Raw list: getView casts every row to OptionData, so each item must implement it, as
	 * FactoryInfo, ProductInfo and Ratio do.
	 */
	private List items = new ArrayList();

	public OptionAdapter(Context context) {
		this.context = context;
	}

	public OptionAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Replaces the list without notifying observers, so a list already on screen redraws only
	 * after notifyDataSetChanged.
	 */
	public void setItems(List items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and only its text is reset.
		View view = convertView != null ? convertView
				: View.inflate(context, ResourceUtil.getLayoutId(context, "option_item"), null);
		TextView label = (TextView) view.findViewById(ResourceUtil.getId(context, "label"));
		label.setText(((OptionData) items.get(position)).getLabel());
		return view;
	}
}
