package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;

/**
 * Something the user asked for that a RequestHandler carries out, perhaps after a dialog: the
 * dialog's answer (a DialogInterface.BUTTON_ value) is kept with the request.
 */
public abstract class Request implements Parcelable {
    private static final String TAG = Request.class.getSimpleName();

    private int dialogResponse;

    protected Request() {
    }

    protected Request(Parcel in) {
        dialogResponse = in.readInt();
    }

    public boolean hasDialogResponded() {
        return dialogResponse != 0;
    }

    public int getDialogResponse() {
        return dialogResponse;
    }

    public void setDialogResponse(int dialogResponse) {
        this.dialogResponse = dialogResponse;
    }

    /** The user gave the request up; its answer is forgotten. */
    public void onRequestCancelled() {
        CCLogger.debug(TAG, getClass().getSimpleName() + " cancelled");
        dialogResponse = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dialogResponse);
    }
}
