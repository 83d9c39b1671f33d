package engineering.provider.mstcperf;

import com.sun.jini.start.LifeCycle;

import engineering.core.EngineeringConstants;
import engineering.provider.weights.RaymerWeightsInterface;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.context.Contexts;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ServiceException;
import sorcer.util.GenericUtil;
import sorcer.vfe.util.Table;

/**
 * Optimal Range And Altitude provider implementation.<br>
 * 
 * requires:<br>
 * matlab (for runtime libraries)<br>
 */

public class MstcPerfProviderImpl extends ServiceProvider implements MstcPerfRemoteInterface, EngineeringConstants {
    
    private static Logger logger = Logger.getLogger(MstcPerfProviderImpl.class.getName());
    
    /**
     * Static, so every instance shares these paths, and each construction overwrites them with
     * what the last providerInitCheck read.
     */
    private static String matlabExe;
    private static String mcrHome;
    private static String mcrEnv;
    private static String matlabExeFlightEnv;
    
    private boolean initWasSuccessful = false;
    
    /**
     * This calls the super constructor of {@link ServiceProvider} and is needed if you are using a Launcher script
     * to start your provider.
     * 
     * @param args const array
     * @param lifeCycle lifecycle needed for managing the the provider's resources and activities
     * @throws Exception
     */
    public MstcPerfProviderImpl(String[] args, LifeCycle lifeCycle) throws Exception {
	super(args, lifeCycle);
	// Reads the OS specific paths before the provider serves any request.
	providerInitCheck();
	if (!initWasSuccessful)
	    throw new RuntimeException("***problem with initialization;" + 
		    "check provider properties and make sure all props are there.");
    }
    
    /**
     * This constructor is needed if you are running you own main class from eclipse IDE or other IDE.
     * 
     * @throws Exception
     */
    public MstcPerfProviderImpl() throws Exception {
	super();
	providerInitCheck();
	if (!initWasSuccessful)
	    throw new RuntimeException("***problem with initialization;" +
	    		"check provider properties and make sure all props are there.");
    }
    
    /**
     * Use this constructor to configure the provider from a property file.
     * 
     * @param propFile a String containing the location of the properties file
     * @throws Exception
     */
    public MstcPerfProviderImpl(String propFile) throws Exception {
	super(propFile);
	providerInitCheck();
    }
    
