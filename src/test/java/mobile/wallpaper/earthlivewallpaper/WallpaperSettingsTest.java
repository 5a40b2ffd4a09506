/*
 * Tests the WallpaperSettings activity built by Robolectric: each preference named in
 * Wallpaper.PREF_MAP exists, and the data mode list swaps the weather categories for the solrotix
 * one. Other tests check that sliders store the user's value and that a change listener can veto
 * it. The interstitial should show once, ten seconds after resume, and not at all if the activity
 * pauses first. The banner preference should build its AdView once and load it once. The ad
 * classes used here post their results to the main looper, so tests move time with idleFor.
 */
package mobile.wallpaper.earthlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

  private static List<String> shownKeys(PreferenceScreen screen) {
    List<String> keys = new ArrayList<>();
    // Only top-level children are listed, so keys inside a category are not included.
    for (int i = 0; i < screen.getPreferenceCount(); i++) keys.add(screen.getPreference(i).getKey());
    return keys;
  }

  private static void idleFor(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void dataModeSwapsTheCategories() {
    WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
    PreferenceScreen screen = settings.getPreferenceScreen();
    for (String[] mapping : Wallpaper.PREF_MAP) {
      Preference pref = screen.findPreference(mapping[0]);
      // The solrotix category is off the screen in weather mode, so its preferences are found
      // through the activity's field.
      if (pref == null) pref = ((PreferenceGroup) settings.solrotixCategory).findPreference(mapping[0]);
      assertNotNull(mapping[0], pref);
    }
    List<String> weather = shownKeys(screen);
    assertTrue(weather.containsAll(List.of("weatherViewCategory", "particlesCategory", "tooltipCategory")));
    assertFalse(weather.contains("solrotixCategory"));

    ListPreference mode = (ListPreference) screen.findPreference("dataModePref");
    mode.setValue("solrotix");
    List<String> solrotix = shownKeys(screen);
    assertTrue(solrotix.contains("solrotixCategory"));
    assertFalse(solrotix.contains("weatherViewCategory"));
    assertFalse(solrotix.contains("particlesCategory"));
    assertFalse(solrotix.contains("tooltipCategory"));

    mode.setValue("weather");
    // Switching back gives the same keys in the same order.
    assertEquals(weather, shownKeys(screen));
  }

  @Test
  public void seekBarsStoreTheUsersValue() {
    WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
    SharedPreferences prefs = settings.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE);
    SliderPreference speed = (SliderPreference) settings.findPreference("particleSpeedPref");
    View view = speed.getView(null, settings.getListView());
    SeekBar bar = view.findViewById(1002);

    speed.onProgressChanged(bar, 4, true);
    // Progress 4 is stored and shown as 5.
    assertEquals(5, prefs.getInt("particleSpeedPref", -1));
    assertEquals("5", ((TextView) view.findViewById(1003)).getText().toString());

    speed.setOnPreferenceChangeListener((preference, value) -> false);
    // The listener returns false, which vetoes the change, so the stored 5 stays.
    speed.onProgressChanged(bar, 9, true);
    assertEquals(5, prefs.getInt("particleSpeedPref", -1));

    // The XML default of 50 is past CameraPreference's max of 30.
    assertEquals(30, prefs.getInt("cameraDistancePref", -1));
  }

  @Test
  public void interstitialShowsOnceTenSecondsAfterResume() {
    ActivityController<WallpaperSettings> controller =
        Robolectric.buildActivity(WallpaperSettings.class).setup();
    WallpaperSettings settings = controller.get();
    idleFor(9);
    // After nine seconds no toast has appeared yet.
    assertNull(ShadowToast.getLatestToast());
    idleFor(1);
    assertEquals("Fullscreen Ad will be displayed soon...", ShadowToast.getTextOfLatestToast());
    assertFalse(settings.adDisplayed);
    // The ad is marked shown within the next three seconds, and the field is cleared once it is
    // shown and dismissed.
    idleFor(3);
    assertTrue(settings.adDisplayed);
    assertNull(settings.interstitialAd);

    ShadowToast.reset();
    // A second resume starts no new countdown, so the interstitial shows only once.
    controller.pause().resume();
    idleFor(20);
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void pausedBeforeTenSecondsShowsNoInterstitial() {
    ActivityController<WallpaperSettings> controller =
        Robolectric.buildActivity(WallpaperSettings.class).setup();
    idleFor(5);
    // Pausing at five seconds cancels the pending countdown.
    controller.pause();
    idleFor(20);
    assertNull(ShadowToast.getLatestToast());
    assertFalse(controller.get().adDisplayed);
  }

  @Test
  public void bannerBuildsItsAdViewOnceAndLoadsIt() {
    WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
    AdmobPreference banner = null;
    PreferenceScreen screen = settings.getPreferenceScreen();
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      Preference p = screen.getPreference(i);
      if (p instanceof AdmobPreference) banner = (AdmobPreference) p;
    }
    View first = banner.getView(null, settings.getListView());
    // A second getView returns the same View, so the AdView is built only once.
    assertSame(first, banner.getView(null, settings.getListView()));
    assertNotNull(banner.adView);
    // The load result is posted to the main looper, so idling lets the "loaded" log appear, with
    // exactly one "Loading" log.
    idleFor(1);
    long loads = ShadowLog.getLogsForTag("AdmobPreference").stream()
        .filter(item -> item.msg.equals("Loading banner ad...")).count();
    assertEquals(1, loads);
    assertTrue(ShadowLog.getLogsForTag("AdmobPreference").stream()
        .anyMatch(item -> item.msg.equals("Banner ad loaded successfully.")));
  }
}
