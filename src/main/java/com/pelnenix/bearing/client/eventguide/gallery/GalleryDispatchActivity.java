/*
 * Picks and installs the one gallery fragment for this screen. It reads a gallery mode from the
 * launch extras and builds a grid fragment for GRID or a detail fragment otherwise. That fragment
 * gets the extras merged with the launch URL's query parameters, plus the extras again under a
 * nested key.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.Hashtable;

public class GalleryDispatchActivity extends AppCompatActivity {
    public final static GalleryMode DEFAULT_MODE = GalleryMode.DETAIL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_no_toolbar_base_activity);

        // On recreation the fragment manager has already restored the tagged fragment with its own
        // arguments, so returning here keeps it instead of replacing it with a fresh instance
        // built from the intent.
        if (getSupportFragmentManager().findFragmentByTag("centerFragment") != null) {
            return;
        }

        // A link opened without extras brings only its query parameters.
        Bundle arguments = (getIntent().getExtras() != null) ? getIntent().getExtras() : new Bundle();
        GalleryMode mode = GalleryMode.fromString(arguments.getString("galleryMode"));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment center;
        // A null mode from fromString falls back to DEFAULT_MODE, so only an explicit GRID value
        // selects the grid fragment.
        if (mode == null) {
            mode = DEFAULT_MODE;
        }

        if (GalleryMode.GRID == mode) {
            center = new GalleryGridFragment();
        }
        else {
            center = new GalleryDetailFragment();
        }

        // Query parameters are written after the extras were read, so a parameter with the same
        // key as an extra overwrites it in the fragment's arguments.
        Hashtable<String, String> params = NavigatorUrl.parseQueryParameters(getIntent().getDataString());

        //Include all the query parameters from the URL
        for (String key : params.keySet()) {
            arguments.putString(key, params.get(key));
        }

        //Add original intent extras to extraData
        arguments.putBundle("com.pelnenix.extraData", getIntent().getExtras());
        center.setArguments(arguments);
        transaction.replace(R.id.container, center, "centerFragment").commit();
    }
}
