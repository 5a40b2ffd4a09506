/*
 * Runs one live wallpaper instance that owns a GL renderer wrapper, a tilt sensor listener and a
 * main-looper handler, and forwards wallpaper preferences to the renderer. Each value is read by
 * key with its own type and default, then applied either singly on change or all together through
 * pushAllPrefs. The inner EarthRenderer may still be null when the wallpaper becomes visible, so a
 * delayed EarthTask is posted and retryPushPrefs reposts one while it stays null. Surface
 * callbacks start the render thread, size it and release the surface, and onDestroy stops the
 * thread and unregisters both listeners.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import app.wallpaper.earth.EarthRenderer;
import app.wallpaper.earth.GlWallpaperEngine;
import mobile.wallpaper.earthlivewallpaper.Wallpaper;
import app.weather.gfs.EarthTask;

public final class WallpaperEngine
        extends WallpaperService.Engine
        implements SharedPreferences.OnSharedPreferenceChangeListener {
  public final Wallpaper wallpaper;
  public final Handler handler;
  /**
   * Volatile so the value set in onDestroy is seen by other threads; once true, retryPushPrefs
   * does nothing.
   */
  public volatile boolean destroyed;
  public SharedPreferences prefs;
  public GlWallpaperEngine renderer;
  public SensorManager sensorManager;
  public SensorTiltListener sensorListener;
  /**
   * Reset to zero on each sensor registration and in onDestroy.
   */
  public long sensorTimestamp;
  public int sensorSamples;
  /**
   * Lets registerSensor and onDestroy unregister the listener only when it is actually registered.
   */
  public boolean sensorRegistered;
  /**
   * Retry counter for retryPushPrefs, capped at 10; a successful push or the wallpaper becoming
   * visible resets it to 0.
   */
  public int retries;

  public WallpaperEngine(final Wallpaper wallpaper) {
    wallpaper.super();
    this.wallpaper = wallpaper;
    // Bound to the main looper, so posted retries run on the main thread.
    handler = new Handler(Looper.getMainLooper());
    destroyed = false;
    sensorTimestamp = 0;
    sensorSamples = 0;
    sensorRegistered = false;
    retries = 0;
  }

  // Pushes all preferences once the renderer exists, retrying every second up to ten times.
  public static void retryPushPrefs(WallpaperEngine engine) {
    // Ends the chain after onDestroy, even if a retry was already running.
    if (engine.destroyed) return;
    // A later visibility change can start a fresh series of ten because the counter is reset here.
    if (engine.renderer.renderer != null) {
      engine.pushAllPrefs();
      engine.retries = 0;
      return;
    }
    // Once retries reaches 10, nothing more is posted and the chain ends silently.
    if (engine.retries < 10) {
      engine.retries++;
      engine.handler.postDelayed(new EarthTask(1, engine), 1000L);
    }
  }

  /**
   * Returns each key's value in the type the renderer expects. Values stored as strings are parsed
   * to Integer or Float, switches read as Boolean and the rest as int with per-key defaults. A
   * value of the wrong stored type or an unparseable string gives null, which callers skip.
   */
  public static Object readPrefValue(SharedPreferences prefs, String key) {
    try {
      // gfsViewPref and backgroundPref default to "1" and earthTexturePref to "0"; a stored "2"
      // yields Integer 2.
      if ("gfsViewPref".equals(key) || "backgroundPref".equals(key) || "earthTexturePref".equals(key))
        return Integer.parseInt(prefs.getString(key, "gfsViewPref".equals(key) || "backgroundPref".equals(key) ? "1" : "0"));
      if ("dataModePref".equals(key)) return prefs.getString(key, "weather");
      if ("liveLightPref".equals(key) || "southOrientedPref".equals(key) ||
              "tiltInvertXPref".equals(key) || "tooltipEnabledPref".equals(key) ||
              "wifiOnlyPref".equals(key))
        return prefs.getBoolean(key, false);
      if ("solrotixConflictsPref".equals(key) || "solrotixFiresPref".equals(key) ||
              "solrotixDisastersPref".equals(key))
        return prefs.getBoolean(key, true);
      if ("resolutionScalePref".equals(key))
        return Float.parseFloat(prefs.getString(key, "1.0"));
      if ("tooltipPositionPref".equals(key)) return prefs.getString(key, "bottom");
      // An empty string gives 0f instead of throwing; "12.5" gives 12.5f.
      if ("tooltipLatPref".equals(key) || "tooltipLonPref".equals(key)) {
        String s = prefs.getString(key, "0");
        return s.isEmpty() ? 0f : Float.parseFloat(s);
      }
      // Every remaining key is read as an int; with nothing stored, sensorPref returns 30 and an
      // unlisted key returns 0.
      final int defInt = switch (key) {
        case "refreshIntervalPref", "ambientPref" -> 1;
        case "sensorPref" -> 30;
        case "solrotixParticleSizePref", "bumpPref", "cameraDistancePref", "particleDensityPref",
                "trailLengthPref" -> 50;
        case "particleAlphaPref" -> 25;
        case "specularPref", "diffusePref", "animSpeedPref", "delayPref", "particleSpeedPref",
                "lightPosPref", "rotationPref" -> 10;
        default -> 0;
      };
      return prefs.getInt(key, defInt);
    } catch (ClassCastException | NumberFormatException error) {
      Log.w("Wallpaper", "Error reading pref: " + key, error);
      return null;
    }
  }

  /**
   * Unregisters first, so repeated calls on every visibility change never leave the listener
   * registered twice.
   */
  public void registerSensor() {
    if (sensorManager == null) return;
    if (sensorRegistered) {
      sensorManager.unregisterListener(sensorListener);
      sensorRegistered = false;
    }

    // The gravity sensor is preferred; the accelerometer is the fallback.
    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
    if (sensor == null) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    if (sensor != null) {
      sensorManager.registerListener(sensorListener, sensor,
              SensorManager.SENSOR_DELAY_UI);
      sensorRegistered = true;
      // Sample counters start over with each registration.
      sensorSamples = 0;
      sensorTimestamp = 0;
      Log.d("Wallpaper", "Sensor registered: " + sensor.getName()
              + " type=" + sensor.getType());
    } else {
      Log.w("Wallpaper", "No gravity or accelerometer sensor found");
    }
  }

  @Override
  public void onCreate(final SurfaceHolder holder) {
    super.onCreate(holder);

    // Changes to this preferences file reach onSharedPreferenceChanged until onDestroy unregisters
    // the listener.
    prefs = wallpaper.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE);
    prefs.registerOnSharedPreferenceChangeListener(this);

    // The wrapper exists from here on, but its inner renderer can still be null, so every push
    // checks it.
    renderer = new GlWallpaperEngine(wallpaper.getApplicationContext());
    sensorManager = (SensorManager) wallpaper.getSystemService(Context.SENSOR_SERVICE);
    sensorListener = new SensorTiltListener(this);

    registerSensor();
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    // This handler carries only the retries, so clearing it removes any pending one; destroyed
    // also stops any retry that still runs.
    handler.removeCallbacksAndMessages(null);
    prefs.unregisterOnSharedPreferenceChangeListener(this);

    if (sensorManager != null && sensorRegistered) {
      sensorManager.unregisterListener(sensorListener);
      sensorRegistered = false;
    }
    sensorTimestamp = 0;

    // running is cleared before the join, which waits at most 2 s; the reference is dropped even
    // if the thread is still alive or the wait was interrupted.
    renderer.running = false;
    Thread thread = renderer.renderThread;
    if (thread != null) {
      try {
        thread.join(2000L);
      } catch (InterruptedException e) {
        Log.w("GLWallpaperEngine", "Interrupted waiting for render thread");
      }
      renderer.renderThread = null;
    }
    super.onDestroy();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
    // Android passes a null key when the preferences are cleared, leaving no single setting to
    // apply.
    if (key == null) return;
    String internalKey = null;
    // Only keys listed in PREF_MAP are forwarded, and the first matching entry supplies the
    // internal name.
    for (final String[] mapping : Wallpaper.PREF_MAP) {
      if (mapping[0].equals(key)) {
        internalKey = mapping[1];
        break;
      }
    }
    if (internalKey == null) return;

    Object value = readPrefValue(sharedPrefs, key);
    // An unreadable value leaves the renderer unchanged.
    if (value == null) return;

    EarthRenderer earthRenderer = renderer.renderer;
    // While the inner renderer is null the setting is not applied here, but targetFps and the
    // resolution below still update.
    if (earthRenderer != null) {
      earthRenderer.applySetting(internalKey, value);
    }
    if ("delay".equals(internalKey)) {
      // The delay value becomes the target frame rate; its default of 10 gives targetFps 10.
      renderer.targetFps = ((Number) value).intValue();
    }
    if ("resolutionScale".equals(internalKey)) {
      // The scale is stored before updateRenderSize so the new size uses it, and is recorded as
      // applied only afterwards.
      float scale = renderer.resolutionScale = ((Number) value).floatValue();
      renderer.updateRenderSize();
      renderer.appliedResolutionScale = scale;
    }
  }

  @Override
  public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    super.onSurfaceChanged(holder, format, width, height);
    // surfaceReady is set last, after the render size reflects the new dimensions.
    renderer.width = width;
    renderer.height = height;
    renderer.updateRenderSize();
    renderer.surfaceReady = true;
  }

  @Override
  public void onSurfaceCreated(SurfaceHolder holder) {
    super.onSurfaceCreated(holder);
    renderer.surfaceHolder = holder;
    // A render thread that was already started is kept when a new surface arrives; only the holder
    // changes.
    if (renderer.renderThread == null) {
      renderer.running = true;
      renderer.renderThread = new Thread(new EarthTask(3, renderer), "GLRenderThread");
      renderer.renderThread.start();
    }
  }

  @Override
  public void onSurfaceDestroyed(SurfaceHolder holder) {
    super.onSurfaceDestroyed(holder);
    // surfaceReady is cleared before the surface is released.
    renderer.surfaceReady = false;
    renderer.releaseSurface();
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    // The render loop draws only while the wallpaper is visible.
    renderer.paused = !visible;
    // On becoming visible, the sensor is re-registered and all settings are pushed. The counter is
    // reset and earlier pending retries are removed before a new one is posted after 1.5 s, so two
    // chains never overlap.
    if (visible) {
      registerSensor();
      pushAllPrefs();
      retries = 0;
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(new EarthTask(1, this), 1500);
    } else {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Applies every PREF_MAP entry with the same per-key handling as onSharedPreferenceChanged, and
   * does nothing while the inner renderer is null.
   */
  public void pushAllPrefs() {
    EarthRenderer earthRenderer = renderer.renderer;
    if (earthRenderer == null) return;
    for (final String[] mapping : Wallpaper.PREF_MAP) {
      String key = mapping[0];
      String internalKey = mapping[1];
      Object value = readPrefValue(prefs, key);
      // A null value is skipped so that one unreadable preference does not block the others.
      if (value != null) {
        earthRenderer.applySetting(internalKey, value);
        if ("delay".equals(internalKey)) {
          renderer.targetFps = ((Number) value).intValue();
        }
        if ("resolutionScale".equals(internalKey)) {
          float scale = renderer.resolutionScale = ((Number) value).floatValue();
          renderer.updateRenderSize();
          renderer.appliedResolutionScale = scale;
        }
      }
    }
  }
}
