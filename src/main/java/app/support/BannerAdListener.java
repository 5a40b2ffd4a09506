/*
 * Receives banner ad load callbacks for an AdmobPreference. A failed load is only logged with its
 * error code, domain and message. A successful load asks the preference's container view, when it
 * is present, to lay out again, and then calls the preference's static refresh with it.
 */
package app.support;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import mobile.wallpaper.earthlivewallpaper.AdmobPreference;

public final class BannerAdListener extends AdListener {
   public final AdmobPreference preference;

   public BannerAdListener(AdmobPreference preference) {
      super();
      this.preference = preference;
   }

   @Override
   public final void onAdFailedToLoad(LoadAdError adError) {
      String msg = "Banner ad failed to load: code=" + adError.getCode() + " domain=" + adError.getDomain() + " msg=" + adError.getMessage();
      Log.e("AdmobPreference", msg);
   }

   @Override
   public final void onAdLoaded() {
      Log.d("AdmobPreference", "Banner ad loaded successfully.");
      View view = this.preference.containerView;
      if (view != null) {
         view.requestLayout();
      }

      AdmobPreference.refresh(this.preference);
   }
}
