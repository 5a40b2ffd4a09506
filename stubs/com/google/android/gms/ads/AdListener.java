/*
 * Stand-in for the Google Mobile Ads SDK, which the package registries here do not serve; an ad
 * service is not rebuilt. Only the members this project calls are here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdFailedToLoad(LoadAdError error) {}

  public void onAdLoaded() {}
}
