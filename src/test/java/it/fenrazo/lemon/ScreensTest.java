/*
 * Robolectric UI tests that drive the app by clicks. The activity each click starts is fetched
 * with open and checked. The cases are: the degrees/metres toggle on the advanced screen and its
 * effect on the main screen, the credits link and help/advice texts, and an empty satellite log
 * that disables both export buttons.
 */
package it.fenrazo.lemon;

import static it.fenrazo.lemon.JobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the id is
	 * not in the layout.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theMetresSettingFromTheAdvancedScreenShowsEastNorthOnTheMainScreen() {
		// setup() runs create, start and resume, so the views exist and can be clicked.
		ActivityController<MainthreadActivity> controller = Robolectric.buildActivity(MainthreadActivity.class).setup();
		MainthreadActivity main = controller.get();
		main.findViewById(R.id.btn_avanzate).performClick();
		AvanzateActivity advanced = open(main, AvanzateActivity.class);
		ImageButton toggle = (ImageButton) advanced.findViewById(R.id.v2_btn_toggle_gradi);
		assertEquals(advanced.getString(R.string.lbl_avanzate_gradi), text(advanced, R.id.lbl_toggle_gradi));
		// getCreatedFromResId tells which drawable resource the icon was built from, so the icon's
		// state is checked without comparing pixels.
		assertEquals(R.drawable.icov2_gradi, shadowOf(toggle.getDrawable()).getCreatedFromResId());

		toggle.performClick();
		assertEquals(advanced.getString(R.string.lbl_avanzate_metri), text(advanced, R.id.lbl_toggle_gradi));
		assertEquals(R.drawable.icov2_metri, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		// The main screen is expected to show the new setting only after it pauses and resumes, so
		// the test cycles it before reading the labels.
		controller.pause().resume();
		assertEquals("E", text(main, R.id.v2_lblX));
		assertEquals("N", text(main, R.id.v2_lblY));
		// In metres mode the UTM zone area must be visible as well as the E/N axis labels.
		assertEquals(View.VISIBLE, main.findViewById(R.id.v2_zonaUTM).getVisibility());
	}

	@Test
	public void creditsLinkThePrivacyPolicyAndHelpAndAdviceShowTheirTexts() {
		// The advanced screen reads BTisON; false starts it without Bluetooth.
		Intent intent = new Intent().putExtra("BTisON", false);
		AvanzateActivity advanced = Robolectric.buildActivity(AvanzateActivity.class, intent).setup().get();
		advanced.findViewById(R.id.v2_btn_crediti).performClick();
		CreditsActivity credits = open(advanced, CreditsActivity.class);
		// The privacy text must be a Spanned whose visible text is the alias string. Its first
		// URLSpan must carry the policy URL; [0] throws if there is no link at all.
		Spanned link = (Spanned) ((TextView) credits.findViewById(R.id.aPrivacy)).getText();
		assertEquals(credits.getString(R.string.aliasUrlPrivacyPolicy), link.toString());
		assertEquals(credits.getString(R.string.urlPrivacyPolicy), link.getSpans(0, link.length(), URLSpan.class)[0].getURL());

		advanced.findViewById(R.id.v2_btn_help).performClick();
		InfoActivity help = open(advanced, InfoActivity.class);
		// The help screen's content view is a ViewGroup with the text as its first child. The
		// advice screen's content view is the TextView itself.
		assertEquals(help.getString(R.string.info_text), ((TextView) ((ViewGroup) shadowOf(help).getContentView()).getChildAt(0)).getText().toString());
		AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
		assertEquals(advice.getString(R.string.advice_text), ((TextView) shadowOf(advice).getContentView()).getText().toString());
	}

	@Test
	public void withNoTextToShowBothExportButtonsAreDisabled() {
		// An empty logSatelliti extra means there is no text to export.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignalActivity.class).putExtra("logSatelliti", "");
		SignalActivity log = Robolectric.buildActivity(SignalActivity.class, intent).setup().get();
		assertFalse(log.findViewById(R.id.btn_sigExport).isEnabled());
		assertFalse(log.findViewById(R.id.btn_sigExportFile).isEnabled());
	}
}
