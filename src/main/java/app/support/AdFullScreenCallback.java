/*
 * Clears the settings screen's stored interstitial ad when it is dismissed or fails to show. Only
 * dismissal sets adDisplayed, which stops later loads and shows.
 */
package app.support;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class AdFullScreenCallback extends FullScreenContentCallback {

  public final AdLoadHandler owner;

  public AdFullScreenCallback(final AdLoadHandler owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void onAdDismissedFullScreenContent() {
    owner.settings.adDisplayed = true;
    owner.settings.interstitialAd = null;
  }

  @Override
  public void onAdFailedToShowFullScreenContent(final AdError error) {
    // A failed show leaves adDisplayed unset, so a later load may still show an ad.
    owner.settings.interstitialAd = null;
  }

  @Override
  public void onAdShowedFullScreenContent() {}

}
