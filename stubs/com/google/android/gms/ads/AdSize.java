/*
 * Stand-in for the Google Mobile Ads SDK, which the package registries here do not serve; an ad
 * service is not rebuilt. Only the members this project calls are here.
 */
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize BANNER = new AdSize(320, 50);

  /** Size in dp. */
  public final int width;
  public final int height;

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
