package WeldeNor;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Class used for recording the positions received from the GPS
 * library for minimizing the error due to the measurement stochastic process.
 * 
 * The new positions are added to an arraylist and various statistic measure
 * are then calculated.
 *
 */

public class PositionAutoRecorder implements Runnable, GpsStatus.NmeaListener, GpsStatus.Listener, LocationListener  {

    private Context appContext;
    private Handler handler;
    private Looper looper;
    private String TAG = "POSAUTOREC";    

    /**
     * Bounding box, filled only by getMediaAritmetica and getMediaPesata and zeroed on reset.
     */
    public double minX;
    public double maxX;
    public double minY;
    public double maxY;   
    
    private LocationManager locationManager;
    private ArrayList<Position> positions;
    private int nSatUsed;

    /**
     * Location callbacks are ignored; positions come only from onNmeaReceived.
     */
    @Override
    public void onGpsStatusChanged(int event) { }   
    @Override
    public void onLocationChanged(Location location) { }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override 
    public void onProviderEnabled(String provider) { }
    @Override
    public void onProviderDisabled(String provider) { } 
    
/**
 * Constructor
 * @param applicationContext
 * @param positionHandler
 */    
    public PositionAutoRecorder(Context applicationContext, Handler positionHandler){
        appContext = applicationContext;
        handler = positionHandler;
// initilize minimum values for bounding box surrounding point
        minX = 0.0d;
        maxX = 0.0d;
        minY = 0.0d;
        maxY = 0.0d;       
     
    // Create a new Position objects array list to store
    // all the new gps points received in this session.
        positions = new ArrayList<Position>();
        
        nSatUsed = 0; // satelliti utilizzati per i calcoli
    }  
    @Override
    public void run() {

        locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled, pending messages with this token are dropped and nothing is recorded.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
        handler.removeCallbacksAndMessages(this);
        return;
        }

        Log.d(TAG, "PositionAutoRecorder: RUN ------------------------------------------------- ");       
        // Each run starts a fresh session.
        resetPositions();

