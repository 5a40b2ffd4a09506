/*
 * Receives the interstitial load result, storing the ad in the shared settings or clearing it on
 * failure.
 */
package app.support;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mobile.wallpaper.earthlivewallpaper.WallpaperSettings;

public final class AdLoadHandler extends InterstitialAdLoadCallback {

  public final WallpaperSettings settings;

  public AdLoadHandler(final WallpaperSettings settings) {
    super();
    this.settings = settings;
  }

  @Override
  public void onAdFailedToLoad(final LoadAdError error) {
    settings.interstitialAd = null;
  }

  @Override
  public void onAdLoaded(final InterstitialAd ad) {
    settings.interstitialAd = ad;

    // The attached callback clears the stored ad again after dismissal or a failed show.
    ad.setFullScreenContentCallback(new AdFullScreenCallback(this));
    // Shows at once only when adSkipped is set, the screen is not paused and no ad was displayed;
    // otherwise the ad stays stored for a later show.
    if (settings.adSkipped && !settings.paused && !settings.adDisplayed) {
      settings.showFullscreenAd();
    }
  }

}
