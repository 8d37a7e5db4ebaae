package WeldeNor;

/** Posizione salvata
 */

public class StoredPosition {
	/** Datatime memorizzazione
	 */
	private String dateTime;
	/** Posizione
	 */
    private Position sPosition;

    /** Imposta il dateTime
     * @param dt Datetime
     */
    public void setDateTime(String dt) {
        // Both values are stored as given; the date-time string is not checked for any format.
        this.dateTime = dt;
    }

    /** Restituisce il dateTime associato alla posizione
     * @return Datetime di memorizzazione
     */
    public String getDateTime() {
        return this.dateTime;
    }
    /** Imposta la posizione
     * @param p Posizione
     */
    public void setsPosition(Position p) {
        this.sPosition = p;
    }
    /** Restituisce la posizione
     * @return Posizione salvata
     */
    public Position getsPosition() {
        return this.sPosition;
    }
}
