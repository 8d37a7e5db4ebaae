/*
 * Runs the main measuring screen. A measure collects fixes from one of two sources:
 * PositionAutoRecorderPlus running on its own thread, or NMEA lines read from a paired Bluetooth
 * device by MessageManagerBT. Both sources reach locationChanged through the two Handlers on the
 * UI thread. locationChanged shows the elapsed time and the recorder's best estimate in UTM or
 * degrees, then redraws the SurfaceView plot of recent positions, grid and metre rings. The shared
 * state lives in isRunning, useBT, misuraValida and the recorder itself; startMeasure and
 * stopMeasure must be paired, and stopping a valid measure offers to save the final position into
 * the active sequence through LemonDBManager.
 */
package it.fenrazo.lemon;

import WeldeNor.GMapsStaticMethods;
import WeldeNor.GpsOnOff;
import WeldeNor.ImageLoadTask;
import WeldeNor.MessageManagerBT;
import WeldeNor.Position;
import WeldeNor.PositionAutoRecorderPlus;
import WeldeNor.StoredPosition;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ibm.util.CoordinateConversion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import sqlite.lemondb.LemonDBManager;

public class MainthreadActivity extends ActionBarActivity implements SensorEventListener, OnItemSelectedListener {

	/**
	 * Service record UUID used by startReadingBT when opening the RFCOMM socket to the chosen
	 * device.
	 */
	private static final UUID DEFAULT_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter BA;
	/**
	 * Reader thread created for each Bluetooth connection in startReadingBT. It posts lines to
	 * mHandler and is cancelled together with mmSocket in stopMeasure, in toggleBT and on a failed
	 * connect.
	 */
	private MessageManagerBT mmThread;

	private BluetoothSocket mmSocket;

	private BufferedReader inputBR;
	private VariabiliGlobali valGlob;

	private Context context;
	private TextView lbl_altitudeBest;
	private ImageView iv_map;
	private TextView v2_lbl_btn_play;
	private TextView v2_lbl_btn_BT;
	private TextView v2_lbl_coordMigliorateX;
	private TextView v2_lbl_coordMigliorateY;
	private TextView v2_lbl_lavoroCorrente;
	private TextView v2_lbl_tempoMisura;
	private TextView v2_lbl_precisione;

	private ImageButton btn_startGPS;
	private ImageButton btn_toggleBT;

	/**
	 * Shared by both fix sources. It is the Runnable of thread for the phone GPS and parses NMEA
	 * on the Bluetooth path. It also supplies the best and final positions, the record count and
	 * the bounds used by the plot.
	 */
	private PositionAutoRecorderPlus positionAutoRecorder;
	/**
	 * Latest estimate from getBESTPOSITION; null means the recorder has none yet, which
	 * locationChanged shows as a calculating state.
	 */
	private Position bestPosition;
	private SurfaceView sv_sat;
	private SensorManager sensorManager;

	/**
	 * Worker running positionAutoRecorder during a phone GPS measure; it is set to null when that
	 * measure stops.
	 */
	private Thread thread;

	/**
	 * Handler given to positionAutoRecorder in onCreate. Each message's bundle is read into a new
	 * Position: lon becomes x, lat becomes y, plus accuracy, altitude and satellite count. The
	 * NMEA text is appended to the log only during a measure, and locationChanged ignores the fix
	 * when none runs.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			Log.d("MainThread", "ricevuto messaggio dal GPS INTERNO");
			Bundle bundle = msg.getData();

			Position nPos = new Position();
			nPos.x = bundle.getDouble("lon");
			nPos.y = bundle.getDouble("lat");
			nPos.acc = bundle.getDouble("acc");
			nPos.alt = bundle.getDouble("alt");
			nPos.nsat = bundle.getInt("nsat");
			if (isRunning)
				logMisure += bundle.getString("nmea") + "\n";
			locationChanged(nPos);
		}
	};

	/**
	 * Handler given to each MessageManagerBT; only messages with what == 1 that arrive during a
	 * measure are used. The nmea line goes to the recorder's onBTNmeaReceived. Only a non-null
	 * Position from it is logged and passed on, so lines that yield no fix leave both the log and
	 * the display unchanged.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.d("MainThread", "ricevuto messagigo dal GPS ESTERNO");
			if (isRunning) {
				if (msg.what == 1) {
					Bundle b = msg.getData();
					Position nPos = positionAutoRecorder.onBTNmeaReceived(0,
							b.getString("nmea"));
					if (nPos != null) {
						logMisure += b.getString("nmea") + "\n";
						locationChanged(nPos);
					}
				}

				super.handleMessage(msg);
			}
		}
	};

	/**
	 * True between a successful startMeasure and stopMeasure. While it is false, locationChanged
	 * ignores fixes; while it is true, toggleBT refuses to change the source.
	 */
	private boolean isRunning = false;

