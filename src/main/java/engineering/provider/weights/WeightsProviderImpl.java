/*
 * Exposes a remote service that runs a compiled Matlab Raymer weights program on the weights
 * object carried in a service context. Construction calls providerInitCheck, which reads
 * OS-specific executable and runtime paths from provider properties into static fields and checks
 * that those files exist. executeRaymerWeights creates a per-request scratch directory and, when
 * the context holds a marked weights object, calls doRaymerWeights. That method writes the
 * object's named values to input.txt, runs a generated script through runSystemCall, and reads
 * output.txt back into the object. Failures are reported into the context, and the context is
 * returned rather than an exception thrown.
 */
package engineering.provider.weights;

import com.sun.jini.start.LifeCycle;

import engineering.core.EngineeringConstants;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.context.Contexts;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.Context;
import sorcer.service.ServiceException;
import sorcer.util.GenericUtil;

/**
 * This class is a Weights service provider--it runs the Raymer weights calculation
 * via a compiled Matlab executable.
 *
 */
public class WeightsProviderImpl extends ServiceProvider implements WeightsRemoteInterface, EngineeringConstants {

	// variables
	private static Logger logger = Logger.getLogger(WeightsProviderImpl.class.getName());
    
    /**
     * Static, so every instance in the JVM shares the paths last read by providerInitCheck;
     * doRaymerWeights puts matlabExe into the command and passes mcrHome and mcrEnv to the script
     * builder.
     */
    private static String matlabExe, mcrHome, mcrEnv;
    
    /**
     * Set true only after all three path checks in providerInitCheck have returned; the first two
     * constructors throw if it is still false.
     */
    private boolean initWasSuccessful = false;
    
	/*-----------------------------------------------------------------------------
	 * Constructors  
	 -----------------------------------------------------------------------------*/
	
	// constructor used when started with arguments and a life cycle
	public WeightsProviderImpl(String args[], LifeCycle lifeCycle) throws Exception {
		super(args, lifeCycle);
		
		providerInitCheck();
	
        if (initWasSuccessful == false) {
            throw new RuntimeException("***problem with initialization;check provider properties and make sure all props are there.");
        }	
		
	}
	
	// default constructor
	public WeightsProviderImpl() throws Exception {
		super();
		
		providerInitCheck();
	
        if (initWasSuccessful == false) {
            throw new RuntimeException("***problem with initialization;check provider properties and make sure all props are there.");
        }	
		
	}
	
	// create a provider telling it what properties file to use
	public WeightsProviderImpl(String propFile) throws Exception {
		super(propFile);
		
		providerInitCheck();
		
	
	}
	
	/*-----------------------------------------------------------------------------
	 * Methods  
	 -----------------------------------------------------------------------------*/
	
