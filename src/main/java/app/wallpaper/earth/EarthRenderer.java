/*
 * Stand-in for the globe renderer, which is not rebuilt here: it keeps each setting under its
 * short name and the last tilt, and paints a plain frame (the background and one solid disc for
 * the globe, shifted by the tilt).
 */
package app.wallpaper.earth;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EarthRenderer {

  /**
   * Concurrent map, since settings are put from another thread than draw reads them.
   */
  public final Map<String, Object> settings = new ConcurrentHashMap<>();
  public volatile float sensorX;
  public volatile float sensorY;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public void applySetting(String key, Object value) {
    settings.put(key, value);
  }

  public void draw(Canvas canvas) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    // Background 1 is the night sky, any other value plain black.
    canvas.drawColor(Integer.valueOf(1).equals(settings.get("background"))
        ? Color.rgb(0x0B, 0x16, 0x33) : Color.BLACK);
    paint.setColor(Color.rgb(0x2E, 0x7D, 0xD1));
    // Tilt moves the disc centre a quarter of the frame per unit: sensorX 1 on a 40-wide frame
    // shifts it 10 pixels right. The radius is a third of the shorter side.
    canvas.drawCircle(w / 2f + sensorX * w / 4f, h / 2f + sensorY * h / 4f,
        Math.min(w, h) / 3f, paint);
  }
}