	/**
	 * Set only by locationChanged, once a best position with a non-zero easting or longitude has
	 * been shown. It is reset at each start and decides whether stopMeasure offers to save.
	 */
	private boolean misuraValida;
	/**
	 * Display mode read from the database in setIsUTM: true shows UTM easting and northing with
	 * the zone, false shows degrees.
	 */
	private boolean isUTM = true;

	final String TAG = "MAINTHREADACTIVITY";
	private TextView v2_lblY;
	private TextView v2_lblX;
	private long prevtime = 0;
	/**
	 * Accuracy of the most recent fix. The plot draws it as a red circle on the ring scale, but
	 * only when the value is positive.
	 */
	private double precisioneMisura;

	private List<BluetoothDevice> deviceGPSList = new ArrayList<BluetoothDevice>();

	/**
	 * NMEA lines collected during the current measure, one per line. Cleared at each start and
	 * handed to SignalActivity from the menu.
	 */
	private String logMisure;
	/**
	 * Start time in milliseconds for the elapsed-time label; reset at each start and by
	 * resetMeasure.
	 */
	private long tempo;
	/**
	 * Set only in onActivityResult, together with useBT = true, so it is non-null whenever useBT
	 * is true.
	 */
	private BluetoothDevice deviceGPSConnesso = null;
	private TextView v2_zonaUTM;
	private TextView v2_zonaUTMlbl;
	private TextView v2_nomeDeviceBTcollegato;
	/**
	 * True once startReadingBT has connected and started mmThread; toggleBT closes the connection
	 * only when it is set.
	 */
	private boolean socketBTavviato = false;
	/**
	 * Selects the fix source for the next measure: Bluetooth when true, phone GPS when false.
	 */
	private boolean useBT = false;

	private LemonDBManager db = null;
	/**
	 * Id of the sequence that new positions go into; -1 means none, which blocks saving.
	 */
	private long idSequenzaAttiva = -1;
	private long idSequenzaFromActivity = -1;

