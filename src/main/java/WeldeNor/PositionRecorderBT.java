package WeldeNor;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class PositionRecorderBT {
	/** Nome della stampa di debug
	 */
	private String TAG = "POSITIONRECORDER";

	/** Contesto dell'applicazione
	 */
	private Context appContext;
	
	/** Gestore posizione
	 */
	private LocationManager locationManager;
	
	/** Handler per la gestione della modalita' di ricezione posizione
	 */
	private Handler handler;

	// x == longitudine < 0 -- Ponente
	// x == longitudine > 0 -- Levante
	
	// y == latitudine < 0 -- Sud
	// y == latitudine > 0 -- Nord
	
	// Coordinate estreme
	/** Longitudine minima
	 */
	public double minX=0.0;
	/** Longitudine massima
	 */
	public double maxX=0.0;
	/** Latitudine minima
	 */
	public double minY=0.0;
	/** Latitudine massima
	 */
	public double maxY=0.0;
	
	/** Matrice di memorizzazioen posizioni
	 */
	private ArrayList<Position> positions =  new ArrayList<Position>();
	
	/** Numero di satelliti recepiti
	 */
	private int nSatUsed=0;

	
	/** Evento di intercettazione ricezione dati via Bluetooth
	 * @param timestamp Timestamp, usato solo nel log
	 * @param data Dato in formato stringa emesso dal dispositivo Bluetooth (GPS)
	 * @return Posizione rilevata, oppure null se il dato non contiene una posizione valida
	 */
	public Position onBTNmeaReceived(long timestamp,String data)
	{
		 Log.d(TAG, "### GPS ### "+timestamp+" -- "+data);
		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter(',');
		sp.setString(data);
		String t="";int nSat=0;
		
		// The first comma-separated field is the sentence type; only $GPGGA sentences yield a
		// position, all others return null.
		t=sp.next();
		
		if ( t.equals("$GPGGA") ) {
            Log.d(TAG, "### GPS ### "+timestamp+" -- "+data);
			double lon=0,lat=0;
			int i= 0;
			Position p;
			
			// A sentence cut short or a malformed number gives no position (the catch below).
			try {
			t=sp.next();// 1= tempo
			// 2= Lat
            t=sp.next();
            if ( t != null && !t.equals("") ){
                // NMEA gives ddmm.mmmm, so dividing by 100 splits degrees from minutes, then
                // minutes become a fraction of a degree. Example: 4530.0000 gives 45.30, then 45 +
                // 30/60 = 45.5.
                lat = Double.valueOf(t)/100.0f;
                i = (int) lat;
                lat = i + ((lat-i)*100.0f)/60.0f;
			}
            // 3= indicatore di direzione (per Lat) (N/S)
            t=sp.next();
            // South and, further on, west become negative, matching the sign convention of y and x
            // above.
            if ( t.equals("S") ) lat=-lat;

            // 4= Long
            t=sp.next();
            if ( t != null && !t.equals("") ){
                lon = Double.valueOf(t)/100.0f;
                i = (int) lon;
                lon = i + ((lon-i)*100.0f)/60.0f;
            }

            // 5= indicatore direzione Long (E/O)
            t=sp.next();
            if ( t.equals("W") ) lon=-lon;
			
			t=sp.next();// 6 = Fix
            // 7 = num. satelliti utilizzati
            t=sp.next();
            // Leading zeros are stripped, so "08" parses as 8 and "00" leaves the count at 0.
            t=t.replaceFirst("^0*", "");
            if ( t != null && !t.equals("") )
            {
                nSat = Integer.valueOf(t);
            }
            // 8 = diluizione orizzontale della posizione (direzionale)
            t=sp.next();
            double hdil=0;
            if ( t != null && !t.equals("") )
            {
                hdil = Double.valueOf(t);
            }
            // 9 = altitudine in metri sopra livello del mare
            t=sp.next();
            double alt=0;
            if ( t != null && !t.equals("") )
            {
                alt = Double.valueOf(t);
            }

            // The satellite count is kept even when the sentence is then discarded.
            nSatUsed=nSat;
            // Zero stands for a missing field here, so a sentence lacking latitude, longitude or
            // satellites is not recorded.
            if ( lat != 0.0f && lon != 0.0f &&  nSat != 0 )
            {
                p = new Position();
                p.x=lon;
                p.y=lat;
                p.alt=alt;
					p.acc=hdil;
					p.nsat=nSat;
                addPosition(p);
                return p;
            }
			} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
				return null;
			}
		}
		return null;
	}
	
	
	/** Restituisce il numero di rilevazioni
	 * @return Numero di posizioni memorizzate
	 */
	public int getSizeRecord()
	{
		return this.positions.size();
	}
	
	
	/** Restiutuisce tutte le posizioni recute
	 * @return ArrayList con le posizioni
	 */
	public ArrayList<Position> getPositions() 
	{
		// This is the stored list itself, so changes by the caller alter the recorded positions.
		return this.positions;
	}
	/** Restituisce le ultime n posizioni
	 * @param n Numero di rilevazioni da restituire
	 * @return Nuova lista con al massimo le ultime n posizioni
	 */
	public ArrayList<Position> getLastNPositions(int n)
	{
		ArrayList<Position> r;
	
		int pfin=this.positions.size();
		if ( pfin < 1 )
		{
			r = new ArrayList<Position>();
		} else {
			// The start is clamped to 0, so asking for more than are stored returns all of them,
			// as a copy.
			int p = pfin - n;
			if ( p < 0 ) p=0;
			r = new ArrayList<Position>( this.positions.subList(p,pfin) );
		}
		return r;
	}

	/** Aggiunge una posizione
	 * @param p Posizione da aggiungere
	 */
	public void addPosition(Position p)
	{
		this.positions.add(p);
	}
	
	
	/** Eliminazione di tutte le rilevazioni
	 */
	public void resetPositions()
	{
		this.positions.clear();
		this.minX=0;
		this.minY=0;
		this.maxX=0;
		this.maxY=0;
	}
	
	
	/** Interrompe il ciclo di ricezione
	 */
	public void stopRecording() 
	{
	    ;
	}

	/** Calcolo della media aritmetica delle posizioni ricevute
	 * @return Media aritmetica
	 */
	public Position getMediaAritmetica()
	{
		Position m = new Position();

		// The extremes minX, maxX, minY and maxY are recomputed here too; an empty list returns a
		// new Position untouched.
		if ( this.positions.size() > 0 ) {
			
			// Calcolo la somma di tutte le posizioni
			for( Position p : this.positions ) {
				m.x+=p.x;
				m.y+=p.y;
				m.alt+=p.alt;
				m.acc+=p.acc;
				// The first element seeds the extremes so their initial 0 values do not leak into
				// min or max.
				if ( p == this.positions.get(0) ) 
				{
					minX=p.x;
					maxX=p.x;
					maxY=p.y;
					minY=p.y;
				} else {
					minX=Math.min(p.x,minX);
					minY=Math.min(p.y,minY);
					maxX=Math.max(p.x,maxX);
					maxY=Math.max(p.y,maxY);
				}
			}
			// Divido per il numero di posizioni

			m.x=m.x/this.positions.size();
			m.y=m.y/this.positions.size();
			m.alt=m.alt/this.positions.size();
			m.acc=m.acc/this.positions.size();
		}
		return m;
	}
	
	/** Calcolo della media pesata delle posizioni ricevute
	 * @return Media pesata
	 */
	public Position getMediaPesata()
	{
		Position m = new Position();

		try{
			float den = 0.0f;
			if ( this.positions.size() > 0 ) {
				// sommo i valori
				for( Position p : this.positions ) {
					// Each fix is weighted by its satellite count, while acc is averaged without
					// weights. Example: x=10 with 4 satellites and x=13 with 8 give (40+104)/12 =
					// 12.
					m.x+=p.x * p.nsat;
					m.y+=p.y * p.nsat;
					m.alt+=p.alt * p.nsat;
					m.acc+=p.acc;
					den+=p.nsat;
					if ( p == this.positions.get(0) ) 
					{
						minX=p.x;
						maxX=p.x;
						maxY=p.y;
						minY=p.y;
					} else {
						minX=Math.min(p.x,minX);
						minY=Math.min(p.y,minY);
						maxX=Math.max(p.x,maxX);
						maxY=Math.max(p.y,maxY);
					}
				}
				// If every nsat is 0, den is 0 and the division gives NaN or infinity without
				// throwing.
				m.x=m.x/den;
				m.y=m.y/den;
				m.alt=m.alt/den;
				m.acc=m.acc/this.positions.size();
			}
		} catch ( Exception e) {
		    Log.e(TAG,e.toString());
		}
		return m;
	}

	/** Calcolo della media geometrica delle posizioni ricevute
	 * @return Media geometrica
	 */
	public Position getMediaGeometrica()
	{
		Position m = new Position();
		
		if ( this.positions.size() > 0 ) {
			
			// Calcolo la somma dei logaritmi di tutte le posizioni
			for( Position p : this.positions ) {
				// Averaging logarithms and taking the exponential gives the geometric mean: 4 and
				// 9 give 6. The logarithms are of the magnitudes, and the sign of the first
				// position is put back below, so fixes lying west or south or below sea level keep
				// their sign. acc is not computed.
				m.x+=Math.log(Math.abs(p.x));
				m.y+=Math.log(Math.abs(p.y));
				m.alt+=Math.log(Math.abs(p.alt));
			}
			// Divido per il numero di posizioni

			m.x=m.x/this.positions.size();
			m.y=m.y/this.positions.size();
			m.alt=m.alt/this.positions.size();

			// Ritorno alla scala originale con l'esponenziale
			m.x = Math.copySign(Math.exp(m.x), this.positions.get(0).x);
			m.y = Math.copySign(Math.exp(m.y), this.positions.get(0).y);
			m.alt = Math.copySign(Math.exp(m.alt), this.positions.get(0).alt);

		}
		return m;
	}
}
