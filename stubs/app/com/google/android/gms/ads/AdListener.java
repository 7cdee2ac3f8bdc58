/*
 * Stand-in for the ads SDK's AdListener: told when an interstitial stand-in opens and closes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
