/*
 * Wraps one ad controller per load and turns its callbacks into calls on the interstitial
 * listener. It tracks two flags: loaded, set when the controller reports a loaded ad, and
 * displaying, set by show(). The expected order is setAdListener, then loadAd, then show after
 * onAdLoaded. A dismissal clears displaying and destroys the controller, so a new loadAd is needed
 * before the next show. Every listener call is skipped while no listener is set.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import com.facebook.ads.internal.AdController;
import com.facebook.ads.internal.AdControllerError;
import com.facebook.ads.internal.AdControllerListener;
import com.facebook.ads.internal.AdFormat;
import com.facebook.ads.internal.AdRequestType;
import com.facebook.ads.internal.util.AdFormats;

public class InterstitialAd implements Ad {
    /**
     * Request type handed to every controller this class creates.
     */
    private static final AdRequestType REQUEST_TYPE = AdRequestType.ADS;
    private final Context context;
    private final String placementId;
    private AdController controller;
    /**
     * True only between the controller's onAdLoaded callback and the next loadAd or successful
     * show.
     */
    private boolean loaded;
    /**
     * True from a successful show until the controller reports dismissal; while it is true, loadAd
     * throws.
     */
    private boolean displaying;
    private InterstitialAdListener adListener;
    private ImpressionListener impressionListener;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Loading clears the loaded flag and is refused while an ad is shown. Any previous controller is
     * destroyed and dropped, so only one is kept.
     */
    public void loadAd() {
        // Cleared before the displaying check, so even a refused load leaves isAdLoaded() false.
        this.loaded = false;
        if (this.displaying) {
            throw new IllegalStateException("InterstitialAd cannot be loaded while being displayed. Make sure your adapter calls adapterListener.onInterstitialDismissed().");
        } else {
            if (this.controller != null) {
                this.controller.destroy();
                this.controller = null;
            }

            AdFormat format = AdFormats.fromType(AdType.INTERSTITIAL);
            // A fresh controller for this placement in the interstitial format; the listener is
            // attached before its load starts, so no load callback arrives without it.
            controller = new AdController(this.context, this.placementId, format, AdType.INTERSTITIAL, REQUEST_TYPE, 1, true);
            this.controller.setListener(new AdControllerListener() {
                public void onAdLoaded() {
                    InterstitialAd.this.loaded = true;
                    if (InterstitialAd.this.adListener != null) {
                        InterstitialAd.this.adListener.onAdLoaded(InterstitialAd.this);
                    }

                }

                // Ignored: this class places no view, and showing goes through
                // controller.showAd().
                public void onAdViewReady(View view) {
                }

                // Errors are forwarded but leave loaded false, so a later show() reports
                // AD_NOT_LOADED.
                public void onError(AdControllerError error) {
                    if (InterstitialAd.this.adListener != null) {
                        InterstitialAd.this.adListener.onError(InterstitialAd.this, error.getAdError());
                    }

                }

                public void onAdClicked() {
                    if (InterstitialAd.this.adListener != null) {
                        InterstitialAd.this.adListener.onAdClicked(InterstitialAd.this);
                    }

                }

                public void onLoggingImpression() {
                    if (InterstitialAd.this.impressionListener != null) {
                        InterstitialAd.this.impressionListener.onLoggingImpression(InterstitialAd.this);
                    }

                    // This avoids notifying the same object twice when the ad listener is also the
                    // impression listener.
                    if (InterstitialAd.this.adListener instanceof ImpressionListener && InterstitialAd.this.adListener != InterstitialAd.this.impressionListener) {
                        ((ImpressionListener)InterstitialAd.this.adListener).onLoggingImpression(InterstitialAd.this);
                    }

                }

                public void onInterstitialDisplayed() {
                    if (InterstitialAd.this.adListener != null) {
                        InterstitialAd.this.adListener.onInterstitialDisplayed(InterstitialAd.this);
                    }

                }

                public void onInterstitialDismissed() {
                    // Dismissal clears the shown flag, which allows loadAd() to load again.
                    InterstitialAd.this.displaying = false;
                    if (InterstitialAd.this.controller != null) {
                        InterstitialAd.this.controller.destroy();
                        InterstitialAd.this.controller = null;
                    }

                    // The listener hears of the dismissal only after the flag and controller are
                    // reset, so it may call loadAd() from this callback without the displaying
                    // check throwing.
                    if (InterstitialAd.this.adListener != null) {
                        InterstitialAd.this.adListener.onInterstitialDismissed(InterstitialAd.this);
                    }

                }
            });
            this.controller.loadAd();
        }
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.adListener = listener;
    }

    /**
     * Releases the current controller; a second call, or one before any load, finds it null and
     * does nothing.
     */
    public void destroy() {
        if (this.controller != null) {
            this.controller.destroy();
            this.controller = null;
        }

    }

    public boolean isAdLoaded() {
        return this.loaded;
    }

    /**
     * Shows only a loaded ad, otherwise reports AdError.AD_NOT_LOADED to the ad listener and returns
     * false. A successful show clears the loaded flag, so each load can be shown once.
     */
    public boolean show() {
        boolean shown = false;
        if (!this.loaded) {
            if (this.adListener != null) {
                this.adListener.onError(this, AdError.AD_NOT_LOADED);
            }
        } else {
            this.controller.showAd();
            // Marks the ad as shown, so loadAd() throws until onInterstitialDismissed resets the
            // flag.
            this.displaying = true;
            this.loaded = false;
            shown = true;
        }

        return shown;
    }
}
