/*
 * Shared constants for the engineering code: a home directory read from the IGRID_HOME environment
 * variable, a library directory resolved next to it, enums that label vector components, length
 * units and plot options, two unit conversion factors, and a pair of maps between integer nodal
 * degree-of-freedom indices and their names. Interface fields are implicitly public static final,
 * so all of these are set once, when the interface is first initialized.
 */
package engineering.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import sorcer.util.GenericUtil;

public interface EngineeringConstants {
    public String iGridHomeS = GenericUtil.getEnvVarNoException("IGRID_HOME");
    public File iGridHomeFile = new File(iGridHomeS);

    /**
     * With IGRID_HOME set to /opt/ig, this becomes /opt/ig/../Library, which is a Library folder
     * beside the home directory rather than inside it.
     */
    public String libraryHome = iGridHomeS + File.separator + ".." + File.separator + "Library";
    public File libraryHomeFile = new File(libraryHome);
    public enum VectorComponent{I, J, K, MAGNITUDE};
    public enum LengthUnitsLabel{feet, inches, meters};
    public enum PlotShape {DEFORMED, NOTDEFORMED, ANIMATED};
    public enum PlotType {CONTOUR, CHECKERBOARD, XY, XYZ};
    public enum PlotEntityType {NODE, ELEMENT};
    public enum PlotDataFormat {VTK, PATRAN_NEUTRAL, TECPLOT, DATAEXPLORER, ENSIGHT6};
    public enum PlotDataType { RSCALAR,RVECTOR, RTENSOR,FIELD, COMPLEXSCALAR, COMPLEXVECTOR, COMPLEXTENSOR,COMPLEXFIELD};
    public double feetPerMeter = 3.2808399;
    public double inchPerFeet = 12.0;

    /**
     * Indices 0 to 5 are the keys of the two maps below, so the maps stay consistent as long as
     * both read from this array.
     */
    public static final Integer[] nodalDOF ={0,1,2,3,4,5};

    /**
     * Filled in an instance initializer of an anonymous HashMap subclass; it is the exact inverse
     * of nodalDofNamesToDof, so index 3 maps to xrot and xrot maps back to 3.
     */
    public static final Map<Integer, NodalDOFNames> nodalDofToDofNames = new HashMap<Integer, NodalDOFNames>() {
        {
            put(nodalDOF[0], NodalDOFNames.xdisp);
            put(nodalDOF[1], NodalDOFNames.ydisp);
            put(nodalDOF[2], NodalDOFNames.zdisp);
            put(nodalDOF[3], NodalDOFNames.xrot);
            put(nodalDOF[4], NodalDOFNames.yrot);
            put(nodalDOF[5], NodalDOFNames.zrot);
        }
    };

    public static final Map<NodalDOFNames,Integer> nodalDofNamesToDof = new HashMap<NodalDOFNames, Integer>() {
        {
            put(NodalDOFNames.xdisp, nodalDOF[0]);
            put(NodalDOFNames.ydisp, nodalDOF[1]);
            put(NodalDOFNames.zdisp, nodalDOF[2]);
            put(NodalDOFNames.xrot, nodalDOF[3]);
            put(NodalDOFNames.yrot, nodalDOF[4]);
            put(NodalDOFNames.zrot, nodalDOF[5]);
        }
    };

    public enum NodalDOFNames {xdisp, ydisp, zdisp, xrot, yrot, zrot};
}
