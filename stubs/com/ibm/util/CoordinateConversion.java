// Stand-in for the IBM CoordinateConversion helper: WGS84 lat/lon to UTM, projected by proj4j.
package com.ibm.util;

import java.util.Locale;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordinateConversion {
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

	public CoordinateConversion() {
	}

	public String latLon2UTM(double latitude, double longitude) {
		int zone = Math.min((int) Math.floor((longitude + 180) / 6) + 1, 60);
		// This stub never checks its input and clamps an out-of-range latitude into the first or
		// last band, unlike the IBM class, which throws IllegalArgumentException for coordinates
		// outside its range.
		int band = Math.max(0, Math.min((int) ((latitude + 80) / 8), BANDS.length() - 1));
		CRSFactory crs = new CRSFactory();
		CoordinateReferenceSystem src = crs.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs");
		CoordinateReferenceSystem dst = crs.createFromParameters("UTM", "+proj=utm +zone=" + zone
				+ (latitude < 0 ? " +south" : "") + " +datum=WGS84 +units=m +no_defs");
		ProjCoordinate out = new ProjCoordinate();
		new CoordinateTransformFactory().createTransform(src, dst).transform(new ProjCoordinate(longitude, latitude), out);
		return zone + " " + BANDS.charAt(band) + " " + String.format(Locale.US, "%.3f", out.x) + " "
				+ String.format(Locale.US, "%.3f", out.y);
	}
}
