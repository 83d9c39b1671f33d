package engineering.provider.awave;

import com.sun.jini.start.LifeCycle;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.Context;
import sorcer.service.ContextException;
import sorcer.service.ExertionException;
import sorcer.util.GenericUtil;
import sorcer.vfe.FilterException;
import sorcer.vfe.util.Table;

/**
 * Runs AWAVE once per request in its own scratch directory, either through the native library or
 * through a generated shell script. Executable paths are resolved once, at construction.
 */
public class AwaveProviderImpl extends ServiceProvider implements AwaveRemoteInterface, SorcerConstants {
	// Logger
	private static Logger logger = Logger.getLogger(AwaveProviderImpl.class.getName());

	// binaries
	private static String awaveFortranExec;
	/**
	 * Set only on mac. When set, the file is sourced at the top of the generated script.
	 */
	private static String awaveFortranEnv = null;


	// provider initializer
	private void providerInitCheck() throws IOException {
		doLog("executing providerInitCheck() in awave provider...");
		// An OS that matches no branch exits the JVM with status 1.
		if (GenericUtil.isLinux()) {
			doLog("detected linux operating system, using linux execs...");
			// 'linux64'
			awaveFortranExec = getProperty("provider.exec.awave.linux64").trim();
		} else if (GenericUtil.isMac()) {
			doLog("detected mac operating system, using mac execs...");
			// 'mac64'
			awaveFortranExec = getProperty("provider.exec.awave.mac64").trim();

			awaveFortranEnv = getProperty("provider.exec.awave.env.mac64").trim();

		} else if (GenericUtil.isWindows32()) {
			doLog("detected win32 operating system, using win32 execs...");
			// 'win32'
			awaveFortranExec = getProperty("provider.exec.awave.win32").trim().replace("\\", "/");
			try {
				// The value is only logged. A failure reading CYGWIN_HOME ends the JVM with status
				// 1 instead of throwing to the caller.
				String cygwinHome = GenericUtil.getEnvVar("CYGWIN_HOME");
				doLog("cygwinHome = " + cygwinHome);
			} catch (Exception e) {
				System.out.println("The environment variable CYGWIN_HOME was not set.");
				System.exit(1);
			}
		} else if (GenericUtil.isWindows64()) {
			doLog("detected win64 operating system, using win64 execs...");
			// 'win64'
			awaveFortranExec = getProperty("provider.exec.awave.win64").trim().replace("\\", "/");

			try {
				String cygwinHome = GenericUtil.getEnvVar("CYGWIN_HOME");
				doLog("cygwinHome = " + cygwinHome);
			} catch (Exception e) {
				System.out.println("The environment variable CYGWIN_HOME was not set.");
				System.exit(1);
			}
		} else {
			String errorText = "***error: java property \"os.name\" is doesn't match known operating systems.";
			System.out.println(errorText);
			System.exit(1);
			throw new RuntimeException(errorText);
		}
		doLog("awaveFortranExec = " + awaveFortranExec + "\n" + "awaveFortranEnv (null is okay) = " + awaveFortranEnv);

		// check that the executable and environment files exist and are readable
		GenericUtil.checkFileExistsAndIsReadable(new File(awaveFortranExec), this);

		if( awaveFortranEnv != null ) {
			GenericUtil.checkFileExistsAndIsReadable(new File(awaveFortranEnv), this);
		}

		doLog("DONE executing providerInitCheck() in awave provider.");
	}

	/**
	 * providerInitCheck runs after super(...) because it reads provider properties through
	 * getProperty.
	 */
	public AwaveProviderImpl(String args[], LifeCycle lifeCycle) throws Exception {
		super(args, lifeCycle);
		providerInitCheck();
	}

	public AwaveProviderImpl(String propFile) throws Exception {
		super(propFile);
		providerInitCheck();
	}

	private void doLog(String msg) {
		logger.info(this.getClass().getName() + ": " + "\n" + msg + "\n");
	}

	public AwaveProviderImpl() throws Exception {
		providerInitCheck();
	}

