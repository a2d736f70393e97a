/*
 * Shows one fixed string in one row: the given layout is inflated and the string is put into the
 * view with the given id. SectionHeaderDataBinder uses it for section titles.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * One row of text: a layout and the id of its text view.
 */
public class SimpleTextDataBinder extends RecyclerViewDataBinder<RecyclerView.ViewHolder> {
    private final int layout;
    private final int textViewId;
    private final String text;

    /**
     * layout and textViewId are resource ids; the layout must contain a TextView with that id, or
     * binding fails on the cast or the null lookup.
     */
    public SimpleTextDataBinder(RecyclerViewDataBindAdapter adapter, int layout, int textViewId, String text) {
        super(adapter);
        this.layout = layout;
        this.textViewId = textViewId;
        this.text = text;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(textViewId)).setText(text);
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
