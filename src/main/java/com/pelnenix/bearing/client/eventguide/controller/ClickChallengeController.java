/*
 * Runs one photo submission for a click challenge: it reads the challenge URL from the launching
 * intent, copies four of its query parameters into fields, and shows a camera fragment followed by
 * a submission fragment. The fragments report back through the two callback interfaces. Choosing a
 * photo swaps in the submission fragment with the fields as arguments. Confirming with a network
 * returns the image path, challenge code and game short name with RESULT_OK and finishes.
 * Cancelling from the camera finishes with no result set.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.click.CameraHolderFragment;
import com.pelnenix.bearing.client.eventguide.click.ClickPhotoSubmissionFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

public class ClickChallengeController extends AppCompatActivity implements CameraHolderFragment.OnPhotoChosenCallback, ClickPhotoSubmissionFragment.OnPhotoSubmissionCallback, IScreenLockable, ManagedPermissionActivity {
    /**
     * Set only by setupChallengeInfoFromUrl; they stay null when the intent has no extras or the
     * URL lacks a parameter, and are then passed on as null.
     */
    private String challengeCode, challengeName, challengePoints, gameShortName;
    private PermissionManager permissionManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLockState();
        setContentView(R.layout.click_challenge);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
        }
        this.setTitle(R.string.submit_photo);

        // Get extra data from the intent.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setupChallengeInfoFromUrl(extras.getString("clickChallengeUrlKey"));
        }

        // On recreation the fragment manager restores whichever fragment was showing, including
        // the submission fragment and its back stack entry, so adding one here would stack a
        // second fragment.
        if (savedInstanceState == null) {
            // Only create the default fragment if Activity starts
            // and not because of rotation or some other configuration change.
            final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            Fragment fragment = new CameraHolderFragment();
            // Add the fragment to the 'fragment_container' view
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    private void setupChallengeInfoFromUrl(final String urlString) {
        // Example: a URL ending in "?challenge_code=c1&challenge_points=10" gives challengeCode
        // "c1" and challengePoints "10", with name and short name null; points stay a string and
        // are never parsed here.
        final Uri uri = Uri.parse(urlString);
        challengeName = uri.getQueryParameter("challenge_name");
        challengeCode = uri.getQueryParameter("challenge_code");
        challengePoints = uri.getQueryParameter("challenge_points");
        gameShortName = uri.getQueryParameter("game_short_name");
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    @Override
    public void onPhotoChose(final String selectedImagePath) {
        // The submission fragment gets the challenge fields only through these arguments, which
        // the framework saves with the fragment, so they survive a rotation even though this
        // activity's fields are not saved.
        final Bundle args = new Bundle();
        args.putString("challenge_code", challengeCode);
        args.putString("challenge_name", challengeName);
        args.putString("challenge_points", challengePoints);
        args.putString("game_short_name", gameShortName);
        args.putString("selected_image_path", selectedImagePath);

        final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        ClickPhotoSubmissionFragment newFragment = new ClickPhotoSubmissionFragment();
        newFragment.setArguments(args);

        // Add the fragment to the 'fragment_container' view
        transaction.replace(R.id.fragment_container, newFragment);
        // Add the transation to the backstack
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();
    }

    @Override
    public void onCancelPhotoChosen() {
        // No result is set, so the caller receives RESULT_CANCELED and ClickGameController hands
        // it to its superclass without uploading.
        this.finish();
    }

    @Override
    public void onClickSubmitPhoto(String imagePath) {
        // Return back to ClickGameController
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            // Without a network the activity stays open on the submission fragment, so the user
            // can dismiss the dialog and submit again.
            final AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArguments(R.string.universal_connection_failure,R.string.no_network_while_submit_photo, R.string.universal_dismiss);
            dialog.show(this.getSupportFragmentManager(), "dialog");
        } else {
            final Intent intent = new Intent();
            // These three extra names are the ones ClickGameController.submitPhoto reads;
            // challenge name and points are not returned.
            intent.putExtra("selectedImagePath", imagePath);
            intent.putExtra("challenge_code", challengeCode);
            intent.putExtra("game_short_name", gameShortName);
            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up is treated as Back: it pops to the camera fragment when the submission fragment
            // is shown, otherwise it closes the activity.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Created on first use and then reused, so permission results reach the same manager that
        // issued the request.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }
}
