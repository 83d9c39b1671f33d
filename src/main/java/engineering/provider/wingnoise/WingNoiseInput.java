/*
 * Serializable bundle of wing noise inputs: geometry URL, observation points URL, airfoil
 * generator, speed, angle of attack and solver settings with defaults. One constructor takes the
 * values directly. The other records variable names so that updateWingNoiseInput can fill the
 * values later from a variable list. The name fields are private and read through getters.
 */
package engineering.provider.wingnoise;

import engineering.core.AirfoilGeneratorInterface;

import java.io.Serializable;
import java.net.URL;

import sorcer.service.EvaluationException;
import sorcer.vfe.Var;
import sorcer.vfe.util.VarList;

public class WingNoiseInput implements Serializable {
	public URL mstcGeomSelfDataMatUrl = null;
	public URL observationPointsUrl = null;
	public AirfoilGeneratorInterface airfoil = null;
	/**
	 * These are not initialised, so they read 0.0 until a constructor or an update sets them.
	 */
	public double velKts;
	public double aoa;
	public String nafRoot = "nafRun";
	public int blMethod = 2;     // 1-semi0empirical integral, 2: finite-difference
	public int tblMethod = 1;    // 1-Brooks & Hodgson model
	public int iTrip = 0;        // 0-Natural Transition, 1-boundary layer (BL) tripped
	public double xTripU = 0.01; // tripLocation upper surface
	public double xTripL = 0.01; // tripLocation lower surface
	public int iBlunt = 0;       // 0-not blunt teIT., 1-Tol=1E-5 2-Tol=1E-4
	public int iLam = 1;         // 1-Transition Model; 2-Laminar N-Fact=0; 3-Turb. Ref-Lam
	public double a = 340.3;     // sound speed in m/s
	public double visc = 1.4612e-05;// Kinematic Viscosity
	public double rho = 1.225;   // air density

	
	/**
	 * Only the second constructor sets these; after the first constructor they stay null, which
	 * makes updateWingNoiseInput leave every field unchanged.
	 */
	private String airfoilVName = null;
	private String velKtsVName = null;
	private String aoaVName = null;
	private String mstcGeomSelfDataMatUrlVName = null;
	
	
	/**
	 * Value constructor: the solver settings keep their defaults and no variable names are
	 * recorded.
	 */
	public WingNoiseInput(URL mstcGeomSelfDataMatUrl, URL observationPointsUrl, AirfoilGeneratorInterface airfoil,
			double velKts, double aoa) {
		this.mstcGeomSelfDataMatUrl = mstcGeomSelfDataMatUrl;
		this.observationPointsUrl = observationPointsUrl;
		this.airfoil = airfoil;
		this.velKts = velKts;
		this.aoa = aoa;
	}
	/**
	 * Name constructor: only observationPointsUrl gets a value here; airfoil and the geometry URL
	 * stay null, and speed and angle stay 0.0 until updateWingNoiseInput runs.
	 */
	public WingNoiseInput(URL observationPointsUrl,
			  String airfoilVName,
			  String velKtsVName,
			  String aoaVName,
			  String mstcGeomSelfDataMatUrlVName) {
		this.airfoilVName = airfoilVName;
		this.velKtsVName = velKtsVName;
		this.aoaVName = aoaVName;
		this.mstcGeomSelfDataMatUrlVName = mstcGeomSelfDataMatUrlVName;
		this.observationPointsUrl = observationPointsUrl;
	}

	
	public String getAirfoilVName() {
		return airfoilVName;
	}
	/**
	 * Returns velKtsVName even though the getter name drops the unit.
	 */
	public String getVelVName() {
		return velKtsVName;
	}
	public String getAoaVName() {
		return aoaVName;
	}
	public String getMstcGeomSelfDataMatUrlVName() {
		return mstcGeomSelfDataMatUrlVName;
	}	
	
	/**
	 * Checks each variable against the four recorded names, and the last match in list order wins.
	 * A null or non-Double value for the speed or angle name fails at the unboxing cast, and any
	 * fields set earlier in the loop keep their new values.
	 */
	public WingNoiseInput updateWingNoiseInput(VarList varList) throws EvaluationException {
		for (Var<?> v : varList) { 
			if (airfoilVName != null && v.getName().equals(airfoilVName))
				airfoil = (AirfoilGeneratorInterface) v.getValue();
			if (velKtsVName != null && v.getName().equals(velKtsVName))
				velKts = (double) v.getValue();
			if (aoaVName != null && v.getName().equals(aoaVName))
				aoa = (double) v.getValue();
			if (mstcGeomSelfDataMatUrlVName != null && v.getName().equals(mstcGeomSelfDataMatUrlVName))
				mstcGeomSelfDataMatUrl = (URL) v.getValue();
		}
		return this;
	}
	
	@Override
	public String toString() {
		// Shows the variable names, the observation URL and the airfoil on its own lines; numeric
		// values and settings are left out.
		StringBuilder sb = new StringBuilder();
		sb.append("\nairfoilVName = " + airfoilVName);
		sb.append("\nvelKtsVName = " + velKtsVName);
		sb.append("\naoaVName = " + aoaVName);
		sb.append("\nmstcGeomSelfDataMatUrlVName = " + mstcGeomSelfDataMatUrlVName);
		sb.append("\nobservationPointsUrl = " + observationPointsUrl);
		sb.append("\nairfoil = \n" + airfoil);
		return sb.toString();
	}
}
