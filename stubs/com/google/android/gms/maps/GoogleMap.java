// Stand-in for Google Play services' GoogleMap (not served): keeps what the app puts on it, draws nothing.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public static final int MAP_TYPE_HYBRID = 4;

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate lastCameraUpdate;

	/**
	 * This setter and the next two are ignored; the real map applies them.
	 */
	public void setMapType(int type) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setBuildingsEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void animateCamera(CameraUpdate update) {
		lastCameraUpdate = update;
	}

	public CameraUpdate getLastCameraUpdate() {
		return lastCameraUpdate;
	}
}
