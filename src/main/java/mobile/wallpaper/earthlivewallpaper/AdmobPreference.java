/*
 * A settings preference whose row shows a banner ad. The first `onCreateView` takes the default
 * preference view, appends a transparent banner `AdView`, attaches a `BannerAdListener` and starts
 * one ad load. Later calls return the cached view, so the ad is loaded only once per preference
 * instance.
 */
package mobile.wallpaper.earthlivewallpaper;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.support.BannerAdListener;

public class AdmobPreference extends Preference {

	public View containerView = null;
	public AdView adView = null;

	public AdmobPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdmobPreference(Context context) {
		super(context, null);
	}

	@Override
	public final View onCreateView(ViewGroup parent) {
		// Caching the view keeps list rebinding from creating new ad views and firing new ad
		// requests.
		if (containerView == null) {
			View view = super.onCreateView(parent);

			adView = new AdView(getContext());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(getContext().getString(R.string.banner_ad_unit_id));
			adView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			((LinearLayout) view).addView(adView);
			containerView = view;

			adView.setAdListener(new BannerAdListener(this));
			Log.d("AdmobPreference", "Loading banner ad...");
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		return containerView;
	}

	/**
	 * Calls `notifyChanged` so the hosting list rebinds this row.
	 */
	public static void refresh(AdmobPreference p) {
		p.notifyChanged();
	}
}
