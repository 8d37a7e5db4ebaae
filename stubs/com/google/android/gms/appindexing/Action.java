// Stand-in for Google Play services' App Indexing Action (not served): nothing is indexed.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
	public static final String TYPE_VIEW = "http://schema.org/ViewAction";

	/**
	 * Ignores every argument, unlike Play services, which stores them in the Action.
	 */
	public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
		return new Action();
	}
}
