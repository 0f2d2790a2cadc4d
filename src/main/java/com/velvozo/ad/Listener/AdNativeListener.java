/*
 * Callbacks for a native ad: loaded content, failure, a click, or an FB native id.
 */
package com.velvozo.ad.Listener;

import com.velvozo.ad.NativeAd;

public interface AdNativeListener {
	void onNativeAdResult(NativeAd ad);

	void onNativeAdOnFailed();

	void onNativeAdClick();

	void getFBNativeID(String fbNativeID);
}
