package engineering.provider.self;

import engineering.core.EngineeringConstants;
import engineering.provider.astros.Atmosphere;
import engineering.provider.nastran.Configuration;
import engineering.provider.nastran.TrimData;
import engineering.provider.nastran.TrimVariable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import sorcer.co.operator;
import sorcer.service.EvaluationException;
import sorcer.vfe.VarException;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.VarList;

/**
 * Holds per-case velocity (m/s), angle and tip angle (deg) plus scalar SELF settings. It is its
 * own iterator, so only one traversal runs at a time, and the shared cursor idx also chooses which
 * case toUpdateCmdArgs writes.
 */
public abstract class SelfCondition implements Serializable,
		SelfConditionInterface, Iterable<Integer>, Iterator<Integer> {

	private final double rad2deg = (180.0 / Math.PI);

	public Atmosphere atmos;
	private String matFile;
	private Vector<Double> velMPS;
	private Vector<Double> angDEG;
	private Vector<Double> angTipDEG;
	protected Integer iTrip;
	protected Integer iLam;
	protected Integer iTurb;
	protected Integer iBlunt;
	protected Integer iTip;
	protected Integer round;
	private Double alphaZero;
	protected Double visc;
	protected Double c0;
	protected Double alt;
	protected Enum units;
	/**
	 * Starts at 0, so before any iteration the current-value getters read the first case.
	 */
	private int idx = 0;

	// ~ Constructors
	public SelfCondition() throws IOException {
		setMatFile("selfData.mat");

		velMPS = new Vector<Double>();
		angDEG = new Vector<Double>();
		angTipDEG = new Vector<Double>();

		atmos = new Atmosphere();
		alt = 0.0;
		units = EngineeringConstants.LengthUnitsLabel.feet;
	}

	public Atmosphere getAtmosphere() {
		return atmos;
	}

	// ~ Method Declarations
	@Override
	public abstract SelfCondition updateSelfCondition(VarList varList)
			throws VarException, EvaluationException, SelfConditionException;

	// defines the method of the interface Iterable<Integer>
	// allows this class to implement: for (int idx : selfCond) {}
	@Override
	public Iterator<Integer> iterator() {
		// Set to -1 so the first next() returns 0.
		idx = -1;
		return this;
	}

	// defines the method of the interface Iterator<Integer>
	// allows this class to implement: for (int idx : selfCond) {}
	/** Returns true if the iteration has more elements. */
	@Override
	public boolean hasNext() {
		// Items remain while idx is below the last index of either list. With both lists empty,
		// idx -1 still yields one pass at index 0 with null values, matching size() of 1.
		if (idx >= velMPS.size() - 1 && idx >= angDEG.size() - 1 && idx >= 0)
			return false;
		return true;
	}

	// defines the method of the interface Iterator<Integer>
	// allows this class to implement: for (int idx : selfCond) {}
	/** Returns the next element in the iteration. */
	@Override
	public Integer next() {
		idx++;
		// idx > 0 lets index 0 through when both lists are empty.
		if (idx >= velMPS.size() && idx >= angDEG.size() && idx > 0) {
			throw new NoSuchElementException();
		}
		return idx;
	}

	// defines the method of the interface Iterator<Integer>
	/** Not Supported */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	public String toUpdateCmdArgs() {
		return toUpdateCmdArgs(this.getMatFile(), this.getMatFile());
	}

	// Builds the argument string of the SELF update command: input .mat file,
	// velocity, angle, tip angle, alpha0, iTrip, iLam, iTurb, iBlunt, iTip,
	// round, kinematic viscosity, speed of sound (C0) and the output .mat
	// file; values that are not set are passed as "[]".
	public String toUpdateCmdArgs(String inFile, String outFile) {
		StringBuilder sb = new StringBuilder();

		// Arguments are positional, one space-separated slot each. Adding or removing an append
		// shifts every later argument.
		sb.append(inFile + " ");

		sb.append("[] "); // for all NULLs

		// These read the case at idx. A list shorter than idx gives null, which is written as [].
		sb.append(getDoubleEntry(getCurrentVel()));
		sb.append(getDoubleEntry(getCurrentAng()));
		sb.append(getDoubleEntry(getCurrentAngTip()));
		sb.append(getDoubleEntry(alphaZero)); // an initial guess for angle
															// of attack
		sb.append(getIntegerEntry(iTrip));
		sb.append(getIntegerEntry(iLam));
		sb.append(getIntegerEntry(iTurb));
		sb.append(getIntegerEntry(iBlunt));
		sb.append(getIntegerEntry(iTip));
		sb.append(getIntegerEntry(round));
		sb.append(getDoubleEntry(visc));
		sb.append(getDoubleEntry(c0));

		sb.append("[] "); // for all NULLs
		sb.append("[] "); // for all NULLs
		sb.append("[] "); // for all NULLs

		sb.append(outFile + " ");

		return sb.toString();
	}

	private String getDoubleEntry(Double dbl) {
		if (dbl != null) {
			return dbl.toString() + " ";
		} else {
			return "[] ";
		}
	}

	private String getIntegerEntry(Integer itg) {
		if (itg != null) {
			return itg.toString() + " ";
		} else {
			return "[] ";
		}
	}

	/**
	 * Returns null once idx is past the end of the list.
	 */
	private Double getCurrentVel() {
		Double vel = null;
		if (idx < this.velMPS.size()) {
			vel = this.velMPS.get(idx);
		}
		return vel;
	}

	private Double getCurrentAng() {
		Double ang = null;
		if (idx < this.angDEG.size()) {
			ang = this.angDEG.get(idx);
		}
		return ang;
	}

	private Double getCurrentAngTip() {
		Double ang = null;
		if (idx < this.angTipDEG.size()) {
			ang = this.angTipDEG.get(idx);
		}
		return ang;
	}

	// ~ getters and setters
	/**
	 * Returns the matFile.
	 * 
	 * @return String
	 */
	public String getMatFile() {
		return matFile;
	}

	/**
	 * Sets the matFile.
	 * 
	 * @param matFile
	 *            The matFile to set
	 */
	public void setMatFile(String matFile) {
		this.matFile = matFile;
	}

	public Integer getITrip() {
		return iTrip;
	}

	public void setITrip(Integer iTrip) {
		this.iTrip = iTrip;
	}

	public Integer getILam() {
		return iLam;
	}

	public void setILam(Integer iLam) {
		this.iLam = iLam;
	}

	public Integer getITurb() {
		return iTurb;
	}

	public void setITurb(Integer iTurb) {
		this.iTurb = iTurb;
	}

	public Integer getIBlunt() {
		return iBlunt;
	}

	public void setIBlunt(Integer iBlunt) {
		this.iBlunt = iBlunt;
	}

	public Integer getITip() {
		return iTip;
	}

	public void setITip(Integer iTip) {
		this.iTip = iTip;
	}

	public Double getAlphaZero() {
		return alphaZero;
	}

	public void setAlphaZero(Double alphaZero) {
		this.alphaZero = alphaZero;
	}

	public Integer getRound() {
		return round;
	}

	public void setRound(Integer round) {
		this.round = round;
	}

	public Double getVisc() {
		return visc;
	}

	public void setVisc(Double visc) {
		this.visc = visc;
	}

	public Double getC0() {
		return c0;
	}

	public void setC0(Double c0) {
		this.c0 = c0;
	}

	// convert the results from a nastran trim batch into the sorcer objects
	public void importNastranTrimResults(Map<String, TrimData> results) {

		// Keys must be "0" to "n-1", and cases are read in that numeric order. A missing key
		// leaves trimData null.
		Set<String> keys = results.keySet();
		Vector<Double> inVelVec = new Vector<Double>();
		Vector<Double> inAngVec = new Vector<Double>();

		// Starts at -1 so the first trim number always opens new lists. Each change of trim number
		// discards the lists built so far. For example, keys 0 and 1 with TRIM1 and key 2 with
		// TRIM2 add only key 2's values.
		Integer trimIter = -1;

		for (int lcv = 0; lcv < keys.size(); lcv++) {

			String key = Integer.toString(lcv);

			TrimData trimData = results.get(key);

			String trimID = trimData.getTrimID();

			// the trim number follows "TRIM" in the trim ID
			String tag = trimID.substring(trimID.indexOf("TRIM") + 4);
			// A trim ID ending "TRIM12" gives 12. A suffix that is not a number throws
			// NumberFormatException.
			Integer intTag = new Integer(tag);

			// a new trim number starts new velocity and angle lists
			if (trimIter.intValue() != intTag.intValue()) {
				trimIter = intTag;
				inVelVec = new Vector<Double>();
				inAngVec = new Vector<Double>();
			}

			Configuration config = trimData.getConfig();

			double mach;
			double sound;
			double vel; // converted to m/s before it is stored

			mach = config.getMachNum();

			// speed of sound at the current altitude
			Table atmoProps = atmos.getValues(alt, units);
			// Row 0, column "a", taken at the same alt for every case. For example, Mach 0.8 with
			// a = 1000 gives 800 in the table's length units before conversion.
			sound = (Double) atmoProps.getValue(0, "a");

			vel = mach * sound;

			// convert to m/s
			if (units == EngineeringConstants.LengthUnitsLabel.inches) {
				// Inches are converted to feet and then to meters. Any other unit is stored
				// unchanged.
				vel = (vel / EngineeringConstants.inchPerFeet) / EngineeringConstants.feetPerMeter;
			} else if (units == EngineeringConstants.LengthUnitsLabel.feet) {
				vel = vel / EngineeringConstants.feetPerMeter;
			}
			inVelVec.add(vel);

			TrimVariable trimVars = trimData.getTrimVariable();
			Table trimTable = trimVars.getTrimVarTable();

			// angle of attack, converted from radians to degrees
			double angleDeg = rad2deg * (Double) trimTable.getValue("ANGLEA",
					"VALUE OF UX");
			inAngVec.add(angleDeg);
		}

		// Appends to the existing lists rather than replacing them.
		velMPS.addAll(inVelVec);
		angDEG.addAll(inAngVec);
		// The tip angle receives the same values as the angle of attack.
		angTipDEG.addAll(inAngVec);
	}

	/**
	 * Writes the velocities (m/s) and angles (deg) as a comma-delimited
	 * table with the columns VelocityMPS and AngleDEG.
	 * 
	 * @param file
	 *            the case file
	 * @throws EvaluationException
	 */
	public void writeTrimCaseFile(File file) throws EvaluationException {
		Table table = new Table();
		table.setColumnIdentifiers(operator.names("VelocityMPS", "AngleDEG"));

		// This uses the shared cursor, so idx is left on the last case afterwards.
		Iterator<Integer> iter = this.iterator();

		while (iter.hasNext()) {
			iter.next();
			table.addRow(operator.values(getCurrentVel(), getCurrentAng()));
		}
		table.setOutDelimiter(",");
		table.writeToFile(file);
	}

	public void addVelMPS(Double vel) {
		this.velMPS.add(vel);
	}

	public void addAngDEG(Double ang) {
		this.angDEG.add(ang);
	}

	public void addAngTipDEG(Double ang) {
		this.angTipDEG.add(ang);
	}

	/**
	 * Never below 1, even with empty lists, matching the single pass the iterator gives then.
	 */
	public int size() {
		int velSize = this.velMPS.size();
		int angSize = this.angDEG.size();
		int size = 1;
		if (velSize > size || angSize > size) {
			if (velSize > angSize) {
				size = velSize;
			} else {
				size = angSize;
			}
		}
		return size;
	}

	public void checkVarExists(String varName, VarList vl)
			throws SelfConditionException {
		// The message goes to standard output before it is thrown.
		if (!vl.containsVarName(varName)) {
			String msg = "*** error: the var \""
					+ varName
					+ "\" does not exist in the "
					+ "varlist given which is required to update the self condition "
					+ "object; varlist given: " + vl;
			System.out.println(msg);
			throw (new SelfConditionException(msg));
		}
	}
}
