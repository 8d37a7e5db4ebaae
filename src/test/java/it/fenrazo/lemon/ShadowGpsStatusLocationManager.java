/*
 * Lets the app's GpsStatus.Listener calls work on Robolectric by mapping them onto GnssStatus
 * callbacks. Each listener is wrapped in a callback that caches the status and raises
 * GPS_EVENT_SATELLITE_STATUS. The map keeps the wrapper so removal can unregister it. getGpsStatus
 * rebuilds a GpsStatus from the last cached GnssStatus, so it has data only after a status has
 * been delivered.
 */
package it.fenrazo.lemon;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host part (Robolectric), not the app's: as on a device, GpsStatus listeners work for an app that
 * targets R or lower, fed by the GNSS status that the host simulates.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	/**
	 * The real LocationManager this shadow belongs to; registrations go through it so
	 * Robolectric's simulated GNSS status reaches them.
	 */
	@RealObject
	private LocationManager locationManager;
	private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<GpsStatus.Listener, GnssStatus.Callback>();
	private GnssStatus lastStatus;

	private static void checkTarget() {
		// Above R (API 30) every GpsStatus call throws, as the platform does for newer targets.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R)
			throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
	}

	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		checkTarget();
		// The wrapper first stores the status and then notifies. A listener that calls
		// getGpsStatus from its callback therefore sees the new data.
		GnssStatus.Callback callback = new GnssStatus.Callback() {
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				lastStatus = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
		callbacks.put(listener, callback);
		// Callbacks are delivered on the looper of the thread that adds the listener.
		return locationManager.registerGnssStatusCallback(callback, new Handler(Looper.myLooper()));
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		checkTarget();
		// Removing a listener that was never added does nothing.
		if (callbacks.containsKey(listener))
			locationManager.unregisterGnssStatusCallback(callbacks.remove(listener));
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		checkTarget();
		// Null until a status arrives. The status argument is not reused; a new GpsStatus is built
		// each time with 0 as its second value.
		return lastStatus == null ? null : GpsStatus.create(lastStatus, 0);
	}
}
