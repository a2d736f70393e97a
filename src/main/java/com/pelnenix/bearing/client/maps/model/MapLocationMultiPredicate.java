package com.pelnenix.bearing.client.maps.model;

import com.pelnenix.bearing.client.maps.model.location.VMapLocation;
import com.pelnenix.util.CollectionUtility;

import java.util.Locale;

/**
 * Matches a map row when any of the terms is its location's or item's oid, or is found in the
 * item's or location's name (ignoring case).
 */
public class MapLocationMultiPredicate implements CollectionUtility.Predicate<VMapLocation> {
    private final String[] terms;

    public MapLocationMultiPredicate(String[] terms) {
        this.terms = terms;
    }

    @Override
    public boolean evaluate(VMapLocation location) {
        for (String term : terms) {
            if (term == null) {
                continue;
            }
            String text = term.toLowerCase(Locale.getDefault());
            if (term.equals(location.getLocationOid()) || term.equals(location.getEntityRecordOid())
                    || contains(location.getEntityName(), text) || contains(location.getLocationName(), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String name, String text) {
        return name != null && name.toLowerCase(Locale.getDefault()).contains(text);
    }
}
