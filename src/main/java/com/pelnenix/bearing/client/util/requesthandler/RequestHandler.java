package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;

/**
 * Carries out a Request. Handlers are Parcelable so a dialog can keep the one its buttons call;
 * a handler keeps no state of its own.
 */
public abstract class RequestHandler implements Parcelable {

    public abstract void executeRequest(Request request);

    protected void readFromParcel(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
