/*
 * Carries one device contact from the picker to its caller inside an Intent. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, or unparceling reads them
 * misaligned. CREATOR connects the two.
 */
package com.zenrobex.crm.View.ContactPicker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactModel implements Parcelable {
    public long id;
    public String name="";
    public String note="";
    /**
     * A contacts content URI for the contact, which the picker's list loads as an image; it is not
     * image data.
     */
    public Uri profilePic;
    /**
     * The lists start empty, so the picker can add to them without null checks.
     */
    public ArrayList<String> mobile=new ArrayList<>();
    public ArrayList<String> telephone=new ArrayList<>();
    public ArrayList<String> email=new ArrayList<>();
    public ArrayList<String> website=new ArrayList<>();

    public ContactModel()
    {
    }

    protected ContactModel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        note = in.readString();
        profilePic = in.readParcelable(Uri.class.getClassLoader());
        mobile = in.createStringArrayList();
        telephone = in.createStringArrayList();
        email = in.createStringArrayList();
        website = in.createStringArrayList();
    }

    public static final Creator<ContactModel> CREATOR = new Creator<ContactModel>() {
        @Override
        public ContactModel createFromParcel(Parcel in) {
            return new ContactModel(in);
        }

        @Override
        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(note);
        dest.writeParcelable(profilePic, flags);
        dest.writeStringList(mobile);
        dest.writeStringList(telephone);
        dest.writeStringList(email);
        dest.writeStringList(website);
    }
}
