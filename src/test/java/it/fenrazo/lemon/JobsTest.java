/*
 * Robolectric tests of the jobs screen reached from the main screen. They cover creating,
 * renaming, deleting and activating jobs, the free-version limits, CSV and KML export offered by
 * mail, and the map of a job's points. Each test starts with a fresh database holding the default
 * job 0 and three points, A and B near 45 N 9 E and C at zero, then opens the jobs screen with its
 * button. The other test classes reuse open and answerDialog to step into started activities and
 * to confirm dialogs.
 */
package it.fenrazo.lemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sqlite.lemondb.LemonDBManager;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	private LemonDBManager db;
	private SequenzeActivity jobs;

	@Before
	public void openJobsScreenWithStoredPoints() {
		MainthreadActivity main = Robolectric.buildActivity(MainthreadActivity.class).setup().get();
		db = new LemonDBManager(main);
		// The arguments are name, x, y, lon, lat, height, UTM zone and job id, in the order the
		// CSV test later reads them back. All three points go into job 0.
		db.insertPosizione("A", 500000, 4983000, 9.0, 45.0, 100, "32 T", 0);
		db.insertPosizione("B", 500000, 4984111, 9.0, 45.01, 101, "32 T", 0);
		// C has lat and lon 0, and the map test expects markers only for A and B.
		db.insertPosizione("C", 0, 0, 0.0, 0.0, 0, "31 N", 0);
		main.findViewById(R.id.btn_sequenze).performClick();
		jobs = open(main, SequenzeActivity.class);
	}

	/**
	 * Checks that the next started activity has the expected class, then builds and fully sets it
	 * up from that same intent so its extras arrive.
	 */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Answers the latest dialog with its positive button, typing the text first where one is given. */
	static void answerDialog(String text) {
		// This is whichever dialog was shown last. If the expected dialog never appeared, an older
		// one from an earlier step gets answered instead.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// When text is given, the dialog's custom view must be an EditText, or the cast throws.
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, such as list refreshes, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Spinner spinner() {
		return (Spinner) jobs.findViewById(R.id.spn_sequenze);
	}

	private void select(int row) {
		// The selection listener runs through the looper, so the idle is needed before reading the
		// new state.
		spinner().setSelection(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void manageJobsThenSetOneActiveForTheMainScreen() {
		ListView points = (ListView) jobs.findViewById(R.id.lst_posizioni);
		assertEquals(3, points.getCount());
		// Each row starts with the point's name, a newline and then its creation timestamp.
		assertTrue(((String) points.getItemAtPosition(0)).startsWith("A\n20"));

		jobs.findViewById(R.id.btn_newSequenza).performClick();
		// A new job is selected and made active at once with id 1. Its point list is empty.
		answerDialog("Survey");
		assertEquals(2, spinner().getCount());
		assertEquals("Survey", spinner().getSelectedItem());
		assertEquals(1, db.getIdSequenzaAttiva());
		assertEquals(0, ((ListView) jobs.findViewById(R.id.lst_posizioni)).getCount());

		jobs.findViewById(R.id.btn_editSequenza).performClick();
		// Edit renames the selected job in place, and the spinner shows the new name.
		answerDialog("Field");
		assertEquals("Field", spinner().getSelectedItem());

		// The selected job goes; the one left becomes active.
		db.setSequenzaAttiva(0);
		select(0);
		jobs.findViewById(R.id.btn_deleteSequenza).performClick();
		// Deleting the active job is refused with a toast.
		assertEquals(jobs.getString(R.string.v2_dbAlertLavoroAttivoCancellare), ShadowToast.getTextOfLatestToast());
		db.setSequenzaAttiva(1);
		jobs.findViewById(R.id.btn_deleteSequenza).performClick();
		// With job 1 active, deleting job 0 is confirmed through the dialog.
		answerDialog(null);
		assertEquals(1, spinner().getCount());
		assertEquals(1, db.getIdSequenzaAttiva());
		// Job 0's three points are removed along with the job.
		assertEquals(0, db.getNPosizioniBySequenza(0));

		jobs.findViewById(R.id.btn_setSequenzaAttiva).performClick();
		// Setting the selected job active finishes this screen and starts the main one, which then
		// shows that job's name.
		assertTrue(jobs.isFinishing());
		MainthreadActivity main = open(jobs, MainthreadActivity.class);
		assertEquals("Field", ((TextView) main.findViewById(R.id.v2_lbl_lavoroCorrente)).getText().toString());
	}

	@Test
	public void deletingAJobThatIsNotActiveKeepsTheActiveOne() {
		db.insertSequenza("Second");
		db.insertSequenza("Third");
		// The screen is rebuilt so the spinner lists the two added jobs: three rows, with row 0
		// being the active job 0.
		jobs = Robolectric.buildActivity(SequenzeActivity.class).setup().get();
		select(1);
		jobs.findViewById(R.id.btn_deleteSequenza).performClick();
		answerDialog(null);
		assertEquals(2, spinner().getCount());
		// Row 1 is not active, so confirming removes it and job 0 stays active.
		assertEquals(0, db.getIdSequenzaAttiva());
	}

	@Test
	public void theLastJobCannotBeDeleted() {
		// The active id is moved to 7, which no job has, so the active-job refusal cannot fire.
		// What blocks the delete is the last-job rule, and no dialog is shown.
		db.setSequenzaAttiva(7);
		jobs.findViewById(R.id.btn_deleteSequenza).performClick();
		assertEquals(jobs.getString(R.string.v2_dbUltimaSequenza), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anEmptyNameCreatesNoJobAndTheFreeVersionHoldsTwo() {
		jobs.findViewById(R.id.btn_newSequenza).performClick();
		answerDialog("");
		// An empty name is accepted by the dialog but creates nothing, so only the default job
		// remains.
		assertEquals(1, db.getNSequenze());
		db.insertSequenza("Second");
		// Clears the earlier dialog so the null check below sees only dialogs shown from now on.
		ShadowAlertDialog.reset();
		jobs.findViewById(R.id.btn_newSequenza).performClick();
		assertEquals(jobs.getString(R.string.PROmsg_limiteJob), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With two jobs the free version refuses a third with a toast and never shows the name
		// dialog.
		assertEquals(2, db.getNSequenze());
	}

	private File exported(String type) {
		File[] files = new File(Environment.getExternalStorageDirectory(), "lemonexport").listFiles();
		assertEquals(1, files.length);
		// Exactly one export file is expected. Its name is the job name with spaces as
		// underscores, then eight and six digits of timestamp, then the type as extension.
		assertTrue(files[0].getName(), files[0].getName().matches("First_Job_\\d{8}_\\d{6}\\." + type));
		return files[0];
	}

	/**
	 * The export is offered through a chooser that wraps an ACTION_SEND intent whose stream is the
	 * file's URI.
	 */
	private void assertMailChooserAttaches(Activity export, File file) {
		Intent chooser = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(file), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void csvExportWritesAHeaderAndARowPerPointThenOffersItByMail() throws Exception {
		// A name holding a comma and quotes tests CSV quoting: the field gets wrapped in quotes
		// and each inner quote is doubled.
		db.insertPosizione("Well, \"north\"", 0, 0, 9.0, 45.0, 0, "32 T", 0);
		jobs.findViewById(R.id.btn_exportSequenza).performClick();
		ExportActivity export = open(jobs, ExportActivity.class);
		assertEquals("First Job", ((TextView) export.findViewById(R.id.txtExportNomeSeq)).getText().toString());
		export.findViewById(R.id.btn_exportCSV).performClick();

		File csv = exported("csv");
		List<String> lines = Files.readAllLines(csv.toPath());
		// The header plus four points; the point added here is the fourth row.
		assertEquals(5, lines.size());
		assertEquals("id,name,x,y,lon,lat,h,zone_utm,created", lines.get(0));
		// x, y and h print with two decimals and lon and lat with six. The id is PT_ plus the
		// zero-based row index.
		assertTrue(lines.get(1), lines.get(1).startsWith("PT_0,A,500000.00,4983000.00,9.000000,45.000000,100.00,32 T,20"));
		assertTrue(lines.get(3), lines.get(3).startsWith("PT_2,C,"));
		assertTrue(lines.get(4), lines.get(4).startsWith("PT_3,\"Well, \"\"north\"\"\",0.00,"));
		assertMailChooserAttaches(export, csv);
	}

	@Test
	public void kmlExportIsLockedInTheFreeVersionAndWritesPlacemarksInPro() throws Exception {
		jobs.findViewById(R.id.btn_exportSequenza).performClick();
		// peek leaves the intent available for rebuilding the export screen as PRO later, while
		// open below consumes it.
		Intent toExport = shadowOf(jobs).peekNextStartedActivity();
		ExportActivity export = open(jobs, ExportActivity.class);
		ImageButton kml = (ImageButton) export.findViewById(R.id.btn_exportKML);
		assertEquals(R.drawable.icov2_pro_kml, shadowOf(kml.getDrawable()).getCreatedFromResId());
		kml.performClick();
		assertEquals(AdviceActivity.class.getName(), shadowOf(export).getNextStartedActivity().getComponent().getClassName());
		// In the free version the KML button shows the PRO icon and opens the advice screen, and
		// no export folder is even created.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "lemonexport").exists());

		((VariabiliGlobali) export.getApplication()).isProVersion = true;
		db.insertPosizione("R&D <1>", 0, 0, 9.0, 45.0, 0, "32 T", 0);
		// Rebuilt after the flag changes so the button is set up as PRO.
		export = Robolectric.buildActivity(ExportActivity.class, toExport).setup().get();
		export.findViewById(R.id.btn_exportKML).performClick();
		File file = exported("kml");
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The document's name is the file name.
		assertTrue(text.contains("<name>" + file.getName() + "</name>"));
		// Coordinates are written as lon,lat,height without trailing zeros, so 9.0 becomes 9.
		assertTrue(text, text.contains("<coordinates>9,45.01,101</coordinates>"));
		// Names are XML-escaped, and the creation time follows them in parentheses.
		assertTrue(text, text.contains("<name>R&amp;D &lt;1&gt; (20"));
		// Splitting on the tag and subtracting one counts four Placemarks, one per point including
		// C.
		assertEquals(4, text.split("<Placemark>").length - 1);
		assertTrue(text.endsWith("</Document></kml>"));
		assertMailChooserAttaches(export, file);
	}

	@Test
	public void mapShowsAMarkerPerPointWithAFixAndCentresOnTheirBox() {
		jobs.findViewById(R.id.btn_mappaSequenze).performClick();
		MapsActivity maps = open(jobs, MapsActivity.class);
		// Idling lets the map fragment deliver its map before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("First Job", ((TextView) maps.findViewById(R.id.lbl_nomeSequenza)).getText().toString());
		GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Only A and B are expected to get markers, because C lies at zero.
		assertEquals(2, map.getMarkers().size());
		assertEquals("B", map.getMarkers().get(1).getTitle());
		assertEquals(45.01, map.getMarkers().get(1).getPosition().latitude, 1e-9);
		assertEquals(9.0, map.getMarkers().get(1).getPosition().longitude, 1e-9);
		CameraUpdate camera = map.getLastCameraUpdate();
		// The camera targets the centre of the markers' box: latitude (45 + 45.01) / 2 = 45.005
		// and longitude 9. The zoom is 14.
		assertEquals(45.005, camera.getTarget().latitude, 1e-9);
		assertEquals(9.0, camera.getTarget().longitude, 1e-9);
		assertEquals(14f, camera.getZoom(), 0);
	}
}
