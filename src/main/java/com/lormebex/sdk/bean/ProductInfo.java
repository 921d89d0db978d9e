package com.lormebex.sdk.bean;

import com.lormebex.sdk.adapter.OptionAdapter;

/**
 * A product of one factory of the billing catalogue.
 */
public class ProductInfo implements OptionAdapter.OptionData {
	public String productId;
	public String productName;
	public int price;

	/**
	 * The drop-down shows the product name; price is not shown.
	 */
	@Override
	public String getLabel() {
		return productName;
	}
}
