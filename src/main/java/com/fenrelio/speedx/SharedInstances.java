/*
 * Holds one static FullscreenAds instance shared across the app; it is never instantiated.
 */
package com.fenrelio.speedx;

/**
 * Shared instances.
 */
final class SharedInstances
{
    public static final FullscreenAds fullscreenAds = new FullscreenAds();

    private SharedInstances()
    {
    }
}
