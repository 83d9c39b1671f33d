/*
 * Declares the remote operation that runs WINGDES on a context. It also declares the context paths
 * where the input files sit and where the output file, log, run script, tables and drag-polar
 * results are stored.
 */
package engineering.provider.wingdes;

import engineering.core.EngineeringDataFormats;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;

public interface WingDesInterface
    extends SorcerConstants, EngineeringDataFormats {
	
	/**
	 * Input paths sit under in/value and output paths under out/value, so a context keeps the two
	 * sides apart by prefix.
	 */
	public static final String wingdesInputFileContextPath = "in/value/WINGDES/INPUT/MAIN";
	public static final String wingdesMachAltSumInputContextPath = "in/value/WINGDES/INPUT/MACHnALT";
	
	public static final String wingdesOutputFileContextPath = "out/value/WINGDES/OUTPUT/OUTFILE";
	public static final String wingdesOutputLogFileContextPath = "out/value/WINGDES/OUTPUT/LOG";
	public static final String wingdesOutputRunScriptFileContextPath = "out/value/WINGDES/OUTPUT/RUNSCRIPT";
	public static final String wingdesOutputTableContextPath = "out/value/WINGDES/OUTPUT/TABLE";
	public static final String wingdesOutputDragPolarTableContextPath = "out/value/WINGDES/OUTPUT/DRAGPOLAR TABLE";
	public static final String wingdesOutputDragPolarFileContextPath = "out/value/WINGDES/OUTPUT/DRAGPOLAR FILE";
	public static final String wingdesOutputDragPolarPlotContextPath = "out/value/WINGDES/OUTPUT/DRAGPOLAR PLOT";
	
	public static final String wingdesInputDT = "dnt|wingdes|text|input";
		
	/**
	 * Takes a context holding the input entries and returns a context; RemoteException lets it be
	 * called across RMI.
	 */
	public Context executeWingDes(Context cxt) throws RemoteException;
}
