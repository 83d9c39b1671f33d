package engineering.provider.astros;

import engineering.core.EngineeringConstants;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import sorcer.util.GenericUtil;
import sorcer.vfe.util.Table;

/**
 * The Atmosphere class models characteristics of standard atmosphere and is characterized by temperature, pressure, density and speed of sound 
 * given altitude from sea level
 *
 */
@SuppressWarnings({ "unchecked", "unused" })
public class Atmosphere implements Serializable, EngineeringConstants {
	
	/**
	 * rhoSeaLevel Sea level density map of density corresponding to standard atmosphere model
	 */
	public Map<String, Double> rhoSeaLevel;
	
	/**
	 *staticPressSeaLevel Sea Level Static Pressure in pounds per square feet
	 */
	public Map<String, Double> staticPressSeaLevel;
	
	/**
	 * props
	 */
	protected Properties props;
	
	/**
	 * ATMTABLE is a table that stores Standard Altitude Model data for Altitude, Temperature, Pressure, Density, Viscosity, Thermal Conductance and Speed of Sound
	 */
	protected Table atmTableFT;
	// Built from the same file as atmTableFT, but its rows are keyed by column 0 instead of column
	// 1.
	protected Table atmTableM;
	
	/**
	 * deltaFT1
	 */
	protected int deltaFT1 = 500;
	// Rows are 500 ft apart up to 36000 ft and 1000 ft apart above. getValues builds its lookup
	// keys from these steps.
	protected int deltaFT2 = 1000; //Altitudes>36000
	
	/**
	 * staticPSLpsf 
	 */
	protected double staticPSLpsf = 2116.224;
	
	/**
	 * staticPSLnwtpsm
	 */
	protected double staticPSLnwtpsm = 101300.0;
	
	/**
	 * rhoSLslgspcf 4 digits
	 */
	protected double rhoSLslgspcf = 0.002377;
	
	/**
	 * rhoSLkgpcm
	 */
	protected double rhoSLkgpcm = 1.225;
	
	/**
	 * muSLlbsecpsf viscosity
	 */
	protected double muSLlbsecpsf = 3.737e-7;
	
	/**
	 * muSLnwtssm
	 */
	protected double muSLnwtssm = 1.789e-05;
	
	/**
	 * kSLsqfpsec thermal conductivity at SL
	 */
	protected double kSLsqfpsec = 1.5700e-04;
	
	/**
	 * kSLsmpsec
	 */
	protected double kSLsmpsec = 1.46e-05;
	
	// Resolved once at class load from IGRID_HOME, and used only by the no-argument constructor.
	private static File defaultDataFile = null;

    static {
    	File iGridHome = new File(GenericUtil.getEnvVarNoException("IGRID_HOME"));
		defaultDataFile = new File(iGridHome,
				"/modules/engineering/apps/astros/provider/data/Atmosphere.dat");
    }

	/**
	 * Default constructor for Atmosphere object
	 * 
	 * @throws IOException
	 */
	public Atmosphere() throws IOException {
		this(defaultDataFile);
	}
	
	/**
	 * Constructor with the atmosphere data table file as an argument
	 * 
	 * @param inTableDataFile ASCII table with atmopsheric altitude data
	 * @throws IOException
	 */
	public Atmosphere(File inTableDataFile) throws IOException {
		String inTableFileName = inTableDataFile.getAbsolutePath();
			
			try {
				String numericPattern = "\\s+";
				// The file is read twice so that each table can keep its own row key column.
				atmTableFT = new Table(inTableFileName, numericPattern);
				atmTableFT.readTable();
				String col1Name = atmTableFT.getColumnName(1);
				atmTableFT.setRowIdentifiers(col1Name);
				
				atmTableM = new Table(inTableFileName, numericPattern);
				atmTableM.readTable();
				// Both tables read the same file, so they share one header.
				String col0Name = atmTableFT.getColumnName(0);
				atmTableM.setRowIdentifiers(col0Name);
			}
			catch (Exception ae) {
				ae.printStackTrace();
				// Any read or parse failure reaches callers as one checked IOException with the
				// file path.
				throw new IOException("cannot read the atmosphere table " + inTableFileName, ae);
			}
	} // end of Atmosphere constructor
	
	
	public Table getAtmTableFT() {
		return this.atmTableFT;
	}
	
	public Table getAtmTableM() {
		return this.atmTableM;
	}
	