	/**
	 * Check properties
	 * 
	 * @throws IOException 
	 */
	private void providerInitCheck() throws IOException {
		
		
		doLog("executing providerInitCheck() in Weights provider...");
		
		// Branches are tried in the order Linux, Mac, 32-bit Windows, 64-bit Windows, and each
		// reads its own three property keys; calling trim() means a key for which getProperty
		// returns null fails with a NullPointerException.
		if (GenericUtil.isLinux()) {
			doLog("detected linux operating system, using linux execs, getting props...");
			
			matlabExe 	= getProperty("provider.matlab.exec.linux64").trim();
			mcrHome 	= getProperty("provider.matlab.mcr.linux64").trim();
			mcrEnv 		= getProperty("provider.matlab.mcr.linux64.env").trim();
			
			doLog("DONE getting props.");
			
		} else if (GenericUtil.isMac()) {
			doLog("detected mac operating system, using mac execs, getting props...");
			
			matlabExe 	= getProperty("provider.matlab.exec.mac64").trim();
			mcrHome 	= getProperty("provider.matlab.mcr.mac64").trim();
			mcrEnv 		= getProperty("provider.matlab.mcr.mac64.env").trim();
			
			doLog("DONE getting props.");
			
		} else if (GenericUtil.isWindows32()) {
			doLog("detected win32 operating system, using win32 execs, getting props...");
			
			// Backslashes become forward slashes, so a value like C:\mcr\bin turns into
			// C:/mcr/bin.
			matlabExe 	= getProperty("provider.matlab.exec.win32").trim().replace("\\", "/");
			mcrHome 	= getProperty("provider.matlab.mcr.win32").trim().replace("\\", "/");
			mcrEnv 	= getProperty("provider.matlab.mcr.win32.env").trim().replace("\\", "/");
			
			doLog("DONE getting props.");

			// If reading CYGWIN_HOME throws, the whole JVM exits with status 1, not just this
			// provider.
			try {
				doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
			} catch (Exception e) {
				System.out.println("The environment variable CYGWIN_HOME was not set.");
				System.exit(1);
			}
			
			
		} else if (GenericUtil.isWindows64()) {
			doLog("detected win64 operating system, using win64 execs, getting props...");
			
			matlabExe 	= getProperty("provider.matlab.exec.win64").trim().replace("\\", "/");
			mcrHome 	= getProperty("provider.matlab.mcr.win64").trim().replace("\\", "/");
			mcrEnv 	= getProperty("provider.matlab.mcr.win64.env").trim().replace("\\", "/");
			
			doLog("DONE getting props.");

			try {
				doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
			} catch (Exception e) {
				System.out.println("The environment variable CYGWIN_HOME was not set.");
				System.exit(1);
			}
			
			
		} else {
			String errorText = "***error: java property \"os.name\" is not Linux or Mac; provider requires Linux or Mac--end of story.";
			System.out.println(errorText);
			// Any other operating system stops the JVM with status 1.
			System.exit(1);
			throw new RuntimeException(errorText);
		}
		
		
		
		doLog("matlabExe = " + matlabExe + "\nmcrHome = " + mcrHome + "\nmcrEnv = " + mcrEnv);
		
		// check that props are found and files exist.
		GenericUtil.checkFileExistsAndIsReadable(new File(matlabExe), this);
		// As with the matlabExe check above, an exception here propagates out before
		// initWasSuccessful is set.
		GenericUtil.checkFileExistsAndIsReadable(new File(mcrHome), this);
		GenericUtil.checkFileExistsAndIsReadable(new File(mcrEnv), this);

		doLog("DONE executing providerInitCheck() in Weights provider.");
		
		initWasSuccessful = true;
		
	}
	
