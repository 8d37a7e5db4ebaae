/*
 * A screen that only inflates the advice layout. The tests expect it to open when a free user
 * presses a PRO-only button.
 */
package it.fenrazo.lemon;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/** Shown in the free version in place of a PRO feature; it sells and unlocks nothing.
 */
public class AdviceActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);
	}
}
