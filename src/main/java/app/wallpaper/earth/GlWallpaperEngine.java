package app.wallpaper.earth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

/**
 * Render state of the wallpaper: the surface, its size and the frame rate, set from the main
 * thread, and the loop that draws the EarthRenderer's frames on the render thread.
 */
public final class GlWallpaperEngine {

  public final Context context;
  /** Made on the render thread, so null until the loop has started. */
  public volatile EarthRenderer renderer;
  public volatile boolean running;
  public volatile boolean paused;
  public volatile boolean surfaceReady;
  public Thread renderThread;
  public volatile SurfaceHolder surfaceHolder;
  public volatile int targetFps = 10;
  public volatile int width;
  public volatile int height;
  public volatile float resolutionScale = 1f;
  public volatile float appliedResolutionScale = 1f;
  public volatile int renderWidth = 1;
  public volatile int renderHeight = 1;
  private Bitmap frame;

  public GlWallpaperEngine(Context context) {
    this.context = context;
  }

  /** Frames are drawn at the surface size times the resolution scale, then scaled to the surface. */
  public void updateRenderSize() {
    // Example: a 40x20 surface at scale 0.5 renders at 20x10. The floor of 1 keeps a zero size or
    // tiny scale from reaching createBitmap, which rejects sizes of 0.
    renderWidth = Math.max(1, Math.round(width * resolutionScale));
    renderHeight = Math.max(1, Math.round(height * resolutionScale));
  }

  /** Returns once no frame is being drawn; callers clear surfaceReady first. */
  public synchronized void releaseSurface() {}

  public void renderLoop() {
    // The renderer is made on the render thread, so others see null until here.
    renderer = new EarthRenderer();
    while (running) {
      drawFrame();
      try {
        // At 10 fps this sleeps 100 ms. The floor of 1 keeps a zero or negative rate from dividing
        // by zero or giving a negative sleep.
        Thread.sleep(1000L / Math.max(1, targetFps));
      } catch (InterruptedException e) {
        // An interrupt ends the loop, and with it the render thread.
        return;
      }
    }
  }

  /**
   * Synchronized with releaseSurface, so a release waits for the frame in progress to be posted.
   */
  private synchronized void drawFrame() {
    SurfaceHolder holder = surfaceHolder;
    if (!surfaceReady || paused || holder == null) return;
    int w = renderWidth;
    int h = renderHeight;
    // The offscreen bitmap is reused, and remade only when the render size changes.
    if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
      frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }
    renderer.draw(new Canvas(frame));
    Canvas canvas = holder.lockCanvas();
    // lockCanvas gives null when the surface cannot be drawn, and the frame is skipped.
    if (canvas == null) return;
    try {
      canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    } finally {
      // In finally, so the canvas is posted even if drawing throws and the surface is not left
      // locked.
      holder.unlockCanvasAndPost(canvas);
    }
  }
}
