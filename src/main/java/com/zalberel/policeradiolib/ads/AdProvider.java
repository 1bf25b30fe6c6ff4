package com.zalberel.policeradiolib.ads;

/**
 * An ad provider, created for an activity through LicenseManager.createProvider.
 */
public interface AdProvider {
}
