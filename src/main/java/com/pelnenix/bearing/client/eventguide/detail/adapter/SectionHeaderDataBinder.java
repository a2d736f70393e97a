package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;

/**
 * The title row of a section of a detail screen.
 */
public class SectionHeaderDataBinder extends SimpleTextDataBinder {

    public SectionHeaderDataBinder(RecyclerViewDataBindAdapter adapter, String title) {
        super(adapter, R.layout.view_section_header, R.id.view_section_header_title, title);
    }
}
