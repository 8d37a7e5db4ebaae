// Stand-in for Google Play services' UiSettings (not served): the setters the app calls, ignored.
package com.google.android.gms.maps;

public class UiSettings {
	/**
	 * All ignored; the real setters change the map controls.
	 */
	public void setCompassEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}
}
