package com.pelnenix.bearing.client.global.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Makes and fills the rows of one section of a RecyclerViewDataBindAdapter (positions within the section).
 */
public abstract class RecyclerViewDataBinder<VH extends RecyclerView.ViewHolder> {

    protected final RecyclerViewDataBindAdapter adapter;

    public RecyclerViewDataBinder(RecyclerViewDataBindAdapter adapter) {
        this.adapter = adapter;
    }

    public abstract VH newViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(VH holder, int position);

    public abstract int getItemCount();
}
