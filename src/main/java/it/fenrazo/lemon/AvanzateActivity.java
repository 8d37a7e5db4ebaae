/*
 * Sets up the advanced screen and its four buttons. One button flips the coordinate setting stored
 * through LemonDBManager between "gradi" and "metri". The others open the sky plot, credits and
 * help screens. The Bluetooth flag and GPS device name come in with the launching intent and are
 * passed on unchanged to the sky plot screen. The toggle's label and icon are always redrawn from
 * the stored value, never from a local copy.
 */
package it.fenrazo.lemon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import sqlite.lemondb.LemonDBManager;

/** Schermata avanzate
 */

public class AvanzateActivity extends ActionBarActivity {

	/** Flag uso di bluetooth
	 */
	private boolean useBT = false;
	/** Tasto per il toggle gradi/metri
	 */
    private ImageButton btn_toggleGradi;
	/** Etichetta per il toggle gradi/metri
	 */
    private TextView lbl_toggle_gradi;
	
	/** DB di memorizzazione
	 */
	private LemonDBManager db = null;

	/** Setup iniziale della schermata
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avanzate);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		db = new LemonDBManager(this);
		
		Intent i = getIntent();
		
		Bundle extras = i.getExtras();
		// The launching intent must carry BTisON. deviceGPSBT is read only when that flag is true,
		// so otherwise nomeDeviceGPSConnesso stays null.
		this.useBT = extras.getBoolean("BTisON");
		if (this.useBT)
		{
			nomeDeviceGPSConnesso = extras.getString("deviceGPSBT");
		}

        // Tasto gradi/metri
        this.lbl_toggle_gradi = (TextView) findViewById(R.id.lbl_toggle_gradi);
        // Kept in a field because aggiornaTastoCoordinateMetriche later swaps its image.
        btn_toggleGradi = (ImageButton) findViewById(R.id.v2_btn_toggle_gradi);
        btn_toggleGradi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGradiMetrico();
            }
        });

        // Tasto SkyPlot
        ImageButton btn_radar = (ImageButton) findViewById(R.id.v2_btn_skyplot);
        btn_radar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(AvanzateActivity.this, RadarCanvasActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("BTisON",useBT);
                // The device name is forwarded only under the same condition it was read.
                if ( useBT ) extras.putString("deviceGPSBT",nomeDeviceGPSConnesso);
                in.putExtras(extras);
                startActivity(in);
            }
        });

        // Tasto Crediti
        ImageButton v2_btn_crediti = (ImageButton) findViewById(R.id.v2_btn_crediti);
        v2_btn_crediti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(AvanzateActivity.this, CreditsActivity.class);
                startActivity(in);
            }
        });

        // Tasto HELP
        ImageButton btn_help = (ImageButton) findViewById(R.id.v2_btn_help);
        btn_help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent in = new Intent(AvanzateActivity.this, InfoActivity.class);
                startActivity(in);
            }
        });

        // Sets the label and icon to the stored setting at startup, since the toggle refreshes
        // them only after a click.
        aggiornaTastoCoordinateMetriche();
    }

    /** Nome del dispositivo GPS Bluetooth connesso
     */
    private String nomeDeviceGPSConnesso;

	/** Toggle uso metri
	 */
	public void toggleGradiMetrico()
	{
		// Any stored value other than "gradi" counts as metri. So "metri", or any other text,
		// becomes "gradi", and only "gradi" becomes "metri".
		if ( db.getCoordGeometriche().equals("gradi") )
		{
            db.setCoordGeometriche("metri");
		} else {
            db.setCoordGeometriche("gradi");
		}

        // Redraws from the value just written, so the button shows the new setting.
        aggiornaTastoCoordinateMetriche();
	}

    /** Cambio titolo tasto deg/m
     */
    public void aggiornaTastoCoordinateMetriche()
    {
        // Uses the same test as the toggle, so any value other than "gradi" shows the metri label
        // and icon.
        if ( db.getCoordGeometriche().equals("gradi") )
        {
            lbl_toggle_gradi.setText(R.string.lbl_avanzate_gradi);
            btn_toggleGradi.setImageResource(R.drawable.icov2_gradi);
        } else {
            lbl_toggle_gradi.setText(R.string.lbl_avanzate_metri);
            btn_toggleGradi.setImageResource(R.drawable.icov2_metri);
        }
    }
}
