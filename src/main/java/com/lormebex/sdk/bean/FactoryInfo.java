package com.lormebex.sdk.bean;

import com.lormebex.sdk.adapter.OptionAdapter;

/**
 * A card factory of the billing catalogue.
 */
public class FactoryInfo implements OptionAdapter.OptionData {
	public String id;
	public String name;

	/**
	 * The drop-down shows the factory name; id is not shown.
	 */
	@Override
	public String getLabel() {
		return name;
	}
}
