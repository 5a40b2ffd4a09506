/*
 * A preference screen built from `R.xml.settings` over the "wallpaper_settings" preferences file.
 * The list is padded to clear the action bar, status bar and navigation area. It shows either the
 * weather-related categories or the solrotix category, depending on `dataModePref`, and
 * re-evaluates this through a registered preference listener. Ads are scheduled through a
 * main-thread handler that is posted on resume, cancelled on pause and cleared on destroy.
 */
package mobile.wallpaper.earthlivewallpaper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.support.AdInitListener;
import app.support.SettingsPrefsListener;
import app.support.SettingsRunnable;

public class WallpaperSettings extends PreferenceActivity {

  public static final int DEFAULT_OFFSET = 0;

  public Handler handler;
  public SettingsRunnable adRunnable;
  public InterstitialAd interstitialAd;
  public boolean adDisplayed = false;
  public boolean paused = false;
  public boolean adSkipped = false;
  public SettingsPrefsListener prefsListener;
  public Preference weatherCategory, particlesCategory, tooltipCategory, solrotixCategory;
  /**
   * These are the original positions of the four categories, used to put a removed category back
   * where it was.
   */
  public int weatherOrder, particlesOrder, tooltipOrder, solrotixOrder;

  public final void setPreferenceVisible(Preference pref, boolean visible, int order) {
    if (pref == null) return;
    PreferenceGroup screen = getPreferenceScreen();
    if (!visible) {
      screen.removePreference(pref);
    } else {
      // Re-adding only when the key is missing avoids inserting the same category twice, and
      // restoring the cached order puts it back in its original place.
      if (findPreference(pref.getKey()) == null) {
        pref.setOrder(order);
        screen.addPreference(pref);
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstState) {
    super.onCreate(savedInstState);
    PreferenceManager prefMgr = getPreferenceManager();
    // This name must match the one `onDestroy` uses to unregister the listener.
    prefMgr.setSharedPreferencesName("wallpaper_settings");
    addPreferencesFromResource(R.xml.settings);

    ListView lv = getListView();
    lv.setClipToPadding(false);
    int toolbarHeight = 0;
    TypedValue tv = new TypedValue();
    // The top padding is the action bar height plus the status bar height. With both fallbacks at
    // density 2 it is 96 + 48 = 144 px, and the bottom padding is 96 px.
    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
          getResources().getDisplayMetrics());
    } else {
      toolbarHeight = (int) (48 * getResources().getDisplayMetrics().density);
    }
    // Add status bar height
    int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (statusBarId > 0) {
      toolbarHeight += getResources().getDimensionPixelSize(statusBarId);
    } else {
      toolbarHeight += (int) (24 * getResources().getDisplayMetrics().density);
    }
    int navBarHeight = (int) (48 * getResources().getDisplayMetrics().density);
    lv.setPadding(lv.getPaddingLeft(), toolbarHeight, lv.getPaddingRight(), navBarHeight);

    // Reset scroll position to top
    lv.setSelection(0);

    handler = new Handler(Looper.getMainLooper());
    adRunnable = new SettingsRunnable(this, 0);

    weatherCategory = findPreference("weatherViewCategory");
    particlesCategory = findPreference("particlesCategory");
    tooltipCategory = findPreference("tooltipCategory");
    solrotixCategory = findPreference("solrotixCategory");

    // Cache original orders to restore visibility
    weatherOrder = weatherCategory != null ? weatherCategory.getOrder() : 0;
    particlesOrder = particlesCategory != null ? particlesCategory.getOrder() : 0;
    tooltipOrder = tooltipCategory != null ? tooltipCategory.getOrder() : 0;
    solrotixOrder = solrotixCategory != null ? solrotixCategory.getOrder() : 0;

    updateCategoryVisibility();

    prefsListener = new SettingsPrefsListener(this);
    // The field keeps a strong reference to the listener, because `SharedPreferences` holds
    // registered listeners only weakly.
    prefMgr.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefsListener);

    MobileAds.initialize(this, new AdInitListener(this));
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    if (prefsListener != null) {
      getSharedPreferences("wallpaper_settings", MODE_PRIVATE)
          .unregisterOnSharedPreferenceChangeListener(prefsListener);
    }
    // Drops every pending post on `handler`, including the delayed ad runnable.
    if (handler != null) handler.removeCallbacksAndMessages(null);
    interstitialAd = null;
  }

  @Override
  public final void onPause() {
    super.onPause();
    // `showFullscreenAd` checks this flag, so no ad is announced while the screen is in the
    // background.
    paused = true;
    handler.removeCallbacks(adRunnable);
  }

  @Override
  public final void onResume() {
    super.onResume();
    paused = false;
    // Each resume re-arms the 10-second ad timer until an ad has been displayed, and it clears
    // `adSkipped` for that new attempt.
    if (!adDisplayed) {
      adSkipped = false;
      handler.postDelayed(adRunnable, 10000);
    }
  }

  public final void showFullscreenAd() {
    if (paused || adDisplayed) return;
    if (interstitialAd != null) {
      // The toast warns first, then a mode-1 `SettingsRunnable` runs 3 seconds later on the main
      // looper.
      Toast.makeText(this, "Fullscreen Ad will be displayed soon...", Toast.LENGTH_LONG)
          .show();
      (new Handler(Looper.getMainLooper())).postDelayed(new SettingsRunnable(this, 1), 3000);
    }
  }

  public final void updateCategoryVisibility() {
    // An unset mode counts as "weather", and any other value hides the three weather categories
    // and shows only the solrotix one.
    String mode = getPreferenceManager().getSharedPreferences()
        .getString("dataModePref", "weather");
    boolean isWeatherMode = "weather".equals(mode);
    setPreferenceVisible(weatherCategory, isWeatherMode, weatherOrder);
    setPreferenceVisible(particlesCategory, isWeatherMode, particlesOrder);
    setPreferenceVisible(tooltipCategory, isWeatherMode, tooltipOrder);
    setPreferenceVisible(solrotixCategory, !isWeatherMode, solrotixOrder);
  }
}
