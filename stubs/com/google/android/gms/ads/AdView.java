/*
 * Stand-in for the Google Mobile Ads SDK, which the package registries here do not serve; an ad
 * service is not rebuilt. Only the members this project calls are here. The banner is a plain
 * placeholder: one solid box with the word "Ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class AdView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private AdSize adSize = AdSize.BANNER;
  private AdListener listener;
  private boolean loaded;

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  /**
   * Ignored here; the SDK requires an ad unit ID before loadAd.
   */
  public void setAdUnitId(String adUnitId) {}

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  /** Reports the banner as loaded on the main looper and shows the placeholder. */
  public void loadAd(AdRequest request) {
    // Always succeeds here; the SDK can fail.
    new Handler(Looper.getMainLooper()).post(() -> {
      loaded = true;
      invalidate();
      if (listener != null) listener.onAdLoaded();
    });
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec),
        resolveSize((int) (adSize.height * density), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!loaded) return;
    paint.setColor(Color.rgb(0x1E, 0x3A, 0x5F));
    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    paint.setColor(Color.WHITE);
    paint.setTextSize(getHeight() / 2f);
    paint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText("Ad", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
  }
}
