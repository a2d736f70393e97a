package com.pelnenix.bearing.client.eventguide.controller;

/**
 * A screen whose orientation follows ScreenLocker's rule.
 */
public interface IScreenLockable {
    void updateLockState();
}
