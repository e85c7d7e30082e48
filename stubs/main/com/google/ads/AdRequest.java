// Stand-in for the ad network's SDK (com.google.ads): a request for an ad.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode {
		NO_FILL
	}

	/**
	 * The device is ignored here, unlike the SDK, which records it for test ads.
	 */
	public AdRequest addTestDevice(String device) {
		return this;
	}
}
