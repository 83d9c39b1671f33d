/*
 * Declares the remote operation that runs a Raymer weights analysis on a service context. Its
 * constants give the context paths and data-type markers used to find the weights object and an
 * optional Matlab regression file, and to store the URL of the output file.
 */
package engineering.provider.weights;

import engineering.core.EngineeringDataFormats;

import java.io.Serializable;
import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;

public interface WeightsInterface extends SorcerConstants, EngineeringDataFormats, Serializable {
	
	public static final String raymerWeightsObjDataType 		= "dnt|weights|obj|raymerweightsinputoutput";
	public static final String raymerWeightsObjContextPath 		= "in/value/weights/raymerweights";
	
	public static final String weightsOutputUrlDataType 		= "dnt|weights|file|url.output";
	public static final String outputFileContextPath 			= "out/value/weights/output";
	
	public static final String raymerWeightsMatlabRegressionObjFileContextPath 	= "in/value/weights/regressionObjMatFile";
	public static final String raymerWeightsMatlabRegressionObjFileDataType 	= "dnt|weights|file|url.mat.regress.obj";
	
	public Context<?> executeRaymerWeights(Context<?> context) throws RemoteException;
	
}
