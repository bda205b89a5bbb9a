/*
 * Holds one sura's display name and audio URL, and makes it Parcelable so lists of suras can
 * travel in Intent extras. CREATOR rebuilds each instance through the Parcel constructor.
 */
package com.taltato.quranonline_1;

import android.os.Parcel;
import android.os.Parcelable;

public class Sura implements Parcelable {
    private String suraUrl;
    private String name;

    public static final Parcelable.Creator<Sura> CREATOR =
            new Parcelable.Creator<Sura>() {
                @Override
                public Sura createFromParcel(Parcel source) {
                    return new Sura(source);
                }

                @Override
                public Sura[] newArray(int size) {
                    return new Sura[size];
                }
            };

    /**
     * Reads the name and then the URL. This order must match writeToParcel, because Parcel fields
     * are read by position and a mismatch would swap the two strings.
     */
    public Sura(Parcel in) {
        this.name = in.readString();
        this.suraUrl = in.readString();
    }

    public Sura(String name, String url) {
        this.name = name;
        this.suraUrl = url;
    }

    public String getSuraUrl() {
        return suraUrl;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.suraUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
