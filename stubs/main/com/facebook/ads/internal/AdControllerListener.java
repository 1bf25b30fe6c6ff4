/* Stand-in for part of the ad SDK that com.facebook.ads.g and com.facebook.ads.i use: no network, only the members they call. */
package com.facebook.ads.a;

import android.view.View;

/** Hears the ad controller: a() loaded, a(View) view ready, a(c_2) error, b() clicked, c() impression, d() displayed, e() dismissed. */
public interface b_2 {
	void a();

	void a(View view);

	void a(c_2 error);

	void b();

	void c();

	void d();

	void e();
}
