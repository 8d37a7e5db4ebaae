/*
 * Lets the user pick a Bluetooth device from names passed in the "deviceGPSarray" extra. A tap
 * returns the chosen name to the caller under "deviceScelto" with RESULT_OK and closes the screen.
 * The search button opens the system Bluetooth settings; the list itself comes only from the extra
 * read in onCreate.
 */
package it.fenrazo.lemon;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

public class listBTDeviceActivity extends ActionBarActivity {
	private ListView lista;
	private String listaDevice[];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_btdevice);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent i = getIntent();
		
		listaDevice =i.getExtras().getStringArray("deviceGPSarray");
		
		lista = (ListView) findViewById(R.id.listView1);
		CustomList customAdapter = new CustomList(this, listaDevice,"BT");
		lista.setAdapter(customAdapter);
		
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> adattatore, View componente, int pos,
		            long id) {

		        // The name is read from the adapter at the tapped position and handed back as the
		        // result before finish.
		        String deviceScelto = (String) adattatore.getItemAtPosition(pos);
		        Intent intent = new Intent();
		        intent.putExtra("deviceScelto", deviceScelto);
		        setResult(RESULT_OK, intent);
		        finish();
		    }
		});
		
		
		
		ImageButton btn_BTcerca = (ImageButton) findViewById(R.id.btn_BTcerca);
		btn_BTcerca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentBluetooth = new Intent();
				// Opens the system Bluetooth settings screen without returning a result to this
				// activity.
				intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS); 
				startActivity(intentBluetooth);				
			}
		});	
	
		
	}

	
	
	
}
