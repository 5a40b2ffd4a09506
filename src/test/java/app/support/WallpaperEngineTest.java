/*
 * Runs WallpaperEngine from the Wallpaper service through the calls the system would make: create,
 * surface created, surface changed to 40x20, visible. A proxy SurfaceHolder hands out a canvas
 * over a 40x20 bitmap and counts each posted frame. The engine's GlWallpaperEngine is
 * engine.renderer, and its EarthRenderer is made on the render thread, so tests poll until it
 * exists. Work on the main looper runs only when a test idles the shadowed looper, while the
 * render thread runs in real time, so tests use both idleMillis and Thread.sleep.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.wallpaper.earth.EarthRenderer;
import mobile.wallpaper.earthlivewallpaper.Wallpaper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs =
      context.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE);
  private final AtomicInteger frames = new AtomicInteger();
  private final Bitmap surface = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
  /**
   * Every method other than the three handled returns null. isCreating answers false because a
   * null returned for a boolean result would throw when unboxed.
   */
  private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
      SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
      (proxy, method, args) -> {
        switch (method.getName()) {
          case "lockCanvas": return new Canvas(surface);
          case "unlockCanvasAndPost": frames.incrementAndGet(); return null;
          case "isCreating": return false;
          default: return null;
        }
      });
  private WallpaperEngine engine;

  /** Does the system's part: creates the engine and shows it on a 40x20 surface. */
  private EarthRenderer startAndAwaitRenderer() throws InterruptedException {
    engine = (WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
    engine.onCreate(holder);
    engine.onSurfaceCreated(holder);
    engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 40, 20);
    engine.onVisibilityChanged(true);
    // Polling is needed because the render thread builds the EarthRenderer.
    await(() -> engine.renderer.renderer != null);
    return engine.renderer.renderer;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 500 tries of 10 ms, about five seconds, and the final assert makes a timeout fail the
    // test.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }

  private static void idleMillis(long millis) {
    // Advances the shadowed main looper's clock and runs the tasks due in that span, with no real
    // waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @After
  public void destroy() {
    // Tests that already destroyed the engine are skipped here.
    if (engine != null && !engine.destroyed) engine.onDestroy();
  }

  @Test
  public void storedAndChangedSettingsReachTheRenderer() throws Exception {
    // Stored values reach the renderer under short names: bumpPref 70 arrives as "bump", delayPref
    // 25 becomes the target frame rate, and the tooltipLatPref value "abc" never appears as
    // "tooltipLat".
    prefs.edit().putInt("bumpPref", 70).putInt("delayPref", 25)
        .putString("tooltipLatPref", "abc").commit();
    EarthRenderer renderer = startAndAwaitRenderer();
    idleMillis(1500);
    assertEquals(70, renderer.settings.get("bump"));
    assertEquals(25, engine.renderer.targetFps);
    assertFalse(renderer.settings.containsKey("tooltipLat"));

    // A change made after start is expected with no idling: "0.5" arrives as the float 0.5f, and
    // 40x20 scaled by 0.5 gives a render size of 20x10.
    prefs.edit().putString("resolutionScalePref", "0.5").commit();
    assertEquals(0.5f, renderer.settings.get("resolutionScale"));
    assertEquals(20, engine.renderer.renderWidth);
    assertEquals(10, engine.renderer.renderHeight);
  }

  @Test
  public void framesAreDrawnOnlyWhileVisible() throws Exception {
    startAndAwaitRenderer();
    await(() -> frames.get() > 0);

    engine.onVisibilityChanged(false);
    // releaseSurface shares drawFrame's lock, so once it returns no frame is being drawn and the
    // count taken next cannot go up from a frame already in progress.
    engine.renderer.releaseSurface();
    int hidden = frames.get();
    // 300 ms of real time with no new frames shows the loop skips drawing while hidden.
    Thread.sleep(300);
    assertEquals(hidden, frames.get());

    engine.onVisibilityChanged(true);
    await(() -> frames.get() > hidden);

    Thread thread = engine.renderer.renderThread;
    engine.onDestroy();
    // onDestroy is expected to wait for the render thread to end, since the check comes right
    // after it.
    assertFalse(thread.isAlive());
  }

  @Test
  public void tiltReachesTheRendererAtMostEvery50Millis() throws Exception {
    SensorManager sensors = context.getSystemService(SensorManager.class);
    Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    shadowOf(sensors).addSensor(gravity);
    EarthRenderer renderer = startAndAwaitRenderer();

    // 4.905 is half of g: asin(0.5) = 30 degrees, a third of the 90 degree range; upright pitch
    // is 90 degrees, 45 past neutral.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(gravity).setTimestamp(1).setValues(new float[] {4.905f, 9.81f, 0f}).build());
    // Pitch maps as (pitch - 45) / 90, so upright (90 degrees) gives 0.5 and flat (0 degrees)
    // gives -0.5.
    assertEquals(1f / 3f, renderer.sensorX, 1e-4);
    assertEquals(0.5f, renderer.sensorY, 1e-4);

    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(gravity).setTimestamp(2).setValues(new float[] {0f, 0f, 9.81f}).build());
    // This reading comes within 50 ms of the first one and is dropped; the timestamps are only
    // nanoseconds apart, so the throttle follows elapsed real time.
    assertEquals(1f / 3f, renderer.sensorX, 1e-4);

    Thread.sleep(60);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(gravity).setTimestamp(3).setValues(new float[] {0f, 0f, 9.81f}).build());
    // After 60 ms the flat reading gets through: no roll, and a pitch of 0 gives -0.5.
    assertEquals(0f, renderer.sensorX, 1e-4);
    assertEquals(-0.5f, renderer.sensorY, 1e-4);
  }

  @Test
  public void hidingLeavesNoRetryQueued() throws Exception {
    EarthRenderer renderer = startAndAwaitRenderer();
    engine.onVisibilityChanged(false);
    renderer.settings.clear();
    idleMillis(5000);
    // Hiding must drop any queued retry, or five seconds of idling would fill the cleared settings
    // again.
    assertTrue(renderer.settings.isEmpty());
  }
}
