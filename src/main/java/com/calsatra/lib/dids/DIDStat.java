/*
 * Holds one call-detail record for a DID: the parties, timing, duration, result cause, price,
 * tariff, currency, tariff-plan name and a rating. It passes the record between Android components
 * as a Parcelable. The constructor takes all nineteen values as text and parses duration, cause
 * and rating as ints and price and tariff as floats. writeToParcel turns these back into text in
 * the same order, so createFromParcel can feed them through the same constructor. The formatting
 * methods use a dollar style for USD and a named-currency style for other currencies.
 */
package com.calsatra.lib.dids;

import android.os.Parcel;
import android.os.Parcelable;

public class DIDStat implements Parcelable {

    /**
     * A closed set of three shared instances; the private constructor prevents new ones, so
     * callers compare with == against IN, OUT and UNKNOWN.
     */
    public static class Direction {
        public static final Direction IN = new Direction();
        public static final Direction OUT = new Direction();
        public static final Direction UNKNOWN = new Direction();

        private Direction() {}
    }

    private String mUsername;
    private String mID;
    private String mDirection;
    private String mCall;
    private String mAnswerTime;
    private String mWaitTime;
    private String mAni;
    private String mDID;
    private String mDnis;
    private int mDuration;
    private int mCause;
    private String mCauseDesc;
    private float mPrice;
    private float mTariff;
    private String mCrcy;
    private String mCrcyName;
    private String mTplanName;
    private int mCallRating;
    private String mCallRatingDesc;

    public DIDStat(
        String username, String id, String direction, String call,
        String answer_time, String wait_time, String ani, String did,
        String dnis, String duration, String cause, String cause_desc,
        String price, String tariff, String crcy, String crcy_nm, String tplan_nm,
        String call_rating, String call_rating_desc) {
        this.mUsername             = username;
        this.mID                   = id;
        this.mDirection            = direction;
        this.mCall                 = call;
        this.mAnswerTime           = answer_time;
        this.mWaitTime             = wait_time;
        this.mAni                  = ani;
        this.mDID                  = did;
        this.mDnis                 = dnis;
        // Duration, cause, price, tariff and rating must be valid number text. Null or malformed
        // text makes the parse throw, including when a record is rebuilt from a parcel.
        this.mDuration             = Integer.parseInt(duration);
        this.mCause                = Integer.parseInt(cause);
        this.mCauseDesc            = cause_desc;
        this.mPrice                = Float.parseFloat(price);
        this.mTariff               = Float.parseFloat(tariff);
        // The currency code becomes "" when null, so the equalsIgnoreCase calls in the format
        // methods need no null check; the rating description gets the same default.
        this.mCrcy                 = crcy != null ? crcy : "";
        this.mCrcyName             = crcy_nm;
        this.mTplanName            = tplan_nm;
        this.mCallRating           = Integer.parseInt(call_rating);
        this.mCallRatingDesc       = call_rating_desc != null ? call_rating_desc : "";
    }

    public int getCause() {
        return mCause;
    }

    public String getCauseDescription() {
        return mCauseDesc;
    }

    public String getFormattedPrice() {
        // USD shows a dollar sign and four decimals; other currencies show two decimals and the
        // currency name. For example, price 1.5 gives "$1.5000" in USD and "1.50 EUR" when the
        // name is EUR.
        return mCrcy.equalsIgnoreCase("USD") ? String.format("$%.4f", mPrice) : String.format("%.2f %s", mPrice, mCrcyName);
    }

    /**
     * The caller's suffix is appended right after the amount or currency name, and a null suffix
     * becomes empty; for example, tariff 0.02 in USD with "/min" gives "$0.0200/min".
     */
    public String getFormattedTariff(String durationStr) {
        String _durationStr = durationStr != null ? durationStr : "";
        return mCrcy.equalsIgnoreCase("USD") ? String.format("$%.4f%s", mTariff, _durationStr) : String.format("%.2f %s%s", mTariff, mCrcyName, _durationStr);
    }

    public String getTariffPlanName() { return mTplanName; }

    public int getCallRating() { return mCallRating; }

    public String getCallRatingDescription() { return mCallRatingDesc; }

    public String getUsername() {
        return mUsername;
    }

    public String getID() {
        return mID;
    }

    public Direction getDirection() {
        // Matches the stored text ignoring case, so "in" and "IN" both give IN, and any other text
        // gives UNKNOWN.
        return mDirection.equalsIgnoreCase("IN") ? Direction.IN : mDirection.equalsIgnoreCase("OUT") ? Direction.OUT : Direction.UNKNOWN;
    }

    public String getCall() {
        return mCall;
    }

    public String getAnswerTime() {
        return mAnswerTime;
    }

    public String getWaitTime() {
        return mWaitTime;
    }

    public String getAni() {
        return mAni;
    }

    public String getDID() {
        return mDID;
    }

    public String getDnis() {
        return mDnis;
    }

    public int getDuration() {
        return mDuration;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * This field order must match the reads in createFromParcel exactly. Numbers go out as text,
     * for example duration 65 as "65", and Float.toString keeps price and tariff unchanged when
     * they are parsed back.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUsername);
        out.writeString(mID);
        out.writeString(mDirection);
        out.writeString(mCall);
        out.writeString(mAnswerTime);
        out.writeString(mWaitTime);
        out.writeString(mAni);
        out.writeString(mDID);
        out.writeString(mDnis);
        out.writeString(Integer.toString(mDuration));
        out.writeString(Integer.toString(mCause));
        out.writeString(mCauseDesc);
        out.writeString(Float.toString(mPrice));
        out.writeString(Float.toString(mTariff));
        // The currency code cannot be null here because the constructor set a default, but the
        // currency name, plan name and other text fields may be written as null.
        out.writeString(mCrcy);
        out.writeString(mCrcyName);
        out.writeString(mTplanName);
        out.writeString(Integer.toString(mCallRating));
        out.writeString(mCallRatingDesc);
    }

    // this is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator<DIDStat> CREATOR = new Parcelable.Creator<DIDStat>() {
        public DIDStat createFromParcel(Parcel parcel) {

            String username             = parcel.readString();
            String id                   = parcel.readString();
            String direction            = parcel.readString();
            String call                 = parcel.readString();
            String answer_time          = parcel.readString();
            String wait_time            = parcel.readString();
            String ani                  = parcel.readString();
            String did                  = parcel.readString();
            String dnis                 = parcel.readString();
            String duration             = parcel.readString();
            String cause                = parcel.readString();
            String cause_desc           = parcel.readString();
            String price                = parcel.readString();
            String tariff               = parcel.readString();
            String crcy                 = parcel.readString();
            String crcy_nm              = parcel.readString();
            String tplan_nm             = parcel.readString();
            String call_rating          = parcel.readString();
            String call_rating_desc     = parcel.readString();

            return new DIDStat(
                username, id, direction, call, answer_time, wait_time,
                ani, did, dnis, duration,
                cause, cause_desc, price, tariff, crcy, crcy_nm, tplan_nm,
                call_rating, call_rating_desc);
        }

        public DIDStat[] newArray(int size) {
            return new DIDStat[size];
        }

    };
}
