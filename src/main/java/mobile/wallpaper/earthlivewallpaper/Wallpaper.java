/*
 * A wallpaper service that creates a new `WallpaperEngine` bound to this service whenever the
 * system asks for an engine. It also exposes a static table of preference key pairs.
 */
package mobile.wallpaper.earthlivewallpaper;

import android.service.wallpaper.WallpaperService;

import app.support.WallpaperEngine;

public class Wallpaper extends WallpaperService {

  @Override
  public final WallpaperService.Engine onCreateEngine() { return new WallpaperEngine(this); }

  /**
   * Each of the 32 rows pairs a preference key, which ends in "Pref", with the same name without
   * that suffix. The first column holds the keys the settings screen uses, such as `dataModePref`,
   * so renaming a key there needs a matching change here.
   */
  public static final String[][] PREF_MAP = {
    {"gfsViewPref", "gfsView"},
    {"rotationPref", "rotation"},
    {"sensorPref", "sensor"},
    {"southOrientedPref", "southOriented"},
    {"liveLightPref", "liveLight"},
    {"delayPref", "delay"},
    {"bumpPref", "bump"},
    {"lightPosPref", "lightPos"},
    {"ambientPref", "ambient"},
    {"diffusePref", "diffuse"},
    {"specularPref", "specular"},
    {"backgroundPref", "background"},
    {"cameraDistancePref", "cameraDistance"},
    {"particleDensityPref", "particleDensity"},
    {"trailLengthPref", "trailLength"},
    {"particleAlphaPref", "particleAlpha"},
    {"particleSpeedPref", "particleSpeed"},
    {"animSpeedPref", "animSpeed"},
    {"tiltInvertXPref", "tiltInvertX"},
    {"tooltipEnabledPref", "tooltipEnabled"},
    {"tooltipPositionPref", "tooltipPosition"},
    {"tooltipLatPref", "tooltipLat"},
    {"tooltipLonPref", "tooltipLon"},
    {"earthTexturePref", "earthTexture"},
    {"resolutionScalePref", "resolutionScale"},
    {"dataModePref", "dataMode"},
    {"refreshIntervalPref", "refreshInterval"},
    {"wifiOnlyPref", "wifiOnly"},
    {"solrotixConflictsPref", "solrotixConflicts"},
    {"solrotixFiresPref", "solrotixFires"},
    {"solrotixDisastersPref", "solrotixDisasters"},
    {"solrotixParticleSizePref", "solrotixParticleSize"}
  };
}
