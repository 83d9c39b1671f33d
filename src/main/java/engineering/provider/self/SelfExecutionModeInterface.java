/*
 * Declares the serializable run-mode contract. Three setters choose single, observer-table or
 * observer-volume mode and take that mode's parameters. Getters read back the mode code, the URLs,
 * the delta triple and the axis ranges. updateExecutionMode rebuilds the settings from a VarList.
 * SelfExecutionMode implements the contract and leaves updateExecutionMode to subclasses.
 */
package engineering.provider.self;

import java.io.Serializable;
import java.net.URL;

import sorcer.service.EvaluationException;
import sorcer.vfe.VarException;
import sorcer.vfe.util.VarList;

public interface SelfExecutionModeInterface extends Serializable {

	public int getMode();
	public URL getObserverTableUrl();
	public URL getVolumeResponseTableUrl();
	public double[] getDelta();
	public double[] getXArgs();
	public double[] getYArgs();
	public double[] getZArgs();
	public boolean isSphericalCoordSys();
	public void setObserverTableRunMode(URL observerTableUrl,
			boolean isSphericalCoordSys, double deltax, double deltay, double deltaz);
	public void setObserverVolumeRunMode(URL volumeResponseTableUrl,
			double deltax, double deltay, double deltaz, double xmin, double xmax,
			double xstep, double ymin, double ymax, double ystep, double zmin, 
			double zmax, double zstep);
	public void setSingleRunMode();
	public SelfExecutionMode updateExecutionMode(VarList varList)
			throws VarException, EvaluationException, SelfExecutionModeException;

}