	/**
	 * This is the main method of the Awave provider. The input file marked in the context is downloaded into a
	 * new scratch directory, then Awave is run either through JNA or as a shell script, and the outputs are
	 * added to the context.
	 *
	 * @param context The Awave context
	 * @return Context The Awave context with the outputs added
	 * @throws RemoteException
	 */
	public Context executeAwave(Context context) throws RemoteException {

		long startTime = System.currentTimeMillis();

		// register the thread with the monitor
		String serviceIdString = doThreadMonitor(null);

		File mainInput = null;

		logger.info(">>>>>>>>>>>>> In Execute Awave <<<<<<<<<<<<<<<<<<<<");
		logger.info(stdOutSep() + "\nInput Context:\n" + context + "\n" + stdOutSep());

		try {

			logger.info("Obtaining scratch directory ... ");
			File scratchDir = getScratchDir(context, "awave_" + serviceIdString + "_");

			logger.info(String.format("Scratch directory = [%s]\n", scratchDir.getAbsolutePath()));

			logger.info("Retrieving input from Context makeing local copies of it ...");
			// retrieving all input data, including urls and filenames pointing to urls, and downloads them to local files
			if (Contexts.hasMarkedValue(context, awaveInputDT)) {
				// Only the first marked input is used. If no input is marked, mainInput stays
				// null.
				mainInput = makeInputLocal(Contexts.getMarkedValues(context, awaveInputDT), scratchDir)[0];
			}
			
			// Any value other than "jna" takes the script path. That path reads the same property
			// again, so "slurm" there selects the batch scheduler.
			String executeVia = getProperty("provider.awave.executevia", "nojna");
			if (executeVia.trim().equalsIgnoreCase("jna")) {
				context = executeAwaveViaJNA(context, mainInput, scratchDir);
			} else {
				context = executeAwaveViaScript(context, mainInput, scratchDir);

			}

		} catch (Exception ioe) {
			logger.warning(ioe.toString());
			ioe.printStackTrace();
			throw new RemoteException(ioe.toString());
		} finally {
			// release the thread from the monitor
			serviceIdString = doThreadMonitor(serviceIdString);
		}

		// record the elapsed time in seconds
		doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);

