/*
 * Declares the single remote operation that runs AWAVE on a service context, together with the
 * context paths and data type marks that the provider uses to find the main input and to store
 * output files, a result table, the log and the run script. Paths name default locations in the
 * context, while marks label values there.
 */
package engineering.provider.awave;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;

/**
 * This is the operational interface for the AWAVE sub component.
 */
public interface AwaveInterface extends SorcerConstants {

	/**
	 * Input paths sit under "in/value"; the provider finds the main input by its awaveInputDT
	 * mark, not by this path.
	 */
	public final static String awaveInputFileCdwaveContextPath = "in/value/AWAVE/INPUT/MAININPUT";
	public final static String awaveMachAltSumInputContextPath = "in/value/AWAVE/INPUT/MACHnALT";

	public final static String awaveOutputFileCdwaveContextPath = "out/value/AWAVE/OUTPUT/OUTFILE_CDWAVE";
	public final static String awaveOutputFileWaveDragContextPath = "out/value/AWAVE/OUTPUT/OUTFILE_WAVEDRAG";
	public final static String awaveOutputFileOptDistContextPath = "out/value/AWAVE/OUTPUT/OUTFILE_OPTDIST";

	public final static String awaveOutputTableContextPath = "out/value/AWAVE/OUTPUT/TABLE";
	public final static String awaveOutputLogFileContextPath = "out/value/AWAVE/OUTPUT/LOG";
	public final static String awaveOutputRunScriptFileContextPath = "out/value/AWAVE/OUTPUT/RUNSCRIPT";


	/**
	 * These marks are read from Sorcer properties once, when the interface's constants are
	 * initialized.
	 */
	public final static String awaveInputDT = sorcer.util.Sorcer.getProperty("engineering.awave.mainInputTxt");


	public final static String awaveOutputCDWaveDT = sorcer.util.Sorcer.getProperty("engineering.awave.CDWaveOutputTxt");
	public final static String awaveOutputWaveDragDT = sorcer.util.Sorcer.getProperty("engineering.awave.WaveDragOutputTxt");
	public final static String awaveOptDistDragDT = sorcer.util.Sorcer.getProperty("engineering.awave.OptDistOutputTxt");

	public final static String awaveOutputTableDT = sorcer.util.Sorcer.getProperty("engineering.awave.OutputTable");
	public final static String awaveOutputLogDT = sorcer.util.Sorcer.getProperty("engineering.awave.OutputLog");
	public final static String awaveOutputRunScriptDT = sorcer.util.Sorcer.getProperty("engineering.awave.OutputRunScript");


	/**
	 * Returns the same context with output file URLs added; a script run also adds a
	 * mach/ialph/cdw table.
	 */
	public Context executeAwave(Context context) throws RemoteException;

}
