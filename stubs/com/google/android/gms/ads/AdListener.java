// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads). No ad ever loads, so
// no callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
