package engineering.provider.tornado;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;
import sorcer.util.Sorcer;

public interface TornadoInterface extends SorcerConstants {

// context paths for tornado output
	
	public static final String tornadoFlopsCd0UrlContextPath = "out/value/tornado/flopsCd0";
	public static final String tornadoLogUrlContextPath = "out/value/tornado/log";	
	
	/**
	 * The table paths hold RegularGridTable values, while the flops, log and cd0 URL paths hold
	 * URLs into the scratch directory.
	 */
	public static final String tornadoOutputCd0TableContextPath = "out/value/tornado/cd0Table";	
	public static final String tornadoOutputCdiTableContextPath = "out/value/tornado/cdiTable";
	
	public static final String tornadoOutputCdiFlopsContextPath = "out/value/tornado/cdiFlops";	
	public static final String tornadoOutputCd0FlopsContextPath = "out/value/tornado/cd0Flops";

// data types read from the Sorcer properties
	
	public static final String tornadoInputFileDataType = Sorcer.getProperty("engineering.tornado.input.file");
	public static final String tornadoOutputFileDataType = Sorcer.getProperty("engineering.tornado.output.file");
	public static final String tornadoLogFileDataType = Sorcer.getProperty("engineering.tornado.outputlog.file");
	
	public static final String tornadoOutputCd0TableDataType = Sorcer.getProperty("engineering.tornado.output.table.cd0");
	public static final String tornadoOutputCdiTableDataType = Sorcer.getProperty("engineering.tornado.output.table.cdi");
	public static final String tornadoOutputCd0FlopsDataType = Sorcer.getProperty("engineering.flops.Output.flopsCd0format");
	public static final String tornadoOutputCdiFlopsDataType = Sorcer.getProperty("engineering.flops.Output.flopsCdiformat");
	
	/**
	 * Runs the matlab-compiled Tornado exec on the input file marked in the
	 * context and adds the output files and tables to the returned context.
	 * <p>
	 * In case of an exception, the scratchDir is left for inspection.
	 * 
	 * @param context The service context
	 * @return Context
	 * @throws RemoteException 
	 */

	Context doTornadoService(Context context) throws RemoteException;

}
