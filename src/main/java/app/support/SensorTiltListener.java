package app.support;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import app.wallpaper.earth.EarthRenderer;

/**
 * Turns accelerometer gravity into normalized tilt values, at most 20 per second, and hands them
 * to the renderer.
 */
public final class SensorTiltListener implements SensorEventListener {
   public final WallpaperEngine owner;

   public SensorTiltListener(WallpaperEngine owner) {
      this.owner = owner;
   }

   @Override
   public final void onSensorChanged(SensorEvent event) {
      long now = System.currentTimeMillis();
      // The timestamp is updated only after a sample is accepted, so dropped events do not push
      // the window forward.
      if (now - this.owner.sensorTimestamp < 50L) return;  // throttle to 20 Hz max
      
      // Compute device tilt from the gravity components on X and Y
      // Device held portrait: X = right/left tilt (roll), Y = top/bottom tilt (pitch)
      // Device face-down vs face-up: Z (ignored for wallpaper)
      
      float rawX = event.values[0]; // roll: negative = tilted left, positive = tilted right
      float rawY = event.values[1]; // pitch: negative = tilted top-away, positive = tilted bottom-away
      
      // Clamp and convert to angles in degrees
      float angleX = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, rawX / 9.81f))));
      float angleY = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, rawY / 9.81f))));
      
      // Normalize to [-1, +1] range using a 90° full range
      float sensorX = Math.max(-1f, Math.min(1f, angleX / 90f));
      // Treats a 45° pitch as neutral. Example: upright, Y ≈ 9.81 gives 90°, so sensorY = 0.5;
      // flat gives 0° and sensorY = -0.5.
      float sensorY = Math.max(-1f, Math.min(1f, (angleY - 45f) / 90f)); // subtract 45° tilt
      
      // Hand the tilt to the renderer
      EarthRenderer r = this.owner.renderer.renderer;
      // Before a renderer exists, samples are still counted but go nowhere.
      if (r != null) {
         r.sensorX = sensorX;
         r.sensorY = sensorY;
      }
      
      this.owner.sensorTimestamp = now;
      this.owner.sensorSamples++;
      // Logs the first three samples, then every thousandth, to keep log volume bounded.
      if (this.owner.sensorSamples <= 3 || this.owner.sensorSamples % 1000 == 0) {
         Log.d("Wallpaper", "sensor: nx=" + String.format("%.3f", sensorX) +
                           " ny=" + String.format("%.3f", sensorY) +
                           " renderer=" + (r != null) + " count=" + this.owner.sensorSamples);
      }
   }

   @Override
   public final void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
}
