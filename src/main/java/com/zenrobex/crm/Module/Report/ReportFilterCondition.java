/*
 * Holds one report filter condition, namely the field's table and name, its two values, the report
 * id, a UID and the user's language, as getCondition produces it. It can be written to an Android
 * Parcel and rebuilt from one through CREATOR.
 */
package com.zenrobex.crm.Module.Report;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportFilterCondition implements Parcelable {
    //<editor-fold desc="Public Variables">
    public int UID;
    public String ReportId;
    public String TableName;
    public String FieldName;
    public String Value1;
    public String Value2;
    public String Language;
    //</editor-fold>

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

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR so Android can rebuild single instances and arrays
     * of them.
     */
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
}
