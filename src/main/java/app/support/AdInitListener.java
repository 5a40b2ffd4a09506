/*
 * After the Mobile Ads SDK finishes initializing, starts loading one interstitial ad for the
 * settings screen, unless an ad is already held or one was already displayed; AdLoadHandler
 * receives the result.
 */
package app.support;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import mobile.wallpaper.earthlivewallpaper.R;
import mobile.wallpaper.earthlivewallpaper.WallpaperSettings;

public final class AdInitListener
        implements OnInitializationCompleteListener {

  public final WallpaperSettings settings;

  public AdInitListener(final WallpaperSettings settings) {
    this.settings = settings;
  }

  @Override
  public void onInitializationComplete(final InitializationStatus status) {
    Log.d("WallpaperSettings", "MobileAds SDK initialized.");

    if (settings.interstitialAd == null && !settings.adDisplayed) {
      AdRequest request = new AdRequest.Builder().build();
      // The settings screen serves as the load context and supplies the ad unit id from its string
      // resources.
      InterstitialAd.load(settings, settings.getString(R.string.int_ad_unit_id), request, new AdLoadHandler(settings));
    }
  }

}