    private void providerInitCheck() throws IOException {
	doLog("executing providerInitCheck() in mstcperf provider...");
	// Each OS reads its own set of property names. Windows paths get forward slashes, and Windows
	// also needs CYGWIN_HOME or the JVM exits.
	if (GenericUtil.isLinux()) {
		doLog("detected linux operating system, using linux execs, getting props...");
		matlabExe = getProperty("provider.matlab.exec.linux64").trim();
		matlabExeFlightEnv = getProperty("provider.matlab.exec.linux64.flightenv").trim();
		mcrHome = getProperty("provider.matlab.mcr.linux64").trim();
		mcrEnv = getProperty("provider.matlab.mcr.linux64.env").trim();
		doLog("DONE getting props.");
	} else if (GenericUtil.isMac()) {
		doLog("detected mac operating system, using mac execs, getting props...");
		matlabExe = getProperty("provider.matlab.exec.mac64").trim();
		matlabExeFlightEnv = getProperty("provider.matlab.exec.mac64.flightenv").trim();
		mcrHome = getProperty("provider.matlab.mcr.mac64").trim();
		mcrEnv = getProperty("provider.matlab.mcr.mac64.env").trim();
		doLog("DONE getting props.");
	} else if (GenericUtil.isWindows32()) {
		doLog("detected win32 operating system, using win32 execs, getting props...");
		matlabExe = getProperty("provider.matlab.exec.win32").trim().replace("\\", "/");
		matlabExeFlightEnv = getProperty("provider.matlab.exec.win32.flightenv").trim().replace("\\", "/");
		mcrHome = getProperty("provider.matlab.mcr.win32").trim().replace("\\", "/");
		mcrEnv = getProperty("provider.matlab.mcr.win32.env").trim().replace("\\", "/");
		doLog("DONE getting props.");
		
		// make sure CYGWIN_HOME is set
		try {
		    doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
		} catch (Exception e) {
			System.out.println("The environment variable CYGWIN_HOME was not set.");
			System.exit(1);
		}
	} else {
		// Any OS other than Linux, Mac, Windows 32 or Windows 64 stops the whole JVM, not just
		// this provider.
		if (!GenericUtil.isWindows64()) {
			String errorText = "***error: java property \"os.name\" is not Linux or Mac; " +
					"provider requires Linux or Mac--end of story.";
			System.out.println(errorText);
			System.exit(1);
			throw new RuntimeException(errorText);
		}
		else {
			doLog("detected win64 operating system, using win64 execs, getting props...");
			matlabExe = getProperty("provider.matlab.exec.win64").trim().replace("\\", "/");
			matlabExeFlightEnv = getProperty("provider.matlab.exec.win64.flightenv").trim().replace("\\", "/");
			mcrHome = getProperty("provider.matlab.mcr.win64").trim().replace("\\", "/");
			mcrEnv = getProperty("provider.matlab.mcr.win64.env").trim().replace("\\", "/");
			doLog("DONE getting props.");
			
			// make sure CYGWIN_HOME is set
			try {
			    doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
			} catch (Exception e) {
				System.out.println("The environment variable CYGWIN_HOME was not set.");
				System.exit(1);
			}
		}
	}
	
	doLog("matlabExe = " + matlabExe + "\n" +
			"mcrHome = " + mcrHome + "\n" +
			"mcrEnv = " + mcrEnv);
	
	// Only the main exec, the MCR home and the MCR env file are checked here.
	GenericUtil.checkFileExistsAndIsReadable(new File(matlabExe), this);
	GenericUtil.checkFileExistsAndIsReadable(new File(mcrHome), this);
	GenericUtil.checkFileExistsAndIsReadable(new File(mcrEnv), this);
	
	doLog("DONE executing providerInitCheck() in mstcperf provider.");
	// Reached only after every property read and file check above has returned.
	initWasSuccessful = true;
    }
    
    
    /**
     * 
     * @param context input context
     * @param scratchDir existing scratch directory
     * @throws ServiceException
     */
    private void doOptRangeAltAnalysis(sorcer.service.Context context, File scratchDir) throws ServiceException 
    {
	// Writes every input as a file in scratchDir and runs the compiled MATLAB exec there. It then
	// reads its text and .mat outputs back onto the same input object, which goes into the context
	// as output.
	OptimalRangeAndAltitudeInterface optRangeAlt = null;
	
	try {
	    
	    // Fails before any download or file write if any of the three marked inputs is missing.
	    checkContextForInput(context, scratchDir);
	    
	    // get mstcgeom log file url from context
	    URL mstcGeomUrl = (URL) Contexts.getMarkedValue(context, mstcGeomLogFileUrlDataType);
	    File mstcGeomLogFile = new File(scratchDir, "mstcGeomLog.txt");
	    // The log is passed to the exec by bare file name only, so it must sit in scratchDir, the
	    // directory the script is built for.
	    GenericUtil.download(mstcGeomUrl, mstcGeomLogFile);
	
	    // write weights file from avconfig/weights object read in from context
	    File weightsFile = new File(scratchDir, "weightsInfo.txt");
	    RaymerWeightsInterface weights = (RaymerWeightsInterface) Contexts.getMarkedValue(context, avConfigWithWeightsDataType);
	    // The weights file exists only in this case. Otherwise the command passes the literal NULL
	    // in its place.
	    if (weights.doRaymerWeights()) {
		logger.info("attemping to write raymer weight object info to file " + weightsFile + "...");
		weights.writeAllWeightInfoToFile(weightsFile);
	    }
	    else
		logger.info("not using raymer weights object.");
	    
	    //get input rangeAndAltitude object from context
	    optRangeAlt = (OptimalRangeAndAltitudeInterface) Contexts.getMarkedValue(context, 
			    optimalRangeAltitudeObjectDataType);
	    
	    // pull out desired input's from data object
	    double initialWeight = optRangeAlt.getInitialWeight();
	    double fuelWeight = optRangeAlt.getFuelWeight();
	    // Derived here rather than taken from getEmptyWeight(). For example, initial 30000 and
	    // fuel 10000 give 20000 on the command line.
	    double emptyWeight = initialWeight - fuelWeight;
	    double mach = optRangeAlt.getMachNumber();
	    Table awaveCd0Table = optRangeAlt.getAwaveCd0Table();
	    Table frictionCd0Table = optRangeAlt.getFrictionCd0Table();
	    Table tornadoCdiTable = optRangeAlt.getTornadoCdiTable();
	    Table wingdesCdiTable = optRangeAlt.getWingdesCdiTable();
	    URL tornadoMatUrl = optRangeAlt.getTornadoMatUrl();
	    Table engineCsvTable = optRangeAlt.getEngineCsvTable();
	    boolean isSymmetric = optRangeAlt.isSymmetric();
	    URL machAltSpecificExcessPowerUrl = optRangeAlt.getMachAltSpecificExcessPowerUrl();
	    
	    // sanity check values for debugging
	    doLog("awaveCd0Table = " + awaveCd0Table);
	    doLog("frictionCd0Table = " + frictionCd0Table);
	    doLog("tornadoCdiTable = " + tornadoCdiTable);
	    doLog("wingdesCdiTable = " + wingdesCdiTable);
	    doLog("tornadoMatUrl = " + tornadoMatUrl);
	    doLog("isSymmetric = " + isSymmetric);
	    doLog("machAltSpecificExcessPowerUrl = " + machAltSpecificExcessPowerUrl);
	    
	    // input files in the scratch directory
	    File awaveCd0TableFile = new File(scratchDir, "awaveCd0.txt");
	    File frictionCd0TableFile = new File(scratchDir, "frictionCd0.txt");
	    File tornadoCdiTableFile = new File(scratchDir, "tornadoCdi.txt");
	    File wingdesCdiTableFile = new File(scratchDir, "wingdesCdi.txt");
	    File tornadoMatFile = new File(scratchDir, "tornado.mat");
	    File engineCsvFile = new File(scratchDir, "engineCsv.txt");
	    File machAltSpecificExcessPowerFile = new File(scratchDir, "machAltSep.txt");
	    
	    // write table to file
	    awaveCd0Table.setOutDelimiter(",");
	    awaveCd0Table.writeToFile(awaveCd0TableFile);
	    frictionCd0Table.setOutDelimiter(",");
	    frictionCd0Table.writeToFile(frictionCd0TableFile);
	    tornadoCdiTable.setOutDelimiter(",");
	    tornadoCdiTable.writeToFile(tornadoCdiTableFile);
	    wingdesCdiTable.setOutDelimiter(",");
	    wingdesCdiTable.writeToFile(wingdesCdiTableFile);
	    engineCsvTable.setOutDelimiter(",");
	    engineCsvTable.writeToFile(engineCsvFile);
	    
	    // download the tornado .mat file and the optional specific excess power file to local files
	    GenericUtil.download(tornadoMatUrl, tornadoMatFile);
	    // Optional input. When absent, its command argument becomes the literal NULL.
	    if (machAltSpecificExcessPowerUrl != null)
		GenericUtil.download(machAltSpecificExcessPowerUrl, machAltSpecificExcessPowerFile);
	    
	    // pass file name local to working directory of each local file as input to a matlab call
	    String command =
		matlabExe + " " + initialWeight + " " + emptyWeight + " " + mach + " " +
		awaveCd0TableFile.getName() + " " + frictionCd0TableFile.getName() + " " + 
		tornadoCdiTableFile.getName() + " " + wingdesCdiTableFile.getName() + " " + 
		tornadoMatFile.getName() + " " + engineCsvFile.getName() + " " + 
		optRangeAlt.getWeightMethod() + " " + mstcGeomLogFile.getName() + " " + 
		(optRangeAlt.isSymmetric() ? 1 : 0) + " " + (weights.doRaymerWeights() ? weightsFile.getName() + " " : "NULL ") +
		(machAltSpecificExcessPowerUrl != null ? machAltSpecificExcessPowerFile.getName() : "NULL");
	    
	    doLog("command = " + command);
	    doLog("machAltSpecificExcessPowerFile.getName() = " + machAltSpecificExcessPowerFile.getName());
	    
	    Vector<String> scriptVect = GenericUtil.getScriptToRunCompiledMatlabExec(command,
	    		    scratchDir, 
			    mcrHome, mcrEnv);
	    
	    // 0 means wait without limit. The slurm path does not receive this value.
	    long commandTimeout = 0;

	    
	    File localLogFile = new File(scratchDir, "log.txt");
	    File scriptFile = new File(scratchDir, "fileBasedScript.sh");
	    
	    // run matlab system call
	    runSystemCall(command, scriptVect, commandTimeout, localLogFile, scriptFile, scratchDir);
	    
	    // get rangeAlt.txt file in matlab working dir
	    File rangeAltFile = new File(scratchDir, "rangeAlt.txt");
	    // rangeAlt.txt is the only output whose absence fails the request. The other outputs below
	    // are optional.
	    if (!rangeAltFile.exists()) {
		String msg = "***error: rangeAlt.txt file does not exist!";
		logger.severe(msg);
		throw new ServiceException(msg);
	    }
	    
	    // read rangeAlt file
	    Vector<String> rangeAlt = GenericUtil.getFileContents(rangeAltFile);
	    optRangeAlt.setRange(new Double(rangeAlt.get(0)));
	    optRangeAlt.setAltitude(new Double(rangeAlt.get(1)));
	    doLog("range = " + optRangeAlt.getRange());
	    doLog("altitude = " + optRangeAlt.getAltitude());
	    
	    // get adjusted design mass txt if it exists
	    File designMassFile = new File(scratchDir, "designMassAdjusted.txt");
	    // When the exec writes no such file, the object keeps whatever design mass it already
	    // held. The same holds for the scale factor below.
	    if (designMassFile.exists()) {
		Vector<String> designMassVect = GenericUtil.getFileContents(designMassFile);
		optRangeAlt.setDesignMassAdjusted(new Double(designMassVect.get(0)));
		doLog("design mass adj. = " + optRangeAlt.getDesignMassAdjusted());
	    }
	    
	    // get engine scale factor txt if it exists
	    File engineSfFile = new File(scratchDir, "scaleFactor.txt");
	    if (engineSfFile.exists()) {
		Vector<String> engineSfVect = GenericUtil.getFileContents(engineSfFile);
		optRangeAlt.setEngineScaleFactor(new Double(engineSfVect.get(0)));
	    }
	    
	    // get pre scale factor optimization matlab performance object
	    URL preSfPerfObjUrl = getUrl("matlabPerformanceObjectPreSFopt.mat", scratchDir);
	    if (preSfPerfObjUrl != null)
		optRangeAlt.setMatlabPerformanceObjectPreSfFile(preSfPerfObjUrl);
	    
	    // get final sized matlab performance object
	    URL perfObjUrl = getUrl("matlabPerformanceObject.mat", scratchDir);
	    if (perfObjUrl != null)
		optRangeAlt.setMatlabPerformanceObjectFile(perfObjUrl);
	    
	    // get design masses
	    URL designMassesUrl = getUrl("DesignMasses.mat", scratchDir);
	    if (designMassesUrl != null)
		optRangeAlt.setMatlabDesignMassesFile(designMassesUrl);
	    
	    // get flight envelope data
	    URL flightEnvPerfUrl = getUrl("FlightEnvelopePerformance.mat", scratchDir);
	    if (flightEnvPerfUrl != null)
		optRangeAlt.setMatlabFlightEnvPerfFile(flightEnvPerfUrl);
	    
	    
	    // put result in output context
	    Contexts.putOutValue(context, optimalRangeAltitudeObjectContextPath, 
		    optRangeAlt, 
		    optimalRangeAltitudeObjectDataType);
	}
	catch (Exception e) {
	    // Every failure, including the ServiceExceptions thrown above, is rewrapped with this
	    // provider's name and method.
	    logger.severe(e.toString());
	    e.printStackTrace();
	    throw new ServiceException(e.toString(), e, getName(), "doOptRangeAltAnalysis");
	}
    }
    
