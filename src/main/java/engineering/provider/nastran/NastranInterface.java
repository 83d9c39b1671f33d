package engineering.provider.nastran;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;
import sorcer.util.Sorcer;

/**
 * Interface constants are implicitly public static final, so each property is read once when the
 * interface is initialized, and later property changes are not seen.
 */
public interface NastranInterface extends SorcerConstants{

	// namespaces set values of boundary condition context will be stored to and read from
	
	// management function will write of the object and a text file format
	String mainTxtInputDT = Sorcer.getProperty("engineering.nastran.text.maininput");
	String txtInputDT = Sorcer.getProperty("engineering.nastran.text.input");
	String txtf06OutputDT = Sorcer.getProperty("engineering.nastran.text.outputf06");
	String txtpchOutputDT = Sorcer.getProperty("engineering.nastran.text.outputpch");
	
	String objf06OutputDT = Sorcer.getProperty("engineering.nastran.object.outputf06");
	
	String nastranTrimInputDT = Sorcer.getProperty("engineering.nastran.text.trim");
	
	String sorcerBCType = Sorcer.getProperty("sorcer.text.boundarycondition");
	String sorcerBCObjType = Sorcer.getProperty("sorcer.object.boundarycondition");
	
	// PNG output for nastran plots
	String pngVGoutputDT = Sorcer.getProperty("engineering.nastran.png.outputvg");
	String pngVOmegaoutputDT = Sorcer.getProperty("engineering.nastran.png.outputvomega");
	String pngRootLocusoutputDT = Sorcer.getProperty("engineering.nastran.png.outputrootlocus");
	
	// input path for NastranBCProvider
	// should only be input file back not entire serviceContext
	String nastranBcObjectPath = "in/value/BCObject";
	
	String nastranDiscreteDomainPath = "in/value/DISCRETE/DOMAIN";
	
	String nastranPunchedPropertiesOutputPath = "out/value/PUNCHED/PROPERTIES/BDF";
	
	String nastranPunchedPropertiesInputPath = "in/value/PUNCHED/PROPERTIES/BDF";
	
	String nastranStaticLoadsContextPath = "in/value/NASTRAN/STATIC_LOADS/BDF";
	
	String nastranPunchedMggPath =  "out/value/PUNCHED/MGG/TEXT";
	
	String nastranPunchedSymMggPath = "out/value/PUNCHED/SYM_MGG/TEXT";
	
	String nastranPunchedAntiSymMggPath = "out/value/PUNCHED/AntiSYM_MGG/TEXT";
	
	String nastranF06FilePath = "out/value/NASTRAN/OUTPUT/F06_FILE";
	
	String nastranPchFilePath = "out/value/NASTRAN/OUTPUT/PCH_FILE";
	
	// defaults to write all outputs of f06 file to returned context
	String nastranF06ObjectPath = "out/value/NASTRAN/OUTPUT/F06_OBJECT";
	
	// base path for subcase# will need to append # of subcases and set output
	String nastranBaseSubcasePath = "out/value/NASTRAN/OUTPUT/SUBCASE_";
	
	// partial output paths for different subcase output data
	String nastranBaseSubcaseVgDiagramPartialPath = "VG-DIAGRAM_PNG";

	String nastranBaseSubcaseVomegaDiagramPartialPath = "V-OMEGA-DIAGRAM_PNG";

	/**
	 * This segment contains a space, so it must be matched exactly as written.
	 */
	String nastranBaseSubcaseRootLocusDiagramPartialPath = "ROOT LOCUS-DIAGRAM_PNG";
	
	public Context executeNastran(Context inputContext) throws RemoteException;
	
}
