/*
 * Shows the credits screen, with a privacy policy link built from string resources.
 */
package it.fenrazo.lemon;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/** Schermata informazioni
 */

public class CreditsActivity extends ActionBarActivity {

	/** Setup iniziale della schermata
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        TextView tw = (TextView) findViewById(R.id.aPrivacy);
        // The anchor's target is urlPrivacyPolicy and its visible text is aliasUrlPrivacyPolicy.
        tw.setText(Html.fromHtml("<a href=\""+getResources().getString(R.string.urlPrivacyPolicy)+"\">"+getResources().getString(R.string.aliasUrlPrivacyPolicy)+"</a>"));
        // Without this movement method, the rendered link would not respond to taps.
        tw.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
