package com.pelnenix.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtility {

    /**
     * A condition on one element.
     */
    public interface Predicate<T> {
        boolean evaluate(T object);
    }

    private CollectionUtility() {
    }

    /**
     * Returns a new collection of the elements that satisfy the predicate, in their order. The
     * given collection is left as it is; null gives an empty result.
     */
    public static <T> Collection<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
        Collection<T> result = new ArrayList<>();
        if (collection == null) {
            return result;
        }
        for (T item : collection) {
            if (predicate.evaluate(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
