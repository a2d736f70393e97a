/*
 * Lays the binders' sections end to end in one list. A global position becomes a binder index,
 * which serves as the view type, and a position within that binder, both found by subtracting the
 * section sizes in order.
 */
package com.pelnenix.bearing.client.global.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of its binders one after another, in the order they were added.
 */
public class RecyclerViewListBindAdapter extends RecyclerViewDataBindAdapter {

    private final List<RecyclerViewDataBinder> binders = new ArrayList<>();

    public void addAllBinder(List<RecyclerViewDataBinder> binders) {
        this.binders.addAll(binders);
        // Refreshes the whole list, since new sections can shift every position after them.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerViewDataBinder binder : binders) {
            count += binder.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (int i = 0; i < binders.size(); i++) {
            // For sections of sizes 2 and 3, position 3 gives 3-2=1, which is not negative, then
            // 1-3=-2, so the view type is 1.
            position -= binders.get(i).getItemCount();
            if (position < 0) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException("no row " + position);
    }

    @Override
    public RecyclerViewDataBinder getDataBinder(int viewType) {
        return binders.get(viewType);
    }

    @Override
    public int getBinderPosition(int position) {
        int viewType = getItemViewType(position);
        for (int i = 0; i < viewType; i++) {
            // With sizes 2 and 3, position 3 has view type 1 and becomes 3-2=1, the second row of
            // the second section.
            position -= binders.get(i).getItemCount();
        }
        return position;
    }
}
