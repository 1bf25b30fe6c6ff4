package com.zalberel.policeradiolib.c;

/**
 * An ad provider, created for an activity through LicenseManager.createProvider.
 */
public interface AdProvider {
}
