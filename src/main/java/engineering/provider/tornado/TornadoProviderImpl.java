package engineering.provider.tornado;

import com.sun.jini.start.LifeCycle;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.service.ServiceException;
import sorcer.util.GenericUtil;
import sorcer.vfe.util.RegularGridTable;

/**
 * Each request runs the compiled Tornado exec in its own scratch directory. The exec and MCR paths
 * are static and are set by whichever constructor last ran providerInitCheck.
 */
public class TornadoProviderImpl extends ServiceProvider implements TornadoRemoteInterface, SorcerConstants {
	
	private static Logger logger = Logger.getLogger(TornadoProviderImpl.class.getName());

	// matlab execs--confirmed at startup of service
	private static String tornadoMatlabExec;
	private static String mcrHome;
	private static String mcrEnv;

	/**
	 * Constructor for TornadoProviderImpl.
	 * 
	 * @throws Exception 
	 */
	public TornadoProviderImpl() throws Exception {
		super();
		providerInitCheck();
	}

	/**
	 * Constructor for TornadoProviderImpl.
	 * 
	 * @throws Exception
	 */
	public TornadoProviderImpl(String propFile) throws Exception {
		super(propFile);
		providerInitCheck();
	}

	/**
	 * Constructor for TornadoProviderImpl.
	 * 
	 * @throws Exception
	 */
	public TornadoProviderImpl(String[] args, LifeCycle lifeCycle) throws Exception {
		super(args, lifeCycle);
		providerInitCheck();
	}
	
	/*
	 * Resolves the matlab exec and MCR paths for the current operating
	 * system and checks that they exist and are readable.
	 */
	private void providerInitCheck() throws IOException {
		doLog("executing providerInitCheck() in tornado provider...");
		if (GenericUtil.isLinux()) {
			doLog("detected linux operating system, using linux execs...");
			tornadoMatlabExec = getProperty("provider.matlab.exec.tornado.linux64").trim();
			mcrHome = getProperty("provider.matlab.mcr.linux64").trim();
			mcrEnv = getProperty("provider.matlab.mcr.linux64.env").trim();
		} else if (GenericUtil.isMac()) {
			doLog("detected mac operating system, using mac execs...");
			tornadoMatlabExec = getProperty("provider.matlab.exec.tornado.mac64").trim();
			mcrHome = getProperty("provider.matlab.mcr.mac64").trim();
			mcrEnv = getProperty("provider.matlab.mcr.mac64.env").trim();
		} else if (GenericUtil.isWindows32()) {
			doLog("detected win32 operating system, using win32 execs...");
			// Windows paths are normalised to forward slashes, as is the input file path in the
			// command line.
			tornadoMatlabExec = getProperty("provider.matlab.exec.tornado.win32").trim().replace("\\", "/");
			mcrHome = getProperty("provider.matlab.mcr.win32").trim().replace("\\", "/");
			mcrEnv = getProperty("provider.matlab.mcr.win32.env").trim().replace("\\", "/");
			// A missing CYGWIN_HOME ends the whole JVM with status 1 instead of throwing to the
			// caller.
			try {
				doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
			} catch (Exception e) {
				System.out.println("The environment variable CYGWIN_HOME was not set.");
				System.exit(1);
			}
		} else if (GenericUtil.isWindows64()) {
			doLog("detected win64 operating system, using win64 execs...");
			tornadoMatlabExec = getProperty("provider.matlab.exec.tornado.win64").trim().replace("\\", "/");
			mcrHome = getProperty("provider.matlab.mcr.win64").trim().replace("\\", "/");
			mcrEnv = getProperty("provider.matlab.mcr.win64.env").trim().replace("\\", "/");
			try {
				doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
			} catch (Exception e) {
				System.out.println("The environment variable CYGWIN_HOME was not set.");
				System.exit(1);
			}
		} else {
			// An unrecognised operating system ends the JVM before any service is offered.
			final String errorText = "***error: java property \"os.name\" is not Linux or Mac; " +
					"provider requires Linux or Mac--end of story.";
			System.out.println(errorText);
			System.exit(1);
			throw new RuntimeException(errorText);
		}
		doLog("tornadoMatlabExe = " + tornadoMatlabExec 
				+ "\nmcrHome = " + mcrHome 
				+ "\nmcrEnv = " + mcrEnv);
		// All three paths must exist and be readable at construction, so a bad property fails at
		// startup rather than on the first request.
		GenericUtil.checkFileExistsAndIsReadable(new File(tornadoMatlabExec), this);
		GenericUtil.checkFileExistsAndIsReadable(new File(mcrHome), this);
		GenericUtil.checkFileExistsAndIsReadable(new File(mcrEnv), this);
		
		doLog("DONE executing providerInitCheck() in tornado provider.");
	}

