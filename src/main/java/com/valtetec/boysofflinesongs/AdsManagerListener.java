/*
 * Interstitials report loading and showing separately, each with its own failure callback; of all
 * callbacks only onBanAdFailed may throw JSONException.
 */
package com.valtetec.boysofflinesongs;

import org.json.JSONException;

/**
 * Callbacks of AdsManager for its interstitial, banner and native ads.
 */
public interface AdsManagerListener {
    void onIntAdLoaded();

    void onIntInterstitialDismissed();

    void onBanAdLoaded();

    void onNatAdLoaded();

    void onBanAdFailed() throws JSONException;

    void onNatAdFailed();

    void onIntAdFailed();

    void onIntInterstitialFailed();
}
