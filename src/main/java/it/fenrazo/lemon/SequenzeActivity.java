/*
 * Lets the user manage sequences stored through LemonDBManager: it lists them in a spinner, shows
 * the positions of the one selected, and adds, renames, deletes, exports or maps them. The field
 * idSequenzaAttiva follows the spinner selection, and every button handler reads it. That can
 * differ from the active sequence stored in the database, which only the set-active button and
 * aggiungiSequenza change. Each change is followed by popolaSpinnerSequenze, which rebuilds the
 * spinner and the position list from the database. It then reselects the row whose id matches
 * idSequenzaAttiva.
 */
package it.fenrazo.lemon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import sqlite.lemondb.LemonDBManager;

public class SequenzeActivity extends ActionBarActivity  implements AdapterView.OnItemSelectedListener {

	private LemonDBManager db=null;
	/**
	 * Ids in the same order as the spinner rows, so position n in the spinner maps to
	 * listaIdSequenze.get(n); rebuilt on every popolaSpinnerSequenze call.
	 */
	private ArrayList<Long> listaIdSequenze;
	private Spinner spinner;
	/**
	 * Id of the sequence currently shown, set from the stored active sequence in onCreate and then
	 * by onItemSelected, deletion and insertion.
	 */
	private long idSequenzaAttiva=0;
	private String nomeSequenzaAttiva="";
	private VariabiliGlobali valGlob;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sequenze);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		valGlob = (VariabiliGlobali) getApplicationContext();
		spinner=(Spinner) findViewById(R.id.spn_sequenze);
		db = new LemonDBManager(this);
		// Read before the spinner is filled so that popolaSpinnerSequenze preselects the sequence
		// stored as active.
		idSequenzaAttiva=db.getIdSequenzaAttiva();
		
		ImageButton btn_exportSequenza = (ImageButton) findViewById(R.id.btn_exportSequenza);
		btn_exportSequenza.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Apriamo l'activity Export
				Intent intent = new Intent(SequenzeActivity.this, ExportActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("fkSequenza",idSequenzaAttiva);
				intent.putExtras(bundle);
				startActivity(intent);				
			}
		});
		
		ImageButton btn_newSequenza = (ImageButton) findViewById(R.id.btn_newSequenza);
		btn_newSequenza.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aggiungiSequenza();
			}
		});
		
		ImageButton btn_renameSequenza = (ImageButton) findViewById(R.id.btn_editSequenza);
		btn_renameSequenza.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chiediNomeNuovaSequenza();
			}
		});
		
		ImageButton btn_deleteSequenza = (ImageButton) findViewById(R.id.btn_deleteSequenza);
		btn_deleteSequenza.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chiediDeleteSequenza();
			}
		});
		
		ImageButton btn_mappa = (ImageButton) findViewById(R.id.btn_mappaSequenze);
		btn_mappa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mostra la mappa
				Intent intent = new Intent(SequenzeActivity.this, MapsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("fkSequenza",idSequenzaAttiva);
				intent.putExtras(bundle);
				startActivity(intent);		

			}
		});		
				
		// Needs db, spinner and idSequenzaAttiva already set; it also registers this activity as
		// the spinner's selection listener.
		popolaSpinnerSequenze(false);
		ImageButton btn_setSequenzaAttiva = (ImageButton) findViewById(R.id.btn_setSequenzaAttiva);
		btn_setSequenzaAttiva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setto la sequenza attiva
				db.setSequenzaAttiva(idSequenzaAttiva);
				Intent intent = new Intent(SequenzeActivity.this, MainthreadActivity.class);
				startActivity(intent);
				setSequenzaAttiva();
			}
		});
	}
	
	protected void setSequenzaAttiva() {
		Log.d("LAVORI","SELEZIONA E CHIUDI");// Finiamo l'attività
		finish();
	}

	/**
	 * Called after a delete so that idSequenzaAttiva no longer points at a removed row before the
	 * spinner is rebuilt.
	 */
	protected void gestisciCancellazioneSequenza(long idSequenzaCancellata){
		if (idSequenzaCancellata==idSequenzaAttiva){
			// If no sequence is left, this returns -1. Nothing is stored as active then, and the
			// field stays -1. The stored active sequence changes only if it was the one deleted.
			idSequenzaAttiva = db.getPrimoIdDisponibileSequenze();
			if (idSequenzaAttiva!=-1 && db.getIdSequenzaAttiva()==idSequenzaCancellata) db.setSequenzaAttiva(idSequenzaAttiva);
		}
	}
	
	
	
	/**
	 * Asks for confirmation before deleting the selected sequence. It refuses when that sequence
	 * is the stored active one or is the only sequence left, showing a toast in either case.
	 */
	protected void chiediDeleteSequenza() {
		// recupero LA SEQUENZA selezionata
		long idSpin = spinner.getSelectedItemId();
		// With an ArrayAdapter the selected item id equals the row position, so it indexes the
		// parallel id list directly.
		final long idSequenza= listaIdSequenze.get((int) idSpin);
		long idSequenzaInCorso=db.getIdSequenzaAttiva();
		if (idSequenzaInCorso==idSequenza)
			{
				Toast.makeText(this, R.string.v2_dbAlertLavoroAttivoCancellare , Toast.LENGTH_LONG).show();
				return;
			}
		// Checked after the active-sequence test, so with a single sequence, which is usually also
		// the active one, the first toast is the one shown.
		if (db.getNSequenze()<=1){
			Toast.makeText(this, R.string.v2_dbUltimaSequenza , Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TitoloAlertDeleteSequenza);
        builder.setMessage(spinner.getSelectedItem().toString());
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() { 
        public void onClick(DialogInterface dialog, int which) { 
            dialog.dismiss();
            // Delete selected sequence from database
            long idSpin = spinner.getSelectedItemId();
            final long idSequenza= listaIdSequenze.get((int) idSpin);
            
            db.deleteSequenza(idSequenza);
            gestisciCancellazioneSequenza(idSequenza);
            // Passing false reselects the row matching the id chosen by
            // gestisciCancellazioneSequenza, or the first row if it matches none.
            popolaSpinnerSequenze(false);
            
            
        }
    });
    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() { 
        public void onClick(DialogInterface dialog, int which) { 
                dialog.dismiss();
        }
    });
      
    AlertDialog alert = builder.create();
    alert.show();



	}

	/**
	 * Renames the selected sequence to whatever text is entered, including an empty string.
	 */
	protected void chiediNomeNuovaSequenza() {
		//Recuperia l'id della sequenza selezionata
		// chiedi un nome e rinominala
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TitoloAlertRenameSequenza);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(R.string.store, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // recupero LA SEQUENZA selezionata
        		long idSpin = spinner.getSelectedItemId();
        		final long idSequenza= listaIdSequenze.get((int) idSpin);
        		
        		String nomeSequenzaInput = input.getText().toString();
        		
        		db.updateSequenza(idSequenza,nomeSequenzaInput);
        		// Passing false keeps the renamed sequence selected.
        		popolaSpinnerSequenze(false);
        		
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
		
	}

	/**
	 * Reloads all sequences into the spinner. The row whose id equals idSequenzaAttiva is
	 * selected, or row 0 if none matches, or the last row when attivaUltimaVoce is true. The
	 * position list for idSequenzaAttiva is then refreshed.
	 */
	protected void popolaSpinnerSequenze(boolean attivaUltimaVoce) {
		Cursor rs = db.getSequenze();
		int indicePosizioneSpinnerVoceSelezionata=0;
		int i=0;
		listaIdSequenze=new ArrayList<Long>();
		
		ArrayList<String> sequenze=new ArrayList<String>();
		
		if (rs!=null){
			if (rs.moveToFirst()){
		        do {
		        	sequenze.add(rs.getString(rs.getColumnIndex("nome")));
		        	listaIdSequenze.add(rs.getLong(rs.getColumnIndex("id")));
		        	
		        	if ((rs.getLong(rs.getColumnIndex("id")))==idSequenzaAttiva)
		        		indicePosizioneSpinnerVoceSelezionata=i;
		        	i++;
		        }
		        while(rs.moveToNext());
		    }
			if(!rs.isClosed()) rs.close();
		}
		// With three rows i ends at 3, so the last row, index 2, is selected. aggiungiSequenza
		// passes true right after inserting.
		if (attivaUltimaVoce) indicePosizioneSpinnerVoceSelezionata=i-1;
		// With no rows the spinner and position list are left untouched, so i-1 = -1 is never used
		// as a selection.
		if (listaIdSequenze.size()>0){
			spinner.setOnItemSelectedListener(this);
			//Casting dell' arraylist in un array di stringhe
	        String[] elenco = sequenze.toArray(new String[sequenze.size()]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item, elenco);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(indicePosizioneSpinnerVoceSelezionata);
			// Loads positions for the id field rather than the row picked when attivaUltimaVoce is
			// true; those match after an insert because aggiungiSequenza sets the field to the new
			// id.
			popolaListaPosizioniDellaSequenza(idSequenzaAttiva);
		}		
	}

	/**
	 * Fills lst_posizioni with one entry per position of the given sequence, each built as name,
	 * newline, then date. A null cursor leaves the list as it was, and an empty cursor shows an
	 * empty list.
	 */
	protected void popolaListaPosizioniDellaSequenza(long fk_sequenza) {
		Cursor rs =db.getPosizioni(fk_sequenza);
		if (rs!=null){
			ArrayList<String> posizioni=new ArrayList<String>();
			if(rs.getCount()>0)
				if (rs.moveToFirst()){
					String posStr;
			        do {
			        	posStr=rs.getString(rs.getColumnIndex("nome"));
			        	posStr=posStr+"\n"+ rs.getString(rs.getColumnIndex("data"));
			        	posizioni.add(posStr);
			        }
			        while(rs.moveToNext());
			    }
			if(!rs.isClosed()) rs.close();
		
			//Casting dell' arraylist in un array di stringhe
			String[] elencoNomiPosizioni = new String[posizioni.size()];
			elencoNomiPosizioni = posizioni.toArray(elencoNomiPosizioni);
			
			ListView listaPosizioni = (ListView) findViewById(R.id.lst_posizioni);
					
			// The empty third argument is passed as given; CustomList receives "BT" from the
			// device list screen.
			CustomList customAdapter = new CustomList(this, elencoNomiPosizioni,"");
			listaPosizioni.setAdapter(customAdapter);
		}			
	}

	/**
	 * Creates a sequence from a typed name and makes it both the displayed and the stored active
	 * sequence.
	 */
	protected void aggiungiSequenza() {
		// Without the pro flag the count is capped by nMaxLavori: with the default limit of 2 and
		// two sequences stored, 2 >= 2 blocks the insert.
		if (!valGlob.isProVersion && db.getNSequenze()>=valGlob.nMaxLavori){
			Toast.makeText(
					this,
					R.string.PROmsg_limiteJob,Toast.LENGTH_LONG).show();
			return;
			
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TitoloAlertNuovaSequenza);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(R.string.labelBtnSalvaPosizione, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // recupero il nome della descrizione della sequenza
        		
        		String nomeSequenzaInput = input.getText().toString();
        		// An empty name closes the dialog without inserting anything or showing a message.
        		if (!nomeSequenzaInput.equals("")){
        			idSequenzaAttiva=db.insertSequenza(nomeSequenzaInput);
        			//SEtta    l'idSequenzaAttiva = alla sequenza da inserire
        			db.setSequenzaAttiva(idSequenzaAttiva);
        			popolaSpinnerSequenze(true);
        		}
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

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,int i, long l) {
		// Keeps idSequenzaAttiva in step with the spinner, so export, map and set-active act on
		// the row shown.
		idSequenzaAttiva=listaIdSequenze.get(i);
		popolaListaPosizioniDellaSequenza(listaIdSequenze.get(i));

	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}
	
	 		
}
