/*
 * Holds the run-mode settings for SELF executions: a mode code taken from SelfInterface, plus the
 * spacing, axis ranges and table URLs that the chosen mode uses. Each of the three set...RunMode
 * methods switches the mode and stores only that mode's fields, so values from an earlier call
 * stay in place. The getters return the triples as new arrays. Subclasses supply
 * updateExecutionMode and can call checkVarExists to require vars in a VarList.
 */
package engineering.provider.self;

import java.io.Serializable;
import java.net.URL;

import sorcer.service.EvaluationException;
import sorcer.vfe.VarException;
import sorcer.vfe.util.VarList;

public abstract class SelfExecutionMode implements Serializable, SelfExecutionModeInterface {

	/**
	 * The spacing values are set by both observer modes.
	 */
	private double deltax;
	private double deltay;
	private double deltaz;
	/**
	 * Axis ranges are kept as min, max and step; only setObserverVolumeRunMode assigns them.
	 */
	private double xmin;
	private double xmax;
	private double xstep;
	private double ymin;
	private double ymax;
	private double ystep;
	private double zmin;
	private double zmax;
	private double zstep;
	/**
	 * Only setObserverTableRunMode assigns this flag.
	 */
	private boolean isSphericalCoordSys;
	/**
	 * Until a setter runs this is the int default 0; afterwards it holds one of the SELF_*
	 * constants.
	 */
	private int mode;
	private URL observerTableUrl;
	private URL volumeResponseTableUrl;
	
	@Override
	public double[] getDelta() {
		// A new array is built on each call, so callers can change it without touching these
		// fields.
		return (new double[] {deltax, deltay, deltaz});
	}
	
	@Override
	public int getMode() {
		return (mode);
	}

	@Override
	public URL getObserverTableUrl() {
		return observerTableUrl;
	}
	
	@Override
	public URL getVolumeResponseTableUrl() {
		return volumeResponseTableUrl;
	}
	
	@Override
	public double[] getXArgs() {
		// The order is min, max, step, the same as the setter's x arguments.
		return (new double[] {xmin, xmax, xstep});
	}
	
	@Override
	public double[] getYArgs() {
		return (new double[] {ymin, ymax, ystep});
	}
	
	@Override
	public double[] getZArgs() {
		return (new double[] {zmin, zmax, zstep});
	}
	
	@Override
	public boolean isSphericalCoordSys() {
		return isSphericalCoordSys;
	}

	@Override
	public void setObserverTableRunMode(URL observerTableUrl,
			boolean isSphericalCoordSys, double deltax, double deltay, double deltaz) {
		// The ranges and the volume URL keep whatever an earlier volume-mode call stored.
		this.mode = SelfInterface.SELF_OBSERVER_TABLE_RUN_MODE;
		this.deltax = deltax;
		this.deltay = deltay;
		this.deltaz = deltaz;
		this.observerTableUrl = observerTableUrl;		
		this.isSphericalCoordSys = isSphericalCoordSys;
	}
	
	@Override
	public void setObserverVolumeRunMode(URL volumeResponseTableUrl,
			double deltax, double deltay, double deltaz, double xmin, double xmax,
			double xstep, double ymin, double ymax, double ystep, double zmin, 
			double zmax, double zstep) {
		this.mode = SelfInterface.SELF_OBSERVER_VOLUME_RUN_MODE;
		this.deltax = deltax;
		this.deltay = deltay;
		this.deltaz = deltaz;
		this.xmin = xmin;
		this.xmax = xmax;
		this.xstep = xstep;
		this.ymin = ymin;
		this.ymax = ymax;
		this.ystep = ystep;
		this.zmin = zmin;
		this.zmax = zmax;
		this.zstep = zstep;
		this.volumeResponseTableUrl = volumeResponseTableUrl;		
	}
	
	@Override
	public void setSingleRunMode() {
		// Only the mode changes; the deltas, ranges, URLs and spherical flag from earlier calls
		// remain and the getters still return them.
		this.mode = SelfInterface.SELF_SINGLE_RUN_MODE;
	}

	/**
	 * Returns quietly if the name is present; otherwise it prints a message that includes the
	 * whole VarList to standard output and throws that message.
	 */
	public void checkVarExists(String varName, VarList vl)
			throws SelfExecutionModeException {
		if (!vl.containsVarName(varName)) {
			String msg = "*** error: the var \""
					+ varName
					+ "\" does not exist in the "
					+ "varlist given which is required to update the self execution "
					+ "mode object; varlist given: " + vl;
			System.out.println(msg);
			throw (new SelfExecutionModeException(msg));
		}
	}

	@Override
	public abstract SelfExecutionMode updateExecutionMode(VarList varList)
			throws VarException, EvaluationException, SelfExecutionModeException;
}
