// Stand-in for the Facebook Audience Network ad SDK: an ad service is not rebuilt here.
package com.facebook.ads;

/**
 * A rewarded video ad; the app only releases it.
 */
public class RewardedVideoAd {
    public void destroy() {
    }
}