	/**
	 * The setup order matters. setIsUTM needs db and the four coordinate labels. The first
	 * disegnaStoricoPosizioni needs sv_sat, positionAutoRecorder and bestPosition in place.
	 * Sequences are listed here only when the GPS provider is on; otherwise the enable dialog is
	 * shown, and onResume lists them anyway.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainthread);
		valGlob = (VariabiliGlobali) getApplicationContext();
		if(valGlob.isProVersion)
			this.setTitle(getString(R.string.title_activity_mainthread) + " PRO");

		db = new LemonDBManager(this);
		idSequenzaAttiva = db.getIdSequenzaAttiva();

		v2_lblY = (TextView) findViewById(R.id.v2_lblY);
		v2_lblX = (TextView) findViewById(R.id.v2_lblX);
		v2_zonaUTMlbl = (TextView) findViewById(R.id.v2_zonaUTMlbl);
		v2_zonaUTM = (TextView) findViewById(R.id.v2_zonaUTM);
		setIsUTM();

		v2_nomeDeviceBTcollegato = (TextView) findViewById(R.id.v2_nomeDeviceBTcollegato);

		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

		// disegnaStoricoPosizioni logs bestPosition, which is null again while the recorder has no
		// estimate.
		bestPosition = new Position();

		context = this;


		// The recorder gets handler, which is the path its fixes take back to this activity.
		positionAutoRecorder = new PositionAutoRecorderPlus(context, handler);

		sv_sat = (SurfaceView) findViewById(R.id.sv_sat);
		// Kept on top with a transparent surface, so only what disegnaStoricoPosizioni paints
		// covers the views underneath.
		sv_sat.setZOrderOnTop(true);
		sv_sat.getHolder().setFormat(PixelFormat.TRANSPARENT);
		sv_sat.setBackgroundColor(Color.TRANSPARENT);

		lbl_altitudeBest = (TextView) findViewById(R.id.lbl_altitudeBestValue);

		v2_lbl_btn_play = (TextView) findViewById(R.id.lbl_btn_play);
		v2_lbl_btn_BT = (TextView) findViewById(R.id.lbl_btn_BThome);

		v2_lbl_coordMigliorateX = (TextView) findViewById(R.id.v2_lbl_coordMigliorateX);
		v2_lbl_coordMigliorateY = (TextView) findViewById(R.id.v2_lbl_coordMigliorateY);
		v2_lbl_lavoroCorrente = (TextView) findViewById(R.id.v2_lbl_lavoroCorrente);
		v2_lbl_tempoMisura = (TextView) findViewById(R.id.v2_lbl_tempoMisura);
		v2_lbl_precisione = (TextView) findViewById(R.id.v2_lbl_precisione);
		iv_map = (ImageView) findViewById(R.id.iv_map);

		BA = BluetoothAdapter.getDefaultAdapter();

		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		ImageButton btn_sequenze = (ImageButton) findViewById(R.id.btn_sequenze);
		btn_sequenze.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				Intent intent = new Intent(MainthreadActivity.this, SequenzeActivity.class);
				MainthreadActivity.this.startActivity(intent);
			}
		});

		btn_startGPS = (ImageButton) findViewById(R.id.btn_startStop);
		btn_startGPS.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleStartStopMeasure();
			}
		});

		btn_toggleBT = (ImageButton) findViewById(R.id.btn_BTtoggle);
		if(!valGlob.isProVersion)
			btn_toggleBT.setImageResource(R.drawable.icov2_pro_bt);
		
		btn_toggleBT.setOnClickListener(new OnClickListener() {
			// Without the pro flag the button opens AdviceActivity instead of switching the
			// source.
			public void onClick(View v) {
				if(valGlob.isProVersion)
					toggleBT();
				else
				{
					Intent intent = new Intent(MainthreadActivity.this, AdviceActivity.class);
					MainthreadActivity.this.startActivity(intent);
				}
					
			}
		});

		ImageButton btn_avanzate = (ImageButton) findViewById(R.id.btn_avanzate);
		btn_avanzate.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				Intent intent = new Intent(MainthreadActivity.this, AvanzateActivity.class);
				// Passes whether Bluetooth is in use and, if so, the device name;
				// deviceGPSConnesso is always set when useBT is true.
				Bundle bundle = new Bundle();
				bundle.putBoolean("BTisON", useBT);
				if(useBT)
					bundle.putString("deviceGPSBT", deviceGPSConnesso.getName());
				intent.putExtras(bundle);
				MainthreadActivity.this.startActivity(intent);
			}
		});

		// Initial plot with no recorded positions, centred on a new Position.
		disegnaStoricoPosizioni(new Position());

		LocationManager locMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean isOn = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!isOn) {
			GpsOnOff.turnGPSOnDialog(context);
		}
		else
			initSequenze();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The active id is re-read from the database on each resume, so the label follows the
		// stored value. The sequence list, the coordinate mode and the plot are then refreshed.
		idSequenzaAttiva = db.getIdSequenzaAttiva();
		initSequenze();


		setIsUTM();

		disegnaStoricoPosizioni(new Position());
	}

	@Override
	protected void onPause() {
		super.onPause();


		// Ends any running measure when the screen leaves the foreground; with a valid result,
		// stopMeasure opens the save dialog.
		sensorManager.unregisterListener(this);

		stopMeasure();


	}

	protected void initSequenze() {
		// Fills two lists in the same row order, names and ids, so an index from a selection maps
		// to the matching id in listaIdSequenze. The active sequence's name goes to the
		// current-work label.
		Cursor rs = db.getSequenze();
		ArrayList<String> sequenze = new ArrayList<String>();
		listaIdSequenze = new ArrayList<Long>();
		if (rs != null && rs.moveToFirst()) {
			do {
				sequenze.add(rs.getString(rs.getColumnIndex("nome")));
				listaIdSequenze.add(rs.getLong(rs.getColumnIndex("id")));

				if(idSequenzaAttiva == rs.getLong (rs.getColumnIndex("id")))
					v2_lbl_lavoroCorrente.setText(rs.getString(rs.getColumnIndex("nome")));
			} while (rs.moveToNext());
		}
		if (!rs.isClosed()) {
			rs.close();
		}

		// With no active id, the first row becomes active in memory only; nothing is written back
		// to the database here. An empty table shows the empty-database text instead.
		if(idSequenzaAttiva==-1)
		{
			if(listaIdSequenze.size() > 0) 
			{
				idSequenzaAttiva = listaIdSequenze.get(0);
				v2_lbl_lavoroCorrente.setText(sequenze.get(0));
			}
			else
				v2_lbl_lavoroCorrente.setText(R.string.v2_dbVuoto);
		}
	}

	/**
	 * The checks run in order: first the non-pro position cap, then the need for an active
	 * sequence. Only then is the name dialog shown, and the Position is converted and written only
	 * when the positive button is pressed.
	 */
	protected void aggiungiPosizioneAllaSequenza(final Position posizione)
	{
		Log.d("MAINTHREADACTIVITY", "SALVA: " + posizione.x + ", " + posizione.y);
		
		if(!valGlob.isProVersion && 
				db.getNPosizioniBySequenza(idSequenzaAttiva) >=  valGlob.nMaxPosizioni)
			Toast.makeText(this, R.string.PROmsg_limitePosizioni,
					Toast.LENGTH_LONG).show();
		else if(idSequenzaAttiva == -1)
		{
			Toast.makeText(this, R.string.v2_dbVuoto,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.TitoloAlertNuovaPosizione);


			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			// The default name counts the existing positions, so a sequence holding 3 gets pt_3.
			input.setText("pt_" + db.getNPosizioniBySequenza(idSequenzaAttiva));
			builder.setView(input);

			builder.setPositiveButton(R.string.labelBtnSalvaPosizione, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String nomePosizioneInput = input.getText().toString();
					CoordinateConversion cc = new CoordinateConversion();

					// latLon2UTM takes latitude (y) then longitude (x) and returns space-separated
					// tokens. The first two form the zone string stored with the point; the third
					// and fourth are easting and northing.
					String[] posUTM = cc
							.latLon2UTM(posizione.y, posizione.x).split(" ");
					String utmDB = posUTM[0] + " " + posUTM[1];
					double posEst = Double.valueOf(posUTM[2]);
					double posNord = Double.valueOf(posUTM[3]);

					// Stores both projected and geographic coordinates: easting, northing,
					// longitude x, latitude y, altitude, zone and the sequence id.
					db.insertPosizione(nomePosizioneInput, posEst, posNord, posizione.x, posizione.y, posizione.alt, utmDB, idSequenzaAttiva);
				}
			});
			builder.setNegativeButton(R.string.labelBtnAnnullaPosizione, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			builder.show();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mainthread, menu);
		return true;



	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Hands the NMEA log of the latest measure to SignalActivity under the key logSatelliti.
		if (item.getItemId() == R.id.action_log) {
			Intent intent = new Intent(this, SignalActivity.class);
			intent.putExtra("logSatelliti", logMisure);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The stored value gradi selects degrees; any other value selects UTM. Degrees mode hides the
	 * zone views until the setting changes back.
	 */
	private void setIsUTM() {

		if (db.getCoordGeometriche().equals("gradi"))
			isUTM = false;
		else
			isUTM = true;

		if (isUTM == false) {
			v2_lblX.setText("LON");
			v2_lblY.setText("LAT");
			v2_zonaUTM.setVisibility(View.INVISIBLE);
			v2_zonaUTMlbl.setVisibility(View.INVISIBLE);
		} else {
			v2_lblX.setText("E");
			v2_lblY.setText("N");
			v2_zonaUTM.setVisibility(View.VISIBLE);
			v2_zonaUTMlbl.setVisibility(View.VISIBLE);
		}


	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {


	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {


	}

	/**
	 * Does nothing while a measure runs, and only shows a toast when the database has no
	 * sequences. The Bluetooth path sets isRunning before startReadingBT, because that method
	 * clears it on a failed connect; the check afterwards then decides the button state. The phone
	 * GPS path returns early when the provider is off, which skips the resets below. Otherwise it
	 * starts the recorder thread and counts the measure as running if the thread is alive.
	 */
	protected void startMeasure() {
		if (!isRunning) {

			if(db.getNSequenze() == 0) {
				Toast.makeText(this, R.string.v2_dbVuoto, Toast.LENGTH_LONG).show();
			}
			else {
				if (useBT) {
					if (deviceGPSConnesso != null) {
						isRunning = true;

						startReadingBT(deviceGPSConnesso);

						if (isRunning) {
							btn_startGPS.setImageResource(R.drawable.icov2_stop);
							v2_lbl_btn_play.setText(R.string.lbl_home_stop);
						}

					}
					else {
						Toast.makeText(this, R.string.ERRORE_BT, Toast.LENGTH_LONG).show();
					}
				}
				else {
					LocationManager locMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
					boolean isOn = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if(!isOn) {
						GpsOnOff.turnGPSOnDialog(context);
						return;
					}
					else {

						thread = new Thread(positionAutoRecorder);
						thread.start();
						positionAutoRecorder.resetPositions();
						tempo  = System.currentTimeMillis();
						disegnaStoricoPosizioni(new Position());

						logMisure = "";

						isRunning = thread.isAlive();
						if (isRunning) {

							btn_startGPS.setImageResource(R.drawable.icov2_stop);
						}
						v2_lbl_btn_play.setText(R.string.lbl_home_stop);
					}
				}
				// Both started paths clear the validity flag and show waiting text until
				// locationChanged has a usable estimate; a failed Bluetooth connect also reaches
				// these lines.
				misuraValida = false;
				v2_lbl_coordMigliorateX.setText(R.string.v2_lbl_attesa);
				v2_lbl_coordMigliorateY.setText(R.string.v2_lbl_attesa);
				lbl_altitudeBest.setText(R.string.v2_lbl_attesa);
				v2_lbl_precisione.setText("-");
			}
		}
	}

	/**
	 * A no-op unless a measure runs. Stops the active source, then either offers to save the
	 * recorder's final position or clears the best-coordinate labels. The recorder is reset only
	 * afterwards, so getFinalPosition is read before the reset.
	 */
	protected void stopMeasure() {
		if (isRunning) {
			if (useBT) {
				isRunning = false;
				try{
					// An IOException from closing is only logged; isRunning is already false and
					// the button still switches back.
					mmThread.cancel();
					mmSocket.close();
				}
				catch (IOException e){
					e.printStackTrace();
				}
				btn_startGPS.setImageResource(R.drawable.icov2_play);
				v2_lbl_btn_play.setText(R.string.lbl_home_play);
			}
			else {
				// The recorder is told to stop before its thread is interrupted and released.
				positionAutoRecorder.stopRecording();
				thread.interrupt();
				thread = null;
				isRunning = false;
				btn_startGPS.setImageResource(R.drawable.icov2_play);
				v2_lbl_btn_play.setText(R.string.lbl_home_play);
			}

			if(misuraValida)
				aggiungiPosizioneAllaSequenza(positionAutoRecorder.getFinalPosition());

			else
			{
				v2_lbl_coordMigliorateY.setText("-");
				v2_lbl_coordMigliorateX.setText("-");
			}

			positionAutoRecorder.resetPositions();
		}
	}

	/**
	 * Starts the current measure over without stopping it: the recorder is cleared, the plot is
	 * redrawn empty and the timer restarts.
	 */
	protected void resetMeasure() {
		positionAutoRecorder.resetPositions();
		disegnaStoricoPosizioni(new Position());
		tempo = System.currentTimeMillis();
	}

	protected void toggleStartStopMeasure() {
		if (isRunning) {
			stopMeasure();
		} else {
			startMeasure();
		}
	}

	/**
	 * Ignored during a measure, so the source can't change mid-run. When Bluetooth is in use, it
	 * closes the open connection, if any, and returns to the phone GPS. Otherwise the adapter must
	 * be enabled: if it is off, this only asks to enable it with request code 0, which
	 * onActivityResult doesn't act on, so the button must be pressed again. With the adapter on,
	 * bonded devices go to the picker under request code 1, or the system Bluetooth settings open
	 * when none are paired.
	 */
	protected void toggleBT() {
		if (!isRunning) {
			if (useBT) {
				try{
					if(socketBTavviato)
					{
						mmThread.cancel();
						mmSocket.close();
						socketBTavviato = false;
					}
					btn_toggleBT.setImageResource(R.drawable.icov2_btoff);
					v2_lbl_btn_BT.setText(R.string.lbl_home_bt);

					v2_nomeDeviceBTcollegato.setText(R.string.v2_lbl_nodevice);
				}
				catch (IOException e1){
					e1.printStackTrace();
				}
				// Set even if closing threw, so the phone GPS is used from the next start.
				useBT = false;
			}
			else {
				if (!BA.isEnabled()) {
					Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(turnOn, 0);
					Log.d("BT", "richiedo di accendere il BT\n");
				}
				else {
					Log.d("BT", "BT già acceso\n");

					Set<BluetoothDevice> pairedDevices = BA.getBondedDevices();

					deviceGPSList.clear();

					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							deviceGPSList.add(device);
						}

						// Names in the same order as deviceGPSList; the picker's answer is matched
						// back by name in onActivityResult.
						String[] deviceGPSarray = new String[deviceGPSList.size()];
						for(int i=0; i<deviceGPSList.size(); i++)
							deviceGPSarray[i] = deviceGPSList.get(i).getName();

						Intent intent = new Intent(this, listBTDeviceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putStringArray("deviceGPSarray", deviceGPSarray);
						intent.putExtras(bundle);
						startActivityForResult(intent, 1);
					}
					else
					{
						Intent intentBluetooth = new Intent();
						intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
						startActivity(intentBluetooth);
					}
				}
			}
		}
	}

	/**
	 * Acts only on request 1 with RESULT_OK. The returned name is compared case-insensitively with
	 * each listed device, and because the loop doesn't stop at a match, the last device with that
	 * name becomes the connected one. Other results leave the Bluetooth state unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1: 
			if (resultCode == Activity.RESULT_OK) {
				String nomeDeviceScelto = data.getStringExtra("deviceScelto");

				Log.d("BT", "hai scelto di usare: " + nomeDeviceScelto);

				for (int i = 0; i < deviceGPSList.size(); i++) {
					if (deviceGPSList.get(i).getName()
							.equalsIgnoreCase(nomeDeviceScelto)) {
						deviceGPSConnesso = deviceGPSList.get(i);
						btn_toggleBT.setImageResource(R.drawable.icov2_bton);
						v2_lbl_btn_BT.setText(R.string.lbl_home_btoff);
						v2_nomeDeviceBTcollegato.setText(nomeDeviceScelto);
						useBT = true;
					}
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * The annotation marks the API level needed by createInsecureRfcommSocketToServiceRecord.
	 * Discovery is cancelled before connect(), which blocks until the link is up or throws. On
	 * success the reader thread starts feeding mHandler, and the recorder, timer, plot and NMEA
	 * log are reset for the new measure. A null device does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1) 
	public void startReadingBT(BluetoothDevice deviceGPS)
	{
		if (deviceGPS != null) {
			Log.d("BT", "provo a connettere: " + deviceGPS.getName() + "\n");

			try {
				BA.cancelDiscovery();

				mmSocket = deviceGPS.createInsecureRfcommSocketToServiceRecord(DEFAULT_SPP_UUID);

				mmSocket.connect();

				inputBR = new BufferedReader(new InputStreamReader(
						mmSocket.getInputStream()));

				Log.d("BT", "Ricezione in corso...\n\n");

				mmThread = new MessageManagerBT(inputBR, mHandler);
				mmThread.start();

				positionAutoRecorder.resetPositions();
				tempo  = System.currentTimeMillis();
				disegnaStoricoPosizioni(new Position());

				logMisure = "";
				socketBTavviato = true;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("BT", "Errore creazione socket:\n" + e.toString() + "\n");
				// On failure no measure runs, and both the reader thread and the socket are
				// closed if they were created.
				isRunning = false;
				try{
					if(mmThread != null)
						mmThread.cancel();
					if(mmSocket != null)
						mmSocket.close();
				}
				catch (IOException e1){
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Entry point for both fix sources; it ignores fixes unless a measure runs. The passed fix
	 * supplies only the accuracy and the timing text; the shown coordinates come from the
	 * recorder's best position.
	 */
	public void locationChanged(final Position position) {

		if (isRunning) {

			// Whole seconds since the start, split into minutes and seconds with the hours
			// dropped. 125000 ms gives 125 s, shown as 2m : 5s; 3725 s also shows 2m : 5s.
			int durata = Math.round((System.currentTimeMillis() - tempo) / 1000);
			int minutes = (durata % 3600) / 60;
			int seconds = (durata % 60);

			precisioneMisura = position.acc;
			v2_lbl_tempoMisura.setText(minutes + "m : " + seconds + "s" + " (" + positionAutoRecorder.getSizeRecord()
					+ " " + getString(R.string.v2_lblEpoche)+")");

			positionAutoRecorder.getMediaPesata();

			bestPosition = positionAutoRecorder.getBESTPOSITION();

			String posUTMCode = "";
			double theLon, theLat;
			if (bestPosition == null) {
				v2_lbl_coordMigliorateX.setText(R.string.v2_lbl_calcolando);
				v2_lbl_coordMigliorateY.setText(R.string.v2_lbl_calcolando);
				lbl_altitudeBest.setText(R.string.v2_lbl_calcolando);
			}
			else {

				// In UTM mode theLon and theLat hold easting and northing despite their names, and
				// the zone comes from the first two tokens.
				if (isUTM) {
					CoordinateConversion cc = new CoordinateConversion();

					String[] bestPosUTM = cc.latLon2UTM(
							bestPosition.y, bestPosition.x)
							.split(" ");

					posUTMCode = bestPosUTM[0] + " " + bestPosUTM[1];
					theLon = Double.valueOf(bestPosUTM[2]);
					theLat = Double.valueOf(bestPosUTM[3]);
				}
				else {
					theLon = bestPosition.x;
					theLat = bestPosition.y;
				}
				// A zero easting or longitude counts as no result: the labels keep their previous
				// text and misuraValida is not set, though the plot is still redrawn around the
				// estimate.
				if (theLon != 0) {
					misuraValida = true;
					// Six decimals are shown for degrees and two for UTM metres.
					if (!isUTM) {
						v2_lblX.setText("LON");
						v2_lblY.setText("LAT");
						v2_lbl_coordMigliorateY.setText(String.format("%.6f", theLat));
						v2_lbl_coordMigliorateX.setText(String.format("%.6f", theLon));
					}
					else {
						v2_lblX.setText("E");
						v2_lblY.setText("N");
						v2_zonaUTM.setText(posUTMCode);
						v2_lbl_coordMigliorateY.setText(String.format("%.2f", theLat));
						v2_lbl_coordMigliorateX.setText(String.format("%.2f", theLon));
					}
					lbl_altitudeBest.setText(String.format("%.2f", bestPosition.alt) + " m");
					// The accuracy shown is that of the latest fix, not of the best estimate.
					v2_lbl_precisione.setText(position.acc + " m");
					
				}

				disegnaStoricoPosizioni(bestPosition);

			}
		}

	}

	/**
	 * Asks for confirmation, then adds the position and its timestamp string to the static
	 * LemonApplication.storedPositions list rather than to the database.
	 */
	private void storePosition(final String dateTime, final Position pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.store_pos_quest).setPositiveButton(R.string.store, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				StoredPosition sp = new StoredPosition();
				sp.setDateTime(dateTime);
				sp.setsPosition(pos);
				LemonApplication.storedPositions.add(sp);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}


	/**
	 * Redraws the plot centred on appcentro, whose latitude and longitude are projected to UTM
	 * easting and northing from tokens 2 and 3. The recorder's bounds and recent positions are
	 * placed with the same scale as that centre. Nothing is drawn while the surface isn't valid,
	 * and each locked canvas is posted, including on the early error return.
	 */
	private void disegnaStoricoPosizioni(final Position appcentro) {
		CoordinateConversion cc = new CoordinateConversion();
		Position centro = new Position();
		String[] sUTM = cc.latLon2UTM(appcentro.y,
				appcentro.x).split(" ");
		centro.x = Double.valueOf(sUTM[2]);
		centro.y = Double.valueOf(sUTM[3]);
		Log.d("MAINTHREADACTIVITY", "*********** CENTRO : ----- " + centro.x + " " + centro.y);
		if (bestPosition != null)
			Log.d("MAINTHREADACTIVITY", "*********** BESTPOSITION : ----- " + bestPosition.x + " " + bestPosition.y);

		if (sv_sat.getHolder().getSurface().isValid()) {
			Canvas canvas = sv_sat.getHolder().lockCanvas();
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			int cw = canvas.getWidth();
			int ch = canvas.getHeight();


			// dimDot pixels stand for one metre on the ring scale and also size the dots and the
			// centre cross. With ch 800, dimDot is 40 and the 10 m ring has a radius of 400 px.
			// This scale doesn't depend on dpm.
			int dimDot = ch / 20;

			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(1);
			paint.setColor(Color.argb(255, 150, 150, 150));
 

			// bounds of the recorded positions, widened by 20% on each side
			double bminx, bmaxx, bminy, bmaxy;
			double abmaxx = positionAutoRecorder.maxX;
			double abminx = positionAutoRecorder.minX;
			double abmaxy = positionAutoRecorder.maxY;
			double abminy = positionAutoRecorder.minY;

			// Example: minX 100 and maxX 200 give a span of 100, which widens the bounds to 80 and
			// 220.
			bmaxx = abmaxx + ((abmaxx - abminx)/5);
			bmaxy = abmaxy + ((abmaxy - abminy)/5);
			bminx = abminx - ((abmaxx - abminx)/5);
			bminy = abminy - ((abmaxy - abminy)/5);

			Log.d("MAINTHREADACTIVITY", "LIMITI " + bminx + "," + bminy + "  " + bmaxx + "," + bmaxy);
			
			int pixCel;
			float BD = 1; 
			// Units per pixel on each axis. The larger one, dpm, is used for both, so the plot
			// keeps its aspect. With x bounds 80 to 220 on a 700 px canvas, dpx is 0.2; if that is
			// the larger, pixCel is 1/0.2 = 5 px per one-unit grid cell.
			float dpx = (float) ((bmaxx - bminx) / cw);
			float dpy = (float) ((bmaxy - bminy) / ch);
			float dpm = Math.max(dpx, dpy);
			pixCel = (int)(BD/dpm);
			// A grid cell under one pixel draws only the centre lines, as with no spread (dpm 0).
			if (pixCel == 0) pixCel = Integer.MAX_VALUE;
			// Zero on the axis that sets dpm and positive on the other axis.
			int offsetX = Math.round((cw/(2*dpm))*(dpm-dpx)/2);
			int offsetY = Math.round((ch/(2*dpm))*(dpm-dpy)/2);

			float xCentro = cw/2, yCentro = ch/2;
			// With no spread the centre stays at the canvas middle. Otherwise it is mapped like
			// any position, with y flipped because screen y grows downwards.
			if(dpm != 0){
				xCentro = (float) (offsetX+(centro.x-bminx)/dpm);
				yCentro = (float) (offsetY+(bmaxy-centro.y)/dpm);
			}
			
			
			
			Path path = new Path();
			float x, y;
			ArrayList<Position> posizioni;
			try {
				// Up to the last 100 positions; if fetching them fails, the cleared canvas is
				// posted and drawing stops.
				posizioni = positionAutoRecorder.getLastNPositions(100);} 
			catch (Exception e) {
				Log.d("MAINTHREADACTIVITY", "ERRORE NEL TRY!!!" + e.toString());
				sv_sat.getHolder().unlockCanvasAndPost(canvas);
				return;}

			if (posizioni.size() > 0) {

				paint.setColor(Color.argb(255, 200, 200, 0));
				double p0x = posizioni.get(0).x;
				double p0y = posizioni.get(0).y;
				x = (float) (offsetX+(p0x-bminx)/dpm);
				y = (float) (offsetY+(bmaxy-p0y)/dpm);
				// The path starts at the first position, and the loop adds it again, so the line
				// joins every point in list order.
				path.moveTo(x, y);

				int ic = 1, alfa;
				try {
					
					for (Position p : posizioni) {
						p0x = p.x;
						p0y = p.y;
						x = (float) (offsetX+(p0x-bminx)/dpm);
						y = (float) (offsetY+(bmaxy-p0y)/dpm);
						// older positions are drawn more transparent
						alfa = (int) Math.floor(255 - ((posizioni.size() - ic) * 225 / posizioni.size()));
						ic++;

						paint.setColor(Color.argb(alfa, 200, 200, 0));
						canvas.drawCircle(x, y, dimDot / 2, paint);
						path.lineTo(x, y);
					}

				} 
				catch (Exception e) { Log.e("MAINTHREADACTIVITY", e.toString());}
			}


			paint.setColor(Color.argb(255, 100, 100, 100));

			float rx=0;
			// Grid lines start at the centre and step by pixCel in each direction, so one line on
			// each axis passes through the centre whenever it lies on the canvas.
			for (rx=Math.round(xCentro);rx<=cw;rx+=pixCel) 
				canvas.drawLine(rx, 0, rx, ch, paint);
			for (rx=Math.round(xCentro-pixCel);rx>0;rx-=pixCel) 
				canvas.drawLine(rx, 0, rx, ch, paint);
			float ry=0;
			for (ry=Math.round(yCentro);ry<=ch;ry+=pixCel)
				canvas.drawLine(0, ry, cw, ry, paint);
			for (ry=Math.round(yCentro-pixCel);ry>0;ry-=pixCel)
				canvas.drawLine(0, ry, cw, ry, paint);


			paint.setStrokeWidth(2);
			paint.setColor(Color.argb(90, 255, 255, 0));
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);

			// The track is stroked after the grid, so it lies above the grid lines.
			canvas.drawPath(path, paint);

			paint.setColor(Color.RED);
			paint.setStrokeWidth(3);
			canvas.drawLine(xCentro - (dimDot / 2), yCentro, xCentro
					+ (dimDot / 2), yCentro, paint);
			canvas.drawLine(xCentro, yCentro - (dimDot / 2), xCentro, yCentro
					+ (dimDot / 2), paint);

			paint.setStrokeWidth(1);
			paint.setColor(Color.argb(255, 40, 40, 40));
			int mRg=1;
			// One thin ring for each metre from 1 to 100 m. Then come labelled rings every 10 m
			// starting at 10 and every 10 m starting at 5, with each label drawn on both sides of
			// the centre.
			while(mRg<=100)
			{	
				canvas.drawCircle(xCentro, yCentro,mRg*dimDot, paint);
				mRg++;
			}
			paint.setTextSize((int) (ch * (0.06)));
			paint.setColor(Color.argb(255, 130, 130, 130));
			
			mRg=10;
			while(mRg<=100)
			{
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(xCentro, yCentro,mRg*dimDot, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(mRg+" m", mRg*dimDot+xCentro, yCentro, paint);
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(mRg+" m", xCentro-mRg*dimDot, yCentro, paint);
				mRg+=10;
			}
			paint.setColor(Color.argb(255, 80, 80, 80));
			mRg=5;
			while(mRg<=100)
			{
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(xCentro, yCentro,mRg*dimDot, paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(mRg+" m", mRg*dimDot+xCentro, yCentro, paint);
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(mRg+" m", xCentro-mRg*dimDot, yCentro, paint);
				mRg+=10;
			}
			
			
			// The red circle uses the ring scale, so an accuracy of 3.5 m is drawn at 3.5 times
			// dimDot, with its label at the top.
			if(precisioneMisura > 0)
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.RED);
				canvas.drawCircle(xCentro, yCentro,(float) (precisioneMisura*dimDot), paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(String.format("%.1f", precisioneMisura)+" m", xCentro, (float) (yCentro-(precisioneMisura*dimDot)), paint);
			}
			
			paint.setColor(Color.argb(255, 245, 180, 4));
			paint.setStrokeWidth(2);
			// A frame along the canvas edges, drawn last so it stays on top.
			canvas.drawLine(0, 0, 0, ch, paint);
			canvas.drawLine(0, 0, cw, 0, paint);
			canvas.drawLine(0, ch, cw, ch, paint);
			canvas.drawLine(cw, 0, cw, ch, paint);
			sv_sat.getHolder().unlockCanvasAndPost(canvas);

			boolean loadMap = false;
			if(loadMap && isOnline())
			{
				int mapTimeGap = 3000;
				if (prevtime == 0 || mapTimeGap < (System.currentTimeMillis() - prevtime)) {

					prevtime = System.currentTimeMillis();

					if (centro.x != 0 && centro.y != 0) {
						try {
							Position centerRecalc = GMapsStaticMethods.CalculateMapCenter(cw, ch, 
									positionAutoRecorder.maxY, positionAutoRecorder.minY, positionAutoRecorder.maxX, positionAutoRecorder.minX,
									xCentro, yCentro, centro);
							String URLGMap = GMapsStaticMethods.getGoogleMapUrl(
									centerRecalc.y, centerRecalc.x, cw, ch);


							Log.d("MAINTHREADACTIVITY", URLGMap);
							new ImageLoadTask(URLGMap, iv_map).execute();
						}
						catch (Exception e) { Log.e("MAINTHREADACTIVITY", e.toString());}
					}
				}
			}
		}
	}

	/**
	 * True only when there is an active network and it reports being connected.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	private GoogleApiClient client;

	@Override
	public void onStart() {
		super.onStart();
		client.connect();
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Mainthread Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://it.fenrazo.lemon/http/host/path")
				);
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();

		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Mainthread Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://it.fenrazo.lemon/http/host/path")
				);
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}

	/**
	 * Ids in the row order of initSequenze's list, so an adapter position maps straight to a
	 * sequence id.
	 */
	private ArrayList<Long> listaIdSequenze;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		idSequenzaAttiva = listaIdSequenze.get(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}



}
