/*
 * Carries one amount of a payment through parcels and labels it in OptionAdapter lists.
 */
package com.lormebex.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormebex.sdk.adapter.OptionAdapter;

/**
 * One amount a payment offers: what it costs and how much of the game's goods it buys.
 */
public class Ratio implements Parcelable, OptionAdapter.OptionData {
	public float amount;
	public String unit;
	public int quantity;
	public String name;
	public String productId;

	public Ratio() {
	}

	/**
	 * Uses the same field order as writeToParcel, so both must change together.
	 */
	private Ratio(Parcel in) {
		amount = in.readFloat();
		unit = in.readString();
		quantity = in.readInt();
		name = in.readString();
		productId = in.readString();
	}

	@Override
	public String getLabel() {
		// A float prints with its decimal part, so amount 10 with unit " USD" gives "10.0 USD".
		return amount + unit;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(amount);
		out.writeString(unit);
		out.writeInt(quantity);
		out.writeString(name);
		out.writeString(productId);
	}

	public static final Creator<Ratio> CREATOR = new Creator<Ratio>() {
		@Override
		public Ratio createFromParcel(Parcel in) {
			return new Ratio(in);
		}

		@Override
		public Ratio[] newArray(int size) {
			return new Ratio[size];
		}
	};
}
