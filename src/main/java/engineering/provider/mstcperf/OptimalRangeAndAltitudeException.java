package engineering.provider.mstcperf;

/**
 * Exception for optimal range and altitude errors.
 */

public class OptimalRangeAndAltitudeException extends Exception {
	
    /**
     * Checked exception. updateObject declares it for a VarList that cannot update the object.
     */
    public OptimalRangeAndAltitudeException(String msg) {
	super(msg);
    }
}
