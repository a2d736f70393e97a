package com.pelnenix.bearing.client.eventguide.banner;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.Event;

import java.util.List;

/**
 * Rotates the selected event's banners: hands them out in turn and tells its delegate, every
 * ROTATION_MS while rotation runs, that the next one is due.
 */
public class BannerService extends Service {

    static final long ROTATION_MS = 8000;

    public class BannerServiceBinder extends Binder {
        public BannerService getService() {
            return BannerService.this;
        }
    }

    private final IBinder binder = new BannerServiceBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBannerServiceDelegate delegate;
    private int next;

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (delegate != null) {
                delegate.bannerTimerFired();
            }
            handler.postDelayed(this, ROTATION_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        pauseBannerRotation();
        delegate = null;
        return false;
    }

    public void setDelegate(IBannerServiceDelegate delegate) {
        this.delegate = delegate;
    }

    /** The banner after the last one handed out; null when the event has none. */
    public Banner getNextBanner() {
        List<Banner> banners = Event.getSelectedEvent() == null ? null : Banner.getViewableBanners();
        if (banners == null || banners.isEmpty()) {
            return null;
        }
        Banner banner = banners.get(next % banners.size());
        next = (next + 1) % banners.size();
        return banner;
    }

    public void resumeBannerRotation() {
        handler.removeCallbacks(timer);
        handler.postDelayed(timer, ROTATION_MS);
    }

    public void pauseBannerRotation() {
        handler.removeCallbacks(timer);
    }
}