	/**
	 * getValues
	 * 
	 * @param alt  altitude measured from Sea Level
	 * @param units Feet, Meters or Inches
	 * @return
	 */
	public Table getValues(double alt, Enum units) {
		Table retValues = new Table();
		// Altitude is converted to feet first because the row keys are feet.
		if (units == LengthUnitsLabel.meters) alt = alt*feetPerMeter;
		if (units == LengthUnitsLabel.inches) alt = alt/inchPerFeet;
		
		int deltaFT = deltaFT1;
		if (alt > 36000) deltaFT = deltaFT2;
		// Example: 12345 ft gives lv 12000 and uv 12500, and 40000 ft gives lv 40000 and uv 41000.
		Long lv = (long) Math.floor(alt/deltaFT)*deltaFT;
		Long uv = ( (long) Math.floor(alt/deltaFT) + 1)*deltaFT;
		// making sure that lv and uv are not equal
		if (lv == uv) lv = lv - 1;
		// Rows are found by the altitude's string form, for example "12000".
		List lvList = atmTableFT.getRow(lv.toString());
		List uvList = atmTableFT.getRow(uv.toString()); 
		retValues = interpolate(alt, lvList, uvList);
		/* The following ifs include conversion of atmTable entries
		 * which are non dimensional to dimensional values of
		 * atmospheric properties in chosen length units;
		 * columns: 3 pressure, 4 density, 5 viscosity,
		 * 6 thermal conductance, 7 speed of sound
		 */
		
		if (units == LengthUnitsLabel.feet) {
			Double pRatio = (Double) retValues.getValueAt(0, 3);
			retValues.setValueAt(pRatio.doubleValue()*staticPSLpsf, 0, 3);
			
			Double phoRatio = (Double) retValues.getValueAt(0, 4);
			retValues.setValueAt(phoRatio.doubleValue()*rhoSLslgspcf, 0, 4);
			
			Double muRatio = (Double) retValues.getValueAt(0, 5);
			retValues.setValueAt(muRatio.doubleValue()*muSLlbsecpsf, 0, 5);
			
			Double kRatio = (Double) retValues.getValueAt(0, 6);
			retValues.setValueAt(kRatio.doubleValue()*kSLsqfpsec, 0, 6);
			
			Double speedSound = (Double) retValues.getValueAt(0, 7);
			// Speed of sound is stored in meters per second, which is why the meters branch below
			// leaves column 7 unchanged.
			retValues.setValueAt(speedSound.doubleValue()*feetPerMeter, 0, 7);
		} 
		
		if (units == LengthUnitsLabel.meters) {
			Double pRatio = (Double) retValues.getValueAt(0, 3);
			retValues.setValueAt(pRatio.doubleValue()*staticPSLnwtpsm, 0, 3);
			
			Double phoRatio = (Double) retValues.getValueAt(0, 4);
			retValues.setValueAt(phoRatio.doubleValue()*rhoSLkgpcm, 0, 4);
			
			Double muRatio = (Double) retValues.getValueAt(0, 5);
			retValues.setValueAt(muRatio.doubleValue()*muSLnwtssm, 0, 5);
			
			Double kRatio = (Double) retValues.getValueAt(0, 6);
			retValues.setValueAt(kRatio.doubleValue()*kSLsmpsec, 0, 6);	
		}
		
		if (units == LengthUnitsLabel.inches) {
			// Square and cubic inches per foot. At a pressure ratio of 1 this gives 2116.224/144 =
			// 14.696, and at a density ratio of 1 it gives 0.002377/1728/12 ≈ 1.146e-7.
			Double sqi = 144.;
			Double ci = 1728.;
			Double pRatio = (Double) retValues.getValueAt(0, 3);
			retValues.setValueAt(pRatio.doubleValue()*staticPSLpsf/sqi, 0, 3);
			
			Double phoRatio = (Double) retValues.getValueAt(0, 4);
			retValues.setValueAt(phoRatio.doubleValue()*rhoSLslgspcf/ci/inchPerFeet, 0, 4);
			
			Double muRatio = (Double) retValues.getValueAt(0, 5);
			retValues.setValueAt(muRatio.doubleValue()*muSLlbsecpsf/sqi, 0, 5);
			
			Double kRatio = (Double) retValues.getValueAt(0, 6);
			retValues.setValueAt(kRatio.doubleValue()*kSLsqfpsec*sqi, 0, 6);
			
			Double speedSound = (Double) retValues.getValueAt(0, 7);
			retValues.setValueAt(speedSound.doubleValue()*feetPerMeter*inchPerFeet, 0, 7);	
		}

		return retValues;
	}
	
	/**
	 * interpolate performs liniear interpolation given lower value list and upper value list and x value
	 * 
	 * @param x      altitude value for which interpolation is needed
	 * @param lvList list corresponding to the lower value
	 * @param uvList list corresponding to the upper value
	 * @return returns a one-row table with the interpolated values
	 */
	public Table interpolate(double x, List lvList, List uvList) {
		// The row holds altitude in meters in column 0, altitude in feet in column 1, and linearly
		// interpolated columns 2 to 7.
		Table retTabValues = new Table();
		
		retTabValues.setColumnIdentifiers(atmTableFT.getColumnIdentifiers()); 
				
		// column 1 holds the altitude in feet
		Double x0 = new Double((String)lvList.get(1));
		Double x1 = new Double((String)uvList.get(1));
		
		List rowV = new ArrayList();
		rowV.add(x/feetPerMeter);
		rowV.add(x);
		
		for (int i = 2; i < 8; i++) { // Consider all table prperties besides altitudes
			Double y0 = new Double((String)lvList.get(i));
			Double y1 = new Double((String)uvList.get(i));
			// Example: x = 12250 between 12000 and 12500 gives the value halfway between y0 and
			// y1. If x0 equals x1 the division gives Infinity or NaN.
			Double y = y0 + (x-x0)*(y1-y0)/(x1-x0);
			rowV.add(y);
		}
		
		retTabValues.addRow(rowV);
		
		return retTabValues;
	}
}