	/*
	 * This Service method does the following:
	 * 
	 * 1.) Create <code>scratchDir</code> for this run.
	 * 
	 * 2.) Copy the input file marked in the context into the scratchDir as
	 * "input.mat".
	 * 
	 * 3.) Run the matlab Tornado exec with the input file as the only command
	 * line argument, either via slurm or a system call.
	 * 
	 * 4.) Add the output files and the log file to the context as URLs.
	 * 
	 * 5.) Load the output tables and add them to the context.
	 * 
	 * 6.) In case of an exception, the scratchDir is left for inspection.
	 * 
     * @param context The service context
     * @return Context
     */
	@Override
	public sorcer.service.Context doTornadoService(sorcer.service.Context context) throws RemoteException {
		final long startTime = System.currentTimeMillis();

		// The returned id is passed back to doThreadMonitor on both the success and the failure
		// path. It also forms the scratch prefix, e.g. "tornado_<id>_".
		String serviceIdString = doThreadMonitor(null);
		File scratchDir = null;
		URL scratchUrl = null;

		try {
			scratchDir = getScratchDir(context, "tornado_"+serviceIdString+"_");
			scratchUrl = getScratchURL(scratchDir);
			doLog("\n*** starting tornado provider ***" 
					+ "\nscratchDir = " + scratchDir 
					+ "\ncontext = " + context.toString());
		
			/* 2.) Copy the input file marked in the context into the scratchDir. */
			File localInputFile = new File(scratchDir, "input.mat");
			URL inputFileUrl = (URL) Contexts.getMarkedValue(context, tornadoInputFileDataType);
			GenericUtil.writeUrlToFile(inputFileUrl, localInputFile);
			doLog("\nlocalInputFile = " + localInputFile);
		
			/* The output and log files are expected in the scratchDir */
			File localFlopsCd0OutputFile = new File(scratchDir, "flopsCd0.txt");
			File localLogFile = new File(scratchDir, "log.txt");
		
			// 3.) build the command line and run the matlab exec
			String commandLine = 	tornadoMatlabExec 
					+ " " + localInputFile.getAbsolutePath().replace("\\", "/");

			// With 0 there is no timeout, so a hung exec blocks this call indefinitely.
			long commandTimeout = 0; // 0 == no timeout
			doLog("\ncommandLine = " + commandLine 
					+ "\ncommandTimeout (0 is infinity) = " + commandTimeout 
					+ "\nlogFilename = " + localLogFile
					);

			Vector<String> scriptVect = GenericUtil.getScriptToRunCompiledMatlabExec(commandLine, scratchDir, mcrHome, mcrEnv);
			
			// The script stays in scratchDir, so it remains there for inspection after a failure.
			File scriptFile = new File(scratchDir, "fileBasedScript.sh");		
			
			int exitStatus = 1;
 			// The default is systemCall; only "slurm", in any case, selects slurm. Only the
 			// systemCall path is given localLogFile.
 			if (getProperty("provider.tornado.executevia", "systemCall").equalsIgnoreCase("slurm")) {
				// run the script via slurm
				exitStatus = GenericUtil.runShellScriptViaSlurm2("Tornado", scriptFile, scriptVect);
				doLog("\nfinished executing script via slurm...exitValue = " + exitStatus);
			} else {
				exitStatus = GenericUtil.runShellScript(scriptFile, scriptVect, localLogFile, commandTimeout);
				doLog("\nfinished executing script via systemCall...exitValue = " + exitStatus);
			}
			// A non-zero status throws before any outputs are added. The catch below turns it into
			// a reported context.
			if (exitStatus != 0) {
				String msg = "*** error: command exited with non-zero status:\n\tcheck log file at " 
						+ getScratchURL(localLogFile)
						+ "\n\tscratchDir = " + scratchDir
						+ "\n\texitValue = " + exitStatus;
				logger.severe(msg);
				throw new RemoteException(msg);
			}
			
	     // done w/running matlab exec
		
			// 4.) If successful, add the output files to the service context as URL's
			
			addOutputFileToContext(context, localFlopsCd0OutputFile, tornadoFlopsCd0UrlContextPath, tornadoOutputFileDataType);
			addOutputFileToContext(context, localLogFile, tornadoLogUrlContextPath, tornadoLogFileDataType);

			// add both versions of the output: first the FLOPS format files "flopsCd0.txt"
			// and "flopsIndDragPolar.txt", then the table form "cd0TableAll" and "cdiTableAll"
			
			File cd0FlopsFormatF = new File(scratchDir, "flopsCd0.txt");
			File cdiFlopsFormatF = new File(scratchDir, "flopsIndDragPolar.txt");
			
			// flopsCd0.txt is added a second time here, under the FLOPS-format path with its own
			// data type. A missing FLOPS file is skipped with a warning.
			addOutputFileToContext(context, cd0FlopsFormatF, tornadoOutputCd0FlopsContextPath, tornadoOutputCd0FlopsDataType);
			addOutputFileToContext(context, cdiFlopsFormatF, tornadoOutputCdiFlopsContextPath, tornadoOutputCdiFlopsDataType);
			
			// 5.) Load the local Table data from Files and add to the context
			
			addOutputTableToContext(context, new File(scratchDir, "cd0TableAll.txt"), "\\s+", tornadoOutputCd0TableContextPath, tornadoOutputCd0TableDataType);
			// Unlike the FLOPS files, both tables are required; a missing one throws and takes the
			// failure path.
			addOutputTableToContext(context, new File(scratchDir, "cdiTableAll.txt"), "\\s+", tornadoOutputCdiTableContextPath, tornadoOutputCdiTableDataType);
		
		} catch (Exception e) {
			
			// 6.) TERMINATE if there was an exception encountered.  Don't delete the scratchDir.
			final ServiceException se = new ServiceException("*** error: tornado provider caught exception = " 
					+ e.toString() 
					+ "\n\tscratchDir = " + scratchDir
					+ "\n\tscratchUrl = " + scratchUrl,
					e, "Engineering-Tornado", "doTornadoService");
			// Failures are not rethrown. The caller gets the context back with the exception
			// reported in it, and scratchDir is kept.
			context.reportException(se.getMessage(), e);
			logger.severe(se.toString());
			e.printStackTrace();
			doThreadMonitor(serviceIdString);
			// Elapsed time is passed in whole seconds, truncated; for example, 2999 ms becomes 2.
			doTimeKeeping((System.currentTimeMillis()-startTime) / 1000);
			return context;
		}
		
		// 7.) Finished with success....
		doThreadMonitor(serviceIdString);
		
		doTimeKeeping((System.currentTimeMillis()-startTime) / 1000);
		doLog("\ndoTornadoService() complete, context = \n" + context);
		return context;
	}
	
	
	private void addOutputFileToContext(sorcer.service.Context context, File outputFile, 
			String contextPath, String dataFormat) 
		throws RemoteException, MalformedURLException, ContextException {
		
		// canRead is also false for a missing file, so optional outputs are skipped here before
		// the stricter check.
		if (!outputFile.canRead()) {
			// missing output files are skipped
			doLog("*** warn: attempted to add:\n" + outputFile.getAbsolutePath() + "\nto context, but it doesn't exist, skipping.");
			return;
		}
		checkFileAndThrowExceptions(outputFile);
		URL outputUrl = getScratchURL(outputFile);
		doLog("\nadding output url to context: " + outputUrl 
				+ " in path \n" + contextPath + ".");
		Contexts.putOutValue(context, contextPath, outputUrl, dataFormat);
	}
	
	private void addOutputTableToContext(sorcer.service.Context context, File tableFile, String tableDelimiter, 
			String contextPath, String dataFormat) 
		throws IOException, ContextException {

		checkFileAndThrowExceptions(tableFile);
		
		// The table is read with the given regex, where "\\s+" splits on any run of whitespace,
		// and it is written back comma-separated.
		RegularGridTable table = new RegularGridTable(tableFile.toURI().toURL(), tableDelimiter, true);
		table.setOutDelimiter(",");

		Contexts.putOutValue(context, contextPath, table, dataFormat);
	}
	
	/**
	 * This is used for required files and reports an absent file separately from an unreadable
	 * one.
	 */
	private void checkFileAndThrowExceptions(File file) throws RemoteException {
		if (!file.exists()) 
			throw new RemoteException("*** error: cannot read output file: "
					+ file.getAbsolutePath() + ", nuts.");
		if (!file.canRead()) 
			throw new RemoteException("*** error: expected to find output file: "
					+ file.getAbsolutePath() + ", but did not, nuts.");
	}
	
	private void doLog(String msg) {
		logger.info(this.getClass().getName() + ": \n" + msg + "\n");
	}
		
}
