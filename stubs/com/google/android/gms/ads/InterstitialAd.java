// Stand-in for Google Mobile Ads' InterstitialAd: with no ad server here, an ad never loads, so
// it is never shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "no ad server: " + adUnitId + " does not load");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
