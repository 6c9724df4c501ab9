/*
 * Carries one report filter condition, the values from one field, so it can be passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * order: UID as an int, then six strings.
 */
package com.garralin.crm.Module.Report;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportFilterCondition implements Parcelable {
    public int UID;
    public String ReportId;
    public String TableName;
    public String FieldName;
    public String Value1;
    public String Value2;
    public String Language;

    /**
     * Reads in exactly the order writeToParcel writes. Reordering either one alone would shift
     * every following value.
     */
    protected ReportFilterCondition(Parcel in) {
        UID = in.readInt();
        ReportId = in.readString();
        TableName = in.readString();
        FieldName = in.readString();
        Value1 = in.readString();
        Value2 = in.readString();
        Language = in.readString();
    }

    public ReportFilterCondition() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(UID);
        dest.writeString(ReportId);
        dest.writeString(TableName);
        dest.writeString(FieldName);
        dest.writeString(Value1);
        dest.writeString(Value2);
        dest.writeString(Language);
    }

    /**
     * Used by the Android framework to rebuild instances and arrays from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Creator<ReportFilterCondition> CREATOR = new Creator<ReportFilterCondition>() {
        @Override
        public ReportFilterCondition createFromParcel(Parcel in) {
            return new ReportFilterCondition(in);
        }

        @Override
        public ReportFilterCondition[] newArray(int size) {
            return new ReportFilterCondition[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
