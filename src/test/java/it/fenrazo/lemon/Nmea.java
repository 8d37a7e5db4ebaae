package it.fenrazo.lemon;

import java.util.Locale;

/** Builds the NMEA sentences that the tests feed to the app. */
final class Nmea {

	/** A $GPGGA fix with 8 satellites, the given HDOP, 25 m above sea level and a 14 m geoid separation. */
	static String gga(double lat, double lon, double hdop) {
		return String.format(Locale.US, "$GPGGA,120000.00,%s,%s,%s,%s,1,08,%.1f,25.0,M,14.0,M,,*00",
				degMin(lat, 2), lat < 0 ? "S" : "N", degMin(lon, 3), lon < 0 ? "W" : "E", hdop);
	}

	private static String degMin(double deg, int digits) {
		double abs = Math.abs(deg);
		int d = (int) abs;
		return String.format(Locale.US, "%0" + digits + "d%07.4f", d, (abs - d) * 60);
	}
}
