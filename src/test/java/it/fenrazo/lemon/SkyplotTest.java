/*
 * Robolectric tests of the skyplot screen, RadarCanvasActivity. It gets satellites either from a
 * Bluetooth receiver, whose socket input the test writes into, or from the phone's simulated GNSS
 * status. Frames are caught through ShadowDrawingSurfaceView and checked pixel by pixel: GPS
 * colour at the centre, GLONASS at the horizon radius, red anywhere. Native graphics mode is
 * needed so Canvas drawing produces real pixels. The Bluetooth helpers poll the private mmSocket
 * field, which ties them to that name.
 */
package it.fenrazo.lemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.io.OutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyplotTest {

	/**
	 * Opaque ARGB colours expected for GPS and GLONASS satellites and for red.
	 */
	private static final int GPS = 0xFF33B5E5, GLONASS = 0xFF99CC00, RED = 0xFFFF4444;

	private RadarCanvasActivity skyplot;
	private ActivityController<RadarCanvasActivity> screen;

	/**
	 * Only builds the controller, so each test chooses create() or setup(). "GPS-1" must match the
	 * bonded device name set in receiver.
	 */
	private ActivityController<RadarCanvasActivity> open(boolean bluetooth) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarCanvasActivity.class)
				.putExtra("BTisON", bluetooth).putExtra("deviceGPSBT", "GPS-1");
		screen = Robolectric.buildActivity(RadarCanvasActivity.class, intent);
		skyplot = screen.get();
		return screen;
	}

	private ShadowDrawingSurfaceView surface(int id) {
		// The cast works only while ShadowDrawingSurfaceView shadows SurfaceView for this test
		// run.
		return (ShadowDrawingSurfaceView) Shadow.extract(skyplot.findViewById(id));
	}

	/** Whether the colour is painted on the frame from row fromY down. */
	private static boolean painted(Bitmap frame, int color, int fromY) {
		// Scans rows from fromY to the bottom and returns at the first matching pixel; a fromY of
		// 20 ignores the top 20 rows.
		for (int y = fromY; y < frame.getHeight(); y++)
			for (int x = 0; x < frame.getWidth(); x++)
				if (frame.getPixel(x, y) == color)
					return true;
		return false;
	}

	private OutputStream receiver() throws InterruptedException {
		// Permissions, adapter state and the bonded device must all be set before setup, because
		// the screen looks for the device while it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(BluetoothTest.device("00:11:22:33:44:55", "GPS-1")));
		open(true).setup();
		// null means it waits for the first socket the screen opens.
		return stream(null);
	}

	/** The receiver's side of the socket that the skyplot opens after old. */
	private OutputStream stream(BluetoothSocket old) throws InterruptedException {
		// Waits up to about five seconds for mmSocket to change from old. assertNotSame then fails
		// if it never changed.
		for (int i = 0; i < 500 && ReflectionHelpers.getField(skyplot, "mmSocket") == old; i++)
			Thread.sleep(10);
		BluetoothSocket socket = ReflectionHelpers.getField(skyplot, "mmSocket");
		assertNotSame(old, socket);
		// Bytes written to the feeder become input the screen reads from the socket.
		return shadowOf(socket).getInputStreamFeeder();
	}

	private void sendGpsStatus() {
		// GPS satellite 5 sits at elevation 90, the zenith, so it is drawn at the centre. GLONASS
		// 6 sits at elevation 0 and azimuth 90, on the horizon to the east, so it is drawn rg to
		// the right.
		GnssStatus status = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40, 90, 0, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GLONASS, 6, 30, 0, 90, true, true, true, false, 0, false, 0)
				.build();
		shadowOf(skyplot.getSystemService(LocationManager.class)).simulateGnssStatus(status);
		// Idling the main looper delivers the callback, so the frame exists as soon as this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the lines as the receiver does and waits until the skyplot posts a frame. */
	private Bitmap skyAfter(OutputStream receiver, String lines) throws Exception {
		// Clearing the frame makes the loop below wait for a frame drawn from these lines and not
		// an older one.
		surface(R.id.sv_radarMap).frame = null;
		receiver.write(lines.getBytes());
		for (int i = 0; i < 500 && surface(R.id.sv_radarMap).frame == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(surface(R.id.sv_radarMap).frame);
		return surface(R.id.sv_radarMap).frame;
	}

	@Test
	public void aGsvCycleFromBluetoothIsDrawnWithSignalBars() throws Exception {
		// A two-message cycle of 3 satellites, each as PRN, elevation, azimuth and SNR. Satellite
		// 05 is at the zenith, 130 at 45°, and 70 is on the horizon at azimuth 090.
		Bitmap sky = skyAfter(receiver(), "$GPGSV,2,1,03,05,90,000,40,130,45,090,35*00\r\n"
				+ "$GPGSV,2,2,03,70,00,090,30*00\r\n");
		// The horizon radius is 0.4 of the shorter side; for a 400 × 300 surface that is 120 px
		// right of the centre.
		int rg = Math.round(Math.min(sky.getWidth(), sky.getHeight()) * 0.4f);
		assertEquals(GPS, sky.getPixel(sky.getWidth() / 2, sky.getHeight() / 2));
		assertEquals(GLONASS, sky.getPixel(sky.getWidth() / 2 + rg, sky.getHeight() / 2));
		assertTrue(painted(sky, RED, 0));
		assertTrue(painted(surface(R.id.sv_radarSat).frame, RED, 0));
	}

	@Test
	public void gsvCyclesArrivingIncompleteOrOutOfOrderDrawOnlyWhatWasCollectedInOrder() throws Exception {
		OutputStream receiver = receiver();
		// Message 2 of 2 without message 1 is not a complete cycle, so satellite 70 must not
		// appear.
		Bitmap sky = skyAfter(receiver, "$GPGSV,2,2,03,70,00,090,30*00\r\n");
		assertFalse(painted(sky, GLONASS, 0));

		// Message 2 of 3 is missing. Only satellite 05 from message 1 is drawn; satellite 70 from
		// message 3 is not.
		sky = skyAfter(receiver, "$GPGSV,3,1,09,05,90,000,40*00\r\n$GPGSV,3,3,09,70,00,090,30*00\r\n");
		assertEquals(GPS, sky.getPixel(sky.getWidth() / 2, sky.getHeight() / 2));
		assertFalse(painted(sky, GLONASS, 0));
	}

	@Test
	public void aPartialLineIsDroppedAndASatelliteWithEmptyFieldsShiftsNoOther() throws Exception {
		// The first line is cut short with no checksum. In the second, satellite 05 has empty
		// elevation and azimuth, yet 70 must still be drawn at the horizon.
		Bitmap sky = skyAfter(receiver(), "$GPGSV,1,1,03,05,45,1\r\n"
				+ "$GPGSV,1,1,03,05,,,40,70,00,090,30,130,45,090,35*00\r\n");
		int rg = Math.round(Math.min(sky.getWidth(), sky.getHeight()) * 0.4f);
		assertEquals(GLONASS, sky.getPixel(sky.getWidth() / 2 + rg, sky.getHeight() / 2));
		assertTrue(painted(sky, RED, 0));
	}

	@Test
	public void theBluetoothStreamClosedOnPauseIsOpenedAgainOnResume() throws Exception {
		// One message carrying only satellite 05 at the zenith, sent before and after the pause.
		String cycle = "$GPGSV,1,1,01,05,90,000,40*00\r\n";
		skyAfter(receiver(), cycle);
		BluetoothSocket first = ReflectionHelpers.getField(skyplot, "mmSocket");
		// Pause closes the stream and resume opens a new socket; stream(first) waits until
		// mmSocket is no longer the old one.
		screen.pause().resume();
		Bitmap sky = skyAfter(stream(first), cycle);
		assertEquals(GPS, sky.getPixel(sky.getWidth() / 2, sky.getHeight() / 2));
	}

	@Test
	public void satellitesArrivingBeforeTheSurfaceExistsAreNotDrawn() {
		// create() alone gives no layout, so the surface stays invalid and the status must not
		// produce a frame.
		open(false).create();
		sendGpsStatus();
		assertNull(surface(R.id.sv_radarMap).frame);
	}

	@Test
	public void theSensorsAreReleasedWhenTheScreenIsDestroyed() {
		open(false).setup();
		SensorManager sensors = skyplot.getSystemService(SensorManager.class);
		// The activity itself is the sensor listener, so it must be unregistered by destroy.
		assertTrue(shadowOf(sensors).hasListener(skyplot));
		screen.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(skyplot));
	}

	@Test
	public void theSatellitesOfThePhonesGpsStatusAreDrawn() {
		open(false).setup();
		sendGpsStatus();
		// The phone path draws during the looper idle in sendGpsStatus, so no polling is needed
		// here.
		Bitmap sky = surface(R.id.sv_radarMap).frame;
		int rg = Math.round(Math.min(sky.getWidth(), sky.getHeight()) * 0.4f);
		assertEquals(GPS, sky.getPixel(sky.getWidth() / 2, sky.getHeight() / 2));
		assertEquals(GLONASS, sky.getPixel(sky.getWidth() / 2 + rg, sky.getHeight() / 2));
		// Satellite bars are expected from row 20 down in the GPS colour.
		assertTrue(painted(surface(R.id.sv_radarSat).frame, GPS, 20));
	}
}
