// Stand-in for Google Play services' GoogleApiClient (not served): connects to nothing.
package com.google.android.gms.common.api;

public class GoogleApiClient {

	/**
	 * Does nothing; the real client connects to Play services.
	 */
	public void connect() {
	}

	public void disconnect() {
	}

	public static class Builder {
		public Builder(android.content.Context c) {
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
