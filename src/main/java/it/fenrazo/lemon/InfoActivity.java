/*
 * A help screen that only inflates the info layout and has no behaviour of its own.
 */
package it.fenrazo.lemon;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/** Schermata di aiuto
 */
public class InfoActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
	}
}
