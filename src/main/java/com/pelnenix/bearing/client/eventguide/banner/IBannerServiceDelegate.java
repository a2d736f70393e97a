package com.pelnenix.bearing.client.eventguide.banner;

/**
 * Told by the BannerService when the next banner is due.
 */
public interface IBannerServiceDelegate {
    void bannerTimerFired();
}
