/*
 * Describes one DID entry: its number, status, line count, place, connection and charge times, and
 * a fee with its currency, and passes it between Android components as a Parcelable. The
 * constructor takes every value as text and parses status, line count and fee. writeToParcel
 * writes these values back as text, so createFromParcel can reuse the same constructor.
 */
package com.calsatra.lib.dids;

import android.os.Parcel;
import android.os.Parcelable;

public class DIDInfo implements Parcelable {

    private String mDID;
    private int mDIDStatus;
    private int mLineCount;
    private String mPlace;
    private String mConnected;
    private String mWhenCharge;
    private float mFeeVal;
    private String mFeeCrcy;

    public DIDInfo(String did, String status, String lineCount,
               String place, String connected, String whenCharge, String fee, String feeCrcy) {
        mDID            = did;
        // Status and line count must be decimal integer text; anything else, including null, makes
        // the constructor throw, and no object is built.
        mDIDStatus      = Integer.parseInt(status);
        mLineCount      = Integer.parseInt(lineCount);
        mPlace          = place;
        mConnected      = connected;
        mWhenCharge     = whenCharge;
        // A null fee counts as zero, which isFree reports as free.
        mFeeVal         = fee != null ? Float.parseFloat(fee) : 0.0f;
        mFeeCrcy        = feeCrcy;
    }

    public String getDID() {
        return mDID;
    }

    public int getStatus() {
        return mDIDStatus;
    }

    public int getLineCount() { return mLineCount; }

    public String getWhenConnected() {
        return mConnected;
    }

    public String getPlace() {
        return mPlace;
    }

    public String getWhenCharge() {
        return mWhenCharge != null ? mWhenCharge : "";
    }

    public String getPrice() {
        // Uses two decimals and appends the currency when there is one; for example, fee 5 with
        // "USD" gives "5.00 USD". Formatting follows the default locale, so the decimal separator
        // can be a comma.
        return mFeeCrcy != null ? String.format("%.2f %s", mFeeVal, mFeeCrcy) : String.format("%.2f", mFeeVal);
    }

    /**
     * Compares against a small threshold instead of testing for exactly zero, so a parsed fee of
     * zero counts as free, and so does a negative fee.
     */
    public boolean isFree() { return mFeeVal < 0.00001; }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDID);
        out.writeString(Integer.toString(mDIDStatus));
        out.writeString(Integer.toString(mLineCount));
        out.writeString(mPlace);
        out.writeString(mConnected);
        // Null charge time and currency are written as empty strings. After a round trip the
        // currency is therefore "", and getPrice gives "5.00 " rather than "5.00".
        out.writeString(mWhenCharge != null ? mWhenCharge : "");
        out.writeString(Float.toString(mFeeVal));
        out.writeString(mFeeCrcy != null ? mFeeCrcy : "");
    }

    // this is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator<DIDInfo> CREATOR = new Parcelable.Creator<DIDInfo>() {
        public DIDInfo createFromParcel(Parcel parcel) {

            String did      = parcel.readString();
            String status   = parcel.readString();
            String line_cnt = parcel.readString();
            String place    = parcel.readString();
            String connect  = parcel.readString();
            String wcharge  = parcel.readString();
            String fee      = parcel.readString();
            String crcy     = parcel.readString();

            return new DIDInfo(did, status, line_cnt, place, connect, wcharge, fee, crcy);
        }

        public DIDInfo[] newArray(int size) {
            return new DIDInfo[size];
        }
    };

}
