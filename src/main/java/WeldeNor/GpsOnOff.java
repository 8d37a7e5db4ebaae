/*
 * Shows a dialog saying GPS is off. Its positive button opens the system location settings, and
 * its cancel button only closes the dialog.
 */
package WeldeNor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/** Richiesta di accensione del GPS
 */
public class GpsOnOff {

	/** Asks the user to turn GPS on; the positive button opens the location settings.
	 * @param context Contesto che mostra il dialogo
	 */
	public static void turnGPSOnDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("GPS is off: turn it on to measure.");
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog reports nothing back to its caller, so the caller can learn whether
				// GPS was turned on only by checking again.
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
}
