package com.facebook.ads;

import android.content.Context;
import android.view.View;

import com.facebook.ads.a.b_2;
import com.facebook.ads.a.c_2;
import com.facebook.ads.a.d_2;
import com.facebook.ads.a.f_2;

public class g implements a_2 {
    private static final d_2 a = d_2.ADS;
    private final Context b_3;
    private final String c;
    private com.facebook.ads.a.i d;
    private boolean e_3;
    private boolean f;
    private h g_3;
    private f h_3;

    public g(Context context, String id) {
        this.b_3 = context;
        this.c = id;
    }

    /**
     * Loading clears the loaded flag and is refused while an ad is shown. Any previous d gets c()
     * and is dropped, so only one is kept.
     */
    public void a() {
        this.e_3 = false;
        if (this.f) {
            throw new IllegalStateException("InterstitialAd cannot be loaded while being displayed. Make sure your adapter calls adapterListener.onInterstitialDismissed().");
        } else {
            if (this.d != null) {
                this.d.c();
                this.d = null;
            }

            e type = e.INTERSTITIAL;
            f_2 format = com.facebook.ads.a.g.h.a(e.INTERSTITIAL);
            d = new com.facebook.ads.a.i(this.b_3, this.c, format, type, a, 1, true);
            this.d.a(new b_2() {
                public void a() {
                    g.this.e_3 = true;
                    if (g.this.g_3 != null) {
                        g.this.g_3.onAdLoaded(g.this);
                    }

                }

                public void a(View view) {
                }

                public void a(c_2 error) {
                    if (g.this.g_3 != null) {
                        g.this.g_3.onError(g.this, error.b());
                    }

                }

                public void b() {
                    if (g.this.g_3 != null) {
                        g.this.g_3.onAdClicked(g.this);
                    }

                }

                public void c() {
                    if (g.this.h_3 != null) {
                        g.this.h_3.a(g.this);
                    }

                    // This avoids notifying the same object twice when g_3 is also h_3.
                    if (g.this.g_3 instanceof f && g.this.g_3 != g.this.h_3) {
                        ((f)g.this.g_3).a(g.this);
                    }

                }

                public void d() {
                    if (g.this.g_3 != null) {
                        g.this.g_3.onInterstitialDisplayed(g.this);
                    }

                }

                public void e() {
                    // Dismissal clears the shown flag, which allows a() to load again.
                    g.this.f = false;
                    if (g.this.d != null) {
                        g.this.d.c();
                        g.this.d = null;
                    }

                    if (g.this.g_3 != null) {
                        g.this.g_3.onInterstitialDismissed(g.this);
                    }

                }
            });
            this.d.a();
        }
    }

    public void a(h listener) {
        this.g_3 = listener;
    }

    public void b() {
        if (this.d != null) {
            this.d.c();
            this.d = null;
        }

    }

    public boolean c() {
        return this.e_3;
    }

    /**
     * Shows only a loaded ad, otherwise reports b.e to g_3 and returns false. A successful show
     * clears the loaded flag, so each load can be shown once.
     */
    public boolean d() {
        boolean shown = false;
        if (!this.e_3) {
            if (this.g_3 != null) {
                this.g_3.onError(this, b.e);
            }
        } else {
            this.d.b();
            this.f = true;
            this.e_3 = false;
            shown = true;
        }

        return shown;
    }
}
