package WeldeNor;

/**
 * object that stores location info
 *
 */
public class Position {

    /**
     * x is longitude and y is latitude, in decimal degrees when filled by the NMEA parser.
     */
    public double x;
    public double y;    
    
    public double alt;
    /**
     * When filled from a GGA sentence this holds the horizontal dilution, not metres.
     */
    public double acc;
    public int nsat;   

    public Position(double x, double y) {
        this.x = x;
        this.y = y;
        // nsat is the weight in getMediaPesata, so it defaults to 1 and an unweighted position
        // still counts.
        this.nsat=1; //numero min di satelliti nella costellazione;
        this.alt = 0;
        this.acc = 0;
    }
    
    public Position(double x, double y, double alt) {
        this.x = x;
        this.y = y;
        this.nsat=1; //numero min di satelliti nella costellazione;
        this.alt = alt;
        this.acc = 0;
    }
    
    public Position(){
        this.x = 0.0d;
        this.y = 0.0d;
        this.nsat=1; //numero min di satelliti nella costellazione;
        this.alt = 0;
        this.acc = 0;
    }    
    
    public Position(double x, double y, double alt, double acc)  {
        this.x = x;
        this.y = y;   
        this.alt = alt; //altitudine s.l.m.
        this.acc = acc; //accuratezza
        this.nsat=1; //numero min di satelliti nella costellazione;    
    } 
    
        /**
     * 
     * @param x = coordinata x (longitudine) 
     * @param y = coordinata y (latitudine)
     * @param alt = altitudine s.l.m.
     * @param acc = accuratezza
     * @param nsat = numero di satelliti nella costellazione
     */
    public Position( double x, double y, double alt, double acc, int nsat){
        
        // This is the only constructor that takes nsat from the caller.
        this.x = x;
        this.y = y;   
        this.alt = alt; //altitudine s.l.m.
        this.acc = acc; //accuratezza
        this.nsat = nsat; //numero di satelliti nella costellazione;                        
    }    
}
