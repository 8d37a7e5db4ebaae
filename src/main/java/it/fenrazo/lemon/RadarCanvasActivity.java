package it.fenrazo.lemon;

import WeldeNor.GpsOnOff;
import WeldeNor.MessageManagerBT;
import WeldeNor.PositionRecorderBT;
import WeldeNor.Satellite;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Shows a skyplot and per-satellite signal bars, fed either by the internal GPS status or by GSV
 * sentences read from a Bluetooth serial device.
 */
public class RadarCanvasActivity extends ActionBarActivity implements
		LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener, SensorEventListener {

	// UUID del profilo seriale Bluetooth (SPP)
	private static final UUID DEFAULT_SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private float currentDegree = 0f;
	private float angoloNord = 0f;
	private String TAG = "RADARCANVASACTIVITY";
	private boolean ruotaConBussola = false;
	private boolean mostraFrecciaNord = false;
	private boolean disegnoInizializzatoMappa = false;
	private boolean disegnoInizializzatoBarre = false;

	private boolean isRunning = false;

	private LocationManager locationManager;
	private ImageButton btn_startRadar;

	private float[] mGravity;
	private float[] mGeomagnetic;
	float azimut;

	private TextView lbl_radarCoord;
	private SurfaceView sv_radarMap; // Canvas per mappa e satelliti
	private SurfaceView sv_radarSat; // Canvas per progress bar satelliti
	private SurfaceView sv_NArrow; // Canvas per freccia Nord

	/**
	 * Locked in disegnaGrigliato and held here until a caller posts it, so everything drawn in
	 * between lands on the same frame. Null when disegnaGrigliato could lock nothing.
	 */
	private Canvas canvas; // Canvas MAPPA
	private Canvas canvasNA; // Canvas N.ARROW
	/**
	 * Centre, radius and size of the map canvas. They stay zero until disegnaGrigliato has run
	 * once; icons and ticks are placed from them.
	 */
	private int ccx, ccy, rg, cw, ch; // Variabili globali

	private boolean useBT = false;

	// BT
	private BluetoothAdapter BA;

	private BluetoothDevice deviceGPSConnesso = null;

	private BluetoothSocket mmSocket;
	private MessageManagerBT mmThread;

	private boolean socketBTavviato = false;

	private PositionRecorderBT prBT;

	private BufferedReader inputBR;

	/**
	 * Stays false until a GSV message number 1 arrives, so a cycle is never collected starting in
	 * the middle.
	 */
	private boolean primoCicloNMEA = false;

	private ArrayList<String> listaNmea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "--- SKYPLOT: ONCREATE");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radar_canvas);

		// Leggo i parametri passati con l'Intent
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		// When true, the internal GPS listeners are never registered and all satellite data comes
		// from the Bluetooth stream.
		this.useBT = extras.getBoolean("BTisON");

		if (this.useBT) {
			listaNmea = new ArrayList<String>();
			Log.d(TAG, "AVVIA SKYPLOT USANDO IL BT");

			String nomeDeviceGPSConnesso = extras.getString("deviceGPSBT");

			this.BA = BluetoothAdapter.getDefaultAdapter();

			Set<BluetoothDevice> pairedDevices = BA.getBondedDevices();

			// Se ci sono device BT appaiati
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					// Matches by name, so every paired device with that name gets a connection
					// attempt.
					if (device.getName().equals(nomeDeviceGPSConnesso)) {
						deviceGPSConnesso = device;
						prBT = new PositionRecorderBT();
						// Avvio la lettura dal device trovato
						startReadingBT(deviceGPSConnesso);
					}
				}
			}
		}

		// Inizializzo il primo Canvas per le mappe e i satelliti
		sv_radarMap = (SurfaceView) findViewById(R.id.sv_radarMap);
		sv_radarSat = (SurfaceView) findViewById(R.id.sv_radarSat);
		// Inizializzo il sondo Canvas per la freccia del Nord
		sv_NArrow = (SurfaceView) findViewById(R.id.sv_NArrow);
		// Imposto SurfaceView trasparente
		sv_NArrow.getHolder().setFormat(PixelFormat.TRANSPARENT);
		sv_NArrow.setBackgroundColor(Color.TRANSPARENT);

		// Prendo il servizio di localizzazione dal LocationManager
		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Listener sensore
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		this.currentDegree = 0f;
		// Three sensors are registered, but only orientation events change the drawing.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_NORMAL);

		this.startMeasure();
	}

	protected void onPause() {
		Log.d(TAG, "--- SKYPLOT: ONPAUSE");
		this.stopMeasure();
		super.onPause();
	}

	protected void onDestroy() {
		Log.d(TAG, "--- SKYPLOT: ONDESTROY");
		this.stopMeasure();
		// Releases the sensor listeners registered in onCreate.
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		super.onDestroy();
	}

	protected void onStop() {
		Log.d(TAG, "--- SKYPLOT: ONSTOP");
		this.stopMeasure();
		super.onStop();
	}

	protected void onResume() {
		Log.d(TAG, "--- SKYPLOT: ONRESUME");
		super.onResume();
		// onCreate has already started measuring, so this guard avoids registering the listeners
		// or opening the Bluetooth stream twice on the first resume.
		if (!this.isRunning) {
			this.startMeasure();
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public void startReadingBT(final BluetoothDevice deviceGPS) {
		if (deviceGPS != null) {

			Log.d("BT", "provo a connettere: " + deviceGPS.getName()
					+ "\n");
			// Set now, so that startMeasure and onResume do not open a second stream; stopMeasure
			// clears it.
			this.isRunning = true;

			// connect blocks until the device answers, so it runs off the UI thread.
			new Thread() {
				public void run() {
					try {
						// An ongoing discovery slows down an RFCOMM connect, so it is cancelled
						// first.
						BA.cancelDiscovery();

						// Creo un socket usando il metodo insecure
						mmSocket = deviceGPS
								.createInsecureRfcommSocketToServiceRecord(DEFAULT_SPP_UUID);

						// Creo il socket connect
						mmSocket.connect();
						// Genero il buffer per la lettura
						inputBR = new BufferedReader(new InputStreamReader(
								mmSocket.getInputStream()));
						// Genero un thread per la lettura e lo avvio
						mmThread = new MessageManagerBT(inputBR, mHandler);
						// Lines read by the thread come back through mHandler. The handler is built
						// with the activity, so parsing and drawing run on the UI thread.
						mmThread.start();

						// Resetto la lista dei punti GPS
						prBT.resetPositions();

						// Segnalo che il socket BT ed il thread sono avviati
						socketBTavviato = true;

					} catch (IOException e) {

						// On failure socketBTavviato stays false and nothing is read.
						e.printStackTrace();
						Log.d("BT", "Errore creazione socket:\n" + e.toString() + "\n");
						try {
							if (mmThread != null) {
								mmThread.cancel();
							}
							if (mmSocket != null) {
								mmSocket.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Only messages with what == 1 carry a sentence, under the key "nmea".
	 */
	final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Bundle b = msg.getData();
				onMessaggioDalBT(b.getString("nmea"));
			}
			super.handleMessage(msg);
		}
	};

	public void onMessaggioDalBT(String nmeaMsg) {
		
		// A line without checksum may be cut short, so it is dropped.
		if (nmeaMsg.indexOf("*") < 0) {
			return;
		}
		//Levo il CRC
		nmeaMsg = nmeaMsg.substring(0, nmeaMsg.indexOf("*"));

		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
				',');
		splitter.setString(nmeaMsg);

		// Seleziono il tipo di messaggio
		String command = splitter.next();
		// Seleziono l'istruzione GSV
		if (command.equals("$GPGSV") | command.equals("$GNGSV")) {

			int nmMsgTot = Integer.parseInt(splitter.next());
			int nmMsgNum = Integer.parseInt(splitter.next());
			int nSatelliti = Integer.parseInt(splitter.next());
			
			Log.d(TAG,nmeaMsg);

			// Message 1 opens a new cycle and drops whatever the previous cycle left.
			if (nmMsgNum == 1) {
				primoCicloNMEA = true;
				listaNmea.removeAll(listaNmea);
			}

			if (primoCicloNMEA) {
				// aggiungo il NMEA alla lista dei NMEA
				listaNmea.add(nmeaMsg);
			}
			// creo oggetto arraylist di Satellite
			ArrayList<Satellite> listaSatelliti = new ArrayList<Satellite>();

			// Parsing and drawing happen only when the last message of the cycle arrives.
			if (nmMsgNum == nmMsgTot) {
				// parso i messaggi NMEA
				for (int i = 0; i < listaNmea.size(); i++) {
					splitter.setString(listaNmea.get(i));

					splitter.next();
					splitter.next();
					int nm = Integer.parseInt(splitter.next());
					splitter.next();

					// A stored sentence is used only if its number matches its position. If 1 and
					// 3 of 3 arrive, message 3 sits at index 1 and is skipped.
					if (nm == (i + 1)) {

						// isolo i satelliti da 4 a 4
						for (int k = 0; k < 4; k++) {

							if (splitter.hasNext()) {
								String appPrn = splitter.next();
								
								// Empty PRN fields are skipped, and no more than the announced
								// number of satellites is kept.
								if (!appPrn.equals("") && listaSatelliti.size() < nSatelliti) {

									// Salto i satellit non utilizzati
									try {
										// Salvo prn del dato
										Satellite sat = new Satellite();
										// The satellite's fields are all read before any is parsed,
										// so an empty or non-numeric one leaves out only that
										// satellite, not the ones after it.
										String appEle = splitter.next(), appAzi = splitter
												.next(), appSnr = splitter.next();
										sat.prn = Integer.parseInt(appPrn);
										// Salvo elevazione del dato
										sat.elevation = Integer
												.parseInt(appEle);
										
										Log.d(TAG, "ELEVATION :"+sat.elevation);
										// Salvo azimut del dato
										sat.azimuth = Integer.parseInt(appAzi);
										// Salvo rapporto SNR del dato
										sat.snr = Float.parseFloat(appSnr);
										// Aggiungo all'arraylist
										listaSatelliti.add(sat);
									} catch (Exception e) {
										Log.d(TAG,
												"ECCEZIONE NEL PARSIFICARE NMEA SKYPLOT"
														+ e.toString());
									}
								}
							}
						}
					}
				}

				// Disegno Skyplot

				// Ridisegno il grigliato
				this.disegnaGrigliato();
				// Calcolo e disegno la progress bar
				ArrayList<Integer> arrPrn = new ArrayList<Integer>();
				ArrayList<Float> arrSnr = new ArrayList<Float>();
				ArrayList<Boolean> arrUsed = new ArrayList<Boolean>();
				// Gestione satelliti
				for (int i = 0; i < listaSatelliti.size(); i++) {
					Satellite sat = listaSatelliti.get(i);
					// Calcolo e posiziono la loro icona
					this.posizionaIconaSatellite(sat.prn, sat.snr, sat.azimuth,
							sat.elevation, true);
					// ArrayList utilizzati per la progress bar
					arrPrn.add(sat.prn);
					arrSnr.add(sat.snr);
					// GSV says nothing about which satellites are in the fix, so every one is
					// drawn as used.
					arrUsed.add(true);
				}
				// Gestione progress bar
				this.disegnaBarreSatelliti(arrPrn, arrSnr, arrUsed);

				// Aggiorno sv se necessario
				if (canvas != null) {
					try {
						// Posts the frame locked by disegnaGrigliato above.
						sv_radarMap.getHolder().unlockCanvasAndPost(canvas);
					} catch (Exception e) {
						Log.d(TAG, "eccezione da risolvere:\n" + e.toString());
					}
				}
			}
		}

	}

	protected void toggleStartStopMeasure() {
		if (this.isRunning) {
			this.stopMeasure();

		} else {
			this.startMeasure();
			this.disegnaGrigliato();
			// Posto il nuovo Canvas sulla SurfaceView
			if (canvas != null) {
				sv_radarMap.getHolder().unlockCanvasAndPost(canvas);
			}
		}

	}

	protected void startMeasure() {
		// Get the location manager
		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Leggo i dati dal GPS interno solo se non sono connesso ad un
		// dispositivo esterno via BT
		if (!this.useBT) {
			// Chiedo all'utente di accendere il GPS se non è giò acceso
			if (!this.locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// The provider is checked again right after this. If it is still off, isRunning
				// stays false and the next onResume tries again.
				GpsOnOff.turnGPSOnDialog(this);
			}

			boolean isGPSEnabled = this.locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Avvio l'ascolto solo se il GPS è abilitato
			if (isGPSEnabled) {
				// Listen GpsStatus
				this.locationManager.addGpsStatusListener(this);

				// Listen NMEA string
				this.locationManager.addNmeaListener(this);

				// Listen location
				this.locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1000, 0, this);

				this.isRunning = true;

				Log.v(TAG, "GPS measure started.");
			} else {
				// GPS still disabled
				Log.v(TAG, "Cannot start measure: GPS is disabled.");
			}
		} else if (!this.isRunning) {
			// Opens again the Bluetooth stream that stopMeasure closed.
			this.startReadingBT(deviceGPSConnesso);
		}
	}

	/**
	 * Called from onPause, onStop and onDestroy, so it may run several times in a row.
	 */
	protected void stopMeasure() {
		// startMeasure opens the Bluetooth stream again.
		if (this.useBT) {
			try {
				if (mmThread != null) {
					mmThread.cancel();
				}
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			// Unlisten Gpsstatus
			this.locationManager.removeUpdates(this);
			// Remove status listener
			this.locationManager.removeGpsStatusListener(this);
			// Remove Nmea listener
			this.locationManager.removeNmeaListener(this);
		}
		this.isRunning = false;
		Log.v(TAG, "GPS measure stopped");
	}

	// Funzione che disegna il grigliato
	private void disegnaGrigliato() {
		// Cleared first, so a frame posted earlier is never drawn on or posted again.
		canvas = null;
		// Testo se esiste il layer grafico
		if (sv_radarMap.getHolder().getSurface().isValid()) {
			Paint paint;
			Path path;

			// Ottengo il Canvas
			canvas = sv_radarMap.getHolder().lockCanvas();
			if (canvas == null) {
				return;
			}
			/* Pulisco il Canvas */
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawRGB(26, 26, 26);

			/* Ottengo la paint */
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setAntiAlias(true);
			paint.setColor(Color.argb(255, 150, 150, 150));

			/* Calcolo le variabili grafiche */
			this.cw = canvas.getWidth();
			this.ch = canvas.getHeight();
			// Integer division happens before the rounding: a width of 481 gives ccx = 240. On
			// 480x800, rg = round(480 * 0.4) = 192.
			this.ccx = Math.round(cw / 2);
			this.ccy = Math.round(ch / 2);
			this.rg = (int) Math.round(Math.min(ch, cw) * 0.4);

			/* Disegno il grigliato */
			path = new Path();
			// Circonferenze da 60, 30 e 0 gradi
			path.addCircle(this.ccx, this.ccy, this.rg, Path.Direction.CW);
			// Integer arithmetic: with rg = 192, r30 = 64 and r60 = 128. A radius maps to
			// elevation as rg*(90-ele)/90, so r30 is the 60° ring and r60 the 30° ring.
			float r30 = (this.rg * 30) / 90;
			path.addCircle(this.ccx, this.ccy, r30, Path.Direction.CW);
			float r60 = (this.rg * 60) / 90;
			path.addCircle(this.ccx, this.ccy, r60, Path.Direction.CW);
			canvas.drawPath(path, paint);

			paint.setTextSize(10);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText("60°", this.ccx + r30 + 3, this.ccy - 3, paint);
			canvas.drawText("30°", this.ccx + r60 + 3, this.ccy - 3, paint);
			paint.setStyle(Paint.Style.STROKE);

			// Disegno la croce centrale
			float rgCross = (float) (this.rg + (this.rg * 0.05));
			canvas.drawLine(this.ccx - rgCross, this.ccy, this.ccx + rgCross,
					this.ccy, paint);
			canvas.drawLine(this.ccx, this.ccy - rgCross, this.ccx, this.ccy
					+ rgCross, paint);

			paint.setStrokeWidth(3);

			// Disegno le tacche sul grigliato
			// Tacche intermedie e punti intermedi
			this.disegnaTaccaGrigliato(22, paint, "");
			this.disegnaTaccaGrigliato(45, paint, "NE"); // NORD-EST
			this.disegnaTaccaGrigliato(67, paint, "");
			this.disegnaTaccaGrigliato(113, paint, "");
			this.disegnaTaccaGrigliato(135, paint, "NO"); // NORD-OVEST
			this.disegnaTaccaGrigliato(157, paint, "");
			this.disegnaTaccaGrigliato(203, paint, "");
			this.disegnaTaccaGrigliato(225, paint, "SO"); // SUD-OVEST
			this.disegnaTaccaGrigliato(247, paint, "");
			this.disegnaTaccaGrigliato(293, paint, "");
			this.disegnaTaccaGrigliato(315, paint, "SE"); // SUD-EST
			this.disegnaTaccaGrigliato(337, paint, "");

			// Tacche punti cardinali
			this.disegnaTaccaGrigliato(180, paint, "O"); // OVEST
			this.disegnaTaccaGrigliato(0, paint, "E"); // EST
			this.disegnaTaccaGrigliato(270, paint, "S"); // SUD
			// Il Nord in rosso
			paint.setColor(Color.RED);
			this.disegnaTaccaGrigliato(90, paint, "N"); // NORD

			paint.setStrokeWidth(2);
			this.disegnoInizializzatoMappa = true;
		}
	}

	private void disegnaTaccaGrigliato(float alfa, Paint paint, String s) {
		// Each tick runs radially from 0.99 rg to 1.05 rg.
		float r1 = (float) (this.rg - (0.01 * this.rg));
		float r2 = (float) (this.rg + (0.05 * this.rg));

		float alfaRad = (float) Math.toRadians(alfa);

		float x1 = (float) (this.ccx + (r1 * Math.cos(alfaRad)));
		float y1 = (float) (this.ccy - (r1 * Math.sin(alfaRad)));

		float x2 = (float) (this.ccx + (r2 * Math.cos(alfaRad)));
		float y2 = (float) (this.ccy - (r2 * Math.sin(alfaRad)));

		canvas.drawLine(x1, y1, x2, y2, paint);

		if (!s.equals("")) {
			// The label sits at 1.08 rg, nudged 0.015 rad clockwise. Rotating by -alfa makes it
			// read outward along the radius.
			float xEtk = (float) (this.ccx + ((this.rg * 1.08) * Math
					.cos(alfaRad - 0.015)));
			float yEtk = (float) (this.ccy - ((this.rg * 1.08) * Math
					.sin(alfaRad - 0.015)));
			paint.setStrokeWidth(1);
			// Save and restore keep the rotation from affecting later ticks.
			canvas.save();
			canvas.rotate(-alfa, xEtk, yEtk);
			canvas.drawText(s, xEtk, yEtk, paint);
			canvas.restore();
		}
	}

	private void clearFrecciaNord() {
		if (sv_NArrow.getHolder().getSurface().isValid()) {
			// Clear freccia Nord
			canvasNA = sv_NArrow.getHolder().lockCanvas();
			canvasNA.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			sv_NArrow.getHolder().unlockCanvasAndPost(canvasNA);
		}
	}

	/**
	 * alfa uses the same math convention as the grid. Nothing is drawn unless mostraFrecciaNord is
	 * set.
	 */
	private void disegnaFrecciaNord(float alfa) {
		if (mostraFrecciaNord) {
			// Testo se esiste il layer grafico
			if (sv_NArrow.getHolder().getSurface().isValid()) {
				Paint paint;

				// Ottengo il Canvas
				canvasNA = sv_NArrow.getHolder().lockCanvas();
				// Pulisco il Canvas
				canvasNA.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				/* Calcolo le variabili grafiche */
				int cwNA = canvasNA.getWidth();
				int chNA = canvasNA.getHeight();
				int ccxNA = Math.round(cwNA / 2);
				int ccyNA = Math.round(chNA / 2);
				// The radius comes from the arrow surface itself, not from rg.
				int rg = (int) Math.round(Math.min(chNA, cwNA) * 0.4);

				float rad = (float) Math.toRadians(alfa);

				float x = (float) (ccxNA + (rg * Math.cos(rad)));
				float y = (float) (ccyNA - (rg * Math.sin(rad)));

				/* Disegno la freccia */
				paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setAntiAlias(true);
				paint.setColor(Color.RED);
				canvasNA.drawLine(ccxNA, ccyNA, x, y, paint);

				// Posto il nuovo Canvas sulla SurfaceView
				sv_NArrow.getHolder().unlockCanvasAndPost(canvasNA);
			}
		}
	}

	// Funzione che disegna le progress bar dei satelliti
	private void disegnaBarreSatelliti(ArrayList<Integer> aPrn,
			ArrayList<Float> aSnr, ArrayList<Boolean> aUsed) {
		// Testo se esiste il layer grafico
		if (sv_radarSat.getHolder().getSurface().isValid()) {
			Paint paint;

			// Set before drawing, so onSensorChanged stops drawing empty placeholder bars.
			this.disegnoInizializzatoBarre = true;

			int nSat = aPrn.size();

			Canvas canvas = sv_radarSat.getHolder().lockCanvas();
			if (canvas == null) {
				return;
			}

			/* Pulisco il Canvas */
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawRGB(26, 26, 26);

			/* Ottengo la paint */
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(1);

			// Calcolo le dimensioni del Canvas
			int hText = 15;
			int wText = 15;
			int cwBS = canvas.getWidth();
			int chBS = canvas.getHeight();

			// Rettangoli per definire le categorie di satelliti
			// GPS
			paint.setColor(getColorOfSatellite(1));
			canvas.drawRect(35, 5, 45, 15, paint);
			paint.setColor(Color.argb(255, 150, 150, 150));
			canvas.drawText("GPS", 50, 15, paint);
			// SBAS
			paint.setColor(getColorOfSatellite(33));
			canvas.drawRect(85, 5, 95, 15, paint);
			paint.setColor(Color.argb(255, 150, 150, 150));
			canvas.drawText("SBAS", 100, 15, paint);
			// GLONASS
			paint.setColor(getColorOfSatellite(64));
			canvas.drawRect(145, 5, 155, 15, paint);
			paint.setColor(Color.argb(255, 150, 150, 150));
			canvas.drawText("GLONASS", 160, 15, paint);

			// Linee di riferimento
			paint.setColor(Color.argb(255, 150, 150, 150));
			canvas.drawLine(0, 0, cwBS, 0, paint); // In alto
			canvas.drawLine(0, (chBS - hText), cwBS, (chBS - hText), paint); // In
																				// basso
			paint.setPathEffect(new DashPathEffect(new float[] { 2, 5 }, 0)); // Imposto
																				// tratteggio
			canvas.drawLine(0, Math.round((chBS - hText) * 0.75), cwBS,
					Math.round((chBS - hText) * 0.75), paint); // 3/4
			canvas.drawLine(0, Math.round((chBS - hText) * 0.5), cwBS,
					Math.round((chBS - hText) * 0.5), paint); // 1/2
			canvas.drawLine(0, Math.round((chBS - hText) * 0.25), cwBS,
					Math.round((chBS - hText) * 0.25), paint); // 1/4
			paint.setPathEffect(null); // Ripristino tratto continuo

			// Label delle linee di riferimento
			paint.setTextSize(10);
			canvas.drawText("25db", 0,
					Math.round((chBS - hText) * 0.75) - 2, paint);
			canvas.drawText("50db", 0, Math.round((chBS - hText) * 0.5)
					- 2, paint);
			canvas.drawText("75db", 0, Math.round((chBS - hText) * 0.25)
					- 2, paint);

			/* Imposto la larghezza della barra */
			if (nSat > 0) {
				// Integer division: a width of 600 with 12 satellites gives 50 * 0.4 = 20 px,
				// never less than 2.
				int wBarra = (int) Math.round((cwBS / nSat) * 0.4);
				// Controllo
				wBarra = Math.max(wBarra, 2);

				// Calcolo lo spazio disponibile
				float Ds = (cwBS - wText) / nSat;

				// Dimensiono le barre dei satelliti
				for (int i = 0; i < nSat; i++) {
					// Determino il colore in base al sistema del satellite
					paint.setColor(getColorOfSatellite(aPrn.get(i)));

					// Determino se il satellite è usato, quindi se il rect deve
					// essere
					// pieno
					if (aUsed.get(i)) {
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
					} else {
						paint.setStyle(Paint.Style.STROKE);
					}

					// Centres the bar in its slot. For i = 0: 15 + round(24 - 10) = 29.
					int bLeft = wText
							+ (Math.round((Ds / 2) + (i * Ds) - (wBarra / 2)));
					int bRight = bLeft + wBarra;
					int bBottom = chBS - hText;
					// SNR is read on a 0–100 scale. SNR 40 on a 185 px area gives top = 60 * 185 /
					// 100 = 111.
					int bTop = Math
							.round(((100 - aSnr.get(i)) * (chBS - hText)) / 100);
					// Disegno la barra del rapporto segnale/rumore
					canvas.drawRect(bLeft, bTop, bRight, bBottom, paint);
					// Disengno l'etichetta
					canvas.drawText(getNameOfSatellite(aPrn.get(i)), bLeft,
							chBS - 1, paint);
					// Disegno l'etichetta del rapporto SNR
					paint.setColor(Color.argb(255, 150, 150, 150));
					canvas.drawText(String.valueOf(Math.round(aSnr.get(i))),
							bLeft, bTop - 2, paint);
				}
			}
			sv_radarSat.getHolder().unlockCanvasAndPost(canvas);

		}
	}

	// Funzione che disegna l'icona del satellite nella sua posizione sulla
	// mappa
	private void posizionaIconaSatellite(int prn, float snr, float azi,
			float ele, boolean isUsed) {
		// Nothing is drawn when disegnaGrigliato could lock no frame.
		if (canvas == null) {
			return;
		}
		Paint paint;
		paint = new Paint();
		paint.setAntiAlias(true);

		// Spostamento radiale
		float rs = Math.round((this.rg * (90 - ele)) / 90);
		// Correzione di fase, per allineamento NORD
		float alfa = (90 - azi);
		// Calcolo le coordinate
		int x = (int) (this.ccx + Math
				.round(rs * Math.cos(Math.toRadians(alfa))));
		int y = (int) (this.ccy - Math.round(rs
				* Math.sin(Math.toRadians(alfa))));
		// Determino il colore in base al sistema del satellite
		paint.setColor(getColorOfSatellite(prn));

		if (isUsed) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}

		// Circle size grows with SNR, with a 4 px minimum. ch/15 is integer division: 800 gives
		// 53, and SNR 40 gives 21.
		int rss = Math.round(Math.max((this.ch / 15) * (snr / 100), 4));

		// Disegno in funzione dei dati letti dal GPS
		paint.setStrokeWidth(2);
		canvas.drawCircle(x, y, rss, paint);

		int sct = 5;

		// Scrivo la label del satellite
		paint.setStrokeWidth(1);
		canvas.save();
		// Rotating by -currentDegree undoes the compass rotation applied in onSensorChanged, so
		// labels stay level.
		canvas.rotate(-this.currentDegree, x + rss + sct, y - rss - sct);
		canvas.drawText(getNameOfSatellite(prn), x + rss + sct, y - rss - sct,
				paint);
		canvas.restore();
	}

	// Get del colore in base alla costellazione di satelliti
	private int getColorOfSatellite(int prn) {
		// Cerco la costellazione del satellite trovato
		String col = "#ffffff";
		if (1 <= prn && prn <= 32) {
			// Satelliti GPS
			col = "#33b5e5";
		} else {
			if (33 <= prn && prn <= 63) {
				// Satelliti SBAS
				col = "#aa66cc";
			} else {
				if (64 <= prn && prn <= 96) {
					// Satelliti GLONASS
					col = "#99cc00";
				} else {
					if (97 <= prn && prn <= 119) {
						// Satelliti a classificazione variabile
						col = "#ffbb33";
					} else {
						if (120 <= prn && prn <= 158) {
							// Satelliti SBAS
							col = "#ff4444";
						} else {
							if (159 <= prn && prn <= 210) {
								// Satelliti Beidu
								col = "#ffffff";
							}
						}
					}
				}
			}
		}
		return Color.parseColor(col);
	}

	// Converte il PRN nell'id del satellite da mostrare
	private String getNameOfSatellite(int prn) {
		// SBAS 33–63 are shown as 120–150 and GLONASS 65–88 as 1–24. PRN 64 is shown unchanged.
		int aPrn = prn;
		if (33 <= prn && prn <= 63) {
			// SBAS
			aPrn += 87;
		} else {
			if (65 <= prn && prn <= 88) {
				// GLONASS
				aPrn -= 64;
			}
		}
		return String.valueOf(aPrn);
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Ridisegno il grigliato
		this.disegnaGrigliato();
		// Ottengo i dati sullo stato del GPS
		GpsStatus gpsStatus = this.locationManager.getGpsStatus(null);
		if (gpsStatus != null) {
			Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
			Iterator<GpsSatellite> sat = satellites.iterator();
			// Calcolo e disegno la progress bar
			ArrayList<Integer> arrPrn = new ArrayList<Integer>();
			ArrayList<Float> arrSnr = new ArrayList<Float>();
			ArrayList<Boolean> arrUsed = new ArrayList<Boolean>();
			// Gestione satelliti
			while (sat.hasNext()) {
				GpsSatellite satellite = sat.next();
				// Calcolo e posiziono la loro icona
				this.posizionaIconaSatellite(satellite.getPrn(),
						satellite.getSnr(), satellite.getAzimuth(),
						satellite.getElevation(), satellite.usedInFix());
				// ArrayList utilizzati per la progress bar
				arrPrn.add(satellite.getPrn());
				arrSnr.add(satellite.getSnr());
				arrUsed.add(satellite.usedInFix());
			}
			// Gestione progress bar
			this.disegnaBarreSatelliti(arrPrn, arrSnr, arrUsed);
		}
		// Posts the frame locked by disegnaGrigliato. If posting fails, measurement stops.
		if (canvas != null) {
			try {
				sv_radarMap.getHolder().unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				Log.d(TAG, "eccezione da risolvere\n" + e.toString());
				this.stopMeasure();

			}
		}

	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean ridisegna = false;

		// For orientation events, values[0] is the azimuth in degrees. It is negated so the canvas
		// turns the opposite way.
		float degree = -Math.round(event.values[0]);

		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			if (this.ruotaConBussola) {
				// Calcolo ricoriche in base al rilevamento del sensore
				canvas.rotate(Math.round(degree - currentDegree), this.ccx,
						this.ccy);
				currentDegree = degree;
				ridisegna = true;
			}

			if (this.mostraFrecciaNord) {
				// degree is the negated azimuth, so azimuth 30 gives 90 + 30 = 120.
				this.angoloNord = 90 - degree;
				// Ridisegna freccia Nord
				this.disegnaFrecciaNord(this.angoloNord);
				ridisegna = true;
			}
		}

		if (ridisegna) {
			// Draws the grid and empty bars once, so the screen is not blank before any satellite
			// data arrives.
			if (!this.disegnoInizializzatoMappa) {
				this.disegnaGrigliato();
				try {
					if (canvas != null) {
						sv_radarMap.getHolder().unlockCanvasAndPost(canvas);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!this.disegnoInizializzatoBarre) {
				this.disegnaBarreSatelliti(new ArrayList<Integer>(),
						new ArrayList<Float>(), new ArrayList<Boolean>());
			}
		}
	}
}
