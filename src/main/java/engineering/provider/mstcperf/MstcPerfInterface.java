package engineering.provider.mstcperf;

import engineering.core.EngineeringDataFormats;
import engineering.provider.mstcgeom.MstcGeomInterface;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;

/**
 * Optimal Range And Altitude service provider interface.<br>
 * 
 * requires:<br>
 * matlab (for runtime libraries)<br>
 */

public interface MstcPerfInterface extends SorcerConstants, EngineeringDataFormats {
    
    /**
     * Marks the input object in the context. getOptimalRangeAndAltitude only runs its analysis
     * when some value carries this mark. The result goes back under the context path below.
     */
    public static final String optimalRangeAltitudeObjectDataType = "dnt|mstcperf|obj|input.range.alt";
    public static final String optimalRangeAltitudeObjectContextPath = "IN_OUT/mstcperf/optRangeAltObj";
    
    /**
     * Reuses the mstcgeom provider's run log type, so that provider's log URL can serve as this
     * provider's input without relabelling.
     */
    public static final String mstcGeomLogFileUrlDataType = MstcGeomInterface.engineeringMstcgeomRunLogDataType;
    public static final String mstcGeomLogFileUrlContextPath = "out/value/mstcgeom/output/runlog";
    
    public static final String avConfigWithWeightsDataType = "dnt|weights|obj|inout.avconfig.weights"; // input avconfig w/ weights object
    public static final String avConfigWithWeightsContextPath = "IN_OUT/mstcperf/avConfigWithWeights"; // input avconfig w/ weights object context path
    
    public static final String matlabPerfObjPreSFoptFileDataType = "dnt|mstcperf|matfile|output.perfobj.preSFopt"; // pre engine SF optimization performance object mat file
    public static final String matlabPerfObjFileDataType = "dnt|mstcperf|matfile|output.perfobj"; // post engine SF optimization performance object mat file
    
    public static final String matlabDesignMassesFileDataType = "dnt|mstcperf|matfile|output.mass.file"; // design mass file
    public static final String matlabFlightEnvPerfFileDataType = "dnt|mstcperf|matfile|output.flightenv";
    
    /**
     * Weight method codes, sent to the MATLAB exec as a bare integer.
     * OptimalRangeAndAltitudeInterface repeats them, so keep the two sets equal.
     */
    public static final int useInitialWeightAndFinalWeight = 0;
    public static final int useRaymerWeight = 1;
    public static final int useReducedOrderModelWeight1 = 2; // reduced order model weight method 1
    public static final int useReducedOrderModelWeight2 = 3; // reduced order model weight method 2
    
    /**
     * Get the optimal range and altitude given a mach number, initial weight and final weight
     * 
     * @param context contains a key of type MstcPerfInterface.optimalRangeAltitudeObjectDataType;
     * 	 the optimalRangeAndAltitude object
     * @return updated Context
     * @throws RemoteException
     */
    public Context getOptimalRangeAndAltitude(Context context) throws RemoteException;
    
}
