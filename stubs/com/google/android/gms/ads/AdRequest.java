// Stand-in for Google's ad request, which can't be had here: the stand-in AdView loads nothing with it.
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			// The device id is dropped here. The real builder keeps it.
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
