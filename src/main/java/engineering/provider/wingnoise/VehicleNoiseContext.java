/*
 * Service context for a vehicle noise run. It carries the solver settings, the names of the
 * variables that feed each input, the input values themselves, and slots for result tables and an
 * output URL. A caller sets the VName fields, then passes a variable list to
 * updateVehicleNoiseInput, which copies each matching variable's value into the field it names.
 * toString reports the names, two of the inputs and the total-noise outputs.
 */
package engineering.provider.wingnoise;

import engineering.core.AirfoilGeneratorInterface;
import engineering.core.EngineeringDataFormats;

import java.net.URL;

import sorcer.core.context.ServiceContext;
import sorcer.service.EvaluationException;
import sorcer.vfe.Var;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.VarList;

public class VehicleNoiseContext <T> extends ServiceContext<T> 
	implements EngineeringDataFormats {

	/**
	 * The run settings keep these defaults unless a caller assigns them directly;
	 * updateVehicleNoiseInput never changes them.
	 */
	public String nafRoot = "nafRun";
	public int blMethod = 2;     // 1-semi0empirical integral, 2: finite-difference
	public int tblMethod = 1;    // 1-Brooks & Hodgson model
	public int iTrip = 0;        // 0-Natural Transition, 1-boundary layer (BL) tripped
	public double xTripU = 0.01; // tripLocation upper surface
	public double xTripL = 0.01; // tripLocation lower surface
	public int iBlunt = 0;       // 0-not blunt teIT., 1-Tol=1E-5 2-Tol=1E-4
	public int iLam = 1;         // 1-Transition Model; 2-Laminar N-Fact=0; 3-Turb. Ref-Lam
	public double aMps = 340.3;  // sound speed in m/s
	public double visc = 1.4612e-05;// Kinematic Viscosity
	public double rho = 1.225;   // air density


	/**
	 * Each VName field holds the name of the variable that feeds the field with the same stem;
	 * leaving it null makes updateVehicleNoiseInput skip that field.
	 */
	public String airfoilVName = null;
	public String velKtsVName = null;
	public String aoaVName = null;
	public String mstcGeomSelfDataMatUrlVName = null;
	public String thrustLbsVName = null;
	public String arVName = null;
	public String trVName = null;
	public String wingAreaFtSqVName = null;
	public String fanMfgVName = null;
	public String propulsorMatVName = null;
	
	public String observationPointsUrlVName = null;

	
	/**
	 * These URLs stay null until they are set directly or by a matching variable.
	 */
	public URL mstcGeomSelfDataMatUrl = null;
	public URL observationPointsUrl = null;
	public URL propulsorMatUrl = null;
	
	public AirfoilGeneratorInterface airfoil = null;
	
	
	/**
	 * Numeric inputs start as NaN and keep that value when no matching variable arrives, so an
	 * input that was never supplied does not read as zero.
	 */
	public double velKts = Double.NaN;
	public double aoa = Double.NaN;
	public Object fanMfg = null;
	public double thrustLbs = Double.NaN;
	public double ar = Double.NaN;
	public double tr = Double.NaN;
	public double wingAreaFtSq = Double.NaN;
	
	/**
	 * None of the output fields is assigned in this class; toString prints totalNoiseTableVName,
	 * totalNoiseTable and matlabOutputUrl but not the fan or wing tables.
	 */
	public String totalNoiseTableVName = null;

	public Table totalNoiseTable = null;
	public Table fanNoiseTable = null;
	public Table wingNoiseTable = null;
	public URL matlabOutputUrl = null;
	
	/**
	 * Tests every variable against each configured name in turn. If the list repeats a name, the
	 * last matching variable wins. Example: with velKtsVName = "vel" and a list holding vel=120.0
	 * then vel=150.0, velKts ends as 150.0. The numeric casts unbox the value, so a null value
	 * throws NullPointerException and a non-Double value throws ClassCastException, and fields
	 * already filled earlier in the loop stay changed.
	 */
	public VehicleNoiseContext<?> updateVehicleNoiseInput(VarList varList) throws EvaluationException {
		for (Var<?> v : varList) { 
			if (airfoilVName != null && v.getName().equals(airfoilVName))
				airfoil = (AirfoilGeneratorInterface) v.getValue();
			if (velKtsVName != null && v.getName().equals(velKtsVName))
				velKts = (double) v.getValue();
			if (aoaVName != null && v.getName().equals(aoaVName))
				aoa = (double) v.getValue();
			if (mstcGeomSelfDataMatUrlVName != null && v.getName().equals(mstcGeomSelfDataMatUrlVName))
				mstcGeomSelfDataMatUrl = (URL) v.getValue();
			if (thrustLbsVName != null && v.getName().equals(thrustLbsVName))
				thrustLbs = (double) v.getValue();
			if (arVName != null && v.getName().equals(arVName))
				ar = (double) v.getValue();
			if (trVName != null && v.getName().equals(trVName))
				tr = (double) v.getValue();
			if (wingAreaFtSqVName != null && v.getName().equals(wingAreaFtSqVName))
				wingAreaFtSq = (double) v.getValue();
			if (fanMfgVName != null && v.getName().equals(fanMfgVName))
				fanMfg = (String) v.getValue();
			if (propulsorMatVName != null && v.getName().equals(propulsorMatVName))
				propulsorMatUrl = (URL) v.getValue();
			if (observationPointsUrlVName != null && v.getName().equals(observationPointsUrlVName))
				observationPointsUrl = (URL) v.getValue();
		}
			
		// Returns this so the call can be chained.
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("*** VehicleNoiseContext ***\n");
		sb.append("input var names:");
		sb.append("\nairfoilVName = " + airfoilVName);
		sb.append("\nvelKtsVName = " + velKtsVName);
		sb.append("\naoaVName = " + aoaVName);
		sb.append("\nmstcGeomSelfDataMatUrlVName = " + mstcGeomSelfDataMatUrlVName);
		sb.append("\nthrustLbsVName = " + thrustLbsVName);
		sb.append("\narVName = " + arVName);
		sb.append("\ntrVName = " + trVName);
		sb.append("\nwingAreaVName = " + wingAreaFtSqVName);
		sb.append("\nfanMfgVName = " + fanMfgVName);
		sb.append("\npropulsorMatVName = " + propulsorMatVName);
		sb.append("\nobservationPointsUrlVName = " + observationPointsUrlVName);
		
		sb.append("\n\ninput values:");
		sb.append("\nobservationPointsUrl = " + observationPointsUrl);
		sb.append("\nairfoil = " + airfoil);
		
		sb.append("\n\noutput var names:");
		sb.append("\ntotalNoiseTableVName = " + totalNoiseTableVName);
		
		sb.append("\n\noutput values:");
		sb.append("\ntotalNoiseTable = " + totalNoiseTable);
		sb.append("\nmatlabOutputUrl = " + matlabOutputUrl);

		return sb.toString();
	}


}
