/*
 * Holds one payment method as ResponseParser.parsePayment builds it, and carries it between
 * screens as a Parcelable; PayFragment puts it in the arguments of the method's screen. The parcel
 * form writes the scalar fields, the ratios and the five related payments in one fixed order. Each
 * related payment is parcelled the same way in turn.
 */
package com.lormebex.sdk.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A payment method the server offers; ui names the screen that takes it. The linked, member,
 * billing, bank and cash payments are the related methods that screen leads on to.
 */
public class Payment implements Parcelable {
	public int id;
	public String ui;
	public String title;
	public String summary;
	public String currency;
	public String publicKey;
	public String merchantId;
	public String merchantKey;
	public List<Ratio> ratios = new ArrayList<Ratio>();
	public Payment linkedPayment;
	public Payment memberPayment;
	public Payment billingPayment;
	public Payment bankPayment;
	public Payment cashPayment;

	public Payment() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
	 * in one method without the other shifts every later read.
	 */
	private Payment(Parcel in) {
		id = in.readInt();
		ui = in.readString();
		title = in.readString();
		summary = in.readString();
		currency = in.readString();
		publicKey = in.readString();
		merchantId = in.readString();
		merchantKey = in.readString();
		// Fills the list made by the field initializer rather than replacing it.
		in.readTypedList(ratios, Ratio.CREATOR);
		linkedPayment = in.readParcelable(Payment.class.getClassLoader());
		memberPayment = in.readParcelable(Payment.class.getClassLoader());
		billingPayment = in.readParcelable(Payment.class.getClassLoader());
		bankPayment = in.readParcelable(Payment.class.getClassLoader());
		cashPayment = in.readParcelable(Payment.class.getClassLoader());
	}

	public String getTitle(Context context) {
		return title;
	}

	public String getSummary(Context context) {
		return summary;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(ui);
		out.writeString(title);
		out.writeString(summary);
		out.writeString(currency);
		out.writeString(publicKey);
		out.writeString(merchantId);
		out.writeString(merchantKey);
		out.writeTypedList(ratios);
		// writeParcelable accepts null, so a missing related payment reads back as null.
		out.writeParcelable(linkedPayment, flags);
		out.writeParcelable(memberPayment, flags);
		out.writeParcelable(billingPayment, flags);
		out.writeParcelable(bankPayment, flags);
		out.writeParcelable(cashPayment, flags);
	}

	public static final Creator<Payment> CREATOR = new Creator<Payment>() {
		@Override
		public Payment createFromParcel(Parcel in) {
			return new Payment(in);
		}

		@Override
		public Payment[] newArray(int size) {
			return new Payment[size];
		}
	};
}