    @Override
    public sorcer.service.Context getOptimalRangeAndAltitude(sorcer.service.Context context) throws RemoteException 
    {
	// Every return path below must stop the thread monitor and record the elapsed time. Integer
	// division keeps whole seconds, so 2999 ms counts as 2.
	long startTime = System.currentTimeMillis();
	// start thread monitoring for this request and get its id
	String serviceIdString = doThreadMonitor(null); 
	
	// The request id from the thread monitor goes into the scratch directory prefix.
	File scratchDir = getScratchDir(context, "mstcperf_" + serviceIdString + "_"); 
	
	doLog("scratchDir = " + scratchDir);
	doLog("context = " + context);
	
	// Errors go back to the caller through context.reportException, not as thrown exceptions, so
	// callers must inspect the returned context.
	boolean performedAtLeastOneAnalysis = false;
	
	try {
	    if (Contexts.hasMarkedValue(context, optimalRangeAltitudeObjectDataType)) {
		doLog("calling doOptRangeAltAnalysis()...");
		doOptRangeAltAnalysis(context, scratchDir);
		performedAtLeastOneAnalysis = true;
		doLog("done calling doOptRangeAltAnalysis().");
	    }
	
	} catch (Exception e) {
	    doThreadMonitor(serviceIdString); // stop counting threads as done
	    doTimeKeeping(((System.currentTimeMillis()-startTime)/1000)); // increment the time spent keeping this method executing
	
	    logger.severe(e.toString());
	    e.printStackTrace();
	    
	    context.reportException(new ServiceException(e.toString(), e));
	    
	    return context;
	}
	
	// A context without a marked optimalRangeAndAltitude object is reported as an error, not
	// returned silently.
	if (!performedAtLeastOneAnalysis) {
	    doThreadMonitor(serviceIdString); // stop counting threads as done
	    doTimeKeeping(((System.currentTimeMillis()-startTime)/1000)); // increment the time spent keeping this method executing
	    
	    String msg = "***error: no data types in context to operate on!";
	    logger.severe(msg);
	    context.reportException(new ServiceException(msg));
	    return context;
	}
	
        doThreadMonitor(serviceIdString); // stop counting threads as done
        doTimeKeeping(((System.currentTimeMillis()-startTime)/1000)); // increment the time spent keeping this method executing

        return context;
    }
    