	@SuppressWarnings("unchecked")
	private Context doRaymerWeights(
			Context context, // do not type this one
			File scratchDir, 
			String serviceIdString, 
			long startTime) throws RemoteException, MalformedURLException {


		// Computed up front; in this method it is used only in the missing-output error message.
		URL scratchUrl = getScratchURL(scratchDir);

		RaymerWeightsInterface raymerWeights = null;

		File regressObjFile = null;
		
		try {
			// get supplied object from context
			logger.info("trying to get raymer weights object from context: " + context);

			// If the marked value is not a RaymerWeightsInterface, the cast throws
			// ClassCastException, which the catch below reports into the context.
			raymerWeights = (RaymerWeightsInterface) Contexts.getMarkedValue(context, raymerWeightsObjDataType);

			// Lets the object opt out: when it returns false, the context goes back unchanged and
			// no input or output files are written.
			if (!raymerWeights.doRaymerWeights()) {
				logger.info("***warn: doRaymerWeigths() says false, so returing without  doing anything; check this object and make sure to override this method to retrun true if a raymer weights analysis is desired.; class to check: " + raymerWeights.getClass().getName());
				return context;
			}

			// The regression file is optional; when present it is saved into scratchDir as
			// regressObj.mat and its bare name is appended to the command below.
			if (Contexts.hasMarkedValue(context, raymerWeightsMatlabRegressionObjFileDataType)) {
				URL regressObjUrl = (URL) Contexts.getMarkedValue(context, raymerWeightsMatlabRegressionObjFileDataType);

				regressObjFile = new File(scratchDir, "regressObj.mat");

				GenericUtil.download(regressObjUrl, regressObjFile);

			}
			
			// write file with params and values seperated by a comma
			if (raymerWeights.getRaymerWeightNames() == null) {
				// A null name list is reported into the context as a ServiceException, and
				// processing stops before any input file is written.
				String msg = "***error: the raymer weights object in context returns null for getRaymerWeightsNames(); check this object's implementation: " + raymerWeights.getClass().getName();
				System.out.println(msg);
				logger.severe(msg);
				context.reportException(new ServiceException(msg));
				return context;
			}

			// construct input param file
			Double value = null;
			Vector<String> paramVect = new Vector<String>();
			// Each name becomes one line "name , value", so a weight n holding 3.0 gives "n , 3.0"
			// and a null value gives "n , null". A non-null value that is not a Double makes the
			// cast throw, and the outer catch reports it.
			for (String key : raymerWeights.getRaymerWeightNames()) {
				logger.info("key = " + key);
				value = (Double) raymerWeights.getRaymerWeight(key);
				logger.info("value = " + value);
				paramVect.add(key + " , " + value);
			}
			File inputFile = new File(scratchDir, "input.txt");
			GenericUtil.setFileContents(inputFile, paramVect);
			
			// get output file
			File outputFile = new File(scratchDir, "output.txt");
			// Built before the run so that it can go into the context once output.txt is confirmed
			// to exist.
			URL outputUrl = getScratchURL(outputFile);
			
			// Input and output are passed as full File paths, but the regression file only by
			// name; with no regression file the command ends in a trailing space.
			String command = matlabExe + " " + inputFile + " " + outputFile + " " + (regressObjFile == null ? "" : regressObjFile.getName());

			Vector<String> scriptVect = GenericUtil.getScriptToRunCompiledMatlabExec(command, scratchDir, mcrHome, mcrEnv);

			// Zero is passed as the timeout, which runSystemCall treats as infinite.
			long commandTimeout = 0;

			File localLogFile = new File(scratchDir, "log.txt");
			
			File scriptFile = new File(scratchDir, "fileBasedScript.sh");
			// Throws on a non-zero exit status, so reaching the next line means the script
			// reported success; output.txt can still be missing, which the following check
			// catches.
			runSystemCall(command, scriptVect, commandTimeout, localLogFile, scriptFile, scratchDir);

			if (!outputFile.exists()) {
				String msg = 
					 "***error: output file does not exist!" +
					"\n\tscratchDir = " + scratchDir +
					"\n\tscratchUrl = " + scratchUrl;
				ServiceException e =  new ServiceException(msg, null, "Weights Provider", "executeRaymerWeights");
				context.reportException(e);
				logger.severe(e.toString());
				e.printStackTrace();
				return context;
			}

			// add outputs to context
			Contexts.putOutValue(context, outputFileContextPath, outputUrl, weightsOutputUrlDataType);

			// read the computed weights back into the object
			Vector<String> output = GenericUtil.getFileContents(outputFile);
			
			// Each line is split on commas: "n, 4.5" sets weight n to 4.5, and any fields after
			// the second are ignored. A line with no comma, including an empty line, gives one
			// field and is skipped. A non-numeric second field throws NumberFormatException, and
			// lines before it have already been applied.
			for (String line : output) {
				logger.info("line = " + line);
				String sa[] = line.split(",");
				if (sa.length < 2) {
					logger.info("no value for " + sa[0].trim() + ", skipping...");
					continue;
				} else {
					logger.info("param = " + sa[0].trim());
					logger.info("value = " + new Double(sa[1].trim()));
					raymerWeights.setRaymerWeight(sa[0].trim(), new Double(sa[1].trim()));
				}
			}

			return context;

		} catch (Exception e) {
			e.printStackTrace();
			ServiceException e1 =  new ServiceException(e.getMessage(), null, "Weights Provider", "executeRaymerWeights");
			context.reportException(e1);
			logger.severe(e1.toString());
			e1.printStackTrace();
			return context;
		}

	}
	
