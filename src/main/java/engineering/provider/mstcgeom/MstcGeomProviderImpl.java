/*
 * Runs a compiled MATLAB geometry executable as a service and returns its generated files as URLs
 * in the request context. On construction, providerInitCheck selects OS-specific executable, MCR
 * home, MCR environment and native library paths into static fields shared by every instance. It
 * then checks that each of these paths exists and is readable. Each doMstcGeomService call writes
 * or downloads the input into a fresh scratch directory and wraps the command in a shell script
 * via GenericUtil. It runs that script through Slurm or a local system call. On exit status 0 it
 * adds every expected output file that is present, through addToContext. Errors are reported into
 * the returned context rather than thrown.
 */
package engineering.provider.mstcgeom;

import com.sun.jini.start.LifeCycle;

import engineering.core.EngineeringConstants;
import engineering.provider.self.SelfInput;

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

public class MstcGeomProviderImpl extends ServiceProvider implements
		MstcGeomRemoteInterface, SorcerConstants, EngineeringConstants {

	/**
	 * Static and set only by providerInitCheck; every later service call builds its command line
	 * from these values.
	 */
	private static String matlabExe;

	private static String mcrHome;

	private static String mcrEnv;

	/**
	 * Derived from matlabExe rather than read from a property: its parent directory on Linux and
	 * Windows, four levels up on Mac.
	 */
	private static String nativeLibDir;

	/**
	 * Passed to runShellScript as extra kill commands; nothing in this class adds entries, so it
	 * stays empty.
	 */
	private static Vector<String> extraKillCommands = new Vector<String>();

	private static Logger logger = Logger
			.getLogger(MstcGeomProviderImpl.class.getName());

	/**
	 * Chooses one platform branch, sets all four static paths, logs them, and only then checks
	 * each path, so the checks always see the chosen branch's values.
	 */
	private void providerInitCheck() throws IOException {
		doLog("executing providerInitCheck() in mstcgeom provider...");
		if (GenericUtil.isLinux()) {
			doLog("detected linux operating system, using linux execs...");
			matlabExe = getProperty("provider.matlab.exec.linux64").trim();
			mcrHome = getProperty("provider.matlab.mcr.linux64").trim();
			mcrEnv = getProperty("provider.matlab.mcr.linux64.env").trim();
			nativeLibDir = new File(matlabExe).getParentFile().getAbsolutePath();
		}

		else if (GenericUtil.isMac()) {
			doLog("detected mac operating system, using mac execs...");

			matlabExe = getProperty("provider.matlab.exec.mac64").trim();
			mcrHome = getProperty("provider.matlab.mcr.mac64").trim();
			mcrEnv = getProperty("provider.matlab.mcr.mac64.env").trim();
			// Example: matlabExe /a/b/c/d/e/exe gives parents /a/b/c/d/e, /a/b/c/d, /a/b/c and
			// finally /a/b as nativeLibDir.
			nativeLibDir = new File(matlabExe).getParentFile().getParentFile()
					.getParentFile().getParentFile().getAbsolutePath();

		}

		else if (GenericUtil.isWindows()) {

			// The Boolean(String) constructor yields true only for "true" in any letter case; a
			// missing property defaults to "false".
			boolean useWin32Always = new Boolean(getProperty(
					"provider.matlab.forcewin32", "false").trim());
			doLog("property 'provider.matlab.usewin32' = " + useWin32Always);
			if (useWin32Always) {
				doLog("using win32 binaries regardless of actual win platform.");
			}

			if (GenericUtil.isWindows32() || useWin32Always) {

				doLog("using win32 execs...");
				// Windows paths are changed from backslashes to forward slashes before use in the
				// command line and script.
				matlabExe = getProperty("provider.matlab.exec.win32").trim()
						.replace("\\", "/");
				mcrHome = getProperty("provider.matlab.mcr.win32").trim()
						.replace("\\", "/");
				mcrEnv = getProperty("provider.matlab.mcr.win32.env").trim()
						.replace("\\", "/");
				nativeLibDir = new File(matlabExe).getParentFile()
						.getAbsolutePath().replace("\\", "/");

				// A failure to read CYGWIN_HOME is treated as the variable being unset and ends
				// the JVM with status 1.
				try {
					doLog("cygwinHome = "
							+ GenericUtil.getEnvVar("CYGWIN_HOME"));
				} catch (Exception e) {
					System.out
							.println("The environment variable CYGWIN_HOME was not set.");
					System.exit(1);
				}

			} else if (GenericUtil.isWindows64()) {

				doLog("using win64 execs...");
				matlabExe = getProperty("provider.matlab.exec.win64").trim()
						.replace("\\", "/");
				mcrHome = getProperty("provider.matlab.mcr.win64").trim()
						.replace("\\", "/");
				mcrEnv = getProperty("provider.matlab.mcr.win64.env").trim()
						.replace("\\", "/");
				nativeLibDir = new File(matlabExe).getParentFile()
						.getAbsolutePath().replace("\\", "/");

				try {
					doLog("cygwinHome = "
							+ GenericUtil.getEnvVar("CYGWIN_HOME"));
				} catch (Exception e) {
					System.out
							.println("The environment variable CYGWIN_HOME was not set.");
					System.exit(1);
				}

			}
		} else {
			String errorText = "***error: java property \"os.name\" is not Linux or Mac; provider requires Linux or Mac--end of story.";
			System.out.println(errorText);
			System.exit(1);
			throw new RuntimeException(errorText);

		}

		doLog("matlabExe = " + matlabExe + "\nmcrHome = " + mcrHome
				+ "\nmcrEnv = " + mcrEnv + "\nnativeLibDir = " + nativeLibDir);

		GenericUtil.checkFileExistsAndIsReadable(new File(matlabExe), this);
		GenericUtil.checkFileExistsAndIsReadable(new File(mcrHome), this);
		GenericUtil.checkFileExistsAndIsReadable(new File(mcrEnv), this);
		GenericUtil.checkFileExistsAndIsReadable(new File(nativeLibDir), this);

		doLog("DONE executing providerInitCheck() in mstcgeom provider.");
	}

	/**
	 * Every constructor runs the ServiceProvider constructor first and then providerInitCheck, so
	 * the static paths are set before any service call.
	 */
	public MstcGeomProviderImpl() throws Exception {
		super();
		providerInitCheck();
	}

	public MstcGeomProviderImpl(String propFile) throws Exception {
		super(propFile);
		providerInitCheck();
	}

	public MstcGeomProviderImpl(String[] args, LifeCycle lifeCycle)
			throws Exception {
		super(args, lifeCycle);
		providerInitCheck();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see engineering.provider.mstcgeom.MstcGeomInterface#doMstcGeomService
	 * (sorcer.service.Context)
	 * 
	 */
	@Override
	public sorcer.service.Context<?> doMstcGeomService(sorcer.service.Context<?> context)
			throws RemoteException {

		// Start time feeds doTimeKeeping on each of the three return paths: bad exit status,
		// caught exception and success.
		long startTime = System.currentTimeMillis();

		// START THREAD MONITOR
		String serviceIdString = doThreadMonitor(null);

		// The service id from the thread monitor makes the directory name unique per call.
		File scratchDir = getScratchDir(context, "mstcGeom_" + serviceIdString
				+ "_");
		// File.delete only removes a file or an empty directory, so mkdirs then guarantees the
		// directory exists.
		scratchDir.delete();
		scratchDir.mkdirs();
		
		// Starts as null so the catch block can still print it if getScratchURL fails.
		URL scratchUrl = null;

		doLog("\n*** starting mstcgeom provider ***\nscratchDir = " + scratchDir
				+ "\ncontext = " + context.toString());

		try {

			// first get scratch stuff and prepare task input

			scratchUrl = getScratchURL(scratchDir);

			File localInputFile = new File(scratchDir, "inputFile.txt");

			// An input object takes precedence over an input URL; with neither, the
			// RemoteException below is caught by this method's own catch and reported into the
			// context.
			if (Contexts.hasMarkedValue(context, inputDataType)) {

				doLog("using mstcgeom input object from context...");
				MstcGeomInputGeneratorInterface geomIn = (MstcGeomInputGeneratorInterface) Contexts
						.getMarkedValue(context, inputDataType);
				geomIn.writeGeomInputFile(localInputFile);
			}

			else if (Contexts.hasMarkedValue(context,
					inputFileUrlDataType)) {

				doLog("using mstcgeom input url from context...");
				URL inputURL = (URL) Contexts.getMarkedValue(context,
						inputFileUrlDataType);
				doLog("inputURL = " + inputURL);
				GenericUtil.download(inputURL, localInputFile);

			} else {
				throw new RemoteException(
						"***error: no input found in context: " + context);
			}

			doLog("\nlocalInputFile = " + localInputFile);

			// The input path is quoted so a scratch path containing spaces stays one argument.
			String commandLine = matlabExe + " \"" + localInputFile + "\" 2 1 "
					+ nativeLibDir;

			String logFilename = "mstcGeomProviderSysCallLog.txt";

			File logFile = new File(scratchDir, logFilename);

			URL logFileUrl = getScratchURL(logFile);

			String logCtxPath = "out/value/mstcgeom/log";

			// Zero is logged as no timeout; it stays zero when the context has no timeout value.
			long commandTimeout = 0;

			// The value must be an Integer number of seconds; another type makes the cast fail and
			// lands in the catch. Example: 90 becomes 90000 ms.
			if (Contexts.hasMarkedValue(context, "dnt|engineering|timeout|sec")) {

				//in sec.
				commandTimeout = (Integer) Contexts.getMarkedValue(context,
						"dnt|engineering|timeout|sec");

				// in millisec
				commandTimeout = Math.round(commandTimeout * 1000L);

			}

			doLog("\ncommandLine = " + commandLine + "\ncommandTimeout (0 is infinity) = "
					+ commandTimeout + "\nlogFilename = " + logFilename
					+ "\nlogCtxPath = " + logCtxPath);

			// The returned lines form the script that sets up the MCR environment and runs
			// commandLine inside scratchDir.
			Vector<String> scriptVect = GenericUtil.getScriptToRunCompiledMatlabExec(
					commandLine, scratchDir, mcrHome, mcrEnv);

			// now execute

			File scriptFile = new File(scratchDir, "fileBasedScript.sh");
			
			// Defaults to a failure code in case neither runner assigns a value.
			int exitValue = 1;//default error

			// "slurm" in any letter case selects the Slurm runner; any other value, including the
			// default "systemCall", runs the script locally.
			if (getProperty("provider.mstcgeom.executevia", "systemCall")
					.equalsIgnoreCase("slurm")) {

				exitValue = GenericUtil.runShellScriptViaSlurm3(
						"MstcGeom", scriptFile, scriptVect, logFile,
						commandTimeout);
				
				doLog("\nfinished executing script via slurm...exitValue = "
						+ exitValue);

			} else {

				exitValue = GenericUtil.runShellScript(scriptFile, scriptVect, logFile,
						commandTimeout, false, true, true, extraKillCommands);
				doLog("\nfinished executing script via systemCall...exitValue = "
						+ exitValue);
			}
			
			// On a non-zero status, outputs are not collected. The error goes into the context,
			// monitoring stops, elapsed time is recorded, and the context is returned.
			if (exitValue != 0)
			{
				ServiceException e = new ServiceException("*** error: mstcgeom system call command exited with non-zero status:"
						+ "\n\tcheck log file at " + logFileUrl
						+ "\n\tscratchDir = " + scratchDir
						+ "\n\tscratchUrl = " + scratchUrl
						+ "\n\texitValue = " + exitValue, null,
						"MstcGeom Provider", "doMstcGeomService");
				context.reportException(e.getMessage(), e);
				logger.severe(e.toString());
				e.printStackTrace();
				doThreadMonitor(serviceIdString);
				// Integer division yields whole seconds, e.g. 2500 ms records 2.
				doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);
				return context;
			}
				
			//DONE EXECUTING, NOW PUT OUTPUTS INTO CONTEXT, expected outputs that are not present are skipped...
			
			String subDir = "./SorcerDir/";
			// Relative names resolve under scratchDir when addToContext builds new
			// File(scratchDir, filename).
			String subDirAero2s = "./SorcerDir/aero2s/";
			String subDirWingDes = "./SorcerDir/wingdes/";

			// ASTROS Freq
			addToContext(context, scratchDir, subDir
							+ "astrosfreq.bdf",
					"out/value/mstcgeom/astros/freq",
					engineeringastrosfreq);
			
			// ASTROS Flutter
			addToContext(context, scratchDir, subDir
							+ "astrosflutter.bdf",
					"out/value/mstcgeom/astros/flutter",
					engineeringastrosflutter);
			
			// ASTROS Trim
			addToContext(context, scratchDir, subDir + "astrostrim.bdf",
					astrosTrimContextPath,
					engineeringastrostrim);
			
			// ASTROS TrimDes
			
			addToContext(context, scratchDir, subDir
							+ "astrostrimdes.bdf",
					astrosTrimDesContextPath,
					engineeringastrostrimdes);
			
			// ASTROS DESIGN FILE
			
			addToContext(context, scratchDir, subDir + "astrosdesign.bdf",
					"out/value/mstcgeom/astros/design",
					engineeringastrosdesign);

			//NASTRAN FREQ
			addToContext(context, scratchDir, subDir
							+ "nastranfreq.bdf",
					nastranFreqContextPath,
					engineeringnastrantextfreq);
			
			//NASTRAN FLUTTER
			addToContext(context, scratchDir, subDir
							+ "nastranflutter.bdf",
					nastranFlutterContextPath,
					engineeringnastrantextflutter);
			

			//NASTRAN FLUTDES
			addToContext(context, scratchDir, subDir
							+ "nastranflutdes.bdf",
					"out/value/mstcgeom/nastran/flutdes",
					engineeringnastrantextflutdes);
			
			//NASTRAN TRIMDES
			addToContext(context, scratchDir, subDir
							+ "nastrantrimdes.bdf",
					nastranTrimDesContextPath,
					engineeringnastrantexttrimdes);
			
			//NASTRAN TRIMSTRESSDES
			addToContext(context, scratchDir, subDir
							+ "nastrantrimstressdes.bdf",
					nastranTrimStressDesContextPath,
					engineeringnastrantexttrimstressdes);
			
			//NASTRAN FLUTTRIMSTRESSDES
			addToContext(context, scratchDir, subDir
							+ "nastran_flut_trim_stress_des.bdf",
					nastranFlutTrimStressDesContextPath,
					engineeringnastrantextfluttrimstressdes);
			
			//NASTRAN NO-PROPERTY TRIM
			addToContext(context, scratchDir, subDir
							+ "nopropertynastrantrim.bdf",
					"out/value/mstcgeom/nastran/nopropertytrim",
					engineeringnastrantextnoproptrim);
			
			//NASTRAN DESIGN
			addToContext(context, scratchDir, subDir
							+ "nastrandesign.bdf",
					"out/value/mstcgeom/nastran/design",
					engineeringnastrantextdesign);
			
			//NASTRAN FLUTTRIMDES
			addToContext(context, scratchDir, subDir
							+ "nastranfluttrimdes.bdf",
					"out/value/mstcgeom/nastran/fluttrimdes",
					engineeringnastrantextfluttrimdes);
			
			//NASTRAN TRIM
			addToContext(context, scratchDir, subDir
							+ "nastrantrim.bdf",
					nastranTrimContextPath,
					engineeringnastrantexttrim);
			
			//FRICTION
			
			addToContext(context, scratchDir, subDir
							+ "mason_cd0.inp",
					frictionContextPath,
					engineeringFrictionMainInputTxt);
			
			//self
			

			addToContext(context, scratchDir, subDir
							+ "Self_Wing_1.in",
					selfContextPath,
					engineeringSelfInputFile);
			
			//self obj
			File selfInputFile = new File(scratchDir, subDir
							+ "Self_Wing_1.in");
			
			// A SelfInput object is built only when the self input file is readable. Its
			// selfData.mat URL is set without checking that the file exists.
			if (selfInputFile.canRead()) {
			
				SelfInput selfInput = new SelfInput(selfInputFile);

				selfInput.setMstcGeomSelfDataMatUrl(getScratchURL(new File(
						scratchDir, subDir + "selfData.mat")));
				Contexts.putInValue(context, selfInputObjectContextPath, selfInput,
								engineeringSelfInputObj);
				
			}
			
			//tornado
			addToContext(context, scratchDir, subDir
							+ "TornadoInputs.mat",
					tornadoContextPath,
					engineeringTornadoInputFile);
			
			//aero2s
			
			addToContext(context, scratchDir, subDirAero2s + "aero2s.inp",
					aero2sContextPath,
					engineeringAero2sInputDT);
			
			// awave
			
			addToContext(context, scratchDir, subDir
							+ "wd.inp",
					awaveContextPath,
					engineeringAwaveInputDT);
			
			// wingdes
			
			
			addToContext(context, scratchDir, subDirWingDes + "wingdes.inp",
					wingDesContextPath,
					engineeringWingDesInputDT);
			
			// MACH ALT

			addToContext(context, scratchDir, subDir
							+ "MachAltitudeSummary.txt",
							machAltSumContextPath,
							engineeringMachAltSumFileDT);

			

			// add log file to context
			doLog("\nadding log file url to context: " + logFileUrl + "\n"
					+ " in path " + "out/value");
			// Unlike the outputs, the log URL is stored unconditionally, even when the script
			// wrote no log.
			Contexts.putOutValue(context,
					"out/value/LOG", logFileUrl, logFileDataType);

			// add outputs to context
			
			
			
			
			//add MstcGeomOutputFigure
			doLog("\nadding jpg url to context: " + logFileUrl + "\n"
					+ " in path " + "out/value");
			// The log message above prints logFileUrl, not the figure URL.
			addToContext(context, scratchDir, subDir
							+ "SorcerFig.jpg",
					mstcGeomFigureUrlContextPath,
					engineeringMstcGeomOutputFigureUrlDataType);

			//mstcGeomRunLogFileContextPath
			
			addToContext(context, scratchDir, subDir
					+ "mstcgeomLog.txt",
					mstcGeomRunLogFileContextPath,
					engineeringMstcgeomRunLogDataType);
			
			//matlab objs
			addToContext(context, scratchDir, subDir
					+ "MstcGeomObjs.mat",
					mstcGeomObjFileContextPath,
					engineeringMstcgeomObjsDT);




		}

		catch (Exception e) {  ServiceException se = new
		ServiceException( "*** error: mstcgeom provider caught exception = " +
		e.toString() + "\n\tscratchDir = " + scratchDir + "\n\tscratchUrl = " +
		scratchUrl, e, "MstcGeom Provider", "doMstcGeomService");
		// Any failure in the try block, including input, cast, runner and context errors, ends
		// here; the exception is reported into the context and the context is returned instead of
		// being thrown.
		doThreadMonitor(serviceIdString);
		doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);
		logger.severe(e.toString());
		e.printStackTrace();
		context.reportException(se.getMessage(), e);
		return context; }

		// Reached only on status 0 with no exception; the context then holds every output that was
		// found.
		doLog("\ncontext = \n" + context);
		doThreadMonitor(serviceIdString);
		doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);
		return context;
	}

	/**
	 * Missing or unreadable outputs are skipped with a warning, so the context gets only the files
	 * the run actually produced. Because canRead already passed, checkFileAndThrowExceptions fails
	 * only if the file disappears in between.
	 */
	private void addToContext(sorcer.service.Context<?> context, File scratchDir,
			String filename, String contextPath, String dataFormat)
			throws RemoteException, MalformedURLException, ContextException {

		File outputFile = new File(scratchDir, filename);

		if (!outputFile.canRead()) {
			doLog("*** warn: attempted to add:\n" + outputFile.getAbsolutePath()
					+ "\nto context, but it doesn't exist, skipping.");
			return;
		}

		checkFileAndThrowExceptions(outputFile, scratchDir);

		URL outputUrl = getScratchURL(outputFile);

		doLog("\nadding output url to context: " + outputUrl
				+ " in path \n" + contextPath + ".");

		Contexts.putOutValue(context, contextPath,
				outputUrl, dataFormat);
	}

	/**
	 * Throws RemoteException if the file is missing or unreadable; callers that reach it have
	 * already checked readability.
	 */
	private void checkFileAndThrowExceptions(File file, File scratchDir)
			throws RemoteException {

		if (!file.exists()) {
			throw new RemoteException("*** error: cannot read output file: "
					+ file + " in " + scratchDir + ", nuts.");
		}
		if (!file.canRead()) {

			throw new RemoteException("*** error: expected to find output file: "
					+ file + " in " + scratchDir
					+ ", but did not, nuts.");
		}

	}

	/**
	 * Every message is logged at INFO with the runtime class name as a prefix.
	 */
	private void doLog(String msg) {
		logger.info(
				this.getClass().getName() + ": \n" + msg + "\n");
	}

}
