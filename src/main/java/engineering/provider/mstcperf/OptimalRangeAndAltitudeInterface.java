package engineering.provider.mstcperf;

import java.io.Serializable;
import java.net.URL;

import sorcer.vfe.util.Table;
import sorcer.vfe.util.VarList;

/**
 * Interface that lets clients store the input and output data of the
 * OptimalRangeAndAltitude model.
 */

public interface OptimalRangeAndAltitudeInterface extends Serializable {
    
    /**
     * Same codes as in MstcPerfInterface. The provider passes getWeightMethod() to the MATLAB exec
     * unchanged, so only these values should be returned. The object is Serializable because it
     * travels inside the service context. The provider reads its inputs, then sets range,
     * altitude, the optional design mass and scale factor, and up to four .mat file URLs on this
     * same instance. getEmptyWeight() is not read there. The provider derives empty weight as
     * initial minus fuel weight.
     */
    public static final int useInitialWeightAndFinalWeight = 0;
    public static final int useRaymerWeight = 1;
    /**
     * Codes 2 and 3 select the two reduced order model weight methods. No validation is applied to
     * the value before it reaches the command line.
     */
    public static final int useReducedOrderModelWeight1 = 2; // reduced order model weight method 1
    public static final int useReducedOrderModelWeight2 = 3; // reduced order model weight method 2
    
    /**
     * Compares this object against the specified object.
     * 
     * @param obj OptimalRangeAndAltitudeInterface
     * @return boolean true if two objects are equal
     */
    public boolean equals(OptimalRangeAndAltitudeInterface obj);
    
    /**
     * Returns the altitude
     * 
     * @return double altitude
     */
    public double getAltitude();
    
    /**
     * Get the awaveCd0 table entering the MatLab optimizer
     * 
     * @return Table
     */
    public Table getAwaveCd0Table();
    
    /**
     * Empty weight
     * 
     * @return double weight
     */
    public double getEmptyWeight();
    
    /**
     * Get the engine csv data stored in a table
     * 
     * @return Table
     */
    public Table getEngineCsvTable();
    
    /**
     * Get the frictionCd0 table entering the MatLab optimizer
     * 
     * @return Table
     */
    public Table getFrictionCd0Table();
    
    /**
     * Returns the fuel weight
     * 
     * @return double weight
     */
    public double getFuelWeight();
    
    
    /**
     * Returns the initial weight
     * 
     * @return double weight
     */
    public double getInitialWeight();
    
    /**
     * Gets the mach number of the plane for this data object.
     * 
     * @return double mach number
     */
    public double getMachNumber();
    
    /**
     * Returns the range
     * 
     * @return double
     */
    public double getRange();
    
    /**
     * Get the tornadoCdi table entering the MatLab optimizer
     * 
     * @return Table
     */ 
    public Table getTornadoCdiTable();
    
    /**
     * Get the tornado .mat file
     * 
     * @return URL
     */
    public URL getTornadoMatUrl();
    
    /**
     * Get the wingDesCdi table entering the MatLab optimizer
     * 
     * @return Table
     */
    public Table getWingdesCdiTable();
    
    /**
     * Set the altitude of the plane.
     * 
     * @param altitude altitude
     */
    public void setAltitude(double altitude);
    
    /**
     * Set the awaveCd0 table entering the MatLab optimizer
     * 
     * @param awaveCd0Table table
     */
    public void setAwaveCd0Table(Table awaveCd0Table);
    
    /**
     * Set the empty weight of the plane.
     * 
     * @param emptyWeight weight
     */
    public void setEmptyWeight(double emptyWeight);
    
    /**
     * Set the engineCsv table entering the MatLab optimizer
     * 
     * @param engineCsvTable table
     */
    public void setEngineCsvTable(Table engineCsvTable);
    
    /**
     * Set the frictionCd0 table entering the MatLab optimizer
     * 
     * @param frictionCd0Table table
     */
    public void setFrictionCd0Table(Table frictionCd0Table);
    
    /**
     * Set the fuel weight of the plane.
     * 
     * @param fuelWeight weight
     */
    public void setFuelWeight(double fuelWeight);
    
    /**
     * Set the initial weight of the plane.
     * 
     * @param initialWeight weight
     */
    public void setInitialWeight(double initialWeight);
    