    /**
     * Executes a system call.
     * 
     * @param command command to run
     * @param commandTimeout amount of time to wait before killing script (0 is infinity)
     * @param localLogFile place to store command output log
     * @param scriptFile place to save the command script
     * @throws Exception
     */
    private int runSystemCall(String command, 
	    Vector<String> scriptVect, 
	    long commandTimeout, 
	    File localLogFile,  
	    File scriptFile,
	    File scratchDir) throws Exception 
    {
                
                // When this returns at all it returns 0, because any non-zero status throws below.
                int exitStatus = 1;
		
		doLog("\ncommand = " + command + "\n" +
		      "commandTimeout (0 is infinity) = " + commandTimeout + "\n" +
		      "logFilename = " + localLogFile);

		// provider.mstcperf.executevia equal to slurm, in any case, submits through slurm, which
		// is given neither the log file nor the timeout. Any other value, or none, runs the script
		// locally.
		if (getProperty("provider.mstcperf.executevia", 
			        "systemCall").equalsIgnoreCase("slurm")) {
		  exitStatus = GenericUtil.runShellScriptViaSlurm2("MstcPerf", scriptFile, scriptVect);
		  doLog("\nfinished executing script via slurm...exitValue = " + exitStatus);  
		}
		else {
		exitStatus = GenericUtil.runShellScript(scriptFile, scriptVect, localLogFile, commandTimeout);
		doLog("\nfinished executing script via systemCall...exitValue = " + exitStatus);
		}
		if (exitStatus != 0) {
		    throw new ServiceException("*** error: command exited with non-zero status:" +
			    "\n\tcheck log file at " + getScratchURL(localLogFile) +
			    "\n\tscratchDir = " + scratchDir +
			    "\n\texitValue = " + exitStatus, null, getName(), "getOptimalRangeAndAltitude");
		}
		
		return exitStatus;
    }
    
