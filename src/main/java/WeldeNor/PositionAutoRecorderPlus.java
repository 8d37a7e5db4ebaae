/*
 * Turns a stream of NMEA GGA sentences into a filtered position estimate. run() registers for
 * location updates and NMEA sentences on a looper of its own thread, and blocks until
 * stopRecording() quits that looper. Each usable GGA sentence, whether from the platform listener
 * or passed to onBTNmeaReceived, is parsed into degrees, stored as a sample and folded into a
 * running estimate. Every t_ini accepted samples, the estimate is rebuilt from all samples with
 * median-based outlier removal and an HDOP-weighted mean; in between, a sample that passes a
 * three-sigma gate updates it sequentially. onNmeaReceived posts each non-null estimate to the
 * constructor's handler, while getFinalPosition, getBESTPOSITION and getMediaPesata read the
 * accumulated state on demand.
 */
package WeldeNor;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ibm.util.CoordinateConversion;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class PositionAutoRecorderPlus implements Runnable, GpsStatus.NmeaListener, GpsStatus.Listener, LocationListener {
    private String TAG = "POSAUTOREC";
    private Context appContext;
    /**
     * One splitter is shared by onNmeaReceived, onBTNmeaReceived and elaboraStringaNMEA, so each
     * parse restarts it with setString and consumes its tokens in order.
     */
    private TextUtils.SimpleStringSplitter splitter;
    /**
     * Accepted samples whose x and y addPosition has already rewritten from degrees into the
     * converted coordinates.
     */
    private ArrayList<Position> positions;
    /**
     * Bounding box of the stored positions, filled only by getMediaPesata and zeroed by
     * resetPositions.
     */
    public double minX, maxX, minY, maxY;
    private int indiceFake = 0;
    private LocationManager locationManager;
    private int nSatUsed;
    private Handler handler;
    private Looper looper;
    /**
     * Count of accepted samples since the last reset, incremented in addPosition; it drives the
     * recompute schedule against t_ini.
     */
    private int epoche = 0;
    /**
     * Recompute period. The initial 20 holds only until resetPositions, which run() calls and
     * which sets it to 10.
     */
    private int t_ini = 20;
    /**
     * Running estimate: longitude and latitude in decimal degrees and altitude in metres. std2D
     * and std3D combine the per-axis deviations and gate new samples.
     */
    private double Epos,Npos,hpos, std2D = 0,std3D = 0;
    private double Estd, Nstd, hstd;
    /**
     * Sums of the weights 1/HDOP behind each running mean; mediaseq extends them one sample at a
     * time.
     */
    private double EmatN, NmatN, hmatN;
    private Position BESTPOSITION;
    /**
     * Raw accepted samples in degrees and metres, with their HDOP at the same index. They are
     * never trimmed, so every full recompute sees all samples since the reset.
     */
    private ArrayList<Double> listaE = new ArrayList<>();
    private ArrayList<Double> listaN = new ArrayList<>();
    private ArrayList<Double> listah = new ArrayList<>();
    private ArrayList<Double> listaDOP = new ArrayList<>();
    // The platform's NMEA listener (API 24), for systems where GpsStatus.NmeaListener gets none.
    private final OnNmeaMessageListener nmeaMessageListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            onNmeaReceived(timestamp, message);
        }
    };
    /**
     * run() blocks in Looper.loop until stopRecording quits the looper, so the thread that calls
     * run() stays inside it until then.
     */
    public PositionAutoRecorderPlus(Context appContext, Handler h) {
        this.appContext = appContext;
        handler = h;
        minX = 0f;maxX = 0f;minY = 0f;maxY = 0f;
        positions = new ArrayList<>();
        nSatUsed = 0;
    }

    @Override
    public void run() {
        locationManager = (LocationManager) this.appContext.getSystemService(Context.LOCATION_SERVICE);
        splitter = new TextUtils.SimpleStringSplitter(',');
        // With GPS disabled, this drops the handler's pending callbacks and messages tokened with
        // this object and returns before any looper is prepared.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            handler.removeCallbacksAndMessages(this);
            return;
        }
        Log.d(TAG, "------------------- PositionAutoRecorder: RUN -------------------");
        // Each run starts from an empty sample set, with t_ini set to 10.
        resetPositions();
        // The looper must exist before the requests below, because the listeners are registered
        // without an explicit looper and so receive their callbacks on this thread's.
        Looper.prepare();
        looper = Looper.myLooper();
        Criteria cr = new Criteria();
        cr.setAccuracy(Criteria.ACCURACY_FINE);
        cr.setCostAllowed(false);
        // The provider is chosen among all providers, enabled or not, and updates are asked every
        // 500 ms with no minimum distance.
        String provider = locationManager.getBestProvider(cr, false);
        locationManager.requestLocationUpdates(provider, 500, 0, this);
        // Newer systems refuse the legacy listener; the platform's one then takes its place.
        if (!locationManager.addNmeaListener(this))
            locationManager.addNmeaListener(nmeaMessageListener);
        Looper.loop();
    }

    /**
     * Uses the same parser as onNmeaReceived but posts nothing: the caller gets the running
     * estimate, or null when the sentence is not GGA or yields no accepted fix. The splitter is
     * created lazily because run() may never have been called.
     */
    public Position onBTNmeaReceived(long timestamp, String sNMEA) {
        Position p = null;
        if (sNMEA != null && !sNMEA.isEmpty()) {
            // Parse NMEA
            if (splitter == null)
                splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(sNMEA);
            String aNMEA = splitter.next();
            if (aNMEA.equals("$GPGGA") || aNMEA.equals("$GNGGA")) {
                Log.d(TAG, "NMEA BT " + sNMEA);
                p = elaboraStringaNMEA(sNMEA);
            }
        }else {Log.d(TAG, "onNmeaReceived BT - void NMEA");
        }

        return p;
    }
    @Override
    public void onNmeaReceived(long timestamp, String sNMEA) {
        // Relies on run() having created the splitter. The first token selects GGA sentences, and
        // elaboraStringaNMEA then re-reads the sentence from its start.
        if (sNMEA != null && !sNMEA.isEmpty()) {
            // Parse NMEA
                    splitter.setString(sNMEA);
                    String aNMEA = splitter.next();
                    if (aNMEA.equals("$GPGGA") || aNMEA.equals("$GNGGA")) {
                        Log.d(TAG, "onNmeaReceived " +  sNMEA);
                        Position p = elaboraStringaNMEA(sNMEA);

                        if (p != null) {
                            // The bundle carries the running estimate in decimal degrees, not this
                            // sentence's raw fix, together with this sentence's HDOP as acc, its
                            // satellite count and the sentence itself for the measure log.
                            android.os.Message msg = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putDouble("lon", p.x);
                            bundle.putDouble("lat", p.y);
                            bundle.putDouble("alt", p.alt);
                            bundle.putDouble("acc", p.acc);
                            bundle.putInt("nsat", nSatUsed);
                            bundle.putString("nmea", sNMEA);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    }

        }else{
            Log.d(TAG, "onNmeaReceived - void NMEA");
        }
    }
    /**
     * Rebuilds the estimate from every stored sample, as the periodic recompute does, and reports
     * std3D as acc. At least one accepted sample is needed, because mediana reads outside an empty
     * array.
     */
    public Position getFinalPosition(){
        Position posFinale = new Position();
        // Elimina outlier prima di passare a estrarre la posfinale
        double[] valsE = new double[listaE.size()];
        for(int i = 0; i < listaE.size(); i++){
            valsE[i] = listaE.get(i);
        }
        double[] valsN = new double[listaN.size()];
        for(int i = 0; i < listaN.size(); i++){
            valsN[i] = listaN.get(i);
        }
        double[] valsH = new double[listah.size()];
        for(int i = 0; i < listah.size(); i++){
            valsH[i] = listah.get(i);
        }
        double[] valsDOP = new double[listaDOP.size()];
        for(int i = 0; i < listaDOP.size(); i++){
            valsDOP[i] = listaDOP.get(i);
        }
        double[] listaPulita = elimina_outliers(valsE,valsN,valsH,valsDOP);
        Epos = listaPulita[0];
        Npos = listaPulita[1];
        hpos = listaPulita[2];
        Estd = listaPulita[3];
        Nstd = listaPulita[4];
        hstd = listaPulita[5];
        EmatN = listaPulita[6];
        NmatN = listaPulita[7];
        hmatN = listaPulita[8];
        std2D = Math.sqrt(Math.pow(Estd,2)+Math.pow(Nstd,2));
        std3D = Math.sqrt(Math.pow(Estd,2) + Math.pow(Nstd,2) + Math.pow(hstd,2));
        posFinale.x = Epos;
        posFinale.y = Npos;
        posFinale.acc = std3D;
        posFinale.alt = hpos;
        return  posFinale;
    }
    /**
     * Parses one GGA sentence and accepts it as a sample only when latitude, longitude and
     * satellite count are all non-zero. It returns the running estimate after this sample, or null
     * when the sentence is rejected.
     */
    private Position elaboraStringaNMEA(String sNMEA) {
        System.out.println("### NMEA ### " + sNMEA);
        Double aGeoid;
        if(sNMEA == null){
            return null;
        }
        else {
            String aNMEA;
            double lat = 0;
            String strlat, strlatDir;
            double lon = 0;
            String strlon, strlonDir;
            String strSatDetected;
            int nSatDetected = 0;
            String strhDilutionPosition;
            double hDilutionPosition = 0;
            String straltitude;
            double altitude = 0;
            String strhGeoid;
            splitter.next();
            // setString restarts the scan at the start of sNMEA, so the talker token is read again
            // here.
            splitter.setString(sNMEA);
            aNMEA = splitter.next();
            if (aNMEA.equals("$GPGGA") || aNMEA.equals("$GNGGA")) {
                try {
                    splitter.next();//    utcTime
                    strlat = splitter.next();
                    // An empty latitude field means the receiver has no fix, so the sentence is
                    // dropped here. A sentence cut short or a malformed numeric field is dropped
                    // by the catch below; a malformed geoid field only leaves the separation at 0.
                    if (strlat.equals("")) {
                        Log.d(TAG, "NMEA non valido!!");
                        return null;
                    }
                    if (strlat != null && !strlat.equals("")) {
                        // Conversione gradi e minuti NMEA -> gradi decimali
                        lat = Double.valueOf(strlat) / 100;
                        int latDD = (int) lat;
                        lat = latDD + (lat - latDD) * 100 / 60;
                    }
                    strlatDir = splitter.next();
                    // A southern hemisphere turns the latitude negative, as a western one does the
                    // longitude below.
                    if (strlatDir.equals("S")) {
                        lat = -lat;
                    }

                    strlon = splitter.next();
                    if (strlon != null && !strlon.equals("")) {
                        // Conversione gradi e minuti NMEA -> gradi decimali
                        lon = Double.valueOf(strlon) / 100;
                        int lonDD = (int) lon;
                        lon = lonDD + (lon - lonDD) * 100 / 60;
                    }
                    strlonDir = splitter.next();
                    if (strlonDir.equals("W")) {
                        lon = -lon;
                    }


                    splitter.next();//    fixType
                    strSatDetected = splitter.next();
                    // Leading zeros are stripped before parsing, so "08" gives 8. "00" becomes
                    // empty and leaves the count at 0, which rejects the sample below.
                    strSatDetected = strSatDetected.replaceFirst("^0*", "");
                    if (strSatDetected != null && !strSatDetected.equals("")) {
                        nSatDetected = Integer.valueOf(strSatDetected);
                    }

                    strhDilutionPosition = splitter.next();
                    if (strhDilutionPosition != null && !strhDilutionPosition.equals("")) {
                        // An empty HDOP field leaves 0, which becomes an infinite weight 1/0 in
                        // mediapes and mediaseq.
                        hDilutionPosition = Double.valueOf(strhDilutionPosition);
                    }

                    straltitude = splitter.next();//altitude
                    if (straltitude != null && !straltitude.equals("")) {
                        altitude = Double.valueOf(straltitude);
                    }

                    splitter.next();//altitude units (M)
                    strhGeoid = splitter.next();//separation (m)
                    aGeoid = 0d;
                if (strhGeoid != null) {
                    try {
                        if (!strhGeoid.equals("")) {
                            aGeoid = Double.valueOf(strhGeoid);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                    splitter.next();//Geoid separation units
                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                    return null;
                }
                    // Set for every parsed sentence, accepted or not, so the satellite count
                    // posted to the handler is the latest one.
                    nSatUsed = nSatDetected;
                    // A latitude or longitude of exactly 0 is rejected in the same way as a
                    // missing fix.
                    if (lat != 0 && lon != 0 && nSatDetected != 0)
                    {
                        // GGA gives altitude above mean sea level plus the geoid separation; their
                        // sum is the height used from here on.
                        altitude = altitude + aGeoid;

                        Position p = new Position();

                        p.x = lon;
                        p.y = lat;
                        p.alt = altitude;
                        p.acc = hDilutionPosition;
                    p.nsat = nSatDetected;
                    // addPosition rewrites p.x and p.y and increments epoche, so the checks below
                    // already count this sample. The lists keep the degree values from the local
                    // variables.
                    addPosition(p);
                    listaE.add(lon);
                    listaN.add(lat);
                    listah.add(altitude);
                    listaDOP.add(hDilutionPosition);
                    /*
                    CODICE per l'eliminazione Outlier
                    */
                    if(epoche < t_ini) {// caso delle prime epoche
                    }
                    else if(epoche%t_ini == 0){
                        Log.d(TAG, "--- CORREZIONE POSIZIONE --- "+epoche);
                        double[] valsE = new double[listaE.size()];
                        for(int i = 0; i < listaE.size(); i++){
                            valsE[i] = listaE.get(i);
                        }
                        double[] valsN = new double[listaN.size()];
                        for(int i = 0; i < listaN.size(); i++){
                            valsN[i] = listaN.get(i);
                        }
                        double[] valsH = new double[listah.size()];
                        for(int i = 0; i < listah.size(); i++){
                            valsH[i] = listah.get(i);
                        }
                        double[] valsDOP = new double[listaDOP.size()];
                        for(int i = 0; i < listaDOP.size(); i++){
                            valsDOP[i] = listaDOP.get(i);
                        }
                        // elimina_outliers already writes these fields; the copies from its result
                        // array give the same values.
                        double[] listaPulita = elimina_outliers(valsE,valsN,valsH,valsDOP);
                        Epos = listaPulita[0];
                        Npos = listaPulita[1];
                        hpos = listaPulita[2];
                        Estd = listaPulita[3];
                        Nstd = listaPulita[4];
                        hstd = listaPulita[5];
                        EmatN = listaPulita[6];
                        NmatN = listaPulita[7];
                        hmatN = listaPulita[8];
                        std2D = Math.sqrt(Math.pow(Estd,2)+Math.pow(Nstd,2));
                        std3D = Math.sqrt(Math.pow(Estd,2) + Math.pow(Nstd,2) + Math.pow(hstd,2));
                    }
                    else{// Verifica che le proprie misure non siano al di fuori dell'errore;
                        double dist, dE,dN,dh;
                        dE = Math.pow((lon-Epos),2);
                        dN = Math.pow((lat-Npos),2);
                        dh = Math.pow((altitude-hpos),2);
                        dist = Math.sqrt(dE+dN);
                        if(dist < 3*std2D){
                            double Eold = Epos;
                            double Nold = Npos;
                            double hold = hpos;
                            double EmatNold = EmatN;
                            double NmatNold = NmatN;
                            double hmatNold = hmatN;


                            // Each axis is updated independently, with the sentence's HDOP as the
                            // inverse weight and the axis's weight sum from the previous step.
                            double[] listaMediaseq = mediaseq(lon,hDilutionPosition,Eold,EmatNold);
                            Epos = listaMediaseq[0];
                            Estd = listaMediaseq[1];
                            EmatN = listaMediaseq[2];
                            listaMediaseq = mediaseq(lat,hDilutionPosition,Nold,NmatNold);
                            Npos = listaMediaseq[0];
                            Nstd = listaMediaseq[1];
                            NmatN = listaMediaseq[2];
                            listaMediaseq = mediaseq(altitude,hDilutionPosition,hold,hmatNold);
                            hpos = listaMediaseq[0];
                            hstd = listaMediaseq[1];
                            hmatN = listaMediaseq[2];
                            std2D = Math.sqrt(Math.pow(Estd,2)+Math.pow(Nstd,2));
                            std3D = Math.sqrt(Math.pow(Estd,2) + Math.pow(Nstd,2) + Math.pow(hstd,2));

                        }
                    }

        // Until the first recompute after a reset, Epos and Npos still hold their reset value 0,
        // so the returned position carries zeros. acc is this sentence's HDOP, not a deviation.
        Position position = new Position();
        position.x = Epos;
        position.y = Npos;
        position.acc = hDilutionPosition;
        position.alt = hpos;
        BESTPOSITION = position;

        return position;
                }
            }
            return null;
        }
    }
    /**
     * Returns null until t_ini samples have been accepted, which is when the first recompute has
     * built an estimate. BESTPOSITION itself survives a reset.
     */
    public Position getBESTPOSITION(){
        if(epoche >= t_ini) {
            return BESTPOSITION;
        }
        else{
            return null;
        }
    }
    /**
     * The four arrays must have the same length, index by index. The method writes the estimate
     * fields and returns them as position E, N, h, then deviations E, N, h, then weight sums E, N,
     * h.
     */
    private double[] elimina_outliers(double[] listaE, double[] listaN, double[] listah, double[] listaDOP){
        Log.d(TAG, " ------------#### elimina_outliers ####----------");
        ArrayList<Double> misE,misN,mish,misDOP;
        double[] arr1;
        double[] arr2;
        double medE,medN, medh,dE,dN,dh,dist;
        double medDIST,stdDIST;
        double[] arrApp;
        ArrayList<Double> listaDIST = new ArrayList<Double>();
        int ll = listaE.length;
        int k= 0,i;
        medE = mediana(listaE);
        medN = mediana(listaN);
        medh = mediana(listah);
        // The distance of each sample from the point of the three medians, across all three axes.
        for(k=0;k<ll;k++){
            dE = Math.pow(listaE[k]-medE,2);
            dN = Math.pow(listaN[k]-medN,2);
            dh = Math.pow(listah[k]-medh,2);
            dist = Math.sqrt(dE+dN+dh);
            listaDIST.add(dist);
        }

        DescriptiveStatistics stats = new DescriptiveStatistics();
        for(i= 0; i < listaDIST.size(); i++){
            stats.addValue(listaDIST.get(i));
        }
        // DescriptiveStatistics gives the bias-corrected sample deviation, which is 0 for a single
        // value.
        medDIST = stats.getMean();
        stdDIST = stats.getStandardDeviation();
        misE = new ArrayList<Double>();
        misN = new ArrayList<Double>();
        mish = new ArrayList<Double>();
        misDOP = new ArrayList<Double>();
        for(k = 0; k < ll; k++){
            // Example: distances {1, 1, 1, 5} have mean 2 and sample deviation 2, so the threshold
            // is 4 and the fourth sample is dropped. The smallest distance never exceeds the mean,
            // so at least one sample is always kept.
            if(listaDIST.get(k) <= (medDIST+stdDIST)){
                misE.add(listaE[k]);
                misN.add(listaN[k]);
                mish.add(listah[k]);
                misDOP.add(listaDOP[k]);
            }
        }
        arr1 = new double[misE.size()];
        for(i=0;i<misE.size();i++){
            arr1[i] = misE.get(i);
        }
        // One DOP array serves all three axes, because the same filter kept their entries aligned.
        arr2 = new double[misDOP.size()];
        for(i=0;i<misDOP.size();i++){
            arr2[i] = misDOP.get(i);
        }
        arrApp = mediapes(arr1,arr2);
        Epos = arrApp[0];
        Estd = arrApp[1];
        EmatN = arrApp[2];
        arr1 = new double[misN.size()];
        for(i=0;i<misN.size();i++){
            arr1[i] = misN.get(i);
        }
        arrApp = mediapes(arr1,arr2);
        Npos = arrApp[0];
        Nstd = arrApp[1];
        NmatN = arrApp[2];
        arr1 = new double[mish.size()];
        for(i=0;i<mish.size();i++){
            arr1[i] = mish.get(i);
        }
        arrApp = mediapes(arr1,arr2);
        hpos = arrApp[0];
        hstd = arrApp[1];
        hmatN = arrApp[2];
        double[] resp = new double[9];
        resp[0] = Epos;resp[1] = Npos;resp[2]= hpos;
        resp[3] = Estd;resp[4] = Nstd;resp[5] = hstd;
        resp[6] = EmatN; resp[7] = NmatN; resp[8] = hmatN;



        return resp;
    }

    private Double mediana(double [] lista) {
        // Sorts a copy, so the caller's array keeps the order the values were added in. Needs at
        // least one element: an empty array reads lista[-1] and throws. Example: {7, 1, 5, 3}
        // gives (3 + 5) / 2 = 4.
        lista = lista.clone();
        Arrays.sort(lista);
        double media;
        int l = lista.length;
        if(l%2 == 0) {
            int ind = l/2;
            media = (lista[ind-1]+lista[ind])/2;
        }
        else{
            int ind = l/2;
            media = lista[ind];
        }
        return media;
    }
    /**
     * Adds one measurement with weight 1/pesi to a running weighted mean. Example: x_old 12, N_old
     * 1.25, mis 17, pesi 1 gives N_new 2.25, K about 0.444 and x_new about 14.22, which equals the
     * weighted mean of {10, 20, 17} with weights {1, 0.25, 1}. The deviation, here sqrt(25 / 1.8),
     * about 3.73, depends only on this newest residual.
     */
    private double[] mediaseq(double mis,double pesi,double x_old,double N_old){
        double x_new;
        double N_new;
        double T;
        double sigmazero;
        double devst;
        double K;

        double[] res;
        N_new = N_old + 1/pesi;
        K = 1/N_new*(1/pesi);
        x_new = x_old+(mis-x_old)*K;
        T = 1/(1/N_old + pesi);
        sigmazero = ((mis-x_old)*T)*(mis-x_old);
        devst = Math.sqrt(sigmazero);
        res = new double[3];
        res[0] = x_new;res[1]= devst;res[2] = N_new;
        return res;
    }
    /**
     * Weighted mean with weights 1/pesi, plus the deviation of unit weight and the weight sum.
     * Example: mis {10, 20} and pesi {1, 4} give N 1.25 and T 15, so x 12; residuals -2 and 8 give
     * (4 + 16) / 1 = 20, so a deviation of about 4.47.
     */
    private double[] mediapes(double[] mis, double[] pesi){
        int l = mis.length;
        RealMatrix vetN;
        RealMatrix matP;
        double[] appVet;
        double x;
        double sigmazero;
        double N = 0;
        double T = 0;
        double devst;
        double []resp;
        matP = new Array2DRowRealMatrix(new double[l][l]);
        for(int i = 0;i<l;i++){
            for(int j=0;j<l;j++)
            {
                matP.setEntry(i,j,0);
            }
        }
        for(int i = 0;i<l;i++){
            N = N + 1/pesi[i];
            T = T + mis[i]/pesi[i];
        }
        x = T/N;
        appVet = new double[l];
        for(int k = 0;k<l;k++){
            matP.setEntry(k,k,1/pesi[k]);
            appVet[k] = mis[k]-x;
        }
        vetN = new Array2DRowRealMatrix(appVet);

        // The divisor is l - 1, so a single sample gives 0 / 0 and a NaN deviation.
        sigmazero = vetN.transpose().multiply(matP).multiply(vetN).getEntry(0,0)/(l-1);
        devst = Math.sqrt(sigmazero);
        resp = new double[3];
        resp[0] = x; resp[1] = devst; resp[2]= N;
        return resp;
    }
    /**
     * These status and location callbacks do nothing; positions come only from GGA sentences.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
    /**
     * Equals the number of accepted samples since the last reset.
     */
    public int getSizeRecord(){
        return positions.size();
    }
    /**
     * Returns a copy of at most the last prevCount samples, oldest first. prevCount must not be
     * negative: a start past the end makes subList throw.
     */
    public ArrayList<Position> getLastNPositions(int prevCount){
        int lastSize = positions.size();
        if(lastSize < 1) {
            return new ArrayList<Position>();
        }
        int firstPos = lastSize - prevCount;
        if(firstPos<0)
            firstPos = 0;
        return new ArrayList<Position>(positions.subList(firstPos, lastSize));
    }
    /**
     * Mutates the caller's Position, so after this call its x and y no longer hold degrees.
     */
    public void addPosition(Position p) {
        CoordinateConversion coordinateConversion = new CoordinateConversion();
        // Only the third and fourth space-separated fields are kept, parsed as double.
        String sUTM = coordinateConversion.latLon2UTM(p.y, p.x);
        String[] aUTM = sUTM.split(" ");
        p.x = Double.valueOf(aUTM[2]);
        p.y = Double.valueOf(aUTM[3]);
        positions.add(p);
        epoche += 1;
    }
    /**
     * The deviations, weight sums and BESTPOSITION are left as they are; the epoche gate in
     * getBESTPOSITION keeps the stale BESTPOSITION hidden until new samples arrive.
     */
    public void resetPositions() {
        positions.clear();
        Epos = 0;
        Npos = 0;
        hpos = 0;
        minX = 0f;maxX=0f;maxY=0f;minY=0f;
        positions = new ArrayList<Position>();
        nSatUsed = 0;
        epoche = 0;
        t_ini = 10;
        std2D = 0;
        std3D = 0;
        listaE = new ArrayList<>();
        listaN = new ArrayList<>();
        listah = new ArrayList<>();
        listaDOP = new ArrayList<>();
    }

    /**
     * Averages the stored positions, which hold converted coordinates, weighting x, y and alt by
     * satellite count. acc is the plain mean of the HDOPs. The same pass also refreshes the
     * bounding box. With no samples, the new Position is returned unchanged, and any exception is
     * logged and leaves the partial sums.
     */
    public Position getMediaPesata() {
        Position avgPos = new Position();
        try {
            float nSatTot = 0;
            if(positions.size() > 0) {
                for(Position p : positions) {
                    avgPos.x += p.x*p.nsat;
                    avgPos.y += p.y*p.nsat;
                    avgPos.alt += p.alt*p.nsat;
                    avgPos.acc += p.acc;


                    nSatTot += p.nsat;
                    if(p == positions.get(0)) {
                        minX = p.x;maxX=p.x;maxY=p.y;minY=p.y;
                    }
                    else {
                        minX=Math.min(p.x,minX);minY=Math.min(p.y,minY);maxX=Math.max(p.x,maxX);maxY=Math.max(p.y, maxY);
                    }
                }
                // Every stored sample has a non-zero satellite count, because elaboraStringaNMEA
                // rejects zero, so this divisor is positive whenever the list is not empty.
                avgPos.x /= nSatTot;
                avgPos.y /= nSatTot;
                avgPos.alt /= nSatTot;
                avgPos.acc /= positions.size();
            }
        }catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return avgPos;
    }
    
    public void stopRecording() {
        // Removes the listeners and updates registered in run() and quits its looper, so run()
        // returns and its thread ends. Requires run() to have prepared the looper.
        locationManager.removeNmeaListener(this);
        locationManager.removeNmeaListener(nmeaMessageListener);
        locationManager.removeUpdates(this);
        looper.quit();
    }
}
