package com.pelnenix.bearing.client.global.controller;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The orientation a screen was built in, kept across re-creation and brought up to date with the new one.
 */
public class RotationState implements Parcelable {
    private int orientation;

    public RotationState(Configuration configuration) {
        orientation = configuration.orientation;
    }

    private RotationState(Parcel in) {
        orientation = in.readInt();
    }

    /** Called on the restored state with the configuration of the new screen. */
    public void onCreateFromParcel(Configuration configuration) {
        orientation = configuration.orientation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(orientation);
    }

    public static final Creator<RotationState> CREATOR = new Creator<RotationState>() {
        public RotationState createFromParcel(Parcel in) {
            return new RotationState(in);
        }

        public RotationState[] newArray(int size) {
            return new RotationState[size];
        }
    };
}
