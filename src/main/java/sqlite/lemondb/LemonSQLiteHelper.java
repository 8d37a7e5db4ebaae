/*
 * Builds the lemon.db schema through Android's SQLiteOpenHelper: positions, jobs and a one-row
 * settings table, seeded with job 0 named 'First Job' and settings row 0 holding 'gradi' with
 * active job 0. An upgrade drops every table and rebuilds from scratch, so stored data does not
 * survive a version change.
 */
package sqlite.lemondb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LemonSQLiteHelper extends SQLiteOpenHelper {
	
    private static final String DATABASE_NAME = "lemon.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which erases all rows.
     */
    private static final int DATABASE_VERSION = 1;
   

	public LemonSQLiteHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			
			String sql = "CREATE TABLE posizioni ( "+
			          "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			          "nome TEXT NOT NULL, "+
			          "x REAL NOT NULL, "+
			          "y REAL NOT NULL, "+
			          "lon REAL NOT NULL, "+
			          "lat REAL NOT NULL, "+
			          "h REAL NOT NULL, "+
			          "data REAL NOT NULL, "+
			          "utm TEXT, "+
			          "fk_sequenza INTEGER NOT NULL);";
			sqLiteDatabase.execSQL(sql);
			sql = "CREATE TABLE sequenze ( "+
			          "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "+
			          "nome TEXT NOT NULL);";
			sqLiteDatabase.execSQL(sql);
			// Inserting id 0 explicitly gives the default job the id that idSequenzaAttiva starts
			// with; later AUTOINCREMENT ids continue above it.
			sql = "INSERT INTO sequenze(id, nome) VALUES(0, 'First Job');";
			sqLiteDatabase.execSQL(sql);
			sql = "CREATE TABLE configurazione( "+
					"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "+
					"coordGeometrice TEXT, "+
					"idSequenzaAttiva INTEGER);";
			sqLiteDatabase.execSQL(sql);
			sql = "INSERT INTO configurazione(id,coordGeometrice,idSequenzaAttiva) VALUES(0,'gradi',0)";
			sqLiteDatabase.execSQL(sql);
	    }

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			// Tables are dropped with IF EXISTS so a partially created database still rebuilds
			// cleanly.
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS posizioni;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sequenze;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS configurazione;");
	    	onCreate(sqLiteDatabase);
		}
	
}
