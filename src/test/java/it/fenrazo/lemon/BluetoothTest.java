/*
 * Robolectric tests of measuring through a paired Bluetooth GPS receiver. Before each test
 * Bluetooth is on and one device named GPS-1 is bonded. Each test opens the main screen as free or
 * PRO and drives it through the Bluetooth button, the device list, the start/stop button and the
 * saved rows. The end-to-end test writes NMEA text into the shadow socket's input stream and waits
 * for ten counted fixes before reading the estimate. The other tests cover the recorder alone, the
 * device list, the cases with no pairing or Bluetooth off, and the free-version lock.
 */
package it.fenrazo.lemon;

import static it.fenrazo.lemon.Nmea.gga;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import WeldeNor.Position;
import WeldeNor.PositionRecorderBT;
import sqlite.lemondb.LemonDBManager;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	private BluetoothAdapter adapter;
	private ActivityController<MainthreadActivity> controller;
	private MainthreadActivity main;

	@Before
	public void pairAReceiver() {
		// Both Bluetooth permissions are granted up front, so every test here runs the permitted
		// path and none covers a refused permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
		paired.add(device("00:11:22:33:44:55", "GPS-1"));
		// Every test starts with exactly this one bonded device. A test that needs more copies the
		// set and adds to it.
		shadowOf(adapter).setBondedDevices(paired);
	}

	/**
	 * Builds a shadow device with a fixed address and a display name. The tests compare devices
	 * only by that name.
	 */
	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void openMainScreen(boolean pro) {
		((VariabiliGlobali) RuntimeEnvironment.getApplication()).isProVersion = pro;
		// setup runs create, start and resume, so isProVersion has to be set before this call for
		// the screen to be built as free or PRO.
		controller = Robolectric.buildActivity(MainthreadActivity.class).setup();
		main = controller.get();
	}

	private ImageButton btButton() {
		return (ImageButton) main.findViewById(R.id.btn_BTtoggle);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void inProAMeasureFromTheChosenReceiverIsSavedToTheActiveJob() throws Exception {
		openMainScreen(true);
		// In PRO with Bluetooth on and a device bonded, the button starts the device-list activity
		// rather than the settings screen or the enable request.
		btButton().performClick();
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(listBTDeviceActivity.class.getName(), list.getComponent().getClassName());
		// The list activity is built from the very intent the main screen sent, so it receives the
		// names that were passed to it.
		Activity devices = Robolectric.buildActivity(listBTDeviceActivity.class, list).setup().get();
		ListView names = (ListView) devices.findViewById(R.id.listView1);
		// Row 0 is GPS-1, the only bonded device. Clicking it makes the list finish with RESULT_OK
		// and the chosen name.
		names.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		// Robolectric does not pass results between activities, so the result is handed back by
		// hand together with the original request intent.
		shadowOf(main).receiveResult(list, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
		assertEquals("GPS-1", text(R.id.v2_nomeDeviceBTcollegato));
		assertEquals(R.drawable.icov2_bton, shadowOf(btButton().getDrawable()).getCreatedFromResId());

		// Start opens a socket to the chosen device. The test reads it from the private field
		// mmSocket and writes into its input side as if the receiver were sending.
		main.findViewById(R.id.btn_startStop).performClick();
		BluetoothSocket socket = ReflectionHelpers.getField(main, "mmSocket");
		OutputStream receiver = shadowOf(socket).getInputStreamFeeder();
		String sentences = "";
		for (int i = 1; i <= 10; i++) {
			// For odd i the offset is -1e-5 and for even i it is +1e-5, so five of each average to
			// exactly 45.5 while the fixes still spread. Each sentence goes on the wire ending in
			// CRLF but into the expected log ending only in LF.
			String sentence = gga(45.5 + (i % 2 == 0 ? 1e-5 : -1e-5), 9.2, 1.0);
			sentences += sentence + "\n";
			receiver.write((sentence + "\r\n").getBytes());
		}
		// An RMC sentence is not a GGA fix, so it must add neither an epoch nor a log line.
		receiver.write("$GPRMC,120000.00,A,4530.0000,N,00912.0000,E,0.0,0.0,161226,,,A*00\r\n".getBytes());
		// A cut sentence and one with a garbled number are dropped.
		receiver.write(("$GPGGA,120000.00,4530.0000,N\r\n" + gga(45.5, 9.2, 1.0).replace("25.0", "2?.0") + "\r\n").getBytes());
		// Blocks until the main screen reports ten epochs from the reader thread, which parses the
		// socket stream.
		Nmea.awaitEpochs(main, 10);
		// No metre setting is stored in this test, so the estimate shows as latitude in Y and
		// longitude in X with six decimals.
		assertEquals("45.500000", text(R.id.v2_lbl_coordMigliorateY));
		assertEquals("9.200000", text(R.id.v2_lbl_coordMigliorateX));
		// The receiver disconnecting ends the reading thread.
		receiver.close();
		// mmThread is the private reader thread. The join has a timeout so a reader that hangs
		// makes the assertion fail instead of stalling the test run.
		Thread reader = ReflectionHelpers.getField(main, "mmThread");
		reader.join(5000);
		assertFalse(reader.isAlive());

		// Stop shows the save dialog. Pressing its positive button without typing keeps the
		// proposed name and stores the point in job 0, the active job on a fresh database.
		main.findViewById(R.id.btn_startStop).performClick();
		JobsTest.answerDialog(null);
		Cursor row = new LemonDBManager(main).getPosizioni(0);
		row.moveToFirst();
		// One row only: the whole measure is saved as a single averaged point.
		assertEquals(1, row.getCount());
		assertEquals(45.5, row.getDouble(row.getColumnIndex("lat")), 1e-5);
		assertEquals(9.2, row.getDouble(row.getColumnIndex("lon")), 1e-5);
		row.close();
		// The log keeps the sentences that gave fixes, not the RMC nor the broken ones.
		shadowOf(main).clickMenuItem(R.id.action_log);
		// The log screen receives the text in the logSatelliti extra. It must equal the ten GGA
		// lines, each ending in LF, in the order they arrived.
		assertEquals(sentences, shadowOf(main).getNextStartedActivity().getStringExtra("logSatelliti"));
	}

	@Test
	public void aReceiverThatCannotBeReachedLeavesNoMeasureRunningAndTheScreenCanBeLeft() {
		openMainScreen(true);
		btButton().performClick();
		// The chosen name is handed back directly, without going through the list activity.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("deviceScelto", "GPS-1"));
		// With Bluetooth gone off no socket is made, as when the receiver is out of range.
		shadowOf(adapter).setEnabled(false);
		// Start with the adapter off must fall back to the idle state, so the label still reads
		// Start.
		main.findViewById(R.id.btn_startStop).performClick();
		assertEquals("Start", text(R.id.lbl_btn_play));
		// Pausing must not throw even though no socket or reader thread was ever made. This stands
		// for the user leaving the screen.
		controller.pause();
	}

	@Test
	public void theBluetoothRecorderSkipsBrokenSentencesAndAveragesSouthWestFixes() {
		// The recorder runs here without any activity. onBTNmeaReceived returns null for every
		// sentence it rejects: first a truncated one, then one whose number cannot be parsed.
		PositionRecorderBT recorder = new PositionRecorderBT();
		assertNull(recorder.onBTNmeaReceived(0, "$GPGGA,120000.00,3436.0000,S"));
		assertNull(recorder.onBTNmeaReceived(0, gga(-34.6, -58.4, 1.0).replace("25.0", "2?.0")));
		recorder.onBTNmeaReceived(0, gga(-34.6, -58.4, 1.0));
		recorder.onBTNmeaReceived(0, gga(-34.6, -58.4, 1.0));
		// Two equal fixes average to themselves. This shows that S and W survive parsing as
		// negative y and x.
		Position mean = recorder.getMediaGeometrica();
		assertEquals(-34.6, mean.y, 1e-9);
		assertEquals(-58.4, mean.x, 1e-9);
		assertEquals(25.0, mean.alt, 1e-9);
	}

	@Test
	public void theDeviceListOffersEveryPairedNameAndTheChoiceComesBack() {
		// Copies the bonded set made in setUp and adds a second device, so the list must offer
		// both names. The names are compared as sets because their order is not fixed.
		Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		paired.add(device("00:11:22:33:44:66", "Phone"));
		shadowOf(adapter).setBondedDevices(paired);
		openMainScreen(true);
		btButton().performClick();
		Intent list = shadowOf(main).getNextStartedActivity();
		String[] offered = list.getStringArrayExtra("deviceGPSarray");
		Set<String> expected = new HashSet<String>();
		Collections.addAll(expected, "GPS-1", "Phone");
		assertEquals(expected, new HashSet<String>(java.util.Arrays.asList(offered)));

		// The returned name is shown exactly as given, in lower case, without being matched
		// against the bonded names. The home label then takes the lbl_home_btoff text.
		Intent chosen = new Intent().putExtra("deviceScelto", "phone");
		shadowOf(main).receiveResult(list, Activity.RESULT_OK, chosen);
		assertEquals("phone", text(R.id.v2_nomeDeviceBTcollegato));
		assertEquals(main.getString(R.string.lbl_home_btoff), text(R.id.lbl_btn_BThome));

		// Pressing again while a device is chosen drops it. The name goes back to the no-device
		// text and the icon to icov2_btoff.
		btButton().performClick();
		assertEquals(main.getString(R.string.v2_lbl_nodevice), text(R.id.v2_nomeDeviceBTcollegato));
		assertEquals(R.drawable.icov2_btoff, shadowOf(btButton().getDrawable()).getCreatedFromResId());
	}

	@Test
	public void withoutPairedDevicesTheSettingsOpenAndWithBluetoothOffItIsAskedFor() {
		// With no bonded devices the button opens the system Bluetooth settings instead of the
		// list.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
		openMainScreen(true);
		btButton().performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// With the adapter off, the button instead asks the system to enable Bluetooth.
		shadowOf(adapter).setEnabled(false);
		btButton().performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void theFreeVersionShowsTheProIconAndOpensTheAdvice() {
		// In the free version the button shows the PRO icon and opens only the advice screen,
		// never the device list.
		openMainScreen(false);
		assertEquals(R.drawable.icov2_pro_bt, shadowOf(btButton().getDrawable()).getCreatedFromResId());
		btButton().performClick();
		assertEquals(AdviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
