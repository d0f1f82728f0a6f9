/*
 * Checked exception for the app's own errors; each constructor passes its message, its cause, or
 * both unchanged to Exception.
 */
package uk.co.garrilin.nfccarelogger;

public class GarriLinException extends Exception {

    private static final long serialVersionUID = 1L;

    public GarriLinException(String detailMessage) {
	super(detailMessage);
    }

    public GarriLinException(String detailMessage, Throwable throwable) {
	super(detailMessage, throwable);
    }

    public GarriLinException(Throwable throwable) {
	super(throwable);
    }

}