	@Override
	public Context executeRaymerWeights(Context context) throws RemoteException {

		long startTime = System.currentTimeMillis();

		// Passing null yields the id, which is passed back to doThreadMonitor on both exit paths
		// below.
		String serviceIdString = doThreadMonitor(null);  // returns serviceId String

		// The scratch directory name is prefixed with weights_ followed by the id and an
		// underscore.
		File scratchDir = getScratchDir(context, "weights_" + serviceIdString + "_");
		doLog("scratchDir = " + scratchDir);
		doLog("context = " + context);

		try {

		
			// Without a marked weights object nothing runs, and the context is returned as
			// received.
			if (Contexts.hasMarkedValue(context, raymerWeightsObjDataType)) {
				doLog("calling doRaymerWeights()...");
				doRaymerWeights(context, scratchDir, serviceIdString, startTime);
				doLog("done calling doRaymerWeights().");
			} 

		} catch (Exception e) {
			ServiceException e1 =  new ServiceException(e.getMessage(), null, "Weights Provider", "executeRaymerWeights" );
			context.reportException( e1 );
			logger.severe(e1.toString());
			e1.printStackTrace();
			doThreadMonitor(serviceIdString);
			// Elapsed time is recorded in whole seconds by integer division, so 2500 ms records 2.
			doTimeKeeping((System.currentTimeMillis() - startTime) / 1000L);
			return context;
		}

		doThreadMonitor(serviceIdString);

		doTimeKeeping((System.currentTimeMillis() - startTime) / 1000L);

		return context;
	}



	/**
	 * This will run the passed in script either via slurm or via a system call
	 * 
	 * @param command
	 * @param scriptVect
	 * @param commandTimeout
	 *            - 0 is infinity
	 * @param localLogFile
	 * @param scriptFile
	 * @param scratchDir
	 * @return integer for exit status
	 * @throws ServiceException 
	 * @throws Exception
	 */
	private int runSystemCall(String command, Vector<String> scriptVect, long commandTimeout, File localLogFile, File scriptFile, File scratchDir) throws Exception {

		int exitStatus = 1;

		doLog("\ncommand = " + command + "\ncommandTimeout (0 is infinity) = " + commandTimeout + "\nlogFilename = " + localLogFile);


		// Only the value slurm, in any letter case, selects the Slurm path; a missing property
		// defaults to systemCall, and any other value also falls through to the system call.
		if (getProperty("provider.Weights.executevia", "systemCall").equalsIgnoreCase("slurm")) {
			// The Slurm path does not use localLogFile or commandTimeout; only the direct system
			// call receives them.
			exitStatus = GenericUtil.runShellScriptViaSlurm2("Weights", scriptFile, scriptVect);
			doLog("\nfinished executing script via slurm...exitValue = " + exitStatus);
			
		} else {  // default to system call
			exitStatus = GenericUtil.runShellScript(scriptFile, scriptVect, localLogFile, commandTimeout);
			doLog("\nfinished executing script via systemCall...exitValue = " + exitStatus);
		}


		// Any non-zero status throws, so this method only ever returns 0; the message points to
		// the log file's scratch URL.
		if (exitStatus != 0) {

			throw new ServiceException("*** error: command exited with non-zero status:" +
					"\n\tcheck log file at " + getScratchURL(localLogFile) +
					"\n\tscratchDir = " + scratchDir +
					"\n\texitValue = " + exitStatus);
		}

		return exitStatus;
	}



	/*-----------------------------------------------------------------------------
	 * Utility stuff  
	 -----------------------------------------------------------------------------*/

	private void doLog(String msg) {

		// Each message is prefixed with the runtime class name, so a subclass logs under its own
		// name.
		logger.info(this.getClass().getName() + ": \n" + msg + "\n");

	}



} // end class
