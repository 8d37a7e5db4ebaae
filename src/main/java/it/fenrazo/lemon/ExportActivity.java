/*
 * Exports the positions of one stored sequence as a CSV table or a KML document, writes the file
 * to a lemonexport folder on external storage, and offers it as an email attachment through the
 * system chooser. onCreate reads the sequence id from the launching intent, opens the database and
 * wires the two buttons. The KML button exports only when the application's pro flag is set. Both
 * exports query the same positions cursor and build the whole text in memory. They name the file
 * through generaNomeFile, which reads the sequence name back from the database and adds a
 * timestamp.
 */
package it.fenrazo.lemon;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import sqlite.lemondb.LemonDBManager;

public class ExportActivity extends ActionBarActivity {

    /**
     * Opened in onCreate and used by every query here, so the name lookup and both exports rely on
     * it being set before any button is tapped.
     */
    private LemonDBManager db=null;
    /**
     * Application object cast to VariabiliGlobali; only its isProVersion flag is read, to decide
     * whether KML export is unlocked.
     */
    private VariabiliGlobali valGlob;
    /**
     * Id of the sequence being exported, taken from the fkSequenza extra; getExtras() is read
     * directly, so the starting intent must carry extras.
     */
    private long fkSequenza;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        valGlob = ((VariabiliGlobali) this.getApplicationContext());
        Intent i = getIntent();
        fkSequenza = i.getExtras().getLong("fkSequenza");
        // get database reference
        db = new LemonDBManager(this);
        // event to choose export format
        ImageButton btn_KML = (ImageButton)findViewById(R.id.btn_exportKML);
        // Without the pro flag the KML button swaps its icon and, on tap, opens AdviceActivity
        // instead of exporting; CSV export has no such check.
        if (!valGlob.isProVersion) {
            btn_KML.setImageResource(R.drawable.icov2_pro_kml);
        }
        btn_KML.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (valGlob.isProVersion) {
                    exportKML();
                } else {
                    Intent intent = new Intent(ExportActivity.this, AdviceActivity.class);
                    startActivity(intent);
                }
            }
        });
        ImageButton btn_CSV = (ImageButton)findViewById(R.id.btn_exportCSV);
        btn_CSV.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                exportCSV();
            }
        });
        TextView lbl_nomeSequenza=(TextView)findViewById(R.id.txtExportNomeSeq);
        // Runs after db is assigned above, since the name lookup queries the database.
        lbl_nomeSequenza.setText(getNomeSequenzaDaEsportare(fkSequenza));
    }

    /**
     * Reads every row the query returns and keeps the name of the last one, so one matching row
     * gives its name and no rows leave the empty string.
     */
    private String getNomeSequenzaDaEsportare(long fkSequenza) {
        //metodo che estrae e restituisce il nome della sequenza di posizioni da esportare
        String nomeSequenza = "";
        // create the cursor to loop the selection
        Cursor rs = db.getSequenzaById(fkSequenza);
        if (rs != null) {
            // activate first point of the recordset if not null
            if (rs.moveToFirst()) {
                // read the data from the recordset
                do {
                    nomeSequenza=rs.getString(rs.getColumnIndex("nome"));
                } while (rs.moveToNext());
            }
        }
        // close the recordset
        if (!rs.isClosed()) {
            rs.close();
        }
        return nomeSequenza;
    }


    /**
     * Builds a header line and one nine-field row per position in a single String, then writes the
     * file and starts the share chooser.
     */
    public void exportCSV() {

        final String nl = "\n";
        final String COMMA = ",";
        String csv = "id"+COMMA+"name"+COMMA+"x"+COMMA+"y"+COMMA+"lon"+COMMA+"lat"+COMMA+"h"+COMMA+"zone_utm"+COMMA+"created"+nl;
        // Counter for the synthetic id column: the first row gets PT_0, the next PT_1 and so on in
        // cursor order, unrelated to any database id.
        long idCSV=0;

        // create the cursor to loop the selection
        Cursor rs = db.getPosizioni(fkSequenza);
        if (rs != null) {
            // activate first point of the recordset if not null
            if (rs.moveToFirst()) {
                // read the data from the recordset
                do {
                    csv += "PT_"+idCSV+COMMA;
                    idCSV++;
                    // A name holding a comma, quote or newline is quoted, so the row keeps nine
                    // columns.
                    String nome = rs.getString(rs.getColumnIndex("nome"));
                    // For example a,b becomes "a,b" and say "hi" becomes "say ""hi""", since inner
                    // quotes are doubled the way CSV expects.
                    csv += (nome.matches("(?s).*[\",\r\n].*") ? "\"" + nome.replace("\"", "\"\"") + "\"" : nome) + COMMA;
                    // String.format follows the default locale, so where the decimal mark is a
                    // comma 12.5 comes out as 12,50; the replace turns it into 12.50 so the value
                    // does not split into two columns. Planar values and height keep two decimals,
                    // lon and lat six.
                    csv += String.format("%.2f",rs.getDouble(rs.getColumnIndex("x"))).replace(",",".") + COMMA;
                    csv += String.format("%.2f",rs.getDouble(rs.getColumnIndex("y"))).replace(",",".") + COMMA;
                    csv += String.format("%.6f",rs.getDouble(rs.getColumnIndex("lon"))).replace(",",".") + COMMA;
                    csv += String.format("%.6f",rs.getDouble(rs.getColumnIndex("lat"))).replace(",",".") + COMMA;
                    csv += String.format("%.2f",rs.getDouble(rs.getColumnIndex("h"))).replace(",",".") + COMMA;
                    // Zone and creation date are written as stored, without the quoting applied to
                    // the name.
                    csv += rs.getString(rs.getColumnIndex("utm")) + COMMA;
                    csv += rs.getString(rs.getColumnIndex("data"));
                    csv += nl;
                } while (rs.moveToNext());
            }
        }
        // close the recordset
        if (!rs.isClosed()) {
            rs.close();
        }
        try {
            String filename = generaNomeFile(fkSequenza)+".csv";

            File sdcard = Environment.getExternalStorageDirectory();
            File dir = new File(sdcard.getAbsolutePath() + "/lemonexport/");
            // The result of mkdir is not checked; an existing folder is simply reused, and a
            // folder that cannot be made makes the FileOutputStream below throw, which the catch
            // reports.
            dir.mkdir();
            File file = new File(dir, filename);
            FileOutputStream os = new FileOutputStream(file);
            // getBytes encodes with the platform default charset.
            byte[] data = csv.getBytes();
            try {
                os.write(data);
            } finally {
                // Closing in finally releases the stream even when write throws; that exception
                // still reaches the outer catch.
                os.close();
            }
            Toast.makeText(this, "FILE: "+dir.toString(), Toast.LENGTH_SHORT).show();

            //Invia CSV
            String subject = "CSV from lemon";
            String message = "In allegato il file CSV.";

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            // An empty recipient list leaves the address for the user to fill in within the mail
            // app.
            String to[] = {};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            // A file: Uri pointing at the written file is attached as the stream extra.
            Uri path = Uri.fromFile(file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
            Toast.makeText(this, path.toString(), Toast.LENGTH_SHORT).show();
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);

            // Reached only when the file was written without an IOException; the chooser lets the
            // user pick which app sends it.
            startActivity(Intent.createChooser(emailIntent, "Send email..."));


        } catch (IOException e) {
            // On failure the exception message appears in a long toast and nothing is shared.
            e.printStackTrace();
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Builds a KML 2.2 document by concatenation: header, one style map with two styles, one
     * Placemark per position, then closing tags; it is written and shared the same way as the CSV.
     */
    public void exportKML() {

        String kml = "";
        // Computed once so the document's name element and the file on disk carry the same
        // timestamp.
        String nomeFile = generaNomeFile(fkSequenza)+".kml";

        // Document
        kml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n";
        kml += "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">" + "\n";
        kml += "<Document>" + "\n";
        kml += "<name>" + TextUtils.htmlEncode(nomeFile) + "</name>" + "\n";

        // Stylemap
        kml += "<StyleMap id=\"msn_ylw-circle\">" + "\n";
        kml += "<Pair>" + "\n";
        kml += "<key>normal</key>" + "\n";
        kml += "<styleUrl>#sn_ylw-circle</styleUrl>" + "\n";
        kml += "</Pair>" + "\n";
        kml += "<Pair>" + "\n";
        kml += "<key>highlight</key>" + "\n";
        kml += "<styleUrl>#sh_ylw-circle</styleUrl>" + "\n";
        kml += "</Pair>" + "\n";
        kml += "</StyleMap>" + "\n";

        // Style 1
        kml += "<Style id=\"sh_ylw-circle\">" + "\n";
        kml += "<IconStyle>" + "\n";
        kml += "<scale>1.3</scale>" + "\n";
        kml += "<Icon>" + "\n";
        kml += "<href>http://maps.google.com/mapfiles/kml/paddle/ylw-circle.png</href>" + "\n";
        kml += "</Icon>" + "\n";
        // Puts the icon's anchor 32 pixels from its left edge and 1 pixel from its bottom edge.
        kml += "<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/>" + "\n";
        kml += "</IconStyle>" + "\n";
        kml += "<ListStyle>" + "\n";
        kml += "<ItemIcon>" + "\n";
        kml += "<href>http://maps.google.com/mapfiles/kml/paddle/ylw-circle-lv.png</href>" + "\n";
        kml += "</ItemIcon>" + "\n";
        kml += "</ListStyle>" + "\n";
        kml += "</Style>" + "\n";

        // Style 2
        kml += "<Style id=\"sn_ylw-circle\">" + "\n";
        kml += "<IconStyle>" + "\n";
        kml += "<scale>1.1</scale>" + "\n";
        kml += "<Icon>" + "\n";
        kml += "<href>http://maps.google.com/mapfiles/kml/paddle/ylw-circle.png</href>" + "\n";
        kml += "</Icon>" + "\n";
        kml += "<hotSpot x=\"32\" y=\"1\" xunits=\"pixels\" yunits=\"pixels\"/>" + "\n";
        kml += "</IconStyle>" + "\n";
        kml += "<ListStyle>" + "\n";
        kml += "<ItemIcon>" + "\n";
        kml += "<href>http://maps.google.com/mapfiles/kml/paddle/ylw-circle-lv.png</href>" + "\n";
        kml += "</ItemIcon>" + "\n";
        kml += "</ListStyle>" + "\n";
        kml += "</Style>" + "\n";


        // create the cursor to loop the selection
        Cursor rs = db.getPosizioni(fkSequenza);
        if (rs != null) {
            // activate first point of the recordset if not null
            if (rs.moveToFirst()) {
                // read the data from the recordset
                do {
                    kml += "<Placemark>" + "\n";
                    // Name and date are escaped, so characters such as & or < stay text.
                    kml += "<name>" + TextUtils.htmlEncode(rs.getString(rs.getColumnIndex("nome")) + " (" + rs.getString(rs.getColumnIndex("data")) + ")") + "</name>" + "\n";
                    kml += "<styleUrl>#msn_ylw-circle</styleUrl>" + "\n";
                    kml += "<Point>" + "\n";
                    // KML orders coordinates as longitude, latitude, altitude; the values are read
                    // as strings straight from the cursor, without the rounding the CSV export
                    // applies.
                    kml += "<coordinates>" + rs.getString(rs.getColumnIndex("lon")) + "," + rs.getString(rs.getColumnIndex("lat")) + "," + rs.getString(rs.getColumnIndex("h")) + "</coordinates>" + "\n";
                    kml += "</Point>" + "\n";
                    kml += "</Placemark>" + "\n";
                } while (rs.moveToNext());
            }
        }
        // close the recordset
        if (!rs.isClosed()) {
            rs.close();
        }

        // Document
        kml += "</Document>";

        // KML
        kml += "</kml>";


        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File dir = new File(sdcard.getAbsolutePath() + "/lemonexport/");
            dir.mkdir();
            File file = new File(dir, nomeFile);
            FileOutputStream os = new FileOutputStream(file);
            byte[] data = kml.getBytes();
            try {
                os.write(data);
            } finally {
                os.close();
            }
            Toast.makeText(this, "FILE: "+dir.toString(), Toast.LENGTH_SHORT).show();

            //Invia anche per Email allegato KML
            String subject = "KML from lemon";
            String message = "In allegato il file KML.";

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            String to[] = {};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            Uri path = Uri.fromFile(file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
            Toast.makeText(this, path.toString(), Toast.LENGTH_SHORT).show();
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(Intent.createChooser(emailIntent, "Send email..."));


        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Takes the sequence name, turns each space into an underscore and appends an underscore and
     * the current time as yyyyMMdd_HHmmss, so a sequence named Giro lago gives Giro_lago_ followed
     * by that timestamp; other characters are kept as they are.
     */
    private String generaNomeFile(long idSeq) {
        //Genera un ID da usare come nome per il file da esportare
        String nomeSeq;
        String nomefile;
        String data;

        nomeSeq = getNomeSequenzaDaEsportare(idSeq);
        nomefile = nomeSeq.replace(" ", "_");
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Calendar cal = Calendar.getInstance();
        data = dateFormat.format(cal.getTime());

        return (nomefile+"_"+data);


    }


    /**
     * Returns true only for the MEDIA_MOUNTED state, so a read-only mount or a removed card gives
     * false.
     */
    public boolean isExternalStorageWritable() {
        //sdcard disponibile?
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
