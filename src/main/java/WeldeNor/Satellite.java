package WeldeNor;

/** Satellite rilevato
 */
public class Satellite {
	/** Satellite identificatore univioco
	 */
	public int prn;
	/** Satellite Elevazione rispetto alla terra in gradi
	 */
	public int elevation;
	/** Satellite Azimut posizione angolare rispetto ai punti cardinali
	 */
	public int azimuth;
	/** SNR (Signal to Noise Ratio)
	 */
	public float snr;
}