		return context;
	}

	private Context<?> executeAwaveViaJNA(Context<?> context, File mainInput, File scratchDir) throws FileNotFoundException, ContextException, IOException, FilterException {
		logger.info(" \n \n >>>>>>>>>>>>>> Executing Awave via JNA: " + context);

		String outFileName = null;

		if (Contexts.hasMarkedValue(context, awaveInputDT)) {

			logger.info("Running Awave with Input File Name = " + mainInput.getAbsolutePath());

			outFileName = createOutFileName(mainInput);

			logger.info("Running Awave with Input File Name = " + mainInput.getAbsolutePath() + " Ouput File Name = " + outFileName);

			// JNA turns memory faults in native code into Java Errors, on platforms that support
			// it.
			Native.setProtected(true);
			AwaveLibrary awaveLib = (AwaveLibrary) Native.loadLibrary("awave", AwaveLibrary.class);

			// Execute AWAVE
			awaveLib.awavesub_(mainInput.getAbsolutePath(), new IntByReference(mainInput.getAbsolutePath().length()), outFileName, new IntByReference(outFileName.length()));

			logger.info("Awave run complete");

			// The library is unloaded after each run, so the next request loads it again instead
			// of reusing its state.
			NativeLibrary awaveNativeLib = NativeLibrary.getInstance("awave");
			awaveNativeLib.dispose();
		}

		// On this path only one entry is written: the URL of the .out file, under the log path and
		// data type.
		context = updateContext(context, outFileName, null, scratchDir, awaveOutputLogFileContextPath, awaveOutputLogDT, null);

		logger.info(" \n \n >>>>>>>>>>>>>> Method executeAwave Complete - Returning context: " + context);
		return context;
	}

	private Context<?> executeAwaveViaScript(Context<?> context, File mainInput, File scratchDir) throws Exception {
		logger.info(" \n \n >>>>>>>>>>>>>> Executing Awave via script: \n" + context);

		// name the shell script to run awave
		String scriptName = "awaveExecution";

		// the script location in the scratch directory
		File scriptFile = new File(scratchDir, scriptName + ".sh");

		// populate this vector ordered by line with the text content of the shell script
		Vector<String> scriptInputRecords = new Vector<String>();
		// this sets the working directory of the awave exec and writes generated files to the scratch
		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("#");
		// The working directory is the scratch dir, so AWAVE writes its fixed-name outputs there.
		scriptInputRecords.addElement("cd " + scratchDir.getAbsolutePath().replace("\\", "/"));
		if (awaveFortranEnv != null) {
			// Inserted at index 1, between the two "#" lines, so the environment is sourced before
			// the cd and the exec.
			scriptInputRecords.add(1, "source " + awaveFortranEnv);
		}

		// this calls the exec of the awave executable
		scriptInputRecords.addElement(awaveFortranExec + " " + shellQuote(mainInput.getAbsolutePath().replace("\\", "/")));

		// set output files
		File cdWaveFile = new File(scratchDir, "cdwave.txt");
		File waveDragFile = new File(scratchDir, "wavedrag.txt");
		File optDistFile = new File(scratchDir, "optdist.txt");
		File awaveLogFile = new File(scratchDir, scriptName + "Log.txt");

		// execute the script w/ or w/o batch scheduler and save the return status in exitStatus
		int exitStatus = 1;
		// The default here is "systemCall". Any value other than "slurm" runs the script directly.
		String executeVia = getProperty("provider.awave.executevia", "systemCall");
		if (executeVia.trim().equalsIgnoreCase("slurm")) {
			exitStatus = GenericUtil.runShellScriptViaSlurm3("Awave", scriptFile, scriptInputRecords, awaveLogFile, 0);
			logger.info("\nfinished executing script via slurm...exitValue = " + exitStatus);
		} else {
			exitStatus = GenericUtil.runShellScript(scriptFile, scriptInputRecords, awaveLogFile, 0, false, false, true);
			logger.info("\nfinished executing script via systemCall...exitValue = " + exitStatus);

		}

		// fail if the script returned a non-zero status
		if( exitStatus != 0 ) {
			throw new RemoteException("*** error: command exited with non-zero status:\n"
					+ "\tcheck log file at " + getScratchURL(awaveLogFile)
					+ "\n\tscratchDir = " + scratchDir
					+ "\n\texitValue = " + (exitStatus));
		}

		// parse the cdwave output into a table with the columns mach, ialph and cdw
		Table cdWaveTable = parseCdWaveFile(cdWaveFile);
		logger.info("cdWaveTable:\n " + cdWaveTable);
		
		logger.info("Table DT: " + awaveOutputTableDT);
		Contexts.putOutValue(context, awaveOutputTableContextPath, cdWaveTable, awaveOutputTableDT);

		// loads the awave output files into the context as urls
		updateContext(context, awaveOutputFileCdwaveContextPath, awaveOutputCDWaveDT, getScratchURL(cdWaveFile));
		updateContext(context, awaveOutputFileWaveDragContextPath, awaveOutputWaveDragDT, getScratchURL(waveDragFile));
		updateContext(context, awaveOutputFileOptDistContextPath, awaveOptDistDragDT, getScratchURL(optDistFile));
		updateContext(context, awaveOutputLogFileContextPath, awaveOutputLogDT, getScratchURL(awaveLogFile));

		logger.info(" \n \n >>>>>>>>>>>>>> Method executeAwave Complete - Returning context: " + context);
		return context;
	}

	/**
	 * Each "CASE" line without "DES" starts a block whose first data row is four lines below. From
	 * "CASE  1 TRIAL  1 FOR MACH   0.250", mach is "0.250". The row "1 7.720 ( 5) 0.2337 ..."
	 * splits on whitespace and parentheses into [1, 7.720, 5, 0.2337, ...], giving ialph "5" and
	 * cdw "0.2337". A header with fewer than four lines after it makes get throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private Table parseCdWaveFile(File cdWaveFile) throws IOException {
		Vector<String> fileContents = GenericUtil.getFileContents(cdWaveFile);

//		CASE  1 TRIAL  1 FOR MACH   0.250
//
//		OPT ALPH IALPH      CDW      CDC      CDS      CDS       CDF     CDP       CDB      CDH     CDVB     CDM     CDO
//
//		1    7.720 ( 5)   0.2337   0.0003   0.0000   0.0000   0.0000   0.000   0.2206   0.0007   0.0319   0.0521   0.000   ADJ   0
//		1    7.720 ( 0)   0.2571   0.0003   0.0000   0.0000   0.0000   0.000   0.2401   0.0007   0.0349   0.0051   0.000   ADJ   0

		List<String> machs = new ArrayList<String>();
		List<String> ialphs = new ArrayList<String>();
		List<String> cdws = new ArrayList<String>();
		List<List<?>> data = new ArrayList<List<?>>();

		for (int i = 0; i < fileContents.size(); i++) {
			String line = fileContents.get(i);
			if (line.contains("CASE") && !line.contains("DES")) {
				// read in MACH
				// CASE  1 TRIAL  1 FOR MACH   0.250
				String mach = line.substring(line.lastIndexOf("MACH") + 4).trim();
				// the first data row: OPT ALPH ( IALPH) CDW ...
				String[] dataRow = fileContents.get(i + 4).trim().split("[\\s()]+");
				String ialph = dataRow[2];
				String cdw = dataRow[3];
				
				
				machs.add(mach);
				ialphs.add(ialph);
				cdws.add(cdw);

				// Together with the loop's i++, scanning resumes five lines after the header.
				// Later rows of the same case are passed over.
				i = i+4;
				ArrayList<String> row = new ArrayList<String>();
				row.add(mach);
				row.add(ialph);
				row.add(cdw);
				data.add(row);
			}

		}

		ArrayList<String> columnNames = new ArrayList<String>();
		columnNames.add("mach");
		columnNames.add("ialph");
		columnNames.add("cdw");

		
		// One row per case, in file order, holding [mach, ialph, cdw] as strings.
		return new Table(data, columnNames);
	}

	/**
	 * Derives the output file name from the input file path by replacing everything after the first dot of the file name with "out".
	 */
	private String createOutFileName(File mainInput) {

		String outFileName = null;

		// Create Ouput File Name
		String inFileName = mainInput.getAbsolutePath();
		// Splits at the first dot with no path separator after it, so dots in directory names are
		// ignored. For example, /s/run.v1.in gives /s/run.out, and /s/run gives /s/run.out.
		String[] fn = inFileName.split("\\.(?=[^\\\\/]*$)", 2);

		outFileName = fn[0] + ".out";

		return outFileName;
	}

	/**
	 * Puts the given output object into the context as an input value marked with the data type. If a path is
	 * already marked with the data type, that path is used instead of outPath.
	 *
	 * @param context     Context<?> the context to update
	 * @param outPath     String the default context path
	 * @param outDataType String the data type to mark the value with
	 * @param outObject   Object the output value; nothing is added if it is null
	 */
	private Context<?> updateContext(Context<?> context, String outPath, String outDataType, Object outObject) {

		logger.info("Adding Data Type to Context " + outDataType);

		// process data if available
		if (outObject != null) {

			logger.info("Adding Data Type to Context " + outDataType);

			try {
				// a path already marked with this data type takes precedence
				if (Contexts.hasMarkedValue(context, outDataType)) {
					// If several paths carry the data type, the first one wins.
					outPath = Contexts.getMarkedPaths(context, outDataType)[0];
				}

				Contexts.putInValue(context, outPath, outObject, outDataType);
			} catch (ContextException e) {
				logger.warning(e.toString());
				e.printStackTrace();
			}
		}

		return context;
	}

	/**
	 * Writes the scratch dir url of the output file to the context, and the output object as well if it is not null
	 *
	 * @param context
	 * @param outFileName
	 * @param assignDBInfo
	 * @param scratchDir
	 * @param outPath
	 * @param outDataType
	 * @param outObject
	 * @return
	 */
	private Context updateContext(Context context, String outFileName, List<String> assignDBInfo, File scratchDir, String outPath, String outDataType, Object outObject) throws ContextException {
		// the fileUrl is the url to the file in the scratch dir
		try {
			// The URL always goes to outPath. Any outObject goes to a marked path, if one exists,
			// without a data-type mark.
			Contexts.putInValue(context, outPath, getScratchURL(new File(outFileName)), outDataType);
			// process data if available
			if (outObject != null) {

				logger.info("Adding Data Type to Context " + outDataType);

				// a path already marked with this data type takes precedence
				if (Contexts.hasMarkedValue(context, outDataType)) {
					outPath = Contexts.getMarkedPaths(context, outDataType)[0];
				}

				Contexts.putInValue(context, outPath, outObject);
			}
		} catch (Exception e) {
			logger.warning(e.toString());
			e.printStackTrace();
			// Failures are rethrown as ContextException, unlike the four-argument overload, which
			// logs them and continues.
			throw new ContextException(e);
		}
		return context;
	}

	/**
	 * This takes the URLs for each input and downloads the files into the local directory
	 *
	 * @param inputArray Object [] context nodes, URLs or URL strings pointing to the different files
	 * @param localDir  FIle is the local dir to  download the files to
	 * @return File [] an arry of local files
	 * @throws IOException
	 */
	private File[] makeInputLocal(Object[] inputArray, File localDir) throws IOException, ContextNodeException {
		// One slot per input. A slot stays null if the item is not a ContextNode, URL or String,
		// or if its file name is "null".
		File[] files = new File[inputArray.length];
		String baseName = null;
		File localFile;
		URL furl;

		for (int i = 0; i < inputArray.length; i++) {
			//determine if it is a context node and then determine if it contains a URL
			if (inputArray[i] instanceof ContextNode) {
				Object cnData = ((ContextNode) inputArray[i]).getData();
				if (cnData instanceof URL) {
					logger.info("cnData instanceof URL = " + cnData);
					baseName = ((URL) cnData).getFile();
					String[] fn = baseName.split("/");
					localFile = new File(localDir + File.separator + fn[fn.length - 1]);
					logger.info("localFile baseName =  " + fn[fn.length - 1]);
					// A last segment equal to "null", in any case, skips the download.
					if (!fn[fn.length - 1].equalsIgnoreCase("null")) {
						((ContextNode) inputArray[i]).download(localFile);
						files[i] = localFile;
					}
				}
			}

			// if the node output is a URL
			if (inputArray[i] instanceof URL) {
				baseName = ((URL) inputArray[i]).getFile();
				String[] fn = baseName.split("/");
				localFile = new File(localDir + File.separator + fn[fn.length - 1]);
				logger.info("localFile baseName =  " + fn[fn.length - 1]);
				if (!fn[fn.length - 1].equalsIgnoreCase("null")) {
					GenericUtil.download((URL) inputArray[i], localFile);
					files[i] = localFile;
				}
			}


			if (inputArray[i] instanceof String) {
				// String entries must be full URLs. A plain file path throws
				// MalformedURLException.
				furl = new URL((String) inputArray[i]);
				baseName = furl.getFile();
				String[] fn = baseName.split("/");
				localFile = new File(localDir + File.separator + fn[fn.length - 1]);

				logger.info("localFile baseName =  " + fn[fn.length - 1]);
				if (!fn[fn.length - 1].equalsIgnoreCase("null")) {
					GenericUtil.download(furl, localFile);
					files[i] = localFile;
				}

			}

		
		}
		return files;
	}


	public InputStream openStream(URL myURL) throws IOException,
			MalformedURLException, ContextNodeException {
		URLConnection myConnect = myURL.openConnection();
		myConnect.setDoInput(true);
		myConnect.setDoOutput(true);
		// Don't use a cached version of URL connection.
		myConnect.setUseCaches(false);
		return myConnect.getInputStream();
	}

	/**
	 * Every task is accepted.
	 */
	public boolean isValidTask() throws RemoteException, ExertionException {
		return true;
	}

	/**
	 * Quotes a value for safe use as a single shell word.
	 */
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it. For
		// example, ab'c becomes 'ab'\''c'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private String stdOutSep() {
		return "========================================================================";
	}

	/**
	 * JNA binding for the awave native library
	 */
	public interface AwaveLibrary extends Library {
		/**
		 * Runs awave on the given input file, writing to the given output file.
		 *
		 * @param inputPath    input file name
		 * @param inputLength  length of the input file name
		 * @param outputPath   output file name
		 * @param outputLength length of the output file name
		 * @return the native return value
		 */
		int awavesub_(String inputPath, IntByReference inputLength, String outputPath, IntByReference outputLength);
	}

	public static void main(String[] args) throws Exception {
	}
}
