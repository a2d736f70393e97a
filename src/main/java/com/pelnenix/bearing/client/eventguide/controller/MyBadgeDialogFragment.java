/*
 * Shows the user's badge in a dialog. A signed-in user sees an avatar, name, job title,
 * organization and QR code; anyone else sees placeholder text and a themed log-in button.
 * onCreateView removes the dialog title and background and tints the card, and onStart sizes the
 * window, loads the avatar and chooses one of the two paths. For a signed-in user the badge JSON
 * comes from MyBadgeCache, keyed by the user's ident. bindBadge fills in the text and loads the QR
 * image, and it falls back to loadHelpText when the load is refused or fails.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.zenlavo.oss.android.util.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBadgeDialogFragment extends DialogFragment {
    private ImageView avatar;
    private TextView userName;
    private TextView userTitle;
    private TextView userOrganization;
    private ImageView qrCode;
    private TextView helpText;
    private View logInButtonFrame;
    private Button logInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before the dialog's content view is set, and DialogFragment sets
        // that content only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With a transparent window background, only the inflated layout's own background is
        // drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View viewLayout = inflater.inflate(R.layout.my_badge_dialog_layout, container, false);
        View backgroundLayout = viewLayout.findViewById(R.id.my_badge_background);
        TextView myBadgeTitle = viewLayout.findViewById(R.id.my_badge_title);
        avatar = viewLayout.findViewById(R.id.user_avatar);
        userName = viewLayout.findViewById(R.id.user_name);
        userTitle = viewLayout.findViewById(R.id.user_title);
        userOrganization = viewLayout.findViewById(R.id.user_organization);
        qrCode = viewLayout.findViewById(R.id.qr_code);
        helpText = viewLayout.findViewById(R.id.help_text);
        logInButtonFrame = viewLayout.findViewById(R.id.log_in_button_frame);
        logInButton = viewLayout.findViewById(R.id.log_in_button);

        int nightModeTextColor = getResources().getColor(R.color.nav_bar_text);
        int nightModeColor = getResources().getColor(R.color.nav_bar_background);

        myBadgeTitle.setTextColor(nightModeTextColor);
        helpText.setTextColor(nightModeTextColor);
        // SRC_ATOP keeps the background drawable's shape and alpha but replaces its color with the
        // nav bar background color.
        backgroundLayout.getBackground().setColorFilter(nightModeColor, PorterDuff.Mode.SRC_ATOP);

        return viewLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Sizes the dialog window to its content.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);

        // The avatar is loaded on every start, whether or not the user is signed in.
        String imageUrl = User.getInstance().getUserIcon().getAssetUrl();
        ImageLoader.loadImage(avatar, imageUrl);

        if (AuthenticationHelper.isAuthenticated()) {
            logInButtonFrame.setVisibility(View.GONE);
            helpText.setVisibility(View.GONE);
            qrCode.setVisibility(View.VISIBLE);
            displayMyBadge();
        } else {
            bindBadgeUnauthenticated();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The badge screen holds nothing but this dialog.
        if (getActivity() instanceof MyBadgeActivity) {
            getActivity().finish();
        }
    }

    //region myBadge view renderer
    private void displayMyBadge() {
        MyBadgeCache myBadgeCache = new MyBadgeCache();
        JSONObject badgeInfo = myBadgeCache.getBadgeInfo(User.getInstance().getIdent());

        bindBadge(badgeInfo);
    }

    /**
     * Shows the log-in prompt in place of the badge. The button sends the host activity to the
     * login page, and the fields show placeholder strings.
     */
    void bindBadgeUnauthenticated() {
        qrCode.setVisibility(View.GONE);
        helpText.setVisibility(View.VISIBLE);
        logInButtonFrame.setVisibility(View.VISIBLE);

        userName.setText(R.string.my_badge_your_name_text);
        userTitle.setText(R.string.my_badge_title_text);
        userOrganization.setText(R.string.my_badge_company_text);

        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);
            }
        });

        themeLoginButton();
    }

    private void themeLoginButton() {
        // Theming needs the host's action bar colors, so under any other host the button keeps its
        // layout styling.
        if (!(getActivity() instanceof AViewController)) {
            return;
        }
        int actionBarTitleColor = getResources().getColor(((AViewController) getActivity()).getActionBarTitleColor());
        int actionBarBackgroundColor = getResources().getColor(((AViewController) getActivity()).getActionBarBackgroundColor());

        logInButtonFrame.getBackground().setColorFilter(actionBarTitleColor, PorterDuff.Mode.SRC_ATOP);

        StateListDrawable loginBtnDrawable = new StateListDrawable();
        // Each shape is loaded and mutated separately, so setting one color changes neither the
        // other shape nor any other user of the resource.
        GradientDrawable loginBtnPressedBackground = (GradientDrawable) getResources().getDrawable(R.drawable.my_badge_log_in_button_shape);
        loginBtnPressedBackground.mutate();
        loginBtnPressedBackground.setColor(actionBarTitleColor);
        GradientDrawable loginBtnDefBackground = (GradientDrawable) getResources().getDrawable(R.drawable.my_badge_log_in_button_shape);
        loginBtnDefBackground.mutate();
        loginBtnDefBackground.setColor(actionBarBackgroundColor);
        // StateListDrawable uses the first state set that matches, and the empty set matches
        // everything, so the pressed entry must come first.
        loginBtnDrawable.addState(new int[]{android.R.attr.state_pressed}, loginBtnPressedBackground);
        loginBtnDrawable.addState(new int[]{}, loginBtnDefBackground);
        logInButton.setBackground(loginBtnDrawable);

        // The text colors are the inverse of the backgrounds. When pressed, the text takes the
        // background color over a title-colored fill; by default it takes the title color over a
        // background-colored fill.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},  // pressed
                new int[]{},                              // default
        };
        int[] textColors = new int[]{
                actionBarBackgroundColor,
                actionBarTitleColor
        };
        ColorStateList loginBtnTextStateList = new ColorStateList(states, textColors);
        logInButton.setTextColor(loginBtnTextStateList);
    }

    /**
     * Expects badge.details and badge.qrcode.url. If any of these is missing, a JSONException is
     * logged and binding stops partway, which leaves the remaining fields as they were.
     */
    void bindBadge(JSONObject badgeInfo) {
        try {
            JSONObject badgeJSON = badgeInfo.getJSONObject("badge");
            JSONObject detailsJSON = badgeJSON.getJSONObject("details");

            // isNull is true for both an absent key and a JSON null, and either case shows an
            // empty string.
            userName.setText(detailsJSON.isNull("name") ? "" : detailsJSON.getString("name"));
            userTitle.setText(detailsJSON.isNull("job_title") ? "" : detailsJSON.getString("job_title"));
            userOrganization.setText(detailsJSON.isNull("organization_name") ? "" : detailsJSON.getString("organization_name"));

            JSONObject qrCodeJSON = badgeJSON.getJSONObject("qrcode");
            String imageUrl = qrCodeJSON.getString("url");

            //The QR code image may fail to load; show the help text in that case
            ImageLoader.Options opts = new ImageLoader.Options() {
                {
                    // The failure callback is posted to the main thread before it touches views.
                    // Returning false from both callbacks leaves Glide's default handling in
                    // place.
                    listener = new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            ThreadUtil.runOnMainThread(() -> {
                                loadHelpText();
                            });
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    };
                }
            };

            // When the loader refuses the request, the help text is shown at once. When it
            // accepts, the QR code is shown, but a later load failure still switches to the help
            // text through the listener.
            if (ImageLoader.loadImageWithDefaultHeaders(qrCode, imageUrl, opts)) {
                qrCode.setVisibility(View.VISIBLE);
                helpText.setVisibility(View.GONE);
            } else {
                loadHelpText();
            }

        } catch (JSONException ex) {
            CCLogger.error(MyBadgeDialogFragment.class, "bindBadge", "JSONException: " + ex.getMessage());
        }
    }

    /**
     * Used for both a refused load and a failed load; the QR view is hidden and replaced by the
     * not-loaded message.
     */
    void loadHelpText() {
        qrCode.setVisibility(View.GONE);
        helpText.setVisibility(View.VISIBLE);
        helpText.setText(R.string.my_badge_not_loaded_help_text);
    }
    //endregion
}
