/*
 * Immutable holder for one reciter's name, server, rewaya and suras strings. Being Parcelable lets
 * it travel as the RECITER intent extra to SurasActivity.
 */
package com.taltato.quranonline_1;

import android.os.Parcel;
import android.os.Parcelable;

public class Reciter implements Parcelable {

    private final String name;
    private final String server;
    private final String rewaya;

    private final String suras;

    /**
     * The field order here must match writeToParcel exactly, or the values come back swapped.
     */
    private Reciter(Parcel in) {
        name = in.readString();
        server = in.readString();
        rewaya = in.readString();
        suras = in.readString();
    }

    /**
     * Callers pass the values in the order they read the keys "name", "Server", "rewaya", "count"
     * and "suras" from each JSON entry.
     */
    public Reciter(String name, String server, String rewaya, String count, String suras) {

        this.name = name;
        this.server = server;
        this.rewaya = rewaya;
        this.suras = suras;
    }

    public static final Creator<Reciter> CREATOR = new Creator<Reciter>() {
        @Override
        public Reciter createFromParcel(Parcel in) {
            return new Reciter(in);
        }

        @Override
        public Reciter[] newArray(int size) {
            return new Reciter[size];
        }
    };

    public String getName() {
        return name;
    }


    public String getServer() {
        return server;
    }

    public String getRewaya() {
        return rewaya;
    }

    public String getSuras() {
        return suras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the four fields in the same order the private constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(server);
        dest.writeString(rewaya);
        dest.writeString(suras);
    }
}
