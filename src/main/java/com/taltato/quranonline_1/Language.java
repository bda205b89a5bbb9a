/*
 * Immutable value that carries one language choice between activities as an intent extra.
 * LanguageActivity fills it from an option's code and two raw JSON resources, and later screens
 * parse its recitersJson.
 */
package com.taltato.quranonline_1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a language code plus two JSON texts, surasNamesJson and recitersJson, each the full JSON
 * read from a raw resource.
 */
public class Language implements Parcelable {

    private final String languageCode;
    private final String surasNamesJson;
    private final String recitersJson;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other would swap the values.
     */
    private Language(Parcel in) {
        languageCode = in.readString();
        surasNamesJson = in.readString();
        recitersJson = in.readString();
    }

    public Language(String languageCode, String surasNamesJson, String recitersJson) {
        this.languageCode = languageCode;
        this.surasNamesJson = surasNamesJson;
        this.recitersJson = recitersJson;
    }

    /**
     * Parcelable requires this field so the framework can rebuild instances through the private
     * Parcel constructor.
     */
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

    public String getSurasNamesJson() {
        return surasNamesJson;
    }

    public String getRecitersJson() {
        return recitersJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(languageCode);
        dest.writeString(surasNamesJson);
        dest.writeString(recitersJson);
    }
}