    /**
     * Sets the mach number of the plane for this data object.
     * 
     * @param machNumber double mach number
     */
    public void setMachNumber(double machNumber);
    
    /**
     * Sets the range
     * 
     * @param range range
     */
    public void setRange(double range);
    
    /**
     * Add the tornadoCdi table entering the MatLab optimizer
     * 
     * @param tornadoCdiTable Table
     */
    public void setTornadoCdiTable(Table tornadoCdiTable);
    
    /**
     * Add the tornado .mat file
     * 
     * @param tornadoMatUrl tornadoMatUrl
     */
    public void setTornadoMatUrl(URL tornadoMatUrl);
    
    /**
     * Add the wingDesCdi TABLE entering the MatLab optimizer
     * 
     * @param wingdesCdiTable Table
     */
    public void setWingdesCdiTable(Table wingdesCdiTable);
    
    /**
     * Checks if the plane is symmetric.
     * 
     * @return true if plane is symetric
     */
    public boolean isSymmetric();
    
    /**
     * Sets whether the plane is symmetric.
     * 
     * @param isSymmetric true if the plane is symmetric
     */
    public void setIsSymmetric(boolean isSymmetric);
    
    /**
     * Get the mach alt specific excess power table url
     * 
     * @return URL of the table, or null if none
     */
    public URL getMachAltSpecificExcessPowerUrl();
    
    /**
     * Set the mach alt specific excess power table url
     * 
     * @param machAltSpecificExcessPowerUrl
     */
    public void setMachAltSpecificExcessPowerUrl(URL machAltSpecificExcessPowerUrl);
    
    /**
     * Sets the adjusted design mass.
     * 
     * @param designMassAdj
     */
    public void setDesignMassAdjusted(double designMassAdj);
    
    /**
     * Gets the adjusted design mass.
     * 
     * @return adjusted design mass
     */
    public double getDesignMassAdjusted();
    
    /**
     * Gets engine design point scale factor.
     * 
     * @return engine scale factor
     */
    public double getEngineScaleFactor();
    
    /**
     * Set engine design point scale factor.
     * 
     * @param engineScaleFactor
     */
    public void setEngineScaleFactor(double engineScaleFactor);
    
    /**
     * Gets engine pre-scale factor optimization matlab performance object file.
     * 
     * @return
     */
    public URL getMatlabPerformanceObjectPreSfFile();

    /**
     * Set engine pre-scale factor optimization matlab performance object file.
     * 
     * @param matlabPerformanceObjectPreSfFile
     */
    public void setMatlabPerformanceObjectPreSfFile(URL matlabPerformanceObjectPreSfFile);

    /**
     * Gets engine post-scale factor optimization matlab performance object file.
     * 
     * @return
     */
    public URL getMatlabPerformanceObjectFile();

    /**
     * Set engine post-scale factor optimization matlab performance object file.
     * 
     * @param matlabPerformanceObjectFile
     */
    public void setMatlabPerformanceObjectFile(URL matlabPerformanceObjectFile);
    
    /**
     * Get Matlab design mass, fuels and mission info.
     * 
     * @return URL matlabDesignMassesFile
     */
    public URL getMatlabDesignMassesFile();
    
    /**
     * Set Matlab design mass, fuels and mission info.
     * 
     * @param matlabDesignMassesFile
     */
    public void setMatlabDesignMassesFile(URL matlabDesignMassesFile);
    
    /**
     * Get Matlab flight envelope performance file.
     * 
     * @return URL matlabFlightEnvPerfFile
     */
    public URL getMatlabFlightEnvPerfFile();
    
    /**
     * Set Matlab flight envelope performance file.
     * 
     * @param matlabFlightEnvPerfFile
     */
    public void setMatlabFlightEnvPerfFile(URL matlabFlightEnvPerfFile);
    

    /**
     * Updates this object from the given VarList.
     * 
     * @param var VarList
     * @return the updated object
     * @throws OptimalRangeAndAltitudeException
     */
    public OptimalRangeAndAltitudeInterface updateObject(VarList var) throws OptimalRangeAndAltitudeException;
    
    /**
     * Return method to use for computing empty weight and fuel weight.
     * 
     * @return method for getting weight
     */
    public int getWeightMethod();

}
