/*
 * Checks that the main screen opened on a fresh database shows the default job's name and labels
 * its coordinates LON and LAT. That is the degrees display used when no metre setting is stored.
 */
package it.fenrazo.lemon;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherOpensOnFreshDatabaseShowingTheCurrentJob() {
		MainthreadActivity main = Robolectric.buildActivity(MainthreadActivity.class).setup().get();
		assertEquals("First Job", ((TextView) main.findViewById(R.id.v2_lbl_lavoroCorrente)).getText().toString());
		assertEquals("LON", ((TextView) main.findViewById(R.id.v2_lblX)).getText().toString());
		assertEquals("LAT", ((TextView) main.findViewById(R.id.v2_lblY)).getText().toString());
	}
}
