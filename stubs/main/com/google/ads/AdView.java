// Stand-in for the ad network's SDK (com.google.ads): an empty banner view; every loadAd is
// answered "no ad" through the listener's onFailedToReceiveAd, on the UI thread.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		// size and adUnitId are ignored, unlike the SDK, which uses them to request and lay out
		// the banner.
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	/**
	 * Does nothing, unlike the SDK's destroy, which releases the view's resources.
	 */
	public void destroy() {
	}
}
