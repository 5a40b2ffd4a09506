/*
 * Deferred ad action for the settings screen, chosen by mode. Mode 0 sets adSkipped and calls
 * showFullscreenAd, and any other mode shows the loaded interstitial directly.
 */
package app.support;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import mobile.wallpaper.earthlivewallpaper.WallpaperSettings;

public final class SettingsRunnable implements Runnable {

  public final int mode;
  public final WallpaperSettings settings;

  public SettingsRunnable(WallpaperSettings settings, int mode) {
    this.mode = mode;
    this.settings = settings;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        settings.adSkipped = true;
        settings.showFullscreenAd();
        break;
      default:
        // The ad is shown only if the screen is not paused, an ad is loaded and none was
        // displayed; otherwise nothing happens and nothing is rescheduled.
        if (!settings.paused) {
          InterstitialAd ad = settings.interstitialAd;
          if (ad != null && !settings.adDisplayed) {
            ad.show(settings);
          }
        }
        break;
    }
  }
}