        // The listeners deliver on this thread's looper. loop() blocks, so run does not return
        // while recording.
        Looper.prepare();
        looper = Looper.myLooper();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        //Can we spend money? i.e. internet connection
        criteria.setCostAllowed(false);
        // With enabledOnly false the chosen provider may be a disabled one.
        String provider = locationManager.getBestProvider(criteria, false);
        /**
         * Get the GPS position at minTime and minDistance
         */
        locationManager.requestLocationUpdates(provider, 500, 0, this);
        locationManager.addNmeaListener(this);        
        Looper.loop();
    }
    
    public void onNmeaReceived(long timestamp, String nmea) {
        Log.d(TAG, "### NMEA ### "+ timestamp + " -- " + nmea);

    //GPGGA
    //"$GPGGA,131138.00,3345.8447,N,11756.6914,W,2,08,1.0,  166.0,M,         -32.5,M,            4.8,0138*6D")
    //xxGGA             Global Positioning System Fix Data
    //hhmmss.ss         Fix taken at 13:11:38 UTC
    //3345.8447         Latitude 33 deg. 45.8447 min
    //N                 North/South for Latitude 
    //11756.6914, W     Longitude 117 deg. 56.6914 min  
    //W                 East/West for Longitude
    //2                 Fix Quality Code
    //08                Number of Satellites being tracked
    //1,0               Horizontal Dilution of Precision
    //166.0, M          Altitude Above Mean Sea Level
    //-32.5, M          Height of Geoid 
    //4.8               Time since last DGPS update
    //(blank)           DGPS reference station id
    //0138              Checksum     
        
    //set up an iterable object splitter on comma separators
    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
    //initialise the splitter with the received nmea string
    splitter.setString(nmea);

    String command = splitter.next();   //'$GPGGA'
    if (command.equals("$GPGGA")){
        // A sentence cut short or a malformed number records nothing (the catch below).
        try {
        double lati = 0.0;
        double longi = 0.0;

        splitter.next();   //'131138.00'
        String strlat = splitter.next();    //'3345.8447'
        if(strlat != null && !strlat.equals("")){
          // Converts ddmm.mmmm to decimal degrees. For example, 3345.8447/100 = 33.458447, and 33
          // + 0.458447*100/60 = 33.76408.
          lati=Double.valueOf(strlat)/100.0;  //normalizzo
          int lati_dd = (int) lati; //get the integer(degrees)
          lati = lati_dd+((lati-lati_dd)*100/60); //rebase on 60 
        }
        String strlatDir = splitter.next(); //'N'
        // South and west hemispheres make the value negative.
        if (strlatDir.equals("S")) lati = -lati;
        
        String strlon = splitter.next();    //'11756.6914'
        if(strlon != null && !strlon.equals("")){
          longi=Double.valueOf(strlon)/100.0; //normalizzo
          int longi_dd = (int) longi; //get the integer(degrees)
          longi = longi_dd+((longi-longi_dd)*100/60); //rebase on 60
        }
        String strlonDir = splitter.next(); //'W'
        if (strlonDir.equals("W")) longi = -longi;
                
        splitter.next(); //'2'
        int nSat = 0;
        String strnSat = splitter.next(); //'08'
        // Strips leading zeros: "08" becomes "8", and "00" becomes empty, so nSat stays 0.
        strnSat = strnSat.replaceFirst("^0*", "");
        if(strnSat != null && !strnSat.equals(""))
            nSat=Integer.valueOf(strnSat);
        
        double horizontalDilution = 0.0;
        String strhorizontalDilution = splitter.next(); //'1.0'
        if(strhorizontalDilution != null && !strhorizontalDilution.equals(""))
            horizontalDilution = Double.valueOf(strhorizontalDilution);
        
        double Altitude = 0.0;
        String strAlt = splitter.next(); //'166.0'
        if(strAlt != null && !strAlt.equals(""))
            Altitude = Double.valueOf(strAlt);         

        // Updated for every GGA sentence, even when the fix below is discarded.
        nSatUsed = nSat;
        
        // Empty fields parse as 0, so such fixes are skipped. A point exactly on the equator or
        // prime meridian is skipped as well.
        if(lati != 0 && longi != 0 && nSat != 0)
        { 
            Position p = new Position();
            p.x=longi;
            p.y=lati;
            p.alt = Altitude;
            p.acc = horizontalDilution;
            p.nsat = nSat;
            addPosition(p);       
// aggiorna la posizione sulla mappa        
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putDouble("lon", longi);
            b.putDouble("lat", lati);
            b.putDouble("acc", horizontalDilution);
            b.putDouble("alt", Altitude);
            b.putInt("nsat", nSatUsed);
            msg.setData(b);
            handler.sendMessage(msg);
        }
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return;
        }
    }
    }
      
    public int getSizeRecord(){
        return positions.size();
    }

    public ArrayList<Position> getPositions() {
        // Returns the live list, not a copy.
        return positions;
    }
    
    /**
     * Returns a copy of up to the last n positions. If n exceeds the size, all are returned. n
     * must not be negative, or subList throws.
     */
    public ArrayList<Position> getLastNPositions(int n) {

        int endPos = positions.size();
        ArrayList<Position> pos;
        
        if(endPos < 1)
           pos = new ArrayList<Position>();
        else
        {    
            int startPos = endPos - n; 
            if(startPos < 0) startPos = 0; 
            pos = new ArrayList<Position>(positions.subList(startPos, endPos) );
        }
        
        return pos;
    }
    
    public void addPosition(Position newPosition) {
        positions.add(newPosition);
    }

    public void resetPositions() {
        positions.clear();
        minX = 0.0d;
        minY = 0.0d;
        maxX = 0.0d;
        maxY = 0.0d;
    }
      
    public Position getMediaAritmetica(){
        
        Position avgPos = new Position();
        if (positions.size() > 0) {
            for (Position p: positions) {
                avgPos.x += p.x;
                avgPos.y += p.y;
                avgPos.alt += p.alt;
                avgPos.acc += p.acc;
                
                // find the bounding box surrounding points
                if(p==positions.get(0)){
                    minX = p.x;
                    maxX = p.x;
                    maxY = p.y;
                    minY = p.y;
                }
                else  {
                    minX = Math.min(p.x, minX);
                    minY = Math.min(p.y, minY);
                    maxX = Math.max(p.x, maxX);
                    maxY = Math.max(p.y, maxY);
                }
              }
            avgPos.x = avgPos.x / positions.size();
            avgPos.y = avgPos.y / positions.size();
            avgPos.alt = avgPos.alt / positions.size();
            avgPos.acc = avgPos.acc / positions.size();
        }        
        return avgPos;
    }
 
    public Position getMediaPesata(){
        Position avgPos = new Position();
        try{
            float sommaPesi = 0;
            if (positions.size() > 0) {
                for (Position p: positions) {
                    // Weighted by satellite count. For example, x=10 with 4 sats and x=12 with 8
                    // sats gives (40+96)/12 ≈ 11.33.
                    avgPos.x += (p.x * p.nsat);
                    avgPos.y += (p.y * p.nsat);
                    avgPos.alt += (p.alt * p.nsat);
                    // Accuracy is a plain mean, not weighted.
                    avgPos.acc += (p.acc);

                    sommaPesi += p.nsat;
                    
                    // find the bounding box surrounding points
                    if(p==positions.get(0)){
                        minX = p.x;
                        maxX = p.x;
                        maxY = p.y;
                        minY = p.y;
                    }
                    else  {
                        minX = Math.min(p.x, minX);
                        minY = Math.min(p.y, minY);
                        maxX = Math.max(p.x, maxX);
                        maxY = Math.max(p.y, maxY);
                    }
                }        
                avgPos.x = avgPos.x / sommaPesi;
                avgPos.y = avgPos.y / sommaPesi;
                avgPos.alt = avgPos.alt / sommaPesi;
                avgPos.acc = avgPos.acc / positions.size();
            } 
		}
		catch(Exception ex){
			Log.e(TAG, ex.toString());
		}
        return avgPos;
    }
    
    /**
     * Averages the logs of the magnitudes, takes exp and puts back the sign of the first
     * position, so fixes lying west or south or below sea level keep their sign. acc stays 0 and
     * the box is not updated.
     */
    public Position getMediaGeometrica(){
        Position avgPos = new Position();
        if (positions.size() > 0) {
            for (Position p: positions) {
                avgPos.x += Math.log(Math.abs(p.x));
                avgPos.y += Math.log(Math.abs(p.y));
                avgPos.alt += Math.log(Math.abs(p.alt));
             }
            avgPos.x = avgPos.x / positions.size();
            avgPos.y = avgPos.y / positions.size();
            avgPos.alt = avgPos.alt / positions.size();
            
            avgPos.x=  Math.copySign(Math.exp(avgPos.x), positions.get(0).x);
            avgPos.y=  Math.copySign(Math.exp(avgPos.y), positions.get(0).y);
            avgPos.alt =  Math.copySign(Math.exp(avgPos.alt), positions.get(0).alt);
        }        
        return avgPos;
    }    

    public void stopRecording() {
        // Removes the NMEA listener and the location updates and quits the looper, so run()
        // returns and its thread ends.
        locationManager.removeNmeaListener(this);
        locationManager.removeUpdates(this);
        looper.quit();
    }
}
