// Stand-in for the ad network's SDK (com.google.ads): the size of a banner.
package com.google.ads;

public class AdSize {
	/**
	 * Holds no width or height, unlike the SDK's banner sizes.
	 */
	public static final AdSize SMART_BANNER = new AdSize();
}
