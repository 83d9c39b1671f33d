/*
 * Declares the contract for a ParaView execution service: a single method, executeParaView, that
 * takes and returns a Context, plus the path strings used as keys into that context. Default file
 * locations and the default plot type are read from Sorcer properties once, when the interface is
 * initialized. Extending SorcerConstants lets implementers use those constants unqualified.
 */
package engineering.provider.paraview;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;
import sorcer.util.Sorcer;

/**
 * Interface for paraview executions
 */
public interface ParaViewInterface extends SorcerConstants {

    /**
     * Every input key shares the "in/value/PARAVIEW/INPUT/" prefix, so inputs can be told apart
     * from outputs by their path alone.
     */
    public static final String paraviewmainInputContextPath = "in/value/PARAVIEW/INPUT/MAIN";
    public static final String paraviewAttributeToPlotContextPath = "in/value/PARAVIEW/INPUT/ATTRIBUTETOPLOT";
    public static final String paraviewScalarTableColToPlotContextPath = "in/value/PARAVIEW/INPUT/SCALAR_TABLE_COL_TOPLOT";
    public static final String paraviewPlotFormatTypeContextPath = "in/value/PARAVIEW/INPUT/PLOTTYPE";
    public static final String paraviewPlotVectorComponentTypeContextPath = "in/value/PARAVIEW/INPUT/VECTOR_COMPONENT";
    public static final String paraviewPlotCaseNameTypeContextPath = "in/value/PARAVIEW/INPUT/CASE_NAME";
    public static final String paraviewPlotCaseDescriptionContextPath = "in/value/PARAVIEW/INPUT/CASE_DESCRIPTION";
    public static final String paraviewPlotViewContextPath = "in/value/PARAVIEW/INPUT/PLOTVIEW";
    public static final String paraviewPlotQueryContextPath = "in/value/PARAVIEW/INPUT/PLOTQUERY";
    public static final String paraviewPlotDeformedShapeScaleFactorContextPath = "in/value/PARAVIEW/INPUT/DEFORMED_SHAPE_SCALE_FACTOR";

    /**
     * Output keys share the "out/value/PARAVIEW/OUTPUT/" prefix: one each for the output file, the
     * log and the run script.
     */
    public static final String paraviewOutputFileContextPath = "out/value/PARAVIEW/OUTPUT/OUTFILE";
    public static final String paraviewOutputLogFileContextPath = "out/value/PARAVIEW/OUTPUT/LOG";
    public static final String paraviewOutputRunScriptFileContextPath = "out/value/PARAVIEW/OUTPUT/RUNSCRIPT";

    /**
     * The table key is also under the output prefix, separate from the three file keys above.
     */
    public static final String paraviewOutputTableContextPath = "out/value/PARAVIEW/OUTPUT/TABLE";

    /*Input path for the VTK file*/
    public static final String paraviewVTKInputDT = Sorcer.getProperty("engineering.paraview.txt.inputVTK");
    /*Output path for the PNG file*/
    public static final String paraviewOutputDT = Sorcer.getProperty("engineering.paraview.png.output");
    /*state file*/
    public static final String paraviewStateFileDT = Sorcer.getProperty("engineering.paraview.txt.stateFile");
    /*Plot format type(Deformed, Aero Scalar, Contour etc)*/
    public static final String paraviewPlotFormatTypeDT = Sorcer.getProperty("engineering.paraview.plottype");
    /*Attribute to plot*/
    public static final String paraviewAttributeToPlotInputDT = Sorcer.getProperty("engineering.paraview.string.attributeToPlot");
    /*Output path for the log file*/
    public static final String paraviewOutputLogDT = Sorcer.getProperty("engineering.paraview.OutputLog");
    /*Output path for the run script*/
    public static final String paraviewOutputRunScriptDT = Sorcer.getProperty("engineering.paraview.OutputRunScript");


    /**
     * Each name combines structural or aerodynamic, vector or scalar, contour or checkerboard, and
     * deformed or not; STRUCTURAL_VECTOR_CONTOUR_DEFORMED is the only deformed value and the only
     * vector value.
     */
    public enum PlotFormatType {
        STRUCTURAL_VECTOR_CONTOUR_DEFORMED,
        AERODYNAMIC_SCALAR_CONTOUR_NOTDEFORMED,
        AERODYNAMIC_SCALAR_CHECKERBOARD_NOTDEFORMED,
        STRUCTURAL_SCALAR_CHECKERBOARD_NOTDEFORMED,
        STRUCTURAL_SCALAR_CONTOUR_NOTDEFORMED;
    }


    /**
     * Declared to throw RemoteException so that ParaViewRemoteInterface can expose it over RMI
     * unchanged.
     */
    public Context executeParaView(Context context) throws RemoteException;

}
