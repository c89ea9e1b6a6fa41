// Stand-in for the Facebook Audience Network ad SDK: an ad service is not rebuilt here.
package com.facebook.ads;

/**
 * The error that onError hands over. The stand-in always has an ad, so it never makes one.
 */
public class AdError {
}
