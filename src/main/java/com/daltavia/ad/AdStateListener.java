/*
 * Callbacks through which an ad reports loading, failure, click, close and dismissal.
 */
package com.daltavia.ad;

interface AdStateListener {
    void onAdLoaded(BaseAd ad);

    void onAdFailed(BaseAd ad, String message);

    void onAdClicked(BaseAd ad);

    void onAdClosed(BaseAd ad);

    void onAdDismissed(BaseAd ad);
}
