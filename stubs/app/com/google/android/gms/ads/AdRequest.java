/*
 * Stand-in for the ads SDK's AdRequest (no registry here serves that SDK, and an ad service is
 * not rebuilt): a request that carries nothing to any network.
 */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
