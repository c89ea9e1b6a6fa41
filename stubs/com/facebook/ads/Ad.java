// Stand-in for the Facebook Audience Network ad SDK: an ad service is not rebuilt here.
package com.facebook.ads;

/**
 * An ad that the listeners are handed back.
 */
public interface Ad {
    boolean isAdInvalidated();
}
