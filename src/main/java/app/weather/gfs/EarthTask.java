package app.weather.gfs;

import app.support.WallpaperEngine;
import app.wallpaper.earth.GlWallpaperEngine;

/**
 * Wallpaper task; mode 1 retries pushing the settings to the renderer, mode 3 runs the render
 * loop.
 */
public final class EarthTask implements Runnable {

  public final int mode;
  public final Object target;

  public EarthTask(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public void run() {
    // Any other mode does nothing. The target must be of the class its mode casts to.
    switch (mode) {
      case 1:
        WallpaperEngine.retryPushPrefs((WallpaperEngine) target);
        break;
      case 3:
        ((GlWallpaperEngine) target).renderLoop();
        break;
      default:
        break;
    }
  }
}
