/*
 * Shows a text report and lets the user send it by mail or save it as a file. The satellite log
 * arrives as an intent extra, and a text list of stored positions is built once from
 * LemonApplication.storedPositions when the screen is created. Menu items swap which of the two
 * texts is shown. A text watcher enables the export buttons only while the shown text is not
 * empty. Both export paths send whatever text is currently shown.
 */
package it.fenrazo.lemon;

import WeldeNor.Position;
import WeldeNor.StoredPosition;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SignalActivity extends ActionBarActivity {
	private String log_sat;
	private String stored_pts;
	private TextView lbl_sigTxt;
	private TextView lbl_reportType;
	private String TAG = "LOGACTIVITY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signal);
		
		Intent i = getIntent();
		log_sat = i.getExtras().getString("logSatelliti");
		// Built once in onCreate, so positions stored later do not appear until the activity is
		// created again.
		stored_pts = StoredPositionsToString(LemonApplication.storedPositions);
		
		// COMPILA IL TESTO DEI SATELLITI...
		lbl_sigTxt = (TextView) findViewById(R.id.lbl_sigTxt);
		// Registered before the first setText so that the initial text already sets the buttons'
		// enabled state; an empty log starts with both disabled.
		lbl_sigTxt.addTextChangedListener(tw);
		lbl_reportType = (TextView) findViewById(R.id.lbl_reportType);
		lbl_reportType.setText(R.string.log_view);
		lbl_sigTxt.setText(log_sat);

		Button btn_export = (Button) findViewById(R.id.btn_sigExport);
		btn_export.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportLog("mail");
			}
		});
		
		Button btn_exportFile = (Button) findViewById(R.id.btn_sigExportFile);
		btn_exportFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportLog("file");
			}
		});		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		getMenuInflater().inflate(R.menu.signal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		int id = item.getItemId();
		if (id == R.id.action_report_log) {
			lbl_sigTxt.setText(log_sat);
			lbl_reportType.setText(R.string.log_view);
		}
		else if (id == R.id.action_report_pts)
		{
			lbl_sigTxt.setText(stored_pts);
			lbl_reportType.setText(R.string.pts_view);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sends the shown text through an ACTION_SEND chooser when modo is "mail". Any other value
	 * writes it to a timestamped file under the lemon_log folder on external storage.
	 */
	private void exportLog(String modo){
		//Creo la stringa con la data
		Calendar date = Calendar.getInstance();
		// Milliseconds and zone offset keep names distinct for exports made within the same
		// second; the value is used in both the subject and the file name.
		SimpleDateFormat formatta = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSSZ");
		String data = formatta.format(date.getTime());
		if (modo.equals("mail")){
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// The recipient list holds one empty address, so the user fills it in the mail client.
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
			i.putExtra(Intent.EXTRA_SUBJECT, "Lemon's LOG "+data);
			i.putExtra(Intent.EXTRA_TEXT   , lbl_sigTxt.getText());
			//Send mail
			try {
				startActivity(Intent.createChooser(i, getResources().getText(R.string.send_mail)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this,R.string.no_mail_client, Toast.LENGTH_LONG).show();
			}
		}
		else	
		{  
			try {
                String filename = "lemonlog"+data+".txt";
                String testo = "LOG LEMON - EXAMPLESOFT"+"\n"+lbl_sigTxt.getText();
                // Writes "LOG LEMON - EXAMPLESOFT", a newline, then the shown text. The stream is
                // closed in finally even if the write throws.
                if (isExternalStorageWritable()) {
                       File dir = new File(Environment.getExternalStorageDirectory(),"lemon_log");
                       if (!dir.exists()) {
                    	   dir.mkdir();
                       }
                       File file = new File(dir,filename);
                       FileOutputStream out = new FileOutputStream(file);
                       try {
                           out.write(testo.getBytes());
                           out.flush();
                       } finally {
                           out.close();
                       }
                       // Let the user know the file has been saved by Toast
                       Toast.makeText(getBaseContext(),getString(R.string.report_saved_in)+dir.getPath()+"/"+filename, Toast.LENGTH_LONG).show();
                 }
                 else
                 {
                       Log.w(TAG,"SD not avaliable");
                       Toast.makeText(getBaseContext(),R.string.report_on_sd, Toast.LENGTH_LONG).show();
                 }
                } catch (Exception e) {
                 e.printStackTrace();
                 Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
		}
				

	}
	  public boolean isExternalStorageWritable() {
			String state = Environment.getExternalStorageState();
			// A read-only mount gives a different state, so only a writable mounted volume returns
			// true.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
		    }
		    return false;
			}
	  
	  /**
	   * One line per stored position as counter;dateTime;x;y;alt with a 1-based counter: the first
	   * entry starts with "1;". An empty list yields "".
	   */
	  private String StoredPositionsToString(List<StoredPosition> storedPositions){
		  String spString ="";
		  int i=1;
		  for (StoredPosition sp : storedPositions) {
	 		   Position pos = sp.getsPosition();
	 		   spString=spString+ i +";"+sp.getDateTime()+";"+pos.x+";"+pos.y+";"+pos.alt+"\n";
	 		   i++;
		  }
		  return spString;
	  }
	  
  	private TextWatcher tw = new TextWatcher(){
		 public void afterTextChanged(Editable s){
		 }
		 public void beforeTextChanged(CharSequence s, int start, int count, int after){
		 }
		 public void onTextChanged(CharSequence s, int start, int before, int count){
			 EnableDisableReportBtn(s.toString());
		 }
	};
	
	/**
	 * Both export buttons are enabled together when the text has at least one character and
	 * disabled together when it is empty.
	 */
	private void EnableDisableReportBtn(String txt){
		Button btn_sigExport = (Button) findViewById(R.id.btn_sigExport);
		Button btn_sigExportFile = (Button) findViewById(R.id.btn_sigExportFile);
		boolean isEnabled = false;
		if(txt.length() > 0) isEnabled = true;
		btn_sigExport.setEnabled(isEnabled);
		btn_sigExportFile.setEnabled(isEnabled);
	}
	  
}