    /**
     * Log msg to using the default {@link Logger} at info level.
     * 
     * @param msg log text
     */
    private void doLog(String msg) {
	logger.info(this.getClass().getName() + ": " + "\n" + msg + "\n");
    }
    
    /**
     * Check for the existence of various inputs that must be in the context at startup.
     * 
     * @param context
     * @param scratchDir
     * @throws ServiceException
     */
    private void checkContextForInput(sorcer.service.Context context, File scratchDir) throws Exception {
	// All three marked inputs are required. Each missing one is logged, printed to stdout and
	// thrown as a ServiceException.
	if (!Contexts.hasMarkedValue(context, mstcGeomLogFileUrlDataType)) {
	    String msg = "*** error in mstcperf provider: cannot find mstcgeom log file url in context. " +
	    		 "\n\t context = " + context +
	    		 "\n\tscratchDir = " + scratchDir;
	    logger.severe(msg);
	    System.out.println(msg);
	    throw new ServiceException(msg);
	}
	if (!Contexts.hasMarkedValue(context, optimalRangeAltitudeObjectDataType)) {
	    String msg = "*** error in mstcperf provider: cannot find optimalRangeAndAltitude object in context. " +
	    		 "\n\t context = " + context +
	    		 "\n\tscratchDir = " + scratchDir;
	    logger.severe(msg);
	    System.out.println(msg);
	    throw new ServiceException(msg);
	}
	if (!Contexts.hasMarkedValue(context, avConfigWithWeightsDataType)) {
	    String msg = "*** error in mstcperf provider: cannot find avconfig with weights object in context. " +
	    		 "\n\t context = " + context +
	    		 "\n\tscratchDir = " + scratchDir;
	    logger.severe(msg);
	    System.out.println(msg);
	    throw new ServiceException(msg);
	}
    }
    
    /**
     * Returns null when the exec did not write the named file in scratchDir, otherwise the file's
     * scratch URL.
     */
    private URL getUrl(String matlabLocalBinary, File scratchDir) throws MalformedURLException {
	File f = new File(scratchDir, matlabLocalBinary);
	if (!f.exists())
	    return null;
	return getScratchURL(f);
    }

}
