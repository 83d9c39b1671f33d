/*
 * Declares the remote entry point of the self provider together with the shared names that callers
 * and the implementation use. These names are data-type labels read from Sorcer configuration
 * properties, Context paths under which inputs and outputs are stored, and run-mode codes.
 */
package engineering.provider.self;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;
import sorcer.util.Sorcer;

public interface SelfInterface extends SorcerConstants {

	/**
	 * Each data-type name is read through Sorcer.getProperty once, when the interface is
	 * initialized, and is then fixed for the life of the class.
	 */
	public static final String selfInputObjectDataType = Sorcer
			.getProperty("engineering.self.input.obj");
	
	public static final String selfVelAlphaTableDataType = Sorcer
	.getProperty("engineering.self.input.obj.velalphatable");
	
	public static final String selfNastranTrimResultsDataType = Sorcer
	.getProperty("engineering.nastran.object.trimresults");
	
	public static final String singleSelfInputFileDataType = Sorcer
			.getProperty("engineering.self.input.file");
	
	public static final String singleSelfOutputFileDataType = Sorcer
			.getProperty("engineering.self.output.file");
	
	public static final String singleSelfOutputTableDataType = Sorcer
			.getProperty("engineering.self.output.table");
	
	public static final String multiSelfRunOutputDataType = Sorcer
			.getProperty("engineering.self.outputmulti.table");
	
	public static final String volumetricSelfRunOutputDataType = Sorcer
			.getProperty("engineering.self.outputvol.table");

	public static final String logFileDataType = Sorcer
			.getProperty("engineering.self.outputlog.file");
	
	/**
	 * The paths under out/ name where results are placed in the returned Context; the path under
	 * in/ names an input entry.
	 */
	public static final String outputFileCtxPath = "out/value/self/output/file/local";
	
	public static final String logCtxPath = "out/value/self/output/logfile/local";
	
	public static final String outputTableCtxPath = "out/value/self/output/table";
	
	public static final String userTableRunResultsTableCtxPath = "out/value/self/output/table_run";
	
	public static final String volumeRunResultsTableCtxPath = "out/value/self/output/volume_run";
	
	public static final String nastranTrimResultsMapInputFileContextPath = "in/value/nastran/input/trim_results_map";
	
	/**
	 * The run modes are distinct integer codes: 1 for a single run, 2 for an observer table run
	 * and 3 for an observer volume run.
	 */
	public static final int SELF_SINGLE_RUN_MODE = 0x01;
	public static final int SELF_OBSERVER_TABLE_RUN_MODE = 0x02;
	public static final int SELF_OBSERVER_VOLUME_RUN_MODE = 0x03;
	
	
	public static final String selfExecModeDataType = Sorcer
	.getProperty("engineering.self.input.obj.execmode");

	
	public static final String selfConditionDataType = Sorcer
	.getProperty("engineering.self.input.obj.condition");
	
	public static final String selfMatlabOutputFileDataType = Sorcer
			.getProperty("engineernig.self.output.file.matlab");
	
	public static final String nastranOutputDataType = Sorcer
			.getProperty("engineering.nastran.text.outputf06");
	
	/**
	 * Reads the same property key as selfNastranTrimResultsDataType, so both constants hold the
	 * same value.
	 */
	public static final String selfNastranTrimResultsMapDataType = Sorcer
	.getProperty("engineering.nastran.object.trimresults");
	
	/**
	 * self publicly visible provider method
	 * 
	 * @param context
	 * @return Context
	 * @throws RemoteException
	 */
	Context doSelfService(Context context) throws RemoteException;



}
