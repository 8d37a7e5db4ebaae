// Stand-in for Google Play services' AppIndexApi (not served): the calls the app makes.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {
	/**
	 * Returns nothing here; the real method returns a PendingResult.
	 */
	void start(GoogleApiClient client, Action action);

	void end(GoogleApiClient client, Action action);
}
