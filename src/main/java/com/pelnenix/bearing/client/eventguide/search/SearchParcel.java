/*
 * Keeps a screen's search text and expanded flag across re-creation by writing them to a Parcel as
 * a string followed by an int. The private constructor reads them back in the same order.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A screen's search state kept across re-creation: the text typed so far and whether the search
 * view is expanded.
 */
public class SearchParcel implements Parcelable {
    private String ongoingSearch;
    private boolean searchExpanded;

    public SearchParcel() {
    }

    private SearchParcel(Parcel in) {
        ongoingSearch = in.readString();
        // The reading order must match writeToParcel: the string comes first, then the flag, where
        // any non-zero int means expanded.
        searchExpanded = in.readInt() != 0;
    }

    /** The typed text; empty when there is none. */
    public CharSequence getOngoingSearch() {
        // A search never set reads as "", so callers need no null check.
        return ongoingSearch != null ? ongoingSearch : "";
    }

    public void setOngoingSearch(String ongoingSearch) {
        this.ongoingSearch = ongoingSearch;
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ongoingSearch);
        // The flag is stored as 1 for true and 0 for false.
        dest.writeInt(searchExpanded ? 1 : 0);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        public SearchParcel createFromParcel(Parcel in) {
            return new SearchParcel(in);
        }

        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
}
