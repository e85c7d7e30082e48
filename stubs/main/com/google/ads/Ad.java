// Stand-in for the ad network's SDK (com.google.ads): an ad as the listener sees it.
package com.google.ads;

public interface Ad {
}
