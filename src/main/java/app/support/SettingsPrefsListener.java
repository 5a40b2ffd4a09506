/*
 * Refreshes the settings screen's category visibility when dataModePref changes and ignores every
 * other key.
 */
package app.support;

import android.content.SharedPreferences;

import mobile.wallpaper.earthlivewallpaper.WallpaperSettings;

public final class SettingsPrefsListener
        implements SharedPreferences.OnSharedPreferenceChangeListener {

  public final WallpaperSettings settings;

  public SettingsPrefsListener(final WallpaperSettings settings) {
    this.settings = settings;
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
    // Comparing the constant first also handles a null key, which Android passes when preferences
    // are cleared.
    if ("dataModePref".equals(key)) {
      settings.updateCategoryVisibility();
    }
  }

}
