package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

/**
 * A list model: its items, loading (a page at a time while it has more) and the delegates told of
 * each load.
 *
 * @param <T> what the model holds
 */
public abstract class Model<T> implements IModel {

    private final List<IModelDelegate> delegates = new ArrayList<>();

    public abstract int getCount();

    public abstract Object getItem(int i);

    public abstract void loadWithMore(boolean isPagination);

    public abstract boolean hasMore();

    public void addDelegate(IModelDelegate delegate) {
        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    public void removeDelegate(IModelDelegate delegate) {
        delegates.remove(delegate);
    }

    public void didStartLoad() {
        for (IModelDelegate delegate : new ArrayList<>(delegates)) {
            delegate.modelDidStartLoad(this);
        }
    }

    public void didFinishLoad() {
        for (IModelDelegate delegate : new ArrayList<>(delegates)) {
            delegate.modelDidFinishLoad(this);
        }
    }

    /** Tells the delegates that the load they wait for is given up (its result may still come). */
    public void cancel() {
        for (IModelDelegate delegate : new ArrayList<>(delegates)) {
            delegate.modelDidCancelLoad(this);
        }
    }

    /** The model's delegates are not kept in a parcel. */
    protected void readFromParcel(Parcel parcel) {
    }

    public void writeToParcel(Parcel dest, int flags) {
    }
}
