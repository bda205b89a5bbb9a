package com.taltato.quranonline_1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a language code plus two JSON texts. Despite their names, surasNamesUrl and recitersUrl
 * hold the full JSON read from raw resources, not URLs.
 */
public class Language implements Parcelable {

    private final String languageCode;
    private final String surasNamesUrl;
    private final String recitersUrl;

    /**
     * Reads fields in the same order writeToParcel writes them; changing the order on either side
     * scrambles the fields.
     */
    private Language(Parcel in) {
        languageCode = in.readString();
        surasNamesUrl = in.readString();
        recitersUrl = in.readString();
    }

    public Language(String languageCode, String surasNamesUrl, String recitersUrl) {
        this.languageCode = languageCode;
        this.surasNamesUrl = surasNamesUrl;
        this.recitersUrl = recitersUrl;
    }

    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };

    public String getLanguageCode() {
        return languageCode;
    }

    public String getSurasNamesUrl() {
        return surasNamesUrl;
    }

    public String getRecitersUrl() {
        return recitersUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(languageCode);
        dest.writeString(surasNamesUrl);
        dest.writeString(recitersUrl);
    }
}
