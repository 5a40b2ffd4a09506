/*
 * Stand-in for the Google Mobile Ads SDK, which the package registries here do not serve; an ad
 * service is not rebuilt. Only the members this project calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
  private MobileAds() {}

  /** Reports completion on the main looper, as the SDK does once it is ready. */
  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    new Handler(Looper.getMainLooper())
        .post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
  }
}
