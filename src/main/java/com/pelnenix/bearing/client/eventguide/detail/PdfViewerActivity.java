/*
 * Shows a PdfViewerFragment in R.id.container under the tag "centerFragment", reusing the detail
 * screen's layout, and passes it the intent's navigation arguments unchanged.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.fragment.PdfViewerFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * The document viewer, opened by "nx://pdfViewer" (the event's documents page) or
 * "nx://pdfViewer?pdfWebviewUrl=<url of a document>".
 */
public class PdfViewerActivity extends BaseToolbarActivity {

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_detail_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restored fragment manager already holds the viewer; adding another would stack two.
        if (savedInstanceState != null) {
            return;
        }
        // Whatever query parameters the URL carries reach the fragment through this bundle.
        Bundle args = NavigatorUrl.arguments(getIntent());
        Fragment fragment = new PdfViewerFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "centerFragment").commit();
    }
}
