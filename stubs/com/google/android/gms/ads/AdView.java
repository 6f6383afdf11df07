// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads), which is not available
// here. No ad service is rebuilt: no ad ever loads, so the banner stays hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }
}
