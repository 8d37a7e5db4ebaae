/*
 * Shows the stored positions of one sequence as red markers on a hybrid Google map and moves the
 * camera to frame them. onCreate asks for the map asynchronously, reads the sequence id from the
 * intent, opens the database and fills the title label with the sequence name. Adding markers
 * needs the map object, so they are added only from onMapReady, which stores gMap, enables
 * location, buildings, compass and gesture controls, and then calls aggiungiPuntiSequenza.
 */
package it.fenrazo.lemon;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import sqlite.lemondb.LemonDBManager;

public class MapsActivity extends ActionBarActivity implements OnMapReadyCallback {

    //parametri
    final String TAG = "MAPSACTIVITY";

    //intestazione
    private TextView lblTitolo;

    //variabili dati
    private long fkSequenza;
    private LemonDBManager db;

    //Mappa google
    private GoogleMap gMap;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // get the current sequence database reference
        Intent i = getIntent();
        // The starting intent must carry extras holding the fkSequenza id.
        fkSequenza = i.getExtras().getLong("fkSequenza");

        // get database reference
        db = new LemonDBManager(this);

        lblTitolo=(TextView)findViewById(R.id.lbl_nomeSequenza);
        setTitolo();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // Showing the user's location layer needs location permission granted to the app.
        gMap.setMyLocationEnabled(true);
        gMap.setBuildingsEnabled(true);

        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setAllGesturesEnabled(true);

        gMap.getUiSettings().setRotateGesturesEnabled(true);
        gMap.getUiSettings().setScrollGesturesEnabled(true);
        gMap.getUiSettings().setZoomControlsEnabled(true);
        gMap.getUiSettings().setZoomGesturesEnabled(true);

        aggiungiPuntiSequenza();
    }

    /**
     * Sets the label from each returned row in turn, so the name of the last row is the one left
     * shown.
     */
    private void setTitolo() {

        // create the cursor to loop the selection
        Cursor rs = db.getSequenzaById(fkSequenza);
        if (rs != null) {
            // activate first point of the recordset if not null
            if (rs.moveToFirst()) {
                // read the data from the recordset
                do {
                    lblTitolo.setText(rs.getString(rs.getColumnIndex("nome")));
                } while (rs.moveToNext());
            }
        }
        // close the recordset
        if (!rs.isClosed()) {
            rs.close();
        }

    }
    /**
     * Adds one marker per usable position while tracking the bounding box of those markers, then
     * centres and zooms the camera to fit them.
     */
    private void aggiungiPuntiSequenza() {
        double bx,by,scale;
        double xMin,xMax,yMin,yMax;
        float distanza[] = new float[1];
        float zoomLevel;

        // create the cursor to loop the selection
        Cursor rs = db.getPosizioni(fkSequenza);
        // Counts only positions that get a marker; the bounds stay at 0.0 until the first such
        // point overwrites them.
        int nPnt=0;
        xMax=0.0;
        xMin=0.0;
        yMax=0.0;
        yMin=0.0;
        if (rs != null) {
            // activate first point of the recordset if not null
            if (rs.moveToFirst()) {
                // read the data from the recordset
                do {
                    double x = rs.getDouble(rs.getColumnIndex("lon"));
                    double y = rs.getDouble(rs.getColumnIndex("lat"));
                    // A position with longitude or latitude exactly 0.0 gets no marker and does
                    // not widen the bounds.
                    if ((x != 0.0) && (y != 0.0)) {
                        nPnt++;
                        if (nPnt==1) {
                            xMin=x;
                            xMax=x;
                            yMin=y;
                            yMax=y;
                        } else {
                            if (xMin>x) {xMin=x;}
                            if (yMin>y) {yMin=y;}
                            if (xMax<x) {xMax=x;}
                            if (yMax<y) {yMax=y;}
                        }
                        // LatLng takes latitude first, so y (lat) comes before x (lon).
                        MarkerOptions mko = new MarkerOptions().position(new LatLng(y, x))
                                .title(rs.getString(rs.getColumnIndex("nome")))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        gMap.addMarker(mko);
                    }
                } while (rs.moveToNext());
            }
        }
        // close the recordset
        if (!rs.isClosed()) {
            rs.close();
        }

        if (nPnt>0) {
            // The camera target is the midpoint of the bounding box.
            bx = (xMax + xMin) / 2.00;
            by = (yMax + yMin) / 2.00;
            // Stores the box's diagonal length, in metres, in distanza[0].
            Location.distanceBetween(yMin, xMin, yMax, xMax, distanza);
            scale = distanza[0] / 500.0F;
            // Zoom 16 fits a diagonal of about 500 m, and each doubling of the diagonal lowers the
            // zoom by one: 2000 m gives scale 4, log2 of 4 is 2, zoom 14; 250 m gives scale 0.5
            // and zoom 17; 3000 m gives 16 - 2.58 = 13.42, which the int cast truncates to 13.
            zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(by, bx), zoomLevel));
        }
    }
}
