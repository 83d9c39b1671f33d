/*
 * Declares two query operations, each taking a Context and returning a Context, together with
 * shared constants. The constants are native library settings read from system properties, and
 * context paths that flag whether VTK files are local and whether point or cell data is present.
 */
package engineering.provider.caddb;

import java.rmi.RemoteException;

import sorcer.service.Context;

public interface CADDBInterface {

    /**
     * Read once, when the interface is initialized. jnaLibLocation and jnaLibPath are null if
     * unset, while the prefix and extension fall back to "lib" and "so".
     */
    final public static String jnaLibLocation = System.getProperty("jna.library.location");
    final public static String jnaLibPath = System.getProperty("jna.library.path");
    final public static String jnaLibNamePrefix = System.getProperty("native.lib.prefix", "lib");
    final public static String jnaLibFileExtension = System.getProperty("native.lib.fileextension", "so");

    /**
     * Each path begins and ends with a slash and is compared as written.
     */
    final public static String StructuralVTKFileIsLocal= "/CADDB/StucturalVTKFile/isLocal/";
    final public static String SteadyAeroVTKFileIsLocal= "/CADDB/SteadyAeroVTKFile/isLocal/";
    final public static String SteadyAeroCPVTKFileIsLocal= "/CADDB/SteadyAeroCPVTKFile/isLocal/";
    final public static String UnsteadyAeroVTKFileIsLocal= "/CADDB/UnsteadyAeroVTKFile/isLocal/";
    final public static String UnsteadyAeroCPVTKFileIsLocal= "/CADDB/UnsteadyAeroCPVTKFile/isLocal/";

    final public static String StructuralVTKPointDataPresent= "/CADDB/StructuralVTKPointData/isPresent/";
    final public static String StructuralVTKCellDataPresent= "/CADDB/StructuralVTKCellData/isPresent/";
    final public static String SteadyAeroVTKPointDataPresent= "/CADDB/SteadyAeroVTKPointData/isPresent/";
    final public static String SteadyAeroVTKCellDataPresent= "/CADDB/SteadyAeroVTKCellData/isPresent/";
    final public static String SteadyAeroCPVTKPointDataPresent= "/CADDB/SteadyAeroCPVTKPointData/isPresent/";
    final public static String UnsteadyAeroVTKPointDataPresent= "/CADDB/UnsteadyAeroVTKPointData/isPresent/";
    final public static String UnsteadyAeroCPVTKPointDataPresent= "/CADDB/UnsteadyAeroCPVTKPointData/isPresent/";

    public Context executeCADDBQuery(Context context) throws RemoteException;

    public Context executeCADDBQueryPlots(Context context) throws RemoteException;

}
