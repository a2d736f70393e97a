package com.pelnenix.bearing.client.eventguide.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.LoginPromptFragment;
import com.pelnenix.bearing.client.eventguide.eventextras.NavigationItemFragment;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.LockedContentService;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event guide's home screen, where opening an event ends: the launch area of the selected
 * event in the centre and, where the layout has one, the side drawer (and the login prompt for an event that
 * requires login, while the user is not signed in to it). Opening an event starts the
 * locked-content registry for it; while shown, the home asks the registry what is locked.
 */
public class EventGuideController extends GuideActivity implements LockedContentService.LockedContentVerifier {

    private LockedContentService lockedContent;
    private final ServiceConnection lockedContentConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            lockedContent = binder instanceof LockedContentService.LockedContentBinder
                    ? ((LockedContentService.LockedContentBinder) binder).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            lockedContent = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActiveEvent() == null) {
            backToAllEvents();
            return;
        }
        if (savedInstanceState == null) {
            exchangeFragmentByTag(new LaunchAreaFragment(), "centerFragment", R.id.content_frame);
            if (findViewById(R.id.drawer_container) != null) {
                exchangeFragmentByTag(new NavigationItemFragment(),
                        ApplicationDelegate.isTablet() ? "drawerFragmentTablet" : "drawerFragmentPhone", R.id.drawer_container);
            }
            startService(new Intent(this, LockedContentService.class).putExtra("event", getActiveEvent()));
            if (getActiveEvent().isLoginRequired() && !User.getInstance().isAuthenticatedInEvent(getActiveEvent().getOid())) {
                LoginPromptFragment prompt = new LoginPromptFragment();
                Bundle args = new Bundle();
                args.putString("event_oid", getActiveEvent().getOid());
                prompt.setArguments(args);
                prompt.show(getSupportFragmentManager(), LoginPromptFragment.TAG);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, LockedContentService.class), lockedContentConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(lockedContentConnection);
        lockedContent = null;
    }

    @Override
    public boolean isLocked(String key) throws LockedContentService.InitializationError {
        if (lockedContent == null) {
            throw new LockedContentService.InitializationError();
        }
        return lockedContent.isLocked(key);
    }
}
