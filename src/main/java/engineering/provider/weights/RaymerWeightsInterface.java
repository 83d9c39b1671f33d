/*
 * Declares a serializable holder of named Raymer weights values: values are read and set by name
 * and listed by name, and doRaymerWeights tells a caller whether an analysis should run at all.
 */
package engineering.provider.weights;

import java.io.File;
import java.io.Serializable;

public interface RaymerWeightsInterface extends Serializable {
	
	public void setRaymerWeight(String paramName, Object paramValue) throws WeightsException;
	
	public Object getRaymerWeight(String parameterName) throws WeightsException;
	
	public String[] getRaymerWeightNames();
	
	public boolean doRaymerWeights();
	
	public boolean hasRaymerWeight(String wtName);
	
	public void writeAllWeightInfoToFile(File file) throws WeightsException;

}
