/*
 * Holds the personal and issue details of an identity document plus identifiers for up to three
 * scanned pages, and passes them between Android components as a Parcelable. The constructor turns
 * each null text field into an empty string and each null page identifier into "0", which the
 * hasPage methods read as "no page". writeToParcel and CREATOR keep the same ten-field order.
 * Reading back goes through the same constructor, so the null defaults apply again after a round
 * trip.
 */
package com.calsatra.lib.common;

import android.os.Parcel;
import android.os.Parcelable;

public class Passport implements Parcelable {

    private String mFirstName;

    private String mLastName;

    private String mMiddleName;

    private String mDocNumber;

    private String mIssuedBy;

    private String mIssuedWhen;

    private String mPage1ID;

    private String mPage2ID;

    private String mPage3ID;

    private String mDocType;

    public Passport(
        String firstName, 
        String lastName, 
        String middleName,
        String docNumber,
        String issuedBy,
        String issuedWhen,
        String page1ID,
        String page2ID,
        String page3ID,
        String docType) {

        // Replacing nulls here lets every getter and toString return field values without further
        // null checks.
        mFirstName = firstName == null ? "" : firstName;
        mLastName = lastName == null ? "" : lastName;
        mMiddleName = middleName == null ? "" : middleName;
        mDocNumber = docNumber == null ? "" : docNumber;
        mIssuedBy = issuedBy == null ? "" : issuedBy;
        mIssuedWhen = issuedWhen == null ? "" : issuedWhen;
        // Page identifiers default to "0" rather than "" because "0" is the value hasPage1/2/3
        // treat as absent; an empty identifier would count as a present page.
        mPage1ID = page1ID == null ? "0" : page1ID;
        mPage2ID = page2ID == null ? "0" : page2ID;
        mPage3ID = page3ID == null ? "0" : page3ID;
        mDocType = docType == null ? "" : docType;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public String getDocumentNumber() {
        return mDocNumber;
    }

    public String getIssuedBy() {
        return mIssuedBy;
    }

    public String getIssuedWhen() {
        return mIssuedWhen;
    }

    public String getDocumentType() {
        return mDocType;
    }

    /**
     * True for any identifier other than "0", compared ignoring case, so an identifier of "" or
     * "abc" counts as a present page.
     */
    public boolean hasPage1() {
        return mPage1ID != null && !mPage1ID.equalsIgnoreCase("0");
    }

    public String getPage1ID() {
        return mPage1ID;
    }

    public boolean hasPage2() {
        return mPage2ID != null && !mPage2ID.equalsIgnoreCase("0");
    }

    public String getPage2ID() {
        return mPage2ID;
    }

    public boolean hasPage3() {
        return mPage3ID != null && !mPage3ID.equalsIgnoreCase("0");
    }

    public String getPage3ID() {
        return mPage3ID;
    }

    @Override
    public String toString() {
        // Leaves out the document type and page identifiers and keeps the separators even when
        // parts are empty; for example, first name "Ann" with every other field empty gives "Ann
        // # issued by:  @ ".
        return mFirstName +" "+ mMiddleName +" "+ mLastName +" #"+ mDocNumber +" issued by: "+ mIssuedBy +" @ "+ mIssuedWhen;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the ten fields in a fixed order that createFromParcel reads back one for one; adding,
     * removing or reordering a field on only one side shifts every later field.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mFirstName);
        out.writeString(mLastName);
        out.writeString(mMiddleName);
        out.writeString(mDocNumber);
        out.writeString(mIssuedBy);
        out.writeString(mIssuedWhen);
        out.writeString(mPage1ID);
        out.writeString(mPage2ID);
        out.writeString(mPage3ID);
        out.writeString(mDocType);
    }

    public static final Parcelable.Creator<Passport> CREATOR
        = new Parcelable.Creator<Passport>() {
            public Passport createFromParcel(Parcel in) {
                
                String firstName = in.readString();
                String lastName = in.readString();
                String middleName = in.readString();
                String docNumber = in.readString();
                String issuedBy = in.readString();
                String issuedWhen = in.readString();
                String page1ID = in.readString();
                String page2ID = in.readString();
                String page3ID = in.readString();
                String docType = in.readString();

                return new Passport(firstName, lastName, middleName, 
                    docNumber, issuedBy, issuedWhen, 
                    page1ID, page2ID, page3ID,
                    docType);
            }

            public Passport[] newArray(int size) {
                return new Passport[size];
            }
    };
}
