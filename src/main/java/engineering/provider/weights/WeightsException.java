/*
 * Checked exception for failures in weight access and weight-file writing, with an optional cause.
 */
package engineering.provider.weights;

public class WeightsException extends Exception {

	public WeightsException(String msg) {
		super(msg);
	}
	
	public WeightsException(String msg, Throwable e) {
		super(msg, e);
	}

}
