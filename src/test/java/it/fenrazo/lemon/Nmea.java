/*
 * Helpers for tests that feed NMEA text to the app. gga turns signed decimal degrees into a GGA
 * sentence, with degMin doing the degree-and-minute fields. awaitEpochs pumps the Robolectric main
 * looper until the main screen's time label shows the expected fix count.
 */
package it.fenrazo.lemon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.Locale;

/** Builds the NMEA sentences that the tests feed to the app. */
final class Nmea {

	/** A $GPGGA fix with 8 satellites, the given HDOP, 25 m above sea level and a 14 m geoid separation. */
	static String gga(double lat, double lon, double hdop) {
		return String.format(Locale.US, "$GPGGA,120000.00,%s,%s,%s,%s,1,08,%.1f,25.0,M,14.0,M,,*00",
				degMin(lat, 2), lat < 0 ? "S" : "N", degMin(lon, 3), lon < 0 ? "W" : "E", hdop);
	}

	/** Runs the main looper until the main screen counts the given number of fixes. */
	static void awaitEpochs(MainthreadActivity main, int epochs) throws InterruptedException {
		TextView time = (TextView) main.findViewById(R.id.v2_lbl_tempoMisura);
		// Polls for at most 500 × 10 ms, about five seconds. It looks for "(" followed by the
		// count and a space; for 3 epochs it waits for "(3 ".
		for (int i = 0; i < 500 && !time.getText().toString().contains("(" + epochs + " "); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// On timeout the assertion message is the label's actual text.
		assertTrue(time.getText().toString(), time.getText().toString().contains("(" + epochs + " "));
	}

	private static String degMin(double deg, int digits) {
		double abs = Math.abs(deg);
		int d = (int) abs;
		// Degrees are zero-padded to digits places and minutes to 7 characters. For -7.25 with 3
		// digits this gives "007" and "15.0000", so "00715.0000"; the sign goes to the hemisphere
		// letter instead.
		return String.format(Locale.US, "%0" + digits + "d%07.4f", d, (abs - d) * 60);
	}
}
