/*
 * A Parcelable pair of plural type and oid that looks up its display name in the event database
 * when asked. getName maps the type to a table through CompassItem.TableNameProvider, reads at
 * most one row by oid and uses "name" or the first and last names, falling back to the localized
 * unknown string. The parcel holds only the two strings, type first.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.List;

/**
 * The entity of the event that a feed post was shared from, by its plural type and oid; its name
 * comes from the event's database.
 */
public class ParsedEntity implements Parcelable {

    private final String objectTypePlural;
    private final String oid;

    public ParsedEntity(String objectTypePlural, String oid) {
        this.objectTypePlural = objectTypePlural;
        this.oid = oid;
    }

    private ParsedEntity(Parcel in) {
        // Java evaluates the arguments left to right, so the type is read before the oid, in the
        // order writeToParcel writes them.
        this(in.readString(), in.readString());
    }

    /** The entity's name; "unknown" when it isn't in the event; null with no type or oid. */
    public String getName() {
        if (TextUtils.isEmpty(objectTypePlural) || TextUtils.isEmpty(oid)) {
            return null;
        }
        // A type with no provider skips the query and ends with the unknown string.
        CompassItem.TableNameProvider table = CompassItem.TableNameProvider.providerFor(objectTypePlural);
        String name = null;
        if (table != null) {
            try {
                // The table name comes from the provider and is joined into the SQL, while the oid
                // is bound as an argument; the limit of 1 reads a single row.
                List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(
                        "SELECT * FROM " + table.getPluralForm() + " WHERE oid = ?", new String[]{oid},
                        DBContext.DBContextType.EVENT, 1);
                if (!rows.isEmpty()) {
                    ContentValues row = rows.get(0);
                    // Rows with no "name" column are read as people: first "Ann" and last "Lee"
                    // give "Ann Lee", and trim removes the space when one part is empty.
                    name = row.containsKey("name") ? row.getAsString("name")
                            : (row.getAsString("first_name") + " " + row.getAsString("last_name")).trim();
                }
            } catch (SQLiteException e) {
                // A failed query, such as one on a missing table, is treated like a missing row.
                name = null;
            }
        }
        // Null and empty names both become the localized unknown string.
        return TextUtils.isEmpty(name) ? ApplicationDelegate.getContext().getString(R.string.unknown) : name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectTypePlural);
        dest.writeString(oid);
    }

    public static final Parcelable.Creator<ParsedEntity> CREATOR = new Parcelable.Creator<ParsedEntity>() {
        public ParsedEntity createFromParcel(Parcel in) {
            return new ParsedEntity(in);
        }

        public ParsedEntity[] newArray(int size) {
            return new ParsedEntity[size];
        }
    };
}
