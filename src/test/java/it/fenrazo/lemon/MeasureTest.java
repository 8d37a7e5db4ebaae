/*
 * Robolectric tests of measuring with the phone's own GPS. NMEA sentences are injected through the
 * shadow LocationManager, then the screen's estimate, the saved point, the log screen and the
 * exports are checked. setUp stores the metre setting before opening the main screen, so
 * coordinates show as UTM easting and northing. startMeasure and fix wait and poll because the
 * recorder runs on its own thread. The remaining tests drive the recorders directly for parsing,
 * HDOP weighting and outlier rejection, and also check a map-centre helper, the GPS-off path and
 * the free version's point limit.
 */
package it.fenrazo.lemon;

import static it.fenrazo.lemon.Nmea.gga;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.ibm.util.CoordinateConversion;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import WeldeNor.GMapsStaticMethods;
import WeldeNor.Position;
import WeldeNor.PositionAutoRecorder;
import WeldeNor.PositionAutoRecorderPlus;
import WeldeNor.StoredPosition;
import sqlite.lemondb.LemonDBManager;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

	private MainthreadActivity main;
	private ShadowLocationManager gps;

	@Before
	public void openMainScreen() {
		// Stored before the activity is built. This is why X and Y show metres here, unlike the
		// degrees in BluetoothTest.
		new LemonDBManager(RuntimeEnvironment.getApplication()).setCoordGeometriche("metri");
		main = Robolectric.buildActivity(MainthreadActivity.class).setup().get();
		gps = shadowOf(main.getSystemService(LocationManager.class));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private List<?> nmeaListeners() {
		// Reads Robolectric's private list of registered NMEA listeners. It is empty whenever the
		// recorder has not registered or has unregistered.
		return ReflectionHelpers.getField(gps, "nmeaMessageTransports");
	}

	/** Sends a sentence as the phone's GPS does and waits until the screen counts the fix. */
	private void fix(String sentence, int epochs) throws InterruptedException {
		gps.simulateNmeaMessage(sentence, 0);
		Nmea.awaitEpochs(main, epochs);
	}

	/** Presses start and waits until the recorder listens to the phone's GPS. */
	private void startMeasure() throws InterruptedException {
		main.findViewById(R.id.btn_startStop).performClick();
		assertEquals("Stop", text(R.id.lbl_btn_play));
		// Polls up to 500 times 10 ms, about five seconds, for the recorder thread to register.
		// The loop ends without failing on timeout, so a problem shows up in later assertions.
		for (int i = 0; i < 500 && nmeaListeners().isEmpty(); i++)
			Thread.sleep(10);
	}

	@Test
	public void measureFromStartButtonSavesTheAveragedPointToTheActiveJob() throws Exception {
		startMeasure();

		// Nine fixes south and west of Greenwich, then one outlier about 1 km away.
		for (int i = 1; i <= 9; i++)
			fix(gga(-34.6 + (i % 2 == 0 ? 1e-5 : -1e-5), -58.4, 1.0), i);
		// After nine fixes the screen still shows the calculating text, because no estimate exists
		// before the tenth.
		assertEquals(main.getString(R.string.v2_lbl_calcolando), text(R.id.v2_lbl_coordMigliorateX));
		// -34.59 lies 0.01 degrees north of the rest and arrives as the tenth fix, where outliers
		// are dropped. The shown estimate therefore stays at -34.6.
		fix(gga(-34.59, -58.4, 1.0), 10);
		// Expected values come from the same converter: field 0 and field 1 give the zone, and
		// fields 2 and 3 give easting and northing, checked within 2 m.
		String[] utm = new CoordinateConversion().latLon2UTM(-34.6, -58.4).split(" ");
		assertEquals("21 H", text(R.id.v2_zonaUTM));
		assertEquals(Float.valueOf(utm[2]), Float.valueOf(text(R.id.v2_lbl_coordMigliorateX)), 2f);
		assertEquals(Float.valueOf(utm[3]), Float.valueOf(text(R.id.v2_lbl_coordMigliorateY)), 2f);
		assertEquals("39.00 m", text(R.id.lbl_altitudeBestValue));

		// Fetched before stopping so the join below can check that the thread really ended.
		Thread recorder = ReflectionHelpers.getField(main, "thread");
		main.findViewById(R.id.btn_startStop).performClick();
		// Stop unregisters both the NMEA listener and the location updates before the click
		// returns, ahead of the save dialog.
		assertTrue(nmeaListeners().isEmpty());
		// The GPS updates are released and the recorder's thread ends.
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		recorder.join(5000);
		assertFalse(recorder.isAlive());
		assertEquals("Start", text(R.id.lbl_btn_play));
		// Confirming the save dialog untouched keeps the proposed name pt_0.
		JobsTest.answerDialog(null);

		Cursor row = new LemonDBManager(main).getPosizioni(0);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("pt_0", row.getString(row.getColumnIndex("nome")));
		assertEquals(-34.6, row.getDouble(row.getColumnIndex("lat")), 1e-5);
		assertEquals(-58.4, row.getDouble(row.getColumnIndex("lon")), 1e-5);
		assertEquals(39.0, row.getDouble(row.getColumnIndex("h")), 1e-6);
		// The row stores the estimate's lat, lon, height, zone and UTM x and y, all matching what
		// the screen showed.
		assertEquals("21 H", row.getString(row.getColumnIndex("utm")));
		assertEquals(Float.valueOf(utm[2]), row.getDouble(row.getColumnIndex("x")), 2);
		assertEquals(Float.valueOf(utm[3]), row.getDouble(row.getColumnIndex("y")), 2);
		row.close();
	}

	@Test
	public void aMeasureStoppedBeforeItHasAnEstimateCanBeStartedAgain() throws Exception {
		startMeasure();
		fix(gga(45.5, 9.2, 1.0), 1);
		main.findViewById(R.id.btn_startStop).performClick();
		// Stopping after one fix, with no estimate yet, must leave the screen able to start again.
		// startMeasure asserts that the label turns back to Stop.
		startMeasure();
	}

	// NATIVE graphics lay the main screen out as the start does, so the plot has a height and is drawn.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aJumpOfSomeHundredMetresAmongTheFixesStillGivesTheEstimate() throws Exception {
		startMeasure();
		// The seventh fix is about 450 m north of the others.
		for (int i = 1; i <= 12; i++)
			fix(gga(41.8902 + (i == 7 ? 0.004 : i % 2 == 0 ? 1e-5 : -1e-5), 12.4922, 1.0), i);
		// The seventh fix adds 0.004 degrees of latitude, while the others alternate 1e-5 below
		// and above 41.8902.
		String[] utm = new CoordinateConversion().latLon2UTM(41.8902, 12.4922).split(" ");
		// Despite the jump, the estimate must land within 1 m of the point without it.
		assertEquals(Float.valueOf(utm[2]), Float.valueOf(text(R.id.v2_lbl_coordMigliorateX)), 1f);
		assertEquals(Float.valueOf(utm[3]), Float.valueOf(text(R.id.v2_lbl_coordMigliorateY)), 1f);
	}

	@Test
	public void theMeasuresSentencesAreShownOnTheLogScreenAndExportedToAFileOrByMail() throws Exception {
		startMeasure();
		String sentences = "";
		for (int i = 1; i <= 3; i++) {
			// Latitudes step up by 1e-5 each time, and every sentence is added to the expected log
			// followed by LF.
			String sentence = gga(45.5 + i * 1e-5, 9.2, 1.0);
			fix(sentence, i);
			sentences += sentence + "\n";
		}
		main.findViewById(R.id.btn_startStop).performClick();
		shadowOf(main).clickMenuItem(R.id.action_log);
		Intent toLog = shadowOf(main).getNextStartedActivity();
		// The log menu item opens SignalActivity carrying the recorded sentences.
		assertEquals(SignalActivity.class.getName(), toLog.getComponent().getClassName());

		StoredPosition stored = new StoredPosition();
		stored.setDateTime("2026-12-16 10:00:00");
		stored.setsPosition(new Position(9.2, 45.5, 120));
		// LemonApplication.storedPositions is a shared static list, so the finally block clears it
		// to keep other tests from seeing this entry.
		LemonApplication.storedPositions.add(stored);
		try {
			SignalActivity log = Robolectric.buildActivity(SignalActivity.class, toLog).setup().get();
			assertEquals(log.getString(R.string.log_view), ScreensTest.text(log, R.id.lbl_reportType));
			assertEquals(sentences, ScreensTest.text(log, R.id.lbl_sigTxt));

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			log.findViewById(R.id.btn_sigExportFile).performClick();
			File[] files = new File(Environment.getExternalStorageDirectory(), "lemon_log").listFiles();
			assertEquals(1, files.length);
			// The file name is lemonlog, then a timestamp with milliseconds and a UTC offset, then
			// .txt.
			assertTrue(files[0].getName(), files[0].getName().matches("lemonlog\\d{4}(-\\d\\d){5}-\\d{3}[+-]\\d{4}\\.txt"));
			// The file holds a fixed header line followed by exactly the sentences.
			assertEquals("LOG LEMON - EXAMPLESOFT\n" + sentences, new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));

			shadowOf(log).clickMenuItem(R.id.action_report_pts);
			assertEquals(log.getString(R.string.pts_view), ScreensTest.text(log, R.id.lbl_reportType));
			// The points report has one line per stored position: index from 1, date-time, x, y
			// and altitude, separated by semicolons.
			assertEquals("1;2026-12-16 10:00:00;9.2;45.5;120.0\n", ScreensTest.text(log, R.id.lbl_sigTxt));
			log.findViewById(R.id.btn_sigExport).performClick();
			Intent chooser = shadowOf(log).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			// The points export sends the report as the mail's text, not as an attachment.
			assertEquals("1;2026-12-16 10:00:00;9.2;45.5;120.0\n", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		} finally {
			LemonApplication.storedPositions.clear();
		}
	}

	@Test
	public void ggaWithoutAFixOrOfAnotherTypeIsIgnoredAndHemispheresGiveTheSign() {
		PositionAutoRecorderPlus recorder = new PositionAutoRecorderPlus(RuntimeEnvironment.getApplication(), null);
		// resetPositions is called before any sentence is fed.
		recorder.resetPositions();
		assertNull(recorder.onBTNmeaReceived(0, "$GPRMC,120000.00,A,4530.0000,N,00912.0000,E,0.0,0.0,161226,,,A*00"));
		assertNull(recorder.onBTNmeaReceived(0, "$GPGGA,120000.00,,,,,0,00,,,M,,M,,*00"));
		// All three are rejected: an RMC sentence, a GGA with empty fields and fix quality 0, and
		// a GGA whose ,08, field is set to ,00,.
		assertNull(recorder.onBTNmeaReceived(0, gga(45.5, 9.2, 1.0).replace(",08,", ",00,")));
		assertEquals(0, recorder.getSizeRecord());

		recorder.onBTNmeaReceived(0, gga(45.5, 9.2, 1.0));
		// A GNGGA talker counts like GPGGA, so two fixes are recorded.
		recorder.onBTNmeaReceived(0, gga(45.5, 9.2, 1.0).replace("$GPGGA", "$GNGGA"));
		assertEquals(2, recorder.getSizeRecord());
		// getFinalPosition already gives the mean with only two fixes, long before the tenth.
		Position p = recorder.getFinalPosition();
		assertEquals(45.5, p.y, 1e-6);
		assertEquals(9.2, p.x, 1e-6);
		assertEquals(39.0, p.alt, 1e-9);
	}

	@Test
	public void outliersAreDroppedAtTheTenthFixThenFixesWithinThreeSigmaUpdateTheEstimate() {
		PositionAutoRecorderPlus recorder = new PositionAutoRecorderPlus(RuntimeEnvironment.getApplication(), null);
		recorder.resetPositions();
		for (int i = 1; i <= 9; i++) {
			recorder.onBTNmeaReceived(0, gga(45 + (i % 2 == 0 ? 1e-5 : -1e-5), 9, 1.0));
			// No best position exists during the first nine fixes.
			assertNull(recorder.getBESTPOSITION());
		}
		// At the tenth fix the one 0.01 degrees north is dropped, and the estimate is the mean of
		// the nine, 45.
		Position best = recorder.onBTNmeaReceived(0, gga(45.01, 9, 1.0));
		assertEquals(45, best.y, 1e-5);
		assertEquals(9, best.x, 1e-9);

		Position moved = recorder.onBTNmeaReceived(0, gga(45.00002, 9, 1.0));
		// A fix within three sigma pulls the estimate up, but not all the way to 45.00002.
		assertTrue(moved.y > best.y && moved.y < 45.00002);
		Position kept = recorder.onBTNmeaReceived(0, gga(45.01, 9, 1.0));
		// 45.01 falls outside three sigma, so the estimate stays exactly the same.
		assertEquals(moved.y, kept.y, 0);
	}

	@Test
	public void eachFixKeepsItsOwnHdopWeightInTheRecompute() {
		PositionAutoRecorderPlus recorder = new PositionAutoRecorderPlus(RuntimeEnvironment.getApplication(), null);
		recorder.resetPositions();
		// The third gga argument is the HDOP, and each fix's weight is its reciprocal.
		recorder.onBTNmeaReceived(0, gga(45.00001, 9, 1.0));
		recorder.onBTNmeaReceived(0, gga(44.99999, 9, 4.0));
		// Weights 1 and 1/4: (45.00001 + 44.99999 / 4) / 1.25.
		assertEquals(45.000006, recorder.getFinalPosition().y, 1e-7);
	}

	@Test
	public void theOtherPhoneRecorderReleasesTheGpsAndItsThreadOnStop() throws Exception {
		// This recorder is a Runnable started on a plain thread, and it registers for location
		// updates from inside run, so the test polls until it has registered.
		PositionAutoRecorder recorder = new PositionAutoRecorder(main, new Handler(Looper.getMainLooper()));
		Thread thread = new Thread(recorder);
		thread.start();
		for (int i = 0; i < 500 && gps.getLocationUpdateListeners().isEmpty(); i++)
			Thread.sleep(10);
		// stopRecording must unregister at once and let run return within five seconds.
		recorder.stopRecording();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void theMapCentreLiesSouthOfAPointDrawnAboveTheMiddle() {
		// 400 px over 0.01 degrees; the point is drawn 100 px above and 100 px right of the middle.
		Position centre = GMapsStaticMethods.CalculateMapCenter(400, 400, 45.01, 45, 9.01, 9, 300, 100, new Position(9.005, 45.005));
		// 400 px span 0.01 degrees, so 100 px is 0.0025. The point is at 45.005 and 9.005, so the
		// centre is 0.0025 south and 0.0025 west of it: 45.0025 and 9.0025.
		assertEquals(45.0025, centre.y, 1e-9);
		assertEquals(9.0025, centre.x, 1e-9);
	}

	@Test
	public void withGpsOffStartAsksToOpenTheLocationSettingsAndRecordsNothing() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.findViewById(R.id.btn_startStop).performClick();
		JobsTest.answerDialog(null);
		// With the provider disabled, start shows the GPS-off dialog, and its positive button
		// opens the location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals("Start", text(R.id.lbl_btn_play));
		// Nothing was recorded: the label still reads Start and no NMEA listener is registered.
		assertTrue(nmeaListeners().isEmpty());
	}

	@Test
	public void freeVersionRefusesASixthPointInAJob() {
		LemonDBManager db = new LemonDBManager(main);
		for (int i = 0; i < 5; i++)
			db.insertPosizione("p" + i, 0, 0, 9, 45, 0, "32 T", 0);
		// Five points already fill job 0 in the free version, so a sixth is refused with a toast
		// and the naming dialog never opens.
		main.aggiungiPosizioneAllaSequenza(new Position(9, 45));
		assertEquals(main.getString(R.string.PROmsg_limitePosizioni), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
