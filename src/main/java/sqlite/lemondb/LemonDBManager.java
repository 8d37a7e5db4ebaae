/*
 * Wraps the SQLite database opened by LemonSQLiteHelper with methods over three tables: a single
 * settings row with id 0 in configurazione, named jobs in sequenze, and recorded points in
 * posizioni linked to a job through fk_sequenza. Each method asks the helper for a database handle
 * on every call instead of keeping one. The settings getters recreate the default row through
 * resetConfigurazione when it is missing. Methods that return a Cursor leave closing it to the
 * caller, while the counting and lookup methods close their own cursor before returning.
 */
package sqlite.lemondb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LemonDBManager {

	/**
	 * Opens or creates lemon.db on first use; every method here gets its handle from it.
	 */
	private LemonSQLiteHelper dbHelper;

	public LemonDBManager(Context ctx ){
		dbHelper=new LemonSQLiteHelper(ctx);

	}
	/** initialize table configurazione */
	public void resetConfigurazione(){
		// Deleting every row first keeps the table to the one row with id 0 that the setters and
		// getters address; the restored default is 'metri' with job 0, unlike the 'gradi' written
		// by onCreate.
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		String sql = "DELETE FROM configurazione";
		db.execSQL(sql);
		sql = "INSERT INTO configurazione(id,coordGeometrice,idSequenzaAttiva) VALUES (0,'metri',0)";
		db.execSQL(sql);
	}

	/** update configurazione table with active job id
	 * @param idSequenza
	 */
	public void setSequenzaAttiva(long idSequenza){
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		// Only row 0 is targeted, so if that row has been deleted the update changes nothing and
		// raises no error.
		String strSql = "UPDATE configurazione SET idSequenzaAttiva="+idSequenza+" WHERE id=0";
		db.execSQL(strSql);
	}
	public void setCoordGeometriche(String tipoCoordGeom){
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		String strSql = "UPDATE configurazione SET coordGeometrice=? WHERE id=0";
		db.execSQL(strSql, new Object[]{String.valueOf(tipoCoordGeom)});
	}
	public String getCoordGeometriche() {
		Cursor rs ;
		String strSQL ;
		String coo = "gradi" ;
		try {
			SQLiteDatabase db=dbHelper.getReadableDatabase();
			strSQL = "SELECT * FROM configurazione WHERE id=0" ;
			rs = db.rawQuery(strSQL, null);
		}catch( SQLiteException sqle){
			System.out.print(sqle.toString());
			return "";
		}

		// When the settings row is missing it is recreated, yet an empty string is returned for
		// this call instead of the 'metri' value just stored.
		if(rs.getCount()==0){
			resetConfigurazione() ;
			coo = "" ;
		}
		else{
			if (rs != null  && rs.moveToFirst()) {
				do {
					// Since id is the primary key at most one row matches, so the loop reads a
					// single value.
					coo  = rs.getString(rs.getColumnIndex("coordGeometrice"));
				} while(rs.moveToNext()) ;
			}
		}
		rs.close();
		return coo ;
	}
	public long getIdSequenzaAttiva() {
		Cursor rs ;
		String strSQL ;
		long idSeq = 0 ;
		try {
			SQLiteDatabase db=dbHelper.getReadableDatabase();
			strSQL = "SELECT * FROM configurazione WHERE id=0" ;
			rs = db.rawQuery(strSQL, null);
		}catch( SQLiteException sqle){
			System.out.print(sqle.toString());
			return 0;
		}

		// A missing row is recreated and 0 is returned, which equals the active job id the reset
		// stores.
		if(rs.getCount()==0)
			resetConfigurazione() ;
		else{
			if (rs != null  && rs.moveToFirst()) {
				do {
					idSeq = rs.getLong(rs.getColumnIndex("idSequenzaAttiva"));
				} while(rs.moveToNext()) ;
			}			
		}
		rs.close();
		return idSeq ;
	}
	/** Return the first id available for a job
	 */
	public long getPrimoIdDisponibileSequenze() {
		Cursor rs ;
		String strSQL ;
		long idSeq = -1 ;
		try {
			SQLiteDatabase db=dbHelper.getReadableDatabase();
			// Yields the largest id in use, not that id plus one: with jobs 0, 1 and 3 the result
			// is 3.
			strSQL = "SELECT max(id) as maxid FROM sequenze" ;
			rs = db.rawQuery(strSQL, null);
		}catch( SQLiteException sqle){
			System.out.print(sqle.toString());
			// A query error returns 0, while -1 is kept only if the cursor comes back with no row.
			return 0;
		}
		if (rs != null  && rs.getCount() != 0 && rs.moveToFirst()) {
			do {
				idSeq = rs.getLong(rs.getColumnIndex("maxid"));
			} while(rs.moveToNext()) ;
		}
		rs.close();
		return idSeq ;
	}
	public long insertSequenza( String nome ){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		long id = -1 ;
		ContentValues cv=new ContentValues();
		cv.put("nome", nome);
		try {
			// db.insert returns -1 on failure, and the catch leaves -1 in place too, so -1 is the
			// failure signal callers receive.
			id = db.insert("sequenze",null,cv);
		}catch( SQLiteException sqle){
			System.out.print(sqle.toString());
		}
		return id;
	}
	public Cursor getSequenze(){
		Cursor cursor = null ;
		String strSQL = "select * from sequenze" ;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// If the query throws, null is returned, so callers must check before iterating and
			// close the cursor afterwards.
			cursor = db.rawQuery(strSQL, null);
		} catch( SQLiteException sqle){
			System.out.print(sqle.toString());
		}
		return cursor ;
	}

	public Cursor getSequenzaById(long idSequenza){
		Cursor cursor = null ;
		String strSQL = "select * from sequenze where id="+idSequenza;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(strSQL, null);
		} catch( SQLiteException sqle){
			System.out.print(sqle.toString());
		}
		return cursor ;

	}
	public void updateSequenza(long id, String nuovoNome) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Only the name is bound as a parameter; the id is a long and is written into the SQL text
		// as its digits.
		String updatesql1 = "UPDATE sequenze SET nome=? WHERE id="+id ;

		db.execSQL(updatesql1, new Object[]{String.valueOf(nuovoNome)});

	}
	public void deleteSequenza(long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Positions are deleted before their job so no posizioni row is left pointing at a removed
		// sequenze id; the schema declares no foreign key that would do this.
		db.delete("posizioni" ,"fk_sequenza="+id, null);
		db.delete("sequenze" ,"id="+id, null);
	}
	/**
	 * @return the number of available jobs
	 */
	public int getNSequenze(){
		int nSeq = 0 ;
		Cursor rs ;
		String strSQL ;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// count(*) always produces exactly one row, so the loop runs once and 0 is returned on
			// an empty table.
			strSQL = "select count(*) nSeq from sequenze" ;
			rs = db.rawQuery(strSQL, null);
		}catch( SQLiteException sqle){
			System.out.print(sqle.toString());
			return 0;
		}
		if (rs != null && rs.getCount() != 0  && rs.moveToFirst()) {
			do {
				nSeq = rs.getInt(rs.getColumnIndex("nSeq"));
			} while(rs.moveToNext()) ;
		}
		rs.close();
		return nSeq ;
	}
	
	/** Insert position in to the database
	 * @param nome id del punto rilevato
	 * @param x Est Geografico (coordinate geometriche )
	 * @param y Nord Geografico ( coordinate geometriche )
	 * @param lon	longitudine
	 * @param lat	latitudine
	 * @param h		altezza ellissoidica
	 * @param utm	utmY+utmZone 
	 * @param fk_sequenza	id della sequenza di appartenenza
	 */
	public void insertPosizione( String nome, double x, double y, double lon, double lat, double h, String utm, long fk_sequenza) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("nome", nome);
		cv.put("x", x);
		cv.put("y", y);
		cv.put("lon", lon);
		cv.put("lat", lat);
		cv.put("h", h);
		cv.put("utm", utm);
		// The timestamp is text in the device's default time zone; the column's REAL affinity
		// leaves such non-numeric text stored unchanged.
		SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		cv.put("data",  dateFormat.format(date));
		cv.put("fk_sequenza", fk_sequenza);

		try {
			db.insert("posizioni",null,cv);
		}catch( SQLiteException sqle){
			System.out.print(sqle.toString());
		}

	}
	/**Return the total number of rilievi effettuati per una sequenza
	 * @param fk_sequenza
	 */
	public long getNPosizioniBySequenza(long fk_sequenza){
		long nPosizioni = 0 ;
		Cursor rs ;
		String strSQL ;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Counts only positions of the given job; an unknown id gives 0 rather than an error.
			strSQL = "select count(*) npos from posizioni where fk_sequenza="+fk_sequenza ;
			rs = db.rawQuery(strSQL, null);
		} catch( SQLiteException sqle){
			System.out.print(sqle.toString());
			return 0;
		}
		if (rs != null && rs.getCount() != 0  && rs.moveToFirst()) {
			do {
				nPosizioni = rs.getLong(rs.getColumnIndex("npos"));
			} while(rs.moveToNext()) ;
		}
		rs.close();
		return nPosizioni ;
	}
	/** Return a cursor over the positions available in a sequence identified
	 * using fk_sequenza
	 * @param fk_sequenza
	 */
	public Cursor getPosizioni(long fk_sequenza){
		Cursor crs = null ;
		String strSQL ;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Returns null on a query error; otherwise the caller owns the cursor and must close
			// it.
			strSQL = "select * from posizioni where fk_sequenza="+fk_sequenza ;
			crs = db.rawQuery(strSQL, null);
		} catch( SQLiteException sqle){
			System.out.print(sqle.toString());
		}

		return crs ;
	}

}
