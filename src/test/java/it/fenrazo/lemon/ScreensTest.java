package it.fenrazo.lemon;

import static it.fenrazo.lemon.JobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import WeldeNor.Position;
import WeldeNor.StoredPosition;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theDegreesSettingFromTheAdvancedScreenShowsLonLatOnTheMainScreen() {
		ActivityController<MainthreadActivity> controller = Robolectric.buildActivity(MainthreadActivity.class).setup();
		MainthreadActivity main = controller.get();
		main.findViewById(R.id.btn_avanzate).performClick();
		AvanzateActivity advanced = open(main, AvanzateActivity.class);
		ImageButton toggle = (ImageButton) advanced.findViewById(R.id.v2_btn_toggle_gradi);
		assertEquals(advanced.getString(R.string.lbl_avanzate_metri), text(advanced, R.id.lbl_toggle_gradi));
		assertEquals(R.drawable.icov2_metri, shadowOf(toggle.getDrawable()).getCreatedFromResId());

		toggle.performClick();
		assertEquals(advanced.getString(R.string.lbl_avanzate_gradi), text(advanced, R.id.lbl_toggle_gradi));
		assertEquals(R.drawable.icov2_gradi, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		controller.pause().resume();
		assertEquals("LON", text(main, R.id.v2_lblX));
		assertEquals("LAT", text(main, R.id.v2_lblY));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.v2_zonaUTM).getVisibility());
	}

	@Test
	public void creditsLinkThePrivacyPolicyAndHelpAndAdviceShowTheirTexts() {
		Intent intent = new Intent().putExtra("BTisON", false);
		AvanzateActivity advanced = Robolectric.buildActivity(AvanzateActivity.class, intent).setup().get();
		advanced.findViewById(R.id.v2_btn_crediti).performClick();
		CreditsActivity credits = open(advanced, CreditsActivity.class);
		Spanned link = (Spanned) ((TextView) credits.findViewById(R.id.aPrivacy)).getText();
		assertEquals(credits.getString(R.string.aliasUrlPrivacyPolicy), link.toString());
		assertEquals(credits.getString(R.string.urlPrivacyPolicy), link.getSpans(0, link.length(), URLSpan.class)[0].getURL());

		advanced.findViewById(R.id.v2_btn_help).performClick();
		InfoActivity help = open(advanced, InfoActivity.class);
		assertEquals(help.getString(R.string.info_text), ((TextView) ((ViewGroup) shadowOf(help).getContentView()).getChildAt(0)).getText().toString());
		AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
		assertEquals(advice.getString(R.string.advice_text), ((TextView) shadowOf(advice).getContentView()).getText().toString());
	}

	@Test
	public void theLogFromTheMainMenuIsShownAndExportedToAFileOrByMail() throws Exception {
		MainthreadActivity main = Robolectric.buildActivity(MainthreadActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_log);
		Intent toLog = shadowOf(main).getNextStartedActivity();
		assertEquals(SignalActivity.class.getName(), toLog.getComponent().getClassName());
		assertTrue(toLog.hasExtra("logSatelliti"));

		StoredPosition stored = new StoredPosition();
		stored.setDateTime("2026-12-16 10:00:00");
		stored.setsPosition(new Position(9.2, 45.5, 120));
		LemonApplication.storedPositions.add(stored);
		try {
			Intent intent = new Intent(main, SignalActivity.class).putExtra("logSatelliti", "$GPGGA,1\n$GPGSV,2\n");
			SignalActivity log = Robolectric.buildActivity(SignalActivity.class, intent).setup().get();
			assertEquals(log.getString(R.string.log_view), text(log, R.id.lbl_reportType));
			assertEquals("$GPGGA,1\n$GPGSV,2\n", text(log, R.id.lbl_sigTxt));

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			log.findViewById(R.id.btn_sigExportFile).performClick();
			File[] files = new File(Environment.getExternalStorageDirectory(), "lemon_log").listFiles();
			assertEquals(1, files.length);
			assertTrue(files[0].getName(), files[0].getName().matches("lemonlog\\d{4}(-\\d\\d){5}-\\d{3}[+-]\\d{4}\\.txt"));
			assertEquals("LOG LEMON - EXAMPLESOFT\n$GPGGA,1\n$GPGSV,2\n", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));

			shadowOf(log).clickMenuItem(R.id.action_report_pts);
			assertEquals(log.getString(R.string.pts_view), text(log, R.id.lbl_reportType));
			assertEquals("1;2026-12-16 10:00:00;9.2;45.5;120.0\n", text(log, R.id.lbl_sigTxt));
			log.findViewById(R.id.btn_sigExport).performClick();
			Intent chooser = shadowOf(log).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("1;2026-12-16 10:00:00;9.2;45.5;120.0\n", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		} finally {
			LemonApplication.storedPositions.clear();
		}
	}

	@Test
	public void withNoTextToShowBothExportButtonsAreDisabled() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignalActivity.class).putExtra("logSatelliti", "");
		SignalActivity log = Robolectric.buildActivity(SignalActivity.class, intent).setup().get();
		assertFalse(log.findViewById(R.id.btn_sigExport).isEnabled());
		assertFalse(log.findViewById(R.id.btn_sigExportFile).isEnabled());
	}
}
