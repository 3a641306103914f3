// Stand-in for the legacy ad SDK (com.google.ads), which no registry serves: only what the app uses.
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);
    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);
    void onPresentScreen(Ad ad);
    void onDismissScreen(Ad ad);
    void onLeaveApplication(Ad ad);
}
