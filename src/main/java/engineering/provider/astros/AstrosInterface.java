/*
 * Declares the Astros service operations and the context paths they use. Each of the four
 * operations takes a Context, returns a Context and may throw RemoteException. The path constants
 * name where inputs and outputs sit inside that Context.
 */
package engineering.provider.astros;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;

/**
 * Extending SorcerConstants gives implementers those constants alongside the paths below.
 */
public interface AstrosInterface extends SorcerConstants {
	/**
	 * Input paths start with in/value and output paths with out/value, all under an ASTROS branch.
	 */
	public final static String astrosDesignPunchedDeselmContextPath = "out/value/ASTROS/PUNCHED/DESELM/BDF";
	public final static String astrosDesignPunchedModelOutputContextPath = "out/value/ASTROS/PUNCHED/MODEL/BDF";
	public final static String astrosDesignPunchedModelInputContextPath = "in/value/ASTROS/PUNCHED/MODEL/BDF";
	public final static String astrosCadDbQueryObjectContextPath = "in/value/ASTROS/CADDB_QUERY/OBJECT";
	public final static String astrosOutputFileContextPath = "out/value/ASTROS/TEXT/OUTPUT_FILE";
	public final static String astrosStaticLoadsContextPath = "in/value/ASTROS/STATIC_LOADS/BDF";

	   /**
     *
     * @param context
     * @return
     * @throws RemoteException
     */
    public Context executeAstros(Context context) throws RemoteException;

    /**
     *
     * @param context
     * @return
     * @throws RemoteException
     */
    public Context computeSpanLift(Context context) throws RemoteException;

    /**
     *
     * @param context
     * @return
     * @throws RemoteException
     */
    public Context computeFlutterDamping(Context context) throws RemoteException;

    /**
     *
     * @param context
     * @return
     * @throws RemoteException
     */
    public Context computeInducedDrag(Context context) throws RemoteException;
				
}
