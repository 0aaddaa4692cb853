package com.valtetec.boysofflinesongs;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad service, which is not rebuilt here. It shows no ad and calls no network,
 * but answers through the listener as the service would: loading reports onIntAdLoaded, showing a
 * loaded interstitial reports onIntInterstitialDismissed, and showing none reports
 * onIntInterstitialFailed.
 */
public class AdsManager {
    public static int OnOff = 1;
    private final AdsManagerListener listener;
    private boolean interstitialLoaded;

    public AdsManager(Context context, Activity activity, AdsManagerListener listener) {
        this.listener = listener;
    }

    public void LoadInt() {
        interstitialLoaded = true;
        listener.onIntAdLoaded();
    }

    public void ShowInterstitial(Activity activity) {
        if (interstitialLoaded) {
            interstitialLoaded = false;
            listener.onIntInterstitialDismissed();
        } else {
            listener.onIntInterstitialFailed();
        }
    }
}
