package engineering.provider.astros;

import com.sun.jini.start.LifeCycle;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.core.boundarycondition.BoundaryCondition;
import engineering.provider.boundarycondition.BoundaryConditionDelegate;
import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBProviderImpl;
import engineering.provider.caddb.CADDBQuery;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.core.context.model.explore.ParametricContext;
import sorcer.core.context.model.var.ParametricModel;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.provider.ProviderDelegate;
import sorcer.core.provider.ServiceProvider;
import sorcer.eo.operator;
import sorcer.service.ContextException;
import sorcer.service.EvaluationException;
import sorcer.service.ExertionException;
import sorcer.util.GenericUtil;
import sorcer.util.ObjectCloner;
import sorcer.util.Sorcer;
import sorcer.vfe.FilterException;
import sorcer.vfe.Modeling;
import sorcer.vfe.util.RegularGridTable;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.TableUtils;

/**
 * ASTROS provider: stages input files locally, applies boundary conditions
 * to the discrete domain and gives access to the native ASTROS library.
 */
public class AstrosProviderImpl extends ServiceProvider implements
		AstrosRemoteInterface, AstrosBoundaryConditionRemote, SorcerConstants,
		Serializable, CADDBConstants, EngineeringConstants,
		EngineeringDataFormats {

	/**
	 * Shared by the static helpers as well as instance methods; it is assigned at the top of the
	 * static initializer so that the helpers called during class initialization can already log.
	 */
	protected static Logger logger;

	/**
	 * Read from the IGRID_HOME environment variable in the static initializer; the three paths
	 * below are built from it and end at the CADDB provider configuration directory.
	 */
	private static String iGridHome;
	private static String appsHome;
	private static String caddbHome;
	private static String caddbConfigs;
	/**
	 * Single CADDB provider shared by every instance; each query in this class, including the
	 * internal ones that fetch loads, coordinates and reference data, reaches the database through
	 * executeCADDBQuery, which forwards to this object.
	 */
	private static CADDBProviderImpl caddbDelegate;

	/**
	 * Counts finished executeAstros calls and is the divisor for avgExecTime; it starts at zero in
	 * the static initializer.
	 */
	protected static int numCallsExecAstros;
	/**
	 * Incremented only by incrementCadThread, whose return value is this count rendered as text.
	 */
	protected static int numCallsCadDbQuery;
	protected static int numCallsCadDbQueryPlot;
	/**
	 * Set to 100 in the static initializer alongside the other counters and limits.
	 */
	protected static int maxNumberofAttributes;
	protected static int maxLengthofErrorMessage;
	/**
	 * generateBoundaryCondition forwards to this object, and applyBoundaryCondition reaches it
	 * when the incoming context has no boundary-condition object.
	 */
	private BoundaryConditionDelegate bcDelegate = new BoundaryConditionDelegate();

	/**
	 * Running mean of executeAstros wall time in seconds: for three calls of 10, 20 and 30 s,
	 * totalCallTime is 60 and this is 60 / 3 = 20.
	 */
	private static double avgExecTime;
	private static double totalCallTime;

	/**
	 * Atmosphere table reloaded from the file named by
	 * provider.atmosphere.parametric.in.table.file each time providerInitCheck runs; here it is
	 * only described in the log.
	 */
	private static Atmosphere atmsTable;

	// Keys for storing this service's version information
	private static Map<String, AstrosVersionInfo> versionInfo;

	/**
	 * Set through init by the service framework and kept for that framework; this class does not
	 * read it.
	 */
	ProviderDelegate delegate;

	/**
	 * Lets the superclass read its configuration from the arguments first, so that getProperty
	 * works when providerInitCheck resolves executables and libraries.
	 */
	public AstrosProviderImpl(final String[] args, LifeCycle lifeCycle)
			throws Exception {
		super(args, lifeCycle);

		providerInitCheck();

	}

	/**
	 * Same start-up as the argument constructor, but the superclass configuration comes from the
	 * named properties file.
	 */
	public AstrosProviderImpl(String propFile) throws Exception {
		super(propFile);

		providerInitCheck();
	}

	@Override
	public void init(ProviderDelegate delegate) {
		// Stores the framework delegate only; it triggers no initialization work.
		this.delegate = delegate;
	}

	/**
	 * Runs the platform checks without passing any configuration to the superclass, so the
	 * properties that providerInitCheck reads must be available by other means.
	 */
	public AstrosProviderImpl() throws Exception {

		providerInitCheck();
	}

	private void doLog(String msg) {
		// Every log line from the start-up and version-lookup code passes through here at INFO
		// level.
		logger.info(msg);
	}

	// builds a key like "provider.astros<version>.<rest>.<platform>" and reads it
	private String getAstrosVerAndPlatProp(String version, String prop,
			String defaultProp, String platform) {
		// Worked example: version "11", prop "provider.astros.bindir" and platform "linux64" split
		// into provider, astros and bindir; the version is appended after the second part, giving
		// "provider.astros11.bindir", and the platform suffix then makes
		// "provider.astros11.bindir.linux64".
		String[] sa = prop.split("\\.");
		String versionProp = "";
		for (int i = 0; i < sa.length; i++) {
			versionProp += sa[i];
			// The version is joined to the second segment without a separator, so the property
			// files must use keys such as "astros11", not "astros.11".
			if (i == 1) {
				versionProp += version;
			}
			if (i < sa.length - 1) {
				versionProp += ".";
			}
		}
		String verAndPlatFormKey = versionProp + "." + platform;
		// Backslashes become forward slashes so that Windows paths from the properties can be
		// written straight into the generated sh scripts.
		String value = getProperty(verAndPlatFormKey, defaultProp).trim()
				.replace("\\", "/");
		doLog("astros ver and plat specific prop key = " + verAndPlatFormKey
				+ "\nastros ver and plat specific prop value = " + value);
		return value;
	}

	/**
	 * Resolves each setting of one ASTROS version for one platform through
	 * getAstrosVerAndPlatProp, with the defaults given here. It then packs the settings into an
	 * AstrosVersionInfo and checks that the executable exists before the caller registers the
	 * result in versionInfo.
	 */
	private AstrosVersionInfo getAstrosVersionInfo(String name,
			String versionPropertyText, String platform) throws IOException {
		// A single blank is the default, so a run with no system database parameters still passes
		// a string of length one to the native call.
		String vSysDBUsrParams = getAstrosVerAndPlatProp(versionPropertyText,
				"provider.astros.sysDBUsrParams", " ", platform);
		String vExeCommand = getAstrosVerAndPlatProp(versionPropertyText,
				"provider.astros.execommand", "./astros.bin", platform);
		// No default is given for the binary directory or the JNA library, so those two keys must
		// exist for the chosen platform.
		String vBinDir = getAstrosVerAndPlatProp(versionPropertyText,
				"provider.astros.bindir", null, platform);
		String vExecutable = getAstrosVerAndPlatProp(versionPropertyText,
				"provider.astros.exe", "astros.bin", platform);
		String vDBIndexFile = getAstrosVerAndPlatProp(versionPropertyText,
				"provider.astros.idx", "ASTRO.IDX", platform);
		String vDBEntityFile = getAstrosVerAndPlatProp(versionPropertyText,
				"provider.astros.d01", "ASTRO.D01", platform);
		String vJNALibName = getAstrosVerAndPlatProp(versionPropertyText,
				"provider.astros.jna.lib", null, platform);

		AstrosVersionInfo av = new AstrosVersionInfo(name, vExeCommand,
				vBinDir, vSysDBUsrParams, vExecutable, vDBIndexFile,
				vDBEntityFile, vJNALibName);

		doLog(av.toString());
		doLog("going to check exec...");
		// Checking bindir plus the executable name at start-up means a wrong install path shows up
		// when the provider starts, not on the first run.
		GenericUtil.checkFileExistsAndIsReadable(new File(new File(vBinDir),
				vExecutable), this);
		doLog("DONE checking exec.");

		return av;
	}

	// Optional shell environment file sourced by the run script
	private String shellEnvSourceFile = null;
	/**
	 * Full path of the native ASTROS library, set by providerInitCheck on Linux, macOS and 64-bit
	 * Windows and loaded by executeAstrosViaJNA on every JNA run.
	 */
	private String jnaLib = null;

	/**
	 * Chooses the platform branch and registers one version under the name "v11". It records
	 * platform-specific library and environment-file paths, checks that those files are readable,
	 * and loads the atmosphere table. It writes to the static versionInfo map, so the static
	 * initializer must already have created that map.
	 */
	private void providerInitCheck() throws IOException {

		doLog("executing providerInitCheck() in astros provider...");

		// On Linux, only the executable and the JNA library are set; shellEnvSourceFile stays
		// null, so generated run scripts source no environment file.
		if (GenericUtil.isLinux()) {
			doLog("detected linux operating system, using linux props...");

			String platform = "linux64";
			String versionPropertyText = "11";
			String name = "v11";

			// "v11" is the only key registered on every platform, and executeAstros looks up
			// versionInfo by the context's version text, so a different version name there finds
			// no entry.
			versionInfo.put(name, getAstrosVersionInfo(name, versionPropertyText,
					platform));

			// Read without a default and checked right away, so a missing library file stops
			// start-up here instead of failing inside a later JNA run.
			jnaLib = getProperty("provider.astros11.jna.lib.linux64").trim();
			GenericUtil.checkFileExistsAndIsReadable(new File(jnaLib), this);

		} else if (GenericUtil.isMac()) {

			// The macOS branch also requires an environment file, which getAstrosRunScript sources
			// at the top of every run script.
			doLog("detected mac operating system, using mac execs...");

			String platform = "mac64";
			String versionPropertyText = "11";
			String name = "v11";

			versionInfo.put(name, getAstrosVersionInfo(name, versionPropertyText,
					platform));

			jnaLib = getProperty("provider.astros11.jna.lib.mac64").trim();
			GenericUtil.checkFileExistsAndIsReadable(new File(jnaLib), this);

			shellEnvSourceFile = getProperty("provider.astros11.shellenv.mac64")
					.trim();
			GenericUtil.checkFileExistsAndIsReadable(
					new File(shellEnvSourceFile), this);

		} else if (GenericUtil.isWindows32()) {

			doLog("detected win32 operating system, using win32 execs...");

			// 32-bit Windows is rejected outright, so constructing the provider there fails with
			// this exception.
			throw new RuntimeException("***error: provider not implemented for win32 platform.");

		} else if (GenericUtil.isWindows64()) {

			doLog("detected win64 operating system, using win64 execs...");

			String platform = "win64";
			String versionPropertyText = "11";
			String name = "v11";

			versionInfo.put(name, getAstrosVersionInfo(name, versionPropertyText,
					platform));

			// The path is normalised to forward slashes because it is written into a "source" line
			// of an sh script.
			shellEnvSourceFile = getProperty("provider.astros11.shellenv.win64")
					.trim().replace("\\", "/");
			GenericUtil.checkFileExistsAndIsReadable(
					new File(shellEnvSourceFile), this);

			jnaLib = getProperty("provider.astros11.jna.lib.win64").trim();
			GenericUtil.checkFileExistsAndIsReadable(new File(jnaLib), this);

			// GenericUtil.getEnvVar signals a missing variable by throwing, and this branch ends
			// the whole JVM in that case instead of returning an error to the caller.
			try {
				doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
			} catch (Exception e) {
				System.out
						.println("The environment variable CYGWIN_HOME was not set.");
				System.exit(1);
			}

			doLog("DONE with win64 setup.");

		} else {

			// Reached for an os.name that none of the platform tests recognised; the process exits
			// here.
			String errorText = "***error: java property \"os.name\" is unknown; os.name = "
					+ System.getProperty("os.name");
			System.out.println(errorText);
			System.exit(1);
			// System.exit does not return normally, so this throw is reached only if the exit is
			// refused, for example by a security manager.
			throw new RuntimeException(errorText);
		}

		doLog("in static block call new Atmosphere");
		// The table is static, so building another provider instance replaces the table that
		// earlier instances see.
		atmsTable = new Atmosphere(new File(
				getProperty("provider.atmosphere.parametric.in.table.file")));
		doLog("atmsTable in FT = " + atmsTable.getAtmTableFT().describe());
		doLog("DONE executing providerInitCheck() in astros provider.");
	}

	/**
	 * Order of work: obtain a scratch directory, copy each marked input into it, choose the
	 * version and run mode, run ASTROS, publish outputs through updateContext, then post-process
	 * any CADDB queries in the context. Any exception along the way, including a missing version
	 * entry or a missing ASSIGN record, is reported to the caller as a RemoteException.
	 */
	@Override
	public sorcer.service.Context executeAstros(sorcer.service.Context context) throws RemoteException {

		// Wall-clock start used for the execution-time statistics updated at the end of the call.
		long startTime = System.currentTimeMillis();
		// The id returned here names the scratch directory and is passed back to doThreadMonitor
		// on both the success path and the exception path.
		String serviceIdString = doThreadMonitor(null);

		// Copies a provider property into a JVM-wide system property, so every thread in this JVM
		// sees the same value, including other calls that are running at the same time.
		System.setProperty("sorcer.provider.dragPolarModel.properties",
				getProperty("sorcer.provider.dragPolarModel.properties"));

		// This default is replaced when the context carries a dnt|astros|text|version value.
		String astrosVersion = getProperty("provider.astros.defaultVersion",
				"v11");

		File mainInput = null;

		File[] bdfInput = null;

		File solInput = null;

		File mapolInput = null;

		File debugInput = null;

		File funcPakInput = null;

		File caddbIndexFile = null;

		File caddbD01File = null;

		File assignDBInput = null;

		File[] forceBDFs = null;

		String indbpw = null;

		String runtimeDBUsrParams = " ";

		List<String> assignDBInfo = null;

		// A value of 0 is logged as infinite; executeAstrosViaScript turns this value into
		// milliseconds for the script runner.
		double astrosSystemCallTimeoutSec = 0.0;

		logger.info(">>>>>>>>>>>>> In Execute Astros <<<<<<<<<<<<<<<<<<<<");

		// The default output file name comes from the properties; a context value marked
		// dnt|astros|text|output replaces it further down.
		String astrosoutfileName = getProperty("provider.astros.outfileName");

		logger.info(stdOutSep() + "\nInput Context:\n" + context + "\n"
				+ stdOutSep());

		logger.info("Obtaining scratch directory ... ");

		try {

			File scratchDir = null;
			// A scratch directory supplied in the context lets a chain of calls share one working
			// directory; otherwise a new one is created whose name carries the "astros_" prefix
			// and this call's id.
			if (Contexts.hasMarkedValue(context,
					"dnt|provider|object|scratchDir")) {
				scratchDir = (File) context.getMarkedValues(
						"dnt|provider|object|scratchDir").get(0);
			} else {
				scratchDir = getScratchDir(context, "astros" + "_"
						+ serviceIdString + "_");
			}
			logger.info(String.format("Scratch directory = [%s]\n",
					scratchDir.getAbsolutePath()));

			logger.info("Retrieving input from Context makeing local copies of it ..."
					+ context);

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|version")) {
				astrosVersion = (String) context.getMarkedValues(
						"dnt|astros|text|version").get(0);

			}

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|input.main")) {
				// makeInputLocal returns one file per marked value; for single inputs only the
				// first is kept, while the bulk-data and force inputs keep the whole array.
				mainInput = this.makeInputLocal(Contexts.getMarkedValues(
						context, "dnt|astros|text|input.main"),
						scratchDir)[0];

			}

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|input.bdf")) {
				bdfInput = this.makeInputLocal(
						Contexts.getMarkedValues(context,
								"dnt|astros|text|input.bdf"), scratchDir);
			}

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|input.sol")) {
				solInput = this.makeInputLocal(Contexts.getMarkedValues(
						context, "dnt|astros|text|input.sol"),
						scratchDir)[0];
			}

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|input.mapol")) {
				mapolInput = this.makeInputLocal(Contexts.getMarkedValues(
						context, "dnt|astros|text|input.mapol"),
						scratchDir)[0];
			}

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|input.debug")) {
				debugInput = this.makeInputLocal(Contexts.getMarkedValues(
						context, "dnt|astros|text|input.debug"),
						scratchDir)[0];
			}

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|input.assignDB")) {
				assignDBInput = this.makeInputLocal(Contexts.getMarkedValues(
						context, "dnt|astros|text|input.assignDB"),
						scratchDir)[0];
			}

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|input.functpak")) {
				funcPakInput = this.makeInputLocal(Contexts.getMarkedValues(
						context, "dnt|astros|text|input.functpak"),
						scratchDir)[0];
			}

			// The CADDB index and entity files are downloaded into the scratch directory next to
			// the run's own files.
			if (Contexts.hasMarkedValue(context, "dnt|caddb|binary|idx")) {
				caddbIndexFile = this.makeInputLocal(Contexts.getMarkedValues(
						context, "dnt|caddb|binary|idx"), scratchDir)[0];
			}

			if (Contexts.hasMarkedValue(context, "dnt|caddb|binary|d01")) {
				caddbD01File = this.makeInputLocal(Contexts.getMarkedValues(
						context, "dnt|caddb|binary|d01"), scratchDir)[0];
			}

			if (Contexts.hasMarkedValue(context, "dnt|caddb|String|password")) {
				indbpw = (String) context.getMarkedValues(
						"dnt|caddb|String|password").get(0);
			}

			if (Contexts.hasMarkedValue(context, "dnt|astros|text|output")) {
				astrosoutfileName = (String) context.getMarkedValues(
						"dnt|astros|text|output").get(0);
			}

			if (Contexts.hasMarkedValue(context,
					"dnt|engineering|timeout|sec")) {
				// The marked value must be an Integer; it is unboxed to int and widened to double,
				// so a marked Double here raises a ClassCastException.
				astrosSystemCallTimeoutSec = (int) context.getMarkedValues(
						"dnt|engineering|timeout|sec").get(0);
			}

			if (Contexts.hasMarkedValue(context, "dnt|engineering|text|force.bdf")) {
				forceBDFs = this.makeInputLocal(Contexts.getMarkedValues(
						context, "dnt|engineering|text|force.bdf"),
						scratchDir);
			}

			logger.info("astrosSystemCallTimeoutSec = "
					+ astrosSystemCallTimeoutSec + " (0 is infinite)");

			// If the version name has no entry in versionInfo, get returns null and toString
			// throws; the catch below turns that into a RemoteException.
			logger.info(versionInfo.get(astrosVersion).toString());

			// Looks for the ASSIGN record first in the dedicated assign file, then in the main
			// input, then in each bulk-data file; entry 0 is the padded database name and entry 1
			// the padded password.
			assignDBInfo = this.getAssignDBInfo(mainInput, bdfInput,
					assignDBInput);

			logger.info("AssignDBInfo[0] (should be dbName) = "
					+ assignDBInfo.get(0));
			// The password is replaced by asterisks so that it never reaches the log.
			logger.info("AssignDBInfo[1] (should be dbPassword) = "
					+ (assignDBInfo.get(1) == null ? null : "********"));

			// Execute astros

			if (getProperty("provider.astros.executevia", "systemCall")
					.equalsIgnoreCase("jna")) {
				// The JNA path calls the native routine inside this JVM, while the other two modes
				// run the generated shell script outside the JVM.
				context = executeAstrosViaJNA(context, mainInput, solInput,
						mapolInput, debugInput, assignDBInput, funcPakInput,
						bdfInput, assignDBInfo, scratchDir,
						versionInfo.get(astrosVersion), astrosoutfileName);
			} else if (getProperty("provider.astros.executevia", "systemCall")
					.equalsIgnoreCase("slurm")) {
				// The Slurm mode runs the same script as the local mode; the only difference is
				// that the script is handed to the cluster submission helper.
				Vector<String> scriptInputRecords = getAstrosRunScript(
						versionInfo.get(astrosVersion), scratchDir, mainInput, astrosoutfileName);

				File shellScriptFile = GenericUtil.getShellScriptFile(
						"astrosRun", scratchDir.getAbsolutePath() + "/");
				int exitValue = GenericUtil.runShellScriptViaSlurm3(
						"AstrosRun", shellScriptFile, scriptInputRecords,
						null, 0);
				// A non-zero exit from the submission is logged at both INFO and WARNING and
				// raised, which the outer catch reports as a RemoteException.
				if (exitValue != 0) {
					String msg = "***error: problem submitting slurm run for astrosRun:"
						+ "\n\tscriptFile = " + shellScriptFile.getAbsolutePath()
						+ "\n\texitValue = " + exitValue;
					logger.info(msg);
					logger.warning(msg);
					throw new Exception(msg);
				}

				// The output is expected under astrosoutfileName inside the scratch directory,
				// where the script's final mv places it.
				File astrosoutfile = new File(scratchDir, astrosoutfileName);
				context = updateContext(context, astrosoutfile
						.getAbsolutePath(), assignDBInfo, scratchDir, null,
						null, null);
				logger.info(" \n \n >>>>>>>>>>>>>> Method executeAstros Complete - Returning context: "
								+ context);

			} else if (getProperty("provider.astros.executevia", "systemCall")
					.equalsIgnoreCase("systemCall")) {
				// This branch runs only when executevia is "systemCall" (also the default); any
				// other value skips the run, and execution continues with the CADDB
				// post-processing.
				Vector<String> scriptInputRecords = getAstrosRunScript(
						versionInfo.get(astrosVersion), scratchDir, mainInput, astrosoutfileName);
				context = executeAstrosViaScript(context, scriptInputRecords,
						assignDBInfo, scratchDir,
						versionInfo.get(astrosVersion),
						astrosSystemCallTimeoutSec, astrosoutfileName);
			}

			// execute CADDB
			logger.info("caddb query obj in context? "
					+ Contexts.hasMarkedValue(context,
							"dnt|caddb|object|CADDBQuery.Array"));
			// Order matters here. Induced drag, moments and drag polars build and run their own
			// queries before the batch query runs, while flutter damping and the LPUS plot read
			// the result tables that executeCADDBQuery has just filled in the query objects.
			if (Contexts
					.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
				logger.info("Context contains CADDB Query - Executing queries");

				// Entity names are compared exactly, trailing blanks included, so each name is
				// padded to eight characters as the queries store it.
				if (caddbQueryContains("IDRAG   ", context)) {
					context = computeInducedDrag(context);
				}

				if (caddbQueryContains("MOMENTS ", context)) {
					context = computeMoments(context);
				}

				if (caddbQueryContains("IDRAG POLAR", context)) {
					context = computeInducedDragPolar(context);
				}

				context = executeCADDBQuery(context);

				if (caddbQueryContains("FLUTDAMP", context)) {
					context = computeFlutterDamping(context);
				}

				logger
						.info("contains CADDB Query"
								+ caddbQueryContains("LPUS    ", context));
				if (caddbQueryContains("LPUS    ", context)) {
					context = plotLPUS(context, scratchDir);
				}
			}

		} catch (Exception e) {
			// The thread monitor is released before the failure is sent on, and only the
			// exception's toString text reaches the remote caller.
			e.printStackTrace();
			doThreadMonitor(serviceIdString);
			throw new RemoteException(e.toString());
		}

		doThreadMonitor(serviceIdString);

		double callTimeSec = (System.currentTimeMillis() - startTime) / 1000;
		System.out.println("execution time = " + callTimeSec + " [s]");

		// The statistics are updated while holding this instance's lock, so two calls on the same
		// instance cannot interleave their updates of the total, the count and the average.
		synchronized (this) {
			totalCallTime += callTimeSec;
			numCallsExecAstros++;
			avgExecTime = totalCallTime / numCallsExecAstros;
			System.out.println("average execution time = " + avgExecTime
					+ " [s]");
		}

		return context;
	}



    /**
     * Appends VARIABLE and TIME entries to an EnSight 6 case file. Names in ensight6FileNames take
     * the form PREFIX.SUFFIX; displacement results become node vectors and load results become
     * element scalars or vectors, and a complex displacement pair also yields a transient-response
     * time set. The caller's list is emptied as the names are handled, and the case file is
     * rewritten in place.
     */
    public void updateEnsight6CaseFile(sorcer.service.Context context, List<String> ensight6FileNames,
                                       Table allGridInfoTable, File scratchDir) {
        String constantPerCase = "constant per case:";
        String scalarPerNode = "scalar per node:";
        String vectorPerNode = "vector per node:";
        String tensorSymmPerNode = "tensor symm per node:";
        String complexScalarPerNode = "complex scalar per node:";
        String complexVectorPerNode = "complex vector per node:";
        String scalarPerMeasuredNode = "scalar per measured node:";
        String vectorPerMeasuredNode = "vector per measured node:";
        String scalarPerElement = "scalar per element:";
        String vectorPerElement = "vector per element:";
        String tensorSymmPerElement = "tensor symm per element:";
        String complexScalarPerElement = "complex scalar per element:";
        String complexVectorPerElement = "complex vector per element:";

        File ensight6CaseFile = null;
        // Both files named in the context are downloaded into the scratch directory, not just
        // referenced, so that the case file's relative file names resolve.
        boolean downLoadCopy = true;
        try {
            if (Contexts.hasMarkedValue(context, "dnt|ensight6|txt|case")) {
                ensight6CaseFile = makeInputLocal(
                        Contexts.getMarkedValues(context,
                                "dnt|ensight6|txt|case"), scratchDir, downLoadCopy)[0];
            } else {
                // Without a case file in the context, the name comes from the properties and is
                // resolved inside the scratch directory.
                ensight6CaseFile = new File(scratchDir,
                        getProperty("provider.astros.ensight6CaseFile"));
            }
            if (Contexts.hasMarkedValue(context, "dnt|ensight6|txt|geom")) {
                File ensight6GeomFile;
                ensight6GeomFile = makeInputLocal(
                        Contexts.getMarkedValues(context,
                                "dnt|ensight6|txt|geom"), scratchDir, downLoadCopy)[0];
            }

            Vector<String> ens6CaseFileVec = null;
            // The whole case file is read into memory; new lines are appended to this vector, and
            // the file is rewritten once at the end.
            ens6CaseFileVec = GenericUtil.getFileContents(ensight6CaseFile);
            logger.info("index of VARIABLE = " + ens6CaseFileVec.indexOf("VARIABLE"));
            // The VARIABLE section header is added only when no line equals "VARIABLE" exactly, so
            // a header with extra spaces counts as missing.
            if (ens6CaseFileVec.indexOf("VARIABLE") < 0) {
                ens6CaseFileVec.add("");
                ens6CaseFileVec.add("VARIABLE");
            }
            HashSet<String> namePrefix = new HashSet<String>();
            HashSet<String> nameSuffix = new HashSet<String>();
            for (int i = 0; i < ensight6FileNames.size(); i++) {
                logger.info("ensight6FileName i = " + ensight6FileNames.get(i));
                // Each name must contain a dot: "WING.OGRIDDSP" gives prefix WING and suffix
                // OGRIDDSP, while a name without a dot throws, which the outer catch only prints.
                String[] ns = ensight6FileNames.get(i).split("\\.");
                namePrefix.add(ns[0]);
                nameSuffix.add(ns[1]);

            }
            // grid counts per grid type
            Integer nStrG = (Integer) allGridInfoTable.getValue(0, "NSTR");
            // ALLGRID row 0 holds the node count of each grid class; generateE6NodalDispFile pads
            // zero triples for any class that has no displacement file.
            Integer nSaeroG = (Integer) allGridInfoTable.getValue(0, "NSARO");
            Integer nSaeroCPG = (Integer) allGridInfoTable.getValue(0, "NSAROCP");
            Integer nUsaeroG = (Integer) allGridInfoTable.getValue(0, "NUSAR");
            Integer nUsaeroCPG = (Integer) allGridInfoTable.getValue(0, "NUSARCP");
            logger.info("ALLGRID Table " + allGridInfoTable.describe());
            // The prefixes come from a HashSet, so the order in which prefixes are handled, and
            // therefore the time-set numbers tsN, is not fixed.
            Iterator<String> prefixIterator = namePrefix.iterator();
            HashSet<String> cmplxfns = new HashSet<String>();
            List<Map> timeNfileSections = new ArrayList<Map>();
            Integer fsN = 1;
            Integer tsN = 1;
            int k = 0;
            while (prefixIterator.hasNext()) {
                String npfx = prefixIterator.next();
                logger.info("Processing prefix = " + npfx);
                // A prefix that has either structural or aerodynamic grid displacements gets a
                // single merged .DISP file that covers every grid class.
                if (ensight6FileNames.contains(npfx + ".OGRIDDSP") ||
                        ensight6FileNames.contains(npfx + ".OAGRDDSP")) {
                    // create the E6 ASCII nodal displacement file;
                    // complex responses also get transient response displacements

                    String ndispFileName = generateE6NodalDispFile(ensight6FileNames,
                            npfx, nStrG, nSaeroG, nSaeroCPG,
                            nUsaeroG, nUsaeroCPG, scratchDir);
                    // The handled names are removed from the caller's list so that the final loop
                    // does not list them again as element variables.
                    if (ensight6FileNames.contains(npfx + ".OGRIDDSP"))
                        ensight6FileNames.remove(npfx + ".OGRIDDSP");
                    if (ensight6FileNames.contains(npfx + ".OAGRDDSP"))
                        ensight6FileNames.remove(npfx + ".OAGRDDSP");
                    // The variable name is the part of the file name before "NODE"; a name without
                    // "NODE" keeps the whole file name.
                    String varName = ndispFileName.split("NODE")[0];
                    if (ndispFileName.contains(PlotDataType.RVECTOR.toString()))
                        ens6CaseFileVec.add(vectorPerNode + "                   " + varName + "disp    " + ndispFileName);
                    if (ndispFileName.contains(PlotDataType.COMPLEXVECTOR.toString())) {
                        // Example: for prefix "FLUT_R" the merged file is "FLUT_R.DISP", so
                        // "_R.DISP" is found at index 4 and the root name is "FLUT".
                        int fnp1 = ndispFileName.indexOf("_R.DISP");
                        int fnp2 = ndispFileName.indexOf("_I.DISP");
                        String rootName = null;
                        if (fnp1 > 0)
                            rootName = ndispFileName.substring(0, fnp1);
                        if (fnp2 > 0)
                            rootName = ndispFileName.substring(0, fnp2);
                        // The first half of a real/imaginary pair writes the complex vector entry.
                        // Once the second half arrives, both files exist on disk, so the transient
                        // response is built at that point.
                        if (!cmplxfns.contains(rootName)) {
                            ens6CaseFileVec.add(complexVectorPerNode + "           " + varName + "disp         " +
                                    rootName + "_R.DISP  " + rootName + "_I.DISP  " + "UNDEFINED");
                            cmplxfns.add(rootName);
                        } else {
                            logger.info("generating Transient Response for rootName = " + rootName);

                            Map<String, String> transRespTimeNfNs =
                                    computeComplexTransientResponse(rootName, scratchDir);
                            timeNfileSections.add(transRespTimeNfNs);
                            // The map's first key is the step-0 file, such as
                            // "FLUT_TRNS_DISP_STEP.0"; the text before the dot plus ".*" gives the
                            // file pattern for that time set.
                            String tnrtnfb = ((String) transRespTimeNfNs.keySet().toArray()[0]).split("\\.")[0];
                            ens6CaseFileVec.add(vectorPerNode + "  " + tsN + "                " +
                                    varName + "disp         " + tnrtnfb + ".*");
                            fsN++;
                            tsN++;
                        }

                    }

                }
                // If both load file types exist for a prefix, OAGLOD2 is listed, because it is
                // checked second and overwrites fn.
                if (ensight6FileNames.contains(npfx + ".OAGRDLOD") ||
                        ensight6FileNames.contains(npfx + ".OAGLOD2")) {
                    String fn = null;
                    if (ensight6FileNames.contains(npfx + ".OAGRDLOD"))
                        fn = npfx + ".OAGRDLOD";
                    if (ensight6FileNames.contains(npfx + ".OAGLOD2"))
                        fn = npfx + ".OAGLOD2";
                    // As with displacements, the part of the name before "ELEMENT" names the
                    // variable.
                    String varName = fn.split("ELEMENT")[0];
                    if (fn.contains(PlotDataType.RVECTOR.toString()))
                        ens6CaseFileVec.add(vectorPerElement + "                " + varName + "   " + fn);
                    if (fn.contains(PlotDataType.RSCALAR.toString()))
                        ens6CaseFileVec.add(scalarPerElement + "                " + varName + "   " + fn);
                    ensight6FileNames.remove(fn);
                }

                k++;
            }



            // Every name still in the list goes through here; names containing "ELEMENT" get a
            // variable line and all others are only dropped.
            for (int i = 0; i < ensight6FileNames.size(); i++) {
                String fn = ensight6FileNames.get(i).trim();
                if (fn.contains("ELEMENT")) {
                    String[] sfn = fn.split("\\.");
                    String[] sf2 = sfn[0].split("ELEMENT");
                    String[] sf3 = sf2[1].split("_");
                    // Example: "LOADSELEMENT_A_B.X" gives sf2 = [LOADS, _A_B] and sf3 = ["", A,
                    // B], so the variable becomes "LOADSB_X".
                    String varName = sf2[0] + sf3[sf3.length - 1] + "_" + sfn[1];
                    if (fn.contains(PlotDataType.RVECTOR.toString()))
                        ens6CaseFileVec.add(vectorPerElement + "                " + varName + "   " + fn);
                    if (fn.contains(PlotDataType.RSCALAR.toString()))
                        ens6CaseFileVec.add(scalarPerElement + "                " + varName + "   " + fn);
                }
                // Removing at i and then decrementing keeps the index at 0, so each pass takes the
                // new first element and the caller's list is empty when the loop ends.
                ensight6FileNames.remove(i--);
            }

            // Now write the Transient Response Information to the File

            for (int i = 1; i <= timeNfileSections.size(); i++) {
                // The TIME header is written once, before the first time set; each later set only
                // adds its own block.
                if (i == 1) {
                    ens6CaseFileVec.add(" ");
                    ens6CaseFileVec.add(" ");
                    ens6CaseFileVec.add("TIME");
                }
                Map<String, String> trnsi = timeNfileSections.get(i - 1);
                // The step count equals the number of files in the map, which is 15 for the sets
                // built by computeComplexTransientResponse.
                Integer nsteps = trnsi.size();
                String fnsn = null;
                StringBuffer sb = new StringBuffer();
                int j = 0;
                for (Map.Entry<String, String> entry : trnsi.entrySet()) {
                    logger.info("key = " + entry.getKey() + " value = " + entry.getValue());
                    if (j == 0)
                        fnsn = entry.getKey().split("\\.")[1];
                    sb.append("  " + entry.getValue());
                    j++;
                }
                ens6CaseFileVec.add("time set: " + i);
                ens6CaseFileVec.add("number of steps: " + nsteps);
                ens6CaseFileVec.add("filename start number: " + fnsn);
                ens6CaseFileVec.add("filename increment: 1");
                // The time values follow the map's insertion order, so they line up with the step
                // numbers of the files.
                ens6CaseFileVec.add("time values: " + sb.toString());
            }

            GenericUtil.setFileContents(ensight6CaseFile, ens6CaseFileVec);
        } catch (Exception e) {
            // Any failure is printed and swallowed; the case file is then left as it was, and the
            // caller's list may be only partly emptied.
            e.printStackTrace();
        }


    }

    /**
     * Reads the real and imaginary displacement files for rootName and writes 15 snapshots of the
     * real response R·cos φ − I·sin φ, with φ = 2π·f·t over one period. It returns a map from each
     * snapshot file name to its time as text, in step order.
     */
    private Map<String, String> computeComplexTransientResponse(String rootName, File scratchDir) {
        String ifn = rootName + "_I.DISP";
        String rfn = rootName + "_R.DISP";
        Map<String, String> trnsFN = new LinkedHashMap<String, String>();
        Vector<Double> realPrtEV = new Vector<Double>();
        Vector<Double> imagPrtEV = new Vector<Double>();
        File idispData = new File(scratchDir, ifn);
        File rdispData = new File(scratchDir, rfn);
        try {
            InputStream iStream = new FileInputStream(idispData);
            InputStream rStream = new FileInputStream(rdispData);


            LineNumberReader ireader = new LineNumberReader(
                    new BufferedReader(new InputStreamReader(iStream)));
            LineNumberReader rreader = new LineNumberReader(
                    new BufferedReader(new InputStreamReader(rStream)));
            String irecord, rrecord;
            // The first line of each file is a header, so it is skipped in both readers to keep
            // them aligned.
            ireader.readLine();  // get rid of the first line (header)
            rreader.readLine();
            // The imaginary file drives the loop and the real file is read in step with it, so
            // both files must have the same number of lines and fields.
            while ((irecord = ireader.readLine()) != null) {
                rrecord = rreader.readLine();
                List<String> ifields = getFields(irecord);
                List<String> rfields = getFields(rrecord);
                // Real and imaginary parts are paired by position, so field j of a line in one
                // file belongs to field j of the same line in the other.
                for (int j = 0; j < ifields.size(); j++) {
                    realPrtEV.add(new Double(rfields.get(j)));
                    imagPrtEV.add(new Double(ifields.get(j)));
                }
            }
            // generate Transient Response
            Integer ntsteps = 15;
            Double time = new Double(0.0);
            Double freq = new Double(19.0);  // frequency is hardcoded
            Double phi, ctr;
            Vector<Double> cmplxTransDisp;
            boolean append = true;
            // With 15 steps there are 14 intervals: deltaT = 1 / 19 / 14 ≈ 0.003759 s, so the last
            // step lands at t = 1/19 s, one full period.
            Double deltaT = 1.0 / freq / (ntsteps - 1);
            logger.info("deltaT = " + deltaT);
            for (int i = 0; i < ntsteps; i++) {
                cmplxTransDisp = new Vector<Double>();
                String trfn = rootName + "_TRNS_DISP_STEP." + i;
                File trfnF = new File(scratchDir, trfn);
                logger.info("creating file for transient response " + trfn);
                // The files are opened for appending, so rerunning in the same scratch directory
                // adds a second block to each existing step file.
                FileWriter fw = new FileWriter(trfnF, append);
                trnsFN.put(trfn, time.toString());
                Formatter outFileFM = new Formatter(fw);
                outFileFM.format("Transient Response for time " + time + "%n");
                // Worked example: step 7 has t = 7·deltaT ≈ 0.02632 s, so φ = 2π·19·0.02632 ≈ π
                // and each value comes out as −R.
                phi = 2 * Math.PI * time * freq;
                for (int j = 0; j < realPrtEV.size(); j++) {
                    // At φ = 0 this gives the real part R; at φ = π/2 it gives −I.
                    ctr = realPrtEV.get(j).doubleValue() * Math.cos(phi) -
                            imagPrtEV.get(j).doubleValue() * Math.sin(phi);
                    cmplxTransDisp.add(ctr);

                }
                // Six fields of width 12 per line, the same layout that getFields splits; the last
                // line may hold fewer fields and has no line break.
                int numFieldsPerRecord = 6;
                int nw = 0;
                String fieldFormat = "%12.5e";
                for (int k = 0; k < cmplxTransDisp.size(); k++) {
                    outFileFM.format(fieldFormat, cmplxTransDisp.get(k));
                    if (++nw == numFieldsPerRecord) {
                        outFileFM.format("%n");
                        nw = 0;
                    }
                }
                outFileFM.flush();
                outFileFM.close();
                // Time moves forward by repeated addition, so later steps collect rounding error
                // and need not match i·deltaT exactly.
                time = new Double(time + deltaT);
            }
        } catch (Exception e) {
            // After an error the map holds only the steps written so far, and the caller still
            // uses it.
            e.printStackTrace();
        }
        return trnsFN;
    }

    /**
     * Builds one displacement file that lists x, y, z triples for every grid in a fixed order:
     * structural, steady aero, steady aero control points, unsteady aero, unsteady aero control
     * points. Each group is read from a result file if one applies, or else filled with zero
     * triples. The order is fixed so that a value's position in the file identifies its node
     * group, and the method returns the file name relative to the scratch directory.
     */
    private String generateE6NodalDispFile(List<String> ensight6FileNames, String npfx,
                                           Integer nStrG, Integer nSaeroG, Integer nSaeroCPG,
                                           Integer nUsaeroG, Integer nUsaeroCPG, File scratchDir) {
        Vector<Double> gridDisp = new Vector<Double>();
        String fn = npfx + ".DISP";
        String npfxOGDSP = npfx + ".OGRIDDSP";
        String npfxOAGDSP = npfx + ".OAGRDDSP";
        File dispData = new File(scratchDir, fn);
        logger.info("writing DISP file name " + fn + " nStrG = " + nStrG +
                " nSaeroG = " + nSaeroG + " nSaeroCPG = " + nSaeroCPG +
                " nUsaeroG = " + nUsaeroG + " nUsaeroCPG = " + nUsaeroCPG);
        try {

            // When structural displacements exist, all their values are read, header excepted;
            // otherwise nStrG zero triples are written, so nStrG = 4 gives 12 zeros, which is two
            // full lines.
            if (ensight6FileNames.contains(npfxOGDSP)) {
                File ogd = new File(scratchDir, npfxOGDSP);
                InputStream iStream = new FileInputStream(ogd);


                LineNumberReader reader = new LineNumberReader(
                        new BufferedReader(new InputStreamReader(iStream)));
                String record;
                reader.readLine();  // get rid of the first line (header)
                while ((record = reader.readLine()) != null) {
                    List<String> fields = getFields(record);
                    for (int j = 0; j < fields.size(); j++)
                        gridDisp.add(new Double(fields.get(j)));
                }
            } else {
                logger.info("writing nStrG pnts " + nStrG + " to file " + fn);
                // no O*DSP file exists ...set Disp. to 0
                for (int j = 0; j < nStrG; j++) {
                    for (int k = 0; k < 3; k++) {
                        gridDisp.add(0.0);
                    }
                }
            }
            // SAero grid displacements are set to zero
            logger.info("writing nSaeroG pnts " + nSaeroG + " to file " + fn);
            // Steady aerodynamic grids never carry displacements here and are always written as
            // zeros.
            for (int j = 0; j < nSaeroG; j++) {
                for (int k = 0; k < 3; k++) {
                    gridDisp.add(0.0);
                }
            }
            // write the SAERO CP Grid Disp
            if (ensight6FileNames.contains(npfxOAGDSP)) {
                // The aerodynamic displacement file fills the steady control-point group only when
                // its name begins with "SAERO"; otherwise that group is written as zeros.
                File ogd = new File(scratchDir, npfxOAGDSP);
                if (ogd.getName().startsWith("SAERO")) {

                    InputStream iStream = new FileInputStream(ogd);


                    LineNumberReader reader = new LineNumberReader(
                            new BufferedReader(new InputStreamReader(iStream)));
                    String record;
                    reader.readLine();  // get rid of the first line (header)
                    while ((record = reader.readLine()) != null) {
                        List<String> fields = getFields(record);
                        for (int j = 0; j < fields.size(); j++)
                            gridDisp.add(new Double(fields.get(j)));
                    }
                } else {
                    logger.info("writing nSaeroCPG pnts " + nSaeroCPG + " to file " + fn);
                    for (int j = 0; j < nSaeroCPG; j++) {
                        for (int k = 0; k < 3; k++) {
                            gridDisp.add(0.0);
                        }
                    }
                }
            } else {
                logger.info("writing nSaeroCPG pnts " + nSaeroCPG + " to file " + fn);
                for (int j = 0; j < nSaeroCPG; j++) {
                    for (int k = 0; k < 3; k++) {
                        gridDisp.add(0.0);
                    }
                }
            }
            // Now write the RIGID Usaero Grids Disp
            logger.info("writing nUsaeroG pnts " + nUsaeroG + " to file " + fn);
            for (int j = 0; j < nUsaeroG; j++) {
                for (int k = 0; k < 3; k++) {
                    gridDisp.add(0.0);
                }
            }
            // USAERO CP grid displacements, read from file for FLUTTER/MODES cases
            if (ensight6FileNames.contains(npfxOAGDSP)) {
                File ogd = new File(scratchDir, npfxOAGDSP);
                // The same aerodynamic file fills the unsteady control-point group when its name
                // begins with FLUTTER or MODES, so one file fills at most one of the two
                // control-point groups.
                if (ogd.getName().startsWith("FLUTTER") ||
                        ogd.getName().startsWith("MODES")) {
                    InputStream iStream = new FileInputStream(ogd);


                    LineNumberReader reader = new LineNumberReader(
                            new BufferedReader(new InputStreamReader(iStream)));
                    String record;
                    reader.readLine();  // get rid of the first line (header)
                    while ((record = reader.readLine()) != null) {
                        List<String> fields = getFields(record);
                        for (int j = 0; j < fields.size(); j++)
                            gridDisp.add(new Double(fields.get(j)));
                    }
                } else {
                    logger.info("writing nUsaeroCPG pnts " + nUsaeroCPG + " to file " + fn);
                    for (int j = 0; j < nUsaeroCPG; j++) {
                        for (int k = 0; k < 3; k++) {
                            gridDisp.add(0.0);
                        }
                    }
                }
            } else {
                logger.info("writing nUsaeroCPG pnts " + nUsaeroCPG + " to file " + fn);
                for (int j = 0; j < nUsaeroCPG; j++) {
                    for (int k = 0; k < 3; k++) {
                        gridDisp.add(0.0);
                    }
                }

            }

            // write the displacements of all grids, 6 fields per line

            boolean append = true;
            // Append mode means an existing .DISP file with the same prefix gains a second header
            // and data block.
            FileWriter fw = new FileWriter(dispData, append);
            Formatter outFileFM = new Formatter(fw);
            outFileFM.format("DISPLACEMENTS FOR CASE " + npfx + "%n");
            int numFieldsPerRecord = 6;
            int nw = 0;
            logger.info("writing File " + dispData + " nDisp = " + gridDisp.size());
            String fieldFormat = "%12.5e";
            for (int i = 0; i < gridDisp.size(); i++) {
                outFileFM.format(fieldFormat, gridDisp.get(i));
                // Six values per line in %12.5e format, which keeps each field exactly 12
                // characters wide for getFields.
                if (++nw == numFieldsPerRecord) {
                    outFileFM.format("%n");
                    nw = 0;
                }
            }
            outFileFM.flush();
            outFileFM.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The name is returned even after a failure, so the case file may point to a file that is
        // partial or missing.
        return fn;
    }

    /**
     * Splits one numeric line in one of two ways. Any comma means a comma-separated line, returned
     * as a fixed-size list with the pieces untrimmed. Otherwise the line is cut into 12-character
     * fields, each trimmed.
     */
    public static List getFields(String record) {
        List<String> fields = new ArrayList<String>();
        Pattern fieldPattern;
        Matcher fieldMatcher;
        if (record.contains(",")) {
            return Arrays.asList(record.split(","));
        } else {

            // fixed-width fields of 12 characters, as written with %12.5e;
            // there are no separators between the fields
            fieldPattern = Pattern.compile("([\\w\\s\\W]{12})");
            // The character class joins word, whitespace and non-word characters, so it matches
            // any character; each match takes exactly 12 characters. Example: "
            // 1.00000e+00-2.50000e-01" gives "1.00000e+00" and "-2.50000e-01", and a trailing
            // piece shorter than 12 characters is dropped.
            fieldMatcher = fieldPattern.matcher(record);
            while (fieldMatcher.find()) {
                fields.add(fieldMatcher.group(1).trim());
            }

            return fields;
        }
    } // end getFields

    /**
     * Makes the first column whose name contains a known external-id name the row index. The names
     * list, NAMESforExternalEID, is the outer loop, so an earlier name wins over column position.
     * When nothing matches, the table is returned unchanged.
     */
    public static Table makeEXTIDRowIndex(Table resultTable) {
        List<String> colNames = resultTable.getColumnIdentifiers();
        // use the first column matching a known external element id name,
        // trying the names from index 1 on
        for (int i = 1; i < NAMESforExternalEID.length; i++) {
            for (String colNamei : colNames) {
                logger.info("colName i = " + colNamei);
                if (colNamei.contains(NAMESforExternalEID[i])) {
                    resultTable.setRowIdentifiers(colNamei);
                    return resultTable;
                }
            }
        }
        return resultTable;
    }

    /**
     * Reads the element type from row 0 of a column whose name contains ETYPE or equals TYPE; when
     * several columns match, the last one wins, and the result is null when none match.
     */
    public static String getElemNameFromTable(Table resultTable) {
        String elemName = null;
        List<String> colNames = resultTable.getColumnIdentifiers();
        for (String colNamei : colNames) {
            logger.info("colName i = " + colNamei);
            if (colNamei.contains("ETYPE") ||
                    colNamei.equals("TYPE")) {
                elemName = (String) resultTable.getValue(0, colNamei);
            }
        }
        return elemName;
    }

    /**
     * Returns the name, not a value, of the grid-id column; if more than one of GRIDID, EXTID and
     * INTID exists, the last one in column order wins.
     */
    public static String getGIDNameFromTable(Table resultTable) {
        String gidName = null;
        List<String> colNames = resultTable.getColumnIdentifiers();
        for (String colNamei : colNames) {
            logger.info("colName i = " + colNamei);
            if (colNamei.equals("GRIDID") ||
                    colNamei.equals("EXTID") ||
                    colNamei.equals("INTID")) {

                gidName = colNamei;
            }
        }
        return gidName;
    }

    // Get ALLELM CADDB Table ===============================================================
    private Table getALLELM(sorcer.service.Context context) {
        // Runs a single ALLELM query (element type, internal id and external id) through a private
        // copy of the database context and returns its result table, or null if the result is
        // missing.
        Table elmAllTable = null;
        List<CADDBQuery> caddbql = new ArrayList<CADDBQuery>();
        List<String> caddbprjad = new ArrayList<String>();

        caddbprjad.add("ELMTYPE");
        caddbprjad.add("INTID");
        caddbprjad.add("EXTID");
        CADDBQuery cdbqd = new CADDBQuery("ALLELM", caddbprjad,
                "Sorted External Elem Types and Ids");
        caddbql.add(cdbqd);
        String cdbQPath = null;
        sorcer.service.Context contextQ;
        try {
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                cdbQPath = Contexts.getMarkedPaths(context,
                        "dnt|caddb|object|CADDBQuery.Array")[0];
            }
            // The private context copies the database files, the password, the scratch directory
            // and the caller's query array; the next put replaces that array with the single
            // ALLELM query, so the caller's own queries are not run again.
            contextQ = getCADDBQContext(context, cdbQPath);
            CADDBQuery[] caddbqa = new CADDBQuery[caddbql.size()];
            caddbql.toArray(caddbqa);
            logger.info(caddbqa[0].describe());
            Contexts.putInValue(contextQ, cdbQPath,
                    caddbqa, "dnt|caddb|object|CADDBQuery.Array");
            // The delegate fills in the result table of each query object in the array; the table
            // is then read back from the returned context.
            contextQ = executeCADDBQuery(contextQ);
            if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbqa = (CADDBQuery[]) Contexts.getMarkedValues(contextQ,
                        "dnt|caddb|object|CADDBQuery.Array")[0];
                elmAllTable = caddbqa[0].getQueryResultTable();
                logger.info("elmAllTable:" + elmAllTable.describe());
            }
        } catch (ContextException e) {
            e.printStackTrace();
        }
        return elmAllTable;
    }  // end getALLELM

	/**
	 * Adds a VONMISES column computed from the stress columns of each row. With four columns, the
	 * columns after the id are read as s11, s22 and s12; with seven, as s11, s22, s33, s12, s23
	 * and s31. With any other column count the components stay at zero, so every row gets 0.
	 */
	public static Table computeVonMises(Table resultTable) {

        Double s11 = 0.0;
        Double s22 = 0.0;
        Double s33 = 0.0;
        Double s12 = 0.0;
        Double s23 = 0.0;
        Double s31 = 0.0;
        List<Double> vmC = new ArrayList<Double>();

        for (int i = 0; i < resultTable.getRowCount(); i++) {
            if (resultTable.getColumnCount() == 4) {
                s11 = resultTable.getValueAtAsDouble(i, 1);
                s22 = resultTable.getValueAtAsDouble(i, 2);
                s12 = resultTable.getValueAtAsDouble(i, 3);
            }
            if (resultTable.getColumnCount() == 7) {
                s11 = resultTable.getValueAtAsDouble(i, 1);
                s22 = resultTable.getValueAtAsDouble(i, 2);
                s33 = resultTable.getValueAtAsDouble(i, 3);
                s12 = resultTable.getValueAtAsDouble(i, 4);
                s23 = resultTable.getValueAtAsDouble(i, 5);
                s31 = resultTable.getValueAtAsDouble(i, 6);
            }
            // Example: a plane state with s11 = 100, s22 = 0 and s12 = 0 gives sqrt(0.5·(100² + 0
            // + 100²)) = 100.
            Double vmi = Math.sqrt(0.5 * (Math.pow((s11 - s22), 2.0) + Math.pow((s22 - s33), 2.0) + Math.pow((s11 - s33), 2.0) + 6 * (Math.pow(s12, 2) + Math.pow(s23, 2) + Math.pow(s31, 2))));
            vmC.add(vmi);
        }

        resultTable.addColumn("VONMISES", vmC);
        return resultTable;
    }

    private Table[] getGRIDnELEMinfo(sorcer.service.Context context) {
        // Slots 0, 1 and 2 hold the BGPDT, ALLGRID and ALLELM results, in the order the queries
        // are added below; a slot stays null if the delegate returns no result.
        Table[] bgpdtNallGridTable = new Table[3];
        List<CADDBQuery> caddbql = new ArrayList<CADDBQuery>();
        List<String> caddbprjad = new ArrayList<String>();
        caddbprjad.add("EXTID");
        CADDBQuery cdbqd = new CADDBQuery("BGPDT", caddbprjad, "Sorted External Grid Ids");
        List<String> sortAttrList1 = new ArrayList<>();
        sortAttrList1.add("EXTID");
        List<String> sortTypeList1 = new ArrayList<>();
        sortTypeList1.add("ASC");
        // Sorting the grid ids in ascending order gives the reference list that
        // fillMissingGridData walks row by row.
        cdbqd.setSort("ExtidAscending", sortTypeList1, sortAttrList1);
        caddbql.add(cdbqd);
        List<String> caddbprjad1 = new ArrayList<String>();
        // These ALLGRID attributes give the grid counts per class that updateEnsight6CaseFile
        // reads from row 0.
        caddbprjad1.add("NSTR");
        caddbprjad1.add("MXSTRID");
        caddbprjad1.add("NSARO");
        caddbprjad1.add("NSARO1");
        caddbprjad1.add("NSAROCP");
        caddbprjad1.add("NSAROCP1");
        caddbprjad1.add("NUSAR");
        caddbprjad1.add("NUSAR1");
        caddbprjad1.add("NUSARCP");
        caddbprjad1.add("NUSARCP1");
        CADDBQuery cdbqd1 = new CADDBQuery("ALLGRID", caddbprjad1, "All Model Grid Info");
        caddbql.add(cdbqd1);
        List<String> caddbprjad2 = new ArrayList<String>();
        caddbprjad2.add("ELMTYPE");
        caddbprjad2.add("INTID");
        caddbprjad2.add("EXTID");
        CADDBQuery cdbqd2 = new CADDBQuery("ALLELM", caddbprjad2, "Sorted External Elem Types and Ids");
        caddbql.add(cdbqd2);

        String cdbQPath = null;

        try {
        	if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
        		cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
        	}
           // The three new queries replace the caller's query array in a private copy of the
           // context, so only they are run.
           sorcer.service.Context contextQ = getCADDBQContext(context, cdbQPath);
  
            //Now put the individual queries in the delegate context
            CADDBQuery caddbqa[] = new CADDBQuery[caddbql.size()];
            caddbql.toArray(caddbqa);
            logger.info(caddbqa[0].describe());
            logger.info(caddbqa[1].describe());
            logger.info(caddbqa[2].describe());
            Contexts.putInValue(contextQ, cdbQPath, caddbqa, "dnt|caddb|object|CADDBQuery.Array");
            //Now need to get updated queries and results from queries that have now been executed
            contextQ = executeCADDBQuery(contextQ);
            if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
            	caddbqa = (CADDBQuery[]) Contexts.getMarkedValues(contextQ, "dnt|caddb|object|CADDBQuery.Array")[0];
                bgpdtNallGridTable[0] =  caddbqa[0].getQueryResultTable(); //BGPDT ids table
                bgpdtNallGridTable[1] =  caddbqa[1].getQueryResultTable(); //ALLGRID table
                bgpdtNallGridTable[2] =  caddbqa[2].getQueryResultTable(); //ALLELM table
            }

        } catch (ContextException ce) {
			ce.printStackTrace();
		} 
        
        return bgpdtNallGridTable;
    }

	/**
	 * Aligns a sorted grid result table with the sorted BGPDT id list by inserting zero rows for
	 * grids the result lacks. Example: BGPDT ids [10, 20, 30] and result GRIDIDs [10, 30]; at i =
	 * 1, 20 differs from 30, so a zero row for 20 is inserted and the table becomes 10, 20, 30.
	 * Both lists must be in the same ascending order.
	 */
	public static Table fillMissingGridData(Table resultTable,	Table bgpdtTable) throws Exception {
		// Every inserted cell refers to this one array, so a change made through one padded cell
		// shows up in all of them.
		Double[] zeros = new Double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

		// The id column is left out; every other column of an inserted row gets the zeros array.
		int colCountZ = resultTable.getColumnCount() - 1;

        logger.info("bgpdt row count = " + bgpdtTable.getRowCount() + " resultTable name = " + resultTable.getName());
		for (int i = 0; i < bgpdtTable.getRowCount(); i++) {
			if (i < resultTable.getRowCount()) {
				if (!bgpdtTable.getValue(i, "EXTID").equals(resultTable.getValue(i, "GRIDID"))) {
					List<Object> rowi  = new ArrayList<Object>();
					rowi.add(bgpdtTable.getValue(i, "EXTID"));
					for (int j = 0; j < colCountZ; j++) { rowi.add(zeros); }
					resultTable.insertRow(i, rowi);
				}
			} else {
				// Grids past the end of the result table are appended at their BGPDT position.
				List<Object> rowi  = new ArrayList<Object>();
				rowi.add(bgpdtTable.getValue(i, "EXTID"));
				for (int j = 0; j < colCountZ; j++) { rowi.add(zeros); }
				resultTable.insertRow(i, rowi);
			}
		}


		return resultTable;
	}

	/**
	 * Converts the scalar displacement in column 1, and in column 2 when there are three columns,
	 * into six-component arrays with the value in slot 2. For example 0.5 becomes [0, 0, 0.5, 0,
	 * 0, 0], the same shape as the vector results.
	 */
	public static Table scalarToArrayColData(Table resultTable) {
		int ncol = resultTable.getColumnCount();
		for (int i = 0; i < resultTable.getRowCount(); i++) {
			Double[] rdispA = new Double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
			rdispA[2] = (Double) resultTable.getValueAt(i, 1);
			resultTable.setValueAt(rdispA, i, 1);
			if (ncol == 3) {
				Double[] idispA = new Double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
				idispA[2] = (Double) resultTable.getValueAt(i, 2);
				resultTable.setValueAt(idispA, i, 2);
			}
		}
		return resultTable;
	}

	/**
	 * Joins the APPLIED, RIGID and FLEXIBLE rows of a load table into one row per box with columns
	 * INTID, APPLIED, RIGID and FLEXIBLE. The load types are compared as 8-character padded
	 * strings, and rows are matched by position, so the three groups must list their boxes in the
	 * same order.
	 */
	public static Table oagToArrayColData(Table resultTable) {
        Table oagrdlodApp = resultTable.getValuesSuchThat("LOADTYPE", "APPLIED ");
        logger.info("Applied Col length = " + oagrdlodApp.getColumnCount());
        Table oagrdlodRig = resultTable.getValuesSuchThat("LOADTYPE", "RIGID   ");
        logger.info("Rigid Col length = " + oagrdlodRig.getColumnCount());
        Table oagrdlodFlex = resultTable.getValuesSuchThat("LOADTYPE", "FLEXIBLE");
        logger.info("Flex Col length = " + oagrdlodFlex.getColumnCount());
        List<String> colName = new ArrayList<String>();
        colName.add("INTID");
        colName.add("APPLIED");
        colName.add("RIGID");
        colName.add("FLEXIBLE");

        Table resTable = new Table();
        resTable.setColumnIdentifiers(colName);
        int rowCount = 0;
        // The row count comes from the first non-empty group, so applied loads take priority.
        if (oagrdlodApp.getRowCount() > 0)
            rowCount = oagrdlodApp.getRowCount();
        else if (oagrdlodRig.getRowCount() > 0)
            rowCount = oagrdlodRig.getRowCount();
        else if (oagrdlodFlex.getRowCount() > 0)
            rowCount = oagrdlodFlex.getRowCount();

        // These values are declared outside the loop, so a missing group contributes 0.0 to every
        // row, and the id taken is the one from the last non-empty group.
        Double applied = 0.0;
        Double rigid = 0.0;
        Double flex = 0.0;
        Object intid = 0;
        for (int i = 0; i < rowCount; i++) {
            if (oagrdlodApp.getRowCount() > 0) {
                applied = oagrdlodApp.getValueAtAsDouble(i, 2);
                intid = oagrdlodApp.getValueAt(i, 0);
            }
            if (oagrdlodRig.getRowCount() > 0) {
                rigid = oagrdlodRig.getValueAtAsDouble(i, 2);
                intid = oagrdlodRig.getValueAt(i, 0);
            }
            if (oagrdlodFlex.getRowCount() > 0) {
                flex = oagrdlodFlex.getValueAtAsDouble(i, 2);
                intid = oagrdlodFlex.getValueAt(i, 0);
            }
            Object rowi[] = new Object[]{intid, applied, rigid, flex};
            resTable.addRow(rowi);
        }

        return resTable;
    }

	/**
	 * Appends a vector block to a legacy VTK file. The POINT_DATA header is written only for the
	 * first block, because in that format every attribute block that follows shares one header. A
	 * scalar RDISP is written as the z component of a vector.
	 */
	public static void writeVectorNodeDataOnStructure(File vtkStructuralGeometryFile, Table resultTable,
                                                      boolean isAppendResult, String resultTitle) {
        Integer ngridpnts = resultTable.getRowCount();
        boolean append = true;
        try {
            FileWriter fw = new FileWriter(vtkStructuralGeometryFile, append);
            Formatter vtkStrFM = new Formatter(fw);

            if (!isAppendResult)
                vtkStrFM.format("POINT_DATA %8d%n", ngridpnts);

            if (resultTitle == null)
                vtkStrFM.format("VECTORS Struct_Disp_xyz float%n");
            else
                vtkStrFM.format("VECTORS " + resultTitle + " float%n");
            String gidName = getGIDNameFromTable(resultTable);
            boolean rdispIsVector = true;
            // Row 0 alone decides the layout for every row: a Double there means every row is
            // written as (0, 0, value).
            if (resultTable.getValue(0, "RDISP") instanceof Double)
                rdispIsVector = false;
            for (int i = 0; i < ngridpnts; i++) {
                Integer gridiID = (Integer) resultTable.getValue(i, gidName);
                if (rdispIsVector) {
                    Double[] rdisp = (Double[]) resultTable.getValue(i, "RDISP");
                    vtkStrFM.format("%15.6e %15.6e %15.6e%n", rdisp[0], rdisp[1], rdisp[2]);
                }
                else {
                    Double rdisp = (Double) resultTable.getValue(i, "RDISP");
                    vtkStrFM.format("%15.6e %15.6e %15.6e%n", 0.0, 0.0, rdisp);
                }
            }
            vtkStrFM.flush();
            vtkStrFM.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    //Open aerodynamic geometry vtk file
    //Add elements data
    public static void writeScalarElementDataOnAeroSurface(File vtkAerodynamicGeometryFile, Table resultTable,
                                                           boolean isAppendResult, String resultTitle) {
        // Appends one 3-component cell scalar per aerodynamic element, holding the applied, rigid
        // and flexible values from column 2 of each load group. The CELL_DATA count comes from the
        // flexible group, and rows are paired by position across the three groups.
        Table oagrdlodApp = resultTable.getValuesSuchThat("LOADTYPE", "APPLIED ");
        logger.info("Applied Col length = " + oagrdlodApp.getColumnCount());
        Table oagrdlodRig = resultTable.getValuesSuchThat("LOADTYPE", "RIGID   ");
        logger.info("Rigid Col length = " + oagrdlodRig.getColumnCount());
        Table oagrdlodFlex = resultTable.getValuesSuchThat("LOADTYPE", "FLEXIBLE");
        logger.info("Flex Col length = " + oagrdlodFlex.getColumnCount());
        Integer nelements = oagrdlodFlex.getRowCount();
        boolean append = true;
        try {
            FileWriter fw = new FileWriter(vtkAerodynamicGeometryFile, append);
            Formatter vtkAeroFM = new Formatter(fw);

            if (!isAppendResult)
                vtkAeroFM.format("CELL_DATA %8d%n", nelements);

            if (resultTitle == null)
                vtkAeroFM.format("SCALARS Trimmed_Press_APP_RIG_FLX float 3%n");
            else
                vtkAeroFM.format("SCALARS " + resultTitle + " float 3 %n");
            // Legacy VTK requires a LOOKUP_TABLE line directly after each SCALARS line.
            vtkAeroFM.format("LOOKUP_TABLE default %n");
            getElemNameFromTable(resultTable);
            for (int i = 0; i < nelements; i++) {
                vtkAeroFM.format("%15.6e %15.6e %15.6e%n", oagrdlodApp.getValueAt(i, 2),
                        oagrdlodRig.getValueAt(i, 2), oagrdlodFlex.getValueAt(i, 2));
            }
            vtkAeroFM.flush();
            vtkAeroFM.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

	/**
	 * Builds a separate query context that carries what the CADDB delegate needs. The database
	 * files, password and scratch directory are copied under the paths and markers the caller
	 * used, and the caller's query array goes to cdbQPath. Helpers then replace that array with
	 * their own queries so the caller's context is not touched.
	 */
	public static sorcer.service.Context getCADDBQContext(sorcer.service.Context context, String cdbQPath) {
		sorcer.service.Context contextQ = new ServiceContext("CADDBQueryDelegateContext",
                                              "CADDBQueryContext");
		try {
	        if (Contexts.hasMarkedValue(context, "dnt|caddb|binary|idx")) {
	    		String[] idxPath = Contexts.getMarkedPaths(context, "dnt|caddb|binary|idx");
	    		Contexts.putInValue(contextQ, idxPath[0],
                                    Contexts.getMarkedValues(context, "dnt|caddb|binary|idx")[0],
                                    "dnt|caddb|binary|idx");
	    	}
	        if (Contexts.hasMarkedValue(context, "dnt|caddb|binary|d01")) {
	        	String[] d01Path = Contexts.getMarkedPaths(context, "dnt|caddb|binary|d01");
	        	Contexts.putInValue(contextQ, d01Path[0],
                                    Contexts.getMarkedValues(context, "dnt|caddb|binary|d01")[0],
                                    "dnt|caddb|binary|d01");
	        }
	        if (Contexts.hasMarkedValue(context, "dnt|caddb|String|password")) {
	        	String[] pwdPath = Contexts.getMarkedPaths(context, "dnt|caddb|String|password");
	        	Contexts.putInValue(contextQ, pwdPath[0],
                                    context.getMarkedValues("dnt|caddb|String|password").get(0),
                                    "dnt|caddb|String|password");
	        }
	        if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
				Contexts.putInValue(contextQ, cdbQPath, Contexts.getMarkedValues(context, "dnt|caddb|object|CADDBQuery.Array")[0],
                                    "dnt|caddb|object|CADDBQuery.Array");
	        }
			if (Contexts.hasMarkedValue(context, "dnt|provider|object|scratchDir")) {
				String[] scratchDirPath = Contexts.getMarkedPaths(context, "dnt|provider|object|scratchDir");
				Contexts.putInValue(contextQ, scratchDirPath[0], Contexts.getMarkedValues(context, "dnt|provider|object|scratchDir")[0],
                                    "dnt|provider|object|scratchDir");
			}

		} catch (ContextException ce) {
			// Failures are printed and the partly built context is still returned, so a missing
			// entry then shows up in the delegate.
			ce.printStackTrace();
		}
		return contextQ;
	}

	/**
	 * Plots applied, rigid and flexible lift per unit span against YI into LiftPerUnitSpan.png in
	 * the scratch directory. It then replaces the first LPUS query's result table with a one-row
	 * table holding the original data and the plot URL. The change is made in the query object
	 * inside the context, so the same context is returned.
	 */
	private sorcer.service.Context plotLPUS(sorcer.service.Context context, File scratchDir) throws ContextException, MalformedURLException {
		if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
			CADDBQuery[] caddbQ = (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
			CADDBQuery caddbQET = CADDBQuery.getCADDBQforEntity(caddbQ, "LPUS    ")[0];
			Table qrt = caddbQET.getQueryResultTable();
			Table lpusTable = new Table();
			List<String> colName = new ArrayList<String>();
			colName.add("LPUSTable");
			colName.add("LPUS PLOT URL");
			lpusTable.setColumnIdentifiers(colName);
			String[] pltColNames = {"APPLPUS", "RIGLPUS", "FLEXLPUS"};
			File dppngf = new File(scratchDir, "LiftPerUnitSpan.png");
			URL dppURL = getScratchURL(dppngf);
			TableUtils.writeXYPlotToFile(qrt, "YI", pltColNames, "Force per unit span versus Yi", dppngf);
			Object rowi[] = new Object[]{qrt, dppURL};
			lpusTable.addRow(rowi);
			caddbQET.setQueryResultTable(lpusTable);
		}
		return context;
	}

    /**
     * This computes induced drag polar using the AstrosDragPolarModel
     */
    private sorcer.service.Context computeInducedDragPolar(sorcer.service.Context context) throws Exception {

        // For each IDRAG POLAR query this evaluates the drag polar model over the sweep table
        // built by SweepVarInfo. It copies the output into a grid table indexed by altitude, Mach
        // and load factor, plots one polar per altitude, and finally publishes a summary table in
        // the context. Unlike the other post-processing steps, it rethrows errors after printing
        // them.
        CADDBQuery[] caddbQ = null;
        String astrosVersion = null;

        // Instantiate the data structure to store the induced drag polar query results

        Table inducedDragPolarT = null;

        // One summary row per polar query: the query name, the raw output table, the grid table
        // and the table of plot URLs.
        List<String> iDragPolarColNames = Arrays.asList("QueryName", "DragPolarTable", "RegularDragPolarTable", "DragPolarPlotsTable");
        inducedDragPolarT = new Table(iDragPolarColNames, 0);

        /* Get the AstrosDragPolar query from the context and process it */
        try {
            // get the CADDBQuery object that is marked
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbQ = (CADDBQuery[]) Contexts.getMarkedValues(context, "dnt|caddb|object|CADDBQuery.Array")[0];
            }

            File scratchDir = null;

            if (Contexts.hasMarkedValue(context, "dnt|provider|object|scratchDir")) {
                scratchDir = (File) Contexts.getMarkedValues(context, "dnt|provider|object|scratchDir")[0];
            } else {
                // Without a scratch directory in the context, a default scratch directory is used
                // for the plot files.
                scratchDir = getScratchDir();
            }

            logger.info("# of CADDB Query Objects = " + caddbQ.length);

            for (int j = 0; j < caddbQ.length; j++) {
                if (caddbQ[j].getEntityName().equalsIgnoreCase("IDRAG POLAR")) {

                    List<Object> iDragPRow = new ArrayList<Object>();

                    // The trim case id is taken from the query's TRIMID condition and passed on to
                    // the model factory.
                    Integer trimID = (Integer) caddbQ[j].getCondAttrValue("TRIMID").get(0);

                    SweepVarInfo svi = new SweepVarInfo(caddbQ[j], scratchDir);
                    logger.info("Instantiating AstrosDragPolarModel = ");
                    ParametricModel omodel = AstrosDragPolarModel.getParametricModel(context, j, trimID, svi.dpT);
                    Table paramT = svi.dpT;

                    // The signature and argument array describe the getParametricModel call that
                    // the parallel strategy makes for each evaluation.
                    Class<?>[] argClasses = new Class<?>[]{sorcer.service.Context.class, int.class, Integer.class, Table.class};
                    Object[] args = new Object[]{context, j, trimID, paramT};

                    ParametricModel.Strategy pst = sorcer.vo.operator.par(operator.sig("getParametricModel", AstrosDragPolarModel.class, argClasses, args),
                            sorcer.vo.operator.queue(1), sorcer.vo.operator.pool(Modeling.ParType.THREAD, 30, 4.0F));
                    sorcer.vo.operator.seq(operator.sig("getParametricModel", AstrosDragPolarModel.class, argClasses, args),
                            sorcer.vo.operator.queue(1), Modeling.ParType.THREAD);
                    // The parametric context ties the sweep table to the evaluation strategy;
                    // evaluate then fills its output table.
                    ParametricContext mc = new ParametricContext(paramT, pst);
                    logger.info("Calling Evaluate model with table " + paramT.describe());

                    logger.info("mc.saveOutputTable() = " + mc.saveOutTable());

                    ParametricContext result = (ParametricContext) omodel.evaluate(mc);
                    logger.info("resulting context from evaluate: = " + result);
                    logger.info("out table from query evaluation: " + result.getOutTable());
                    logger.info("result .getOputputParamicTable" + result.getOutTable());

                    Table qrOutTable = result.getOutTable();
                    // When the altitude table has rows, its first column is inserted at position 0
                    // of the output table, ahead of the model's columns.
                    if (svi.mqAltT.getRowCount() > 0)
                        qrOutTable.addColumn(svi.mqAltT.getColumnName(0), svi.mqAltT.getColumn(0), 0);
                    logger.info("qrOutTable " + qrOutTable.describe());



                   //  Construct the RegularDragPolarTable for interpolations in the further use
                   // 	RegularDragPolarTable's  row is defined for an altitude value and Mach value

                    caddbQ[j].setQueryResultTable(result.getOutTable());

                    List<String> dColNames = Arrays.asList("altitude", "mach", "qdp", "nz", "CDI", "CDI_EMPERICAL",
                            "CDI_RIGID", "CLT", "alphaFree");

                    RegularGridTable dTable = new RegularGridTable(dColNames, 0);
                    // Declares the three index dimensions (numAlt altitudes, numMach Mach numbers,
                    // numNz load factors) that getValueFor and getDragPolarPlots use to find rows.
                    dTable.setijkInfo(svi.numAlt, "altitude", svi.numMach, "mach", svi.numNz, "nz");

                    List alt = qrOutTable.getColumn("altitude");
                    List mac = qrOutTable.getColumn("mach");
                    List qdp = qrOutTable.getColumn("qdp");
                    List nz = qrOutTable.getColumn("nz");
                    List cdi = qrOutTable.getColumn("CDI");
                    List cdiemp = qrOutTable.getColumn("CDI_EMPERICAL");
                    List cdirig = qrOutTable.getColumn("CDI_RIGID");
                    List clt = qrOutTable.getColumn("CLT");
                    List alphaf = qrOutTable.getColumn("alphaFree");


                    // Rows are copied in the order the evaluation produced them, keeping only the
                    // nine named columns.
                    for (int iu = 0; iu < alt.size(); iu++) {
                        List<Object> rowi = new ArrayList<Object>();
                        rowi.add(alt.get(iu));
                        rowi.add(mac.get(iu));
                        rowi.add(qdp.get(iu));
                        rowi.add(nz.get(iu));
                        rowi.add(cdi.get(iu));
                        rowi.add(cdiemp.get(iu));
                        rowi.add(cdirig.get(iu));
                        rowi.add(clt.get(iu));
                        rowi.add(alphaf.get(iu));
                        dTable.addRow(rowi);
                    }

                    logger.info("DTable small = " + dTable.describe());

                    // Write the plots out to files
                    Table dpPlotURLs = getDragPolarPlots(dTable, scratchDir);

                    // A sample lookup at altitude 35000, Mach 0.8 and nz 0.9, written only to the
                    // log.
                    logger.info("info at alt 35000, mach = .80 , nz = 0.9= "
                            + dTable.getValueFor(Double.valueOf(35000.0), Double.valueOf(0.8), Double.valueOf(0.9)));

                    logger.info("computeInducedDragPolar(): pt.getOutputURL() = " + paramT.getOutputURL());

                    logger.info("computeInducedDragPolar(): result.getOutTable.getOutputURL() = " + result.getOutTable().getOutputURL());
                    iDragPRow.add(caddbQ[j].getQueryName());
                    iDragPRow.add(result.getOutTable());
                    iDragPRow.add(dTable);
                    iDragPRow.add(dpPlotURLs);

                    inducedDragPolarT.addRow(iDragPRow);


                } // AstrosDragPolar query
            } // for j
        } catch (Exception ioe) {
            ioe.printStackTrace();
            throw ioe;
        }


        // Now add the information to the calling context
        try {
            String cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
            // The summary is written as an output value marked as an induced-drag table.
            context.putOutValue("out/value/INDUCED_DRAG_POLAR/TABLE", inducedDragPolarT,
                    "dnt|astros|object|AstrosIDragTable");
        } catch (ContextException e) {
            e.printStackTrace();
        }

        return context;
    } // computeInducedDragPolar()




    /**
     * Draws, for each altitude, one CD-versus-CL chart with three series per Mach number
     * (flexible, rigid and empirical). It saves the chart as DragPolar<i>.png, 1000 by 540 pixels,
     * in the scratch directory, and returns a table of altitudes and plot URLs.
     */
    public static Table getDragPolarPlots(RegularGridTable dTable, File scratchDir) throws IOException {
        /* Create the Table for storing the drag polar plot URLs */

        Table dpPltTable = new Table();

        List<String> colNames = new ArrayList<String>();

        colNames.add("Altitude");
        colNames.add("PolarPlot");
        dpPltTable.setColumnIdentifiers(colNames);

        List<String> queryNames = new ArrayList<String>();
        queryNames.add("altitude");
        queryNames.add("mach");

        int ilen = dTable.getILen();
        int jlen = dTable.getJLen();


        for (int i = 0; i < ilen; i++) {   // loop through altitudes


//  XY series collection for different Mach numbers

            Double qdpi = dTable.getValueAtAsDouble(i, "qdp");

            XYSeriesCollection collection = new XYSeriesCollection();


            Double alti = dTable.getValueAtAsDouble(i, "altitude");

            // The stepping assumes altitude varies fastest: with ilen = 2 and jlen = 3, j takes 0,
            // 2 and 4, the Mach values come from rows 0, 2 and 4, and for altitude i = 1 the
            // pressures come from rows 1, 3 and 5.
            for (int j = 0; j < jlen * ilen; j = j + ilen) {    // Get the mach value at a fixed altitude
                Double machj = dTable.getValueAtAsDouble(j, "mach");
                Double qdpj = dTable.getValueAtAsDouble(j + i, "qdp");

                // Example: qdpj = 300 against qdpi = 200 gives a factor of 1.5, which is handed to
                // the series builder together with the altitude and Mach values it filters on.
                Double qSF = qdpj / qdpi;      // scale factor for q/qo

                List<Double> pV = new ArrayList<Double>();
                pV.add(alti); // adding altitude
                pV.add(machj);  // adding mach value
                XYSeries series1 = TableUtils.getXYSeriesForValue(dTable, "CDI", "CLT",
                        "CDI_FLEX " + "Mach" + machj.toString(), queryNames, pV, qSF);
                logger.info("flex series length = " + series1.getItemCount());
                collection.addSeries(series1);


                series1 = TableUtils.getXYSeriesForValue(dTable, "CDI_RIGID", "CLT",
                        "CDI_RIGID " + "Mach" + machj.toString(), queryNames, pV, qSF);
                collection.addSeries(series1);


                series1 = TableUtils.getXYSeriesForValue(dTable, "CDI_EMPERICAL", "CLT",
                        "CDI_EMPERICAL " + "Mach" + machj.toString(), queryNames, pV, qSF);
                collection.addSeries(series1);


            }

            JFreeChart chart = ChartFactory.createXYLineChart(
                    "CD vs CL (Altitude = " + alti.toString() + " )", "CDI", "CL",
                    collection, PlotOrientation.VERTICAL, true, false, false);
            XYPlot plot = chart.getXYPlot();

            // turn on the shapes
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
            // Shapes are turned on for series indices 0 through jlen + 2; any series beyond that
            // uses the renderer's default.
            for (int ii = 0; ii < jlen + 3; ii++) {
                renderer.setSeriesShapesVisible(ii, true);
            }
            plot.setRenderer(renderer);
            File dppngf = new File(scratchDir, "DragPolar" + i + ".png");
            // The URL is built from the file's location under the scratch area, so callers can
            // fetch the PNG after it is saved.
            URL dppURL = Sorcer.getScratchURL(dppngf);
            ChartUtilities.saveChartAsPNG(dppngf, chart, 1000, 540);
            List<Object> rowi = new ArrayList<Object>();
            rowi.add(alti);
            rowi.add(dppURL);
            dpPltTable.addRow(rowi);
        }


        return dpPltTable;
    }  // getDragPolarPlots


    // get the values and increments for sweep variable
    private void getSweepVarInfo(CADDBQuery caddbQ, String[] sVName, Double[] sVlv, Double[] sVuv, Integer numIncr) {

        // get the sweep variable information
        List<Object> sVN = caddbQ.getCondAttrValue("SWEEP VAR");
        for (int i = 0; i < sVN.size(); i++) {
        } // for i

        String sweepVarName = (String) caddbQ.getCondAttrValue("SWEEP VAR").get(0);

        Double sweepVarlv = (Double) caddbQ.getCondAttrValue(sweepVarName).get(0);
        Double sweepVaruv = (Double) caddbQ.getCondAttrValue(sweepVarName).get(1);

        numIncr = (Integer) caddbQ.getCondAttrValue("NumberOfIncrements").get(0);

    } // getSweepVarInfo()




    // get the tabulated values from the parameters
    private Table getParametricTable(Map<String, Double[]> sweepVarVals, File scratchDir) {
        URL dragPolarTableURL = null;

        Table outTable = null;

        logger.info("getParametricTable(): outTable.getOutputURL() = " + outTable.getOutputURL());

        return outTable;
    }  //getParametricTable()




    /**
     * Clones the caller's context with new ids and removes every path that carries the query-array
     * marker, giving a context without the CADDB queries. The paths are looked up in the original
     * context and removed from the clone.
     */
    private sorcer.service.Context getdragPolarContext(sorcer.service.Context context) {
        // This takes the context from the calling provider and
        // returns the set of data and operations required to compute
        // the induced drag polar
        sorcer.service.Context dragPolarContext = new ServiceContext<>("Induced Drag Polar Context");

        try {
            dragPolarContext = (sorcer.service.Context) ObjectCloner.cloneAnnotatedWithNewIDs(context);
            // remove the CADDBQuery objects from the cloned context

            if (Contexts.hasMarkedValue(dragPolarContext, "dnt|caddb|object|CADDBQuery.Array")) {
                String[] cdQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array");
                for (int i = 0; i < cdQPath.length; i++) {
                    if (context.containsPath(cdQPath[i])) {
                        dragPolarContext.removePath(cdQPath[i]);
                    }
                } // for i
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        logger.info("dragPolarContext = " + dragPolarContext);
        return dragPolarContext;

    } // getdragPolarContext

    /**
     * For each MOMENTS query this finds the point the moments are taken about and fetches the
     * OAGLOD2 loads. For every CAERO6 panel it then sums the applied, rigid and flexible box
     * forces into moments and into per-strip loads along the span, and writes shear and bending
     * plots for Z and Y. One row per panel is stored in the query's result table, and errors are
     * printed and swallowed.
     */
    private sorcer.service.Context computeMoments(sorcer.service.Context context) {
        logger.info("In Service ComputeMoments");
        CADDBQuery[] caddbQ = null;
        String astrosVersion = null;
        Table momentsTable = null;
        Integer gridID = 0;
        Double xAbout = 0.;
        Double yAbout = 0.;
        Double zAbout = 0.;
        List<String> momentsColNames = Arrays.asList(new String[] { "OAFLAG", "NITER", "BCID", "SUBCASE", "TRIMID", "Q", "Mach", "CAERO6",
            "XMomentApplied", "YMomentApplied", "ZMomentApplied", "XMomentRigid", "YMomentRigid", "ZMomentRigid", "XMomentFlex", "YMomemntFlex",
            "ZMomentFlex", "GRIDID About", "XAbout", "YAbout", "ZAbout", "FZ Shear N Moment Diagram Data", "FZ Shear Diagram Plot",
            "FZ Moment Diagram Data", "FY Shear N Moment Diagram Data", "FY Shear Diagram Plot", "FY Moment Diagram Plot"

        });

        momentsTable = new Table(momentsColNames, 0);
        try {

            if (Contexts.hasMarkedValue(context, "dnt|astros|text|version")) {
                astrosVersion = (String) context.getMarkedValues("dnt|astros|text|version").get(0);
            }
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbQ = (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            }
            // if scratch directory present in context use it
            File scratchDir;
            if (Contexts.hasMarkedValue(context, "dnt|provider|object|scratchDir")) {
                scratchDir = (File) Contexts.getMarkedValues(context, "dnt|provider|object|scratchDir")[0];
            } else {
                scratchDir = getScratchDir();
            }
            // Table with the moments
            // create the Y and Z Shear and Bending Moments and their plot files

            logger.info("# of CADDB Query Objects = " + caddbQ.length);
            for (int j = 0; j < caddbQ.length; j++) {
                // do the ones from the receptacle for Moments
                if (caddbQ[j].getEntityName().equalsIgnoreCase("MOMENTS ")) {
                    // A new table for each query means each MOMENTS query's result lists only its
                    // own panels.
                    momentsTable = new Table(momentsColNames, 0);
                    // get the Grid Coordinates for the Grid the moments are taken about
                    if (caddbQ[j].getRecAttNames().indexOf("GRIDID") >= 0) {
                        Table gridCoords = getGRIDCoords(context, caddbQ[j]);
                        gridID = (Integer) gridCoords.getValueAt(0, 0);
                        xAbout = (Double) gridCoords.getValueAt(0, 1);
                        yAbout = (Double) gridCoords.getValueAt(0, 2);
                        zAbout = (Double) gridCoords.getValueAt(0, 3);
                    }
                    Map<String, Object> oagrdMap = getOAGRDLOD(context, caddbQ[j]);

                    String oaflg = (String) oagrdMap.get("OAFLAG");
                    Integer niter = (Integer) oagrdMap.get("NITER");
                    Integer bcid = (Integer) oagrdMap.get("BCID");
                    Integer subcase = (Integer) oagrdMap.get("SUBCASE");
                    Integer trimID = (Integer) oagrdMap.get("TRIMID");
                    Double mach = (Double) oagrdMap.get("MACH");
                    Double qdp = (Double) oagrdMap.get("QDP");
                    Double alphaflx = (Double) oagrdMap.get("ALPHAFLX");
                    Double nz = (Double) oagrdMap.get("NZ");
                    Table caero6 = (Table) oagrdMap.get("CAERO6");
                    Table oagrdlodApp = (Table) oagrdMap.get("APPLIED LOAD");
                    Table oagrdlodRig = (Table) oagrdMap.get("RIGID LOAD");
                    Table oagrdlodFlex = (Table) oagrdMap.get("FLEX LOAD");
                    Integer ncbox = 0;
                    Integer nsbox = 0;
                    Integer box1id = 0;
                    List<String> caero6IDs = new ArrayList<String>();
                    // Each CAERO6 row gives the id of the panel's first box, the chordwise box
                    // count ncbox and the spanwise strip count nsbox; box ids run in order,
                    // chordwise first.
                    for (int k = 0; k < caero6.getRowCount(); k++) {
                        List<Object> momentRow = new ArrayList<Object>();
                        // use the caero entry box1 id to find the entry in the load tables
                        box1id = (Integer) caero6.getValueAt(k, 0);
                        caero6IDs.add(box1id.toString());
                        ncbox = (Integer) caero6.getValueAt(k, 1);
                        nsbox = (Integer) caero6.getValueAt(k, 2);
                        Double xMApplied = 0.;
                        Double yMApplied = 0.;
                        Double zMApplied = 0.;
                        Double xMRigid = 0.;
                        Double yMRigid = 0.;
                        Double zMRigid = 0.;
                        Double xMFlex = 0.;
                        Double yMFlex = 0.;
                        Double zMFlex = 0.;
                        Double lpusiAppFz[] = new Double[nsbox];
                        Double lpusiRigFz[] = new Double[nsbox];
                        Double lpusiFlxFz[] = new Double[nsbox];
                        Double centYi[] = new Double[nsbox];
                        Double lpusiAppFy[] = new Double[nsbox];
                        Double lpusiRigFy[] = new Double[nsbox];
                        Double lpusiFlxFy[] = new Double[nsbox];
                        Double centZi[] = new Double[nsbox];
                        for (int i = 0; i < nsbox; i++) {
                            lpusiAppFz[i] = 0.;
                            lpusiRigFz[i] = 0.;
                            lpusiFlxFz[i] = 0.;
                            lpusiAppFy[i] = 0.;
                            lpusiRigFy[i] = 0.;
                            lpusiFlxFy[i] = 0.;
                            for (int jj = 0; jj < ncbox; jj++) {
                                // for each strip cut compute total moments about the given grid
                                // 1. Compute phi (dihedral angle)
                                Integer yp1BoxID = box1id + ncbox;
                                // Example with first box 1001, ncbox 4 and nsbox 3: strip 0 covers
                                // boxes 1001–1004 and uses 1005–1008 as neighbours, while the last
                                // strip, 1009–1012, looks back to 1005–1008 because there is no
                                // strip beyond it.
                                if (i == nsbox - 1) {
                                    yp1BoxID = box1id - ncbox;
                                }
                                // Lookups use box ids as text because getOAGRDLOD made EXTID the
                                // row identifier of each load table.
                                Double xAt = (Double) oagrdlodApp.getValue(box1id.toString(), "XCENT");
                                Double yAt = (Double) oagrdlodApp.getValue(box1id.toString(), "YCENT");
                                Double yp1 = (Double) oagrdlodApp.getValue(yp1BoxID.toString(), "YCENT");
                                Double zAt = (Double) oagrdlodApp.getValue(box1id.toString(), "ZCENT");
                                Double zp1 = (Double) oagrdlodApp.getValue(yp1BoxID.toString(), "ZCENT");
                                Double appliedF = (Double) oagrdlodApp.getValue(box1id.toString(), "FORCE");
                                Double rigidF = (Double) oagrdlodRig.getValue(box1id.toString(), "FORCE");
                                Double flexF = (Double) oagrdlodFlex.getValue(box1id.toString(), "FORCE");
                                Double phi = computeDihedralAngle(yAt, yp1, zAt, zp1, i, nsbox);
                                // project on to the Y & Z axes
                                Double applFz = appliedF * Math.cos(phi);
                                Double applFy = appliedF * Math.sin(phi);
                                Double rigFz = rigidF * Math.cos(phi);
                                Double rigFy = rigidF * Math.sin(phi);
                                Double flxFz = flexF * Math.cos(phi);
                                Double flxFy = flexF * Math.sin(phi);
                                Double xArm = xAt - xAbout;
                                Double yArm = yAt - yAbout;
                                Double zArm = zAt - zAbout;
                                // Example: F = 10 at φ = 0 with xArm = 1 and yArm = 2 adds 20 to
                                // the x moment, 10 to the y moment and 0 to the z moment.
                                xMApplied += zArm * applFy + yArm * applFz;
                                yMApplied += xArm * applFz;
                                zMApplied += xArm * applFy;
                                xMRigid += zArm * rigFy + yArm * rigFz;
                                yMRigid += xArm * rigFz;
                                zMRigid += xArm * rigFy;
                                xMFlex += zArm * flxFy + yArm * flxFz;
                                yMFlex += xArm * flxFz;
                                zMFlex += xArm * flxFy;
                                lpusiAppFz[i] += applFz;
                                lpusiRigFz[i] += rigFz;
                                lpusiFlxFz[i] += flxFz;
                                // The centroid is overwritten for each chordwise box, so each
                                // strip keeps the centroid of its last box.
                                centYi[i] = yAt;
                                lpusiAppFy[i] += applFy;
                                lpusiRigFy[i] += rigFy;
                                lpusiFlxFy[i] += flxFy;
                                centZi[i] = zAt;
                                // After the inner loop box1id points to the first box of the next
                                // strip, which is why the strip loop never adds an offset itself.
                                box1id++;
                            } // AIC Box Loop 
                        } // Span Strips Loop
                        // For Each CAERO6 Data Compute Shear and Moment Over the Span and plot them

                        Table sNmTableFz = computeShearNBendingMoment(lpusiAppFz, lpusiRigFz, lpusiFlxFz, centYi, yAbout);

                        // Write the Plot Files to the scratch directory
                        File shearPlotFileFZ = new File(scratchDir, "shearPlotFZ_" + trimID.toString() + "_" + caero6.getValueAt(k, 0) + ".png");
                        // File names carry the trim id and the panel id, so plots from different
                        // panels and trim cases do not overwrite each other.
                        File momentPlotFileFZ = new File(scratchDir, "momentPlotFZ_" + trimID.toString() + "_" + caero6.getValueAt(k, 0) + ".png");
                        String spT = " For: CAERO6 Entry = " + ((Integer) caero6.getValueAt(k, 0)).toString() + "\n Mach = " + String.format("%5.3f", mach)
                            + ", QDP = " + String.format("%8.3f", qdp) + ", Flexible Trimmed Alpha = " + String.format("%8.3f", alphaflx)
                            + ", Load Factor nz = " + String.format("%8.3f", nz);

                        TableUtils.writeXYAreaPlotToFile(sNmTableFz, "SPAN DIST", new String[] { "SHEAR FLEXIBLE", "SHEAR RIGID", "SHEAR APPLIED" },
                            "FZ SHEAR vs SPAN " + spT, shearPlotFileFZ);
                        TableUtils.writeXYPlotToFile(sNmTableFz, "SPAN DIST", new String[] { "MOMENT FLEXIBLE", "MOMENT RIGID", "MOMENT APPLIED" },
                            "FZ MOMENT vs SPAN " + spT, momentPlotFileFZ);
                        // The Y-direction diagram uses the sideways loads against the strips' z
                        // centroids, measured from the z of the moment point.
                        Table sNmTableFy = computeShearNBendingMoment(lpusiAppFy, lpusiRigFy, lpusiFlxFy, centZi, zAbout);

                        // Write the Plot Files to the scratch directory
                        File shearPlotFileFY = new File(scratchDir, "shearPlotFY_" + trimID.toString() + "_" + caero6.getValueAt(k, 0) + ".png");
                        File momentPlotFileFY = new File(scratchDir, "momentPlotFY_" + trimID.toString() + "_" + caero6.getValueAt(k, 0) + ".png");
                        TableUtils.writeXYAreaPlotToFile(sNmTableFy, "SPAN DIST", new String[] { "SHEAR FLEXIBLE", "SHEAR RIGID", "SHEAR APPLIED" },
                            "FY SHEAR vs SPAN" + spT, shearPlotFileFY);
                        TableUtils.writeXYPlotToFile(sNmTableFy, "SPAN DIST", new String[] { "MOMENT FLEXIBLE", "MOMENT RIGID", "MOMENT APPLIED" },
                            "FY MOMENT vs SPAN" + spT, momentPlotFileFY);

                        logger.info(sNmTableFz.describe() + sNmTableFy);
                        // Finally Add the Row to the Moments Table
                        momentRow.add(oaflg);
                        momentRow.add(niter);
                        momentRow.add(bcid);
                        momentRow.add(subcase);
                        momentRow.add(trimID);
                        momentRow.add(qdp);
                        momentRow.add(mach);
                        momentRow.add(caero6IDs.get(k));
                        momentRow.add(xMApplied);
                        momentRow.add(yMApplied);
                        momentRow.add(zMApplied);
                        momentRow.add(xMRigid);
                        momentRow.add(yMRigid);
                        momentRow.add(zMRigid);
                        momentRow.add(xMFlex);
                        momentRow.add(yMFlex);
                        momentRow.add(zMFlex);
                        momentRow.add(gridID);
                        momentRow.add(xAbout);
                        momentRow.add(yAbout);
                        momentRow.add(zAbout);
                        momentRow.add(sNmTableFz);
                        momentRow.add(Sorcer.getScratchURL(shearPlotFileFZ));
                        momentRow.add(Sorcer.getScratchURL(momentPlotFileFZ));
                        momentRow.add(sNmTableFy);
                        momentRow.add(Sorcer.getScratchURL(shearPlotFileFY));
                        momentRow.add(Sorcer.getScratchURL(momentPlotFileFY));

                        momentsTable.addRow(momentRow);
                        // Setting the same table after every panel means the query holds all
                        // panels processed so far, even if a later panel fails.
                        caddbQ[j].setQueryResultTable(momentsTable);

                    }
                }
            } // caddbQ for Moments

        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return context;
    }

    // phi = atan(delZ / delY), with +/- pi/2 for vertical strips
    private Double computeDihedralAngle(Double yAt, Double yp1, Double zAt, Double zp1, int i, Integer nsbox) {
        // note: everything in Z and Y
        Double delZ = zp1 - zAt;
        // Example: yAt = 1, yp1 = 3, zAt = 0, zp1 = 2 gives delY = 2 and delZ = 2, so the angle is
        // atan(1) = π/4.
        Double delY = yp1 - yAt;
        if (i == nsbox - 1) {
            // last strip: the neighbour lies inboard, so the deltas are reversed
            delZ = zAt - zp1;
            delY = yAt - yp1;
        }
        // A purely vertical strip would divide by zero, so it is given ±π/2 by the sign of delZ;
        // when both deltas are zero, atan(0/0) yields NaN.
        if (delY.equals(0.0) && delZ < 0.) {
            return -Math.PI / 2.;
        } else if (delY.equals(0.0) && delZ > 0.) {
            return Math.PI / 2.;
        }
        return Math.atan(delZ / delY);

    }

    // Accumulates shear and bending moment from the tip strip towards the root.
    // Shear at a position is the sum of the strip loads outboard of it.
    private Table computeShearNBendingMoment(Double lpusiApp[], Double lpusiRig[], Double lpusiFlx[], Double centSpani[], Double spanRoot) {
        // Example with strip loads [1, 2, 3] at span [1, 2, 3] and root 0. Working inboard: i = 2
        // gives shear 3 and moment 3; i = 1 gives shear 5 and moment 3 + 5·1 = 8; i = 0 gives
        // shear 6 and moment 8 + 6·1 = 14. The rows come out root first: (1, 6, 14), (2, 5, 8),
        // (3, 3, 3).
        List<String> shearNMomentTColNames = Arrays.asList(new String[] { "SPAN DIST", "SHEAR FLEXIBLE", "MOMENT FLEXIBLE", "SHEAR RIGID",
            "MOMENT RIGID", "SHEAR APPLIED", "MOMENT APPLIED" });

        Table shearNMomentT = new RegularGridTable(shearNMomentTColNames, centSpani.length);
        Double shearAppli = 0.;
        Double momentAppli = 0.;
        Double shearRigidi = 0.;
        Double momentRigidi = 0.;
        Double shearFlxi = 0.;
        Double momentFlxi = 0.;
        // Buffer the rows because they are computed in reverse order
        List<Object>[] rowData = new List[centSpani.length];
        // start at the last index and work to zero
        for (int i = centSpani.length - 1; i >= 0; i--) {
            shearAppli += lpusiApp[i];
            shearRigidi += lpusiRig[i];
            shearFlxi += lpusiFlx[i];
            // Moment will be computed based on the current Spanwise location
            // and the Span Location Just Before it
            if (i > 0) {
                momentAppli += (shearAppli * (centSpani[i] - centSpani[i - 1]));
                momentRigidi += (shearRigidi * (centSpani[i] - centSpani[i - 1]));
                momentFlxi += (shearFlxi * (centSpani[i] - centSpani[i - 1]));
            } else {
                // innermost strip: arm measured to the root
                momentAppli += (shearAppli * (centSpani[i] - spanRoot));
                momentRigidi += (shearRigidi * (centSpani[i] - spanRoot));
                momentFlxi += (shearFlxi * (centSpani[i] - spanRoot));
            }
            // reversing row order by placing into rowData[i]
            List<Object> rowi = new ArrayList<Object>();
            rowi.add(centSpani[i]);
            rowi.add(shearFlxi);
            rowi.add(momentFlxi);
            rowi.add(shearRigidi);
            rowi.add(momentRigidi);
            rowi.add(shearAppli);
            rowi.add(momentAppli);
            rowData[i] = rowi;
        }
        // now add in root to tip order
        for (int i = 0; i < centSpani.length; i++) {
            shearNMomentT.addRow(rowData[i]);
        }
        return shearNMomentT;
    }

    /**
     * Fetches EXTID, X, Y and Z of one grid from BGPDT through a private query context.
     * computeMoments reads columns 0 to 3 of row 0 of the result, so the projection order here is
     * fixed.
     */
    private Table getGRIDCoords(sorcer.service.Context context, CADDBQuery caddbQ) {
        String cdbQPath = null;
        Table bgpdtTable = null;
        try {
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
            }
            sorcer.service.Context contextQ = getCADDBQContext(context, cdbQPath);

            // get the bgpdt data for coordinates for the grid id
            // need GRIDID from q record 
            Integer gridID = (Integer) caddbQ.getCondAttrValue("GRIDID").get(0);
            List<String> caddbprja = new ArrayList<String>();
            caddbprja.add("EXTID");
            caddbprja.add("X");
            caddbprja.add("Y");
            caddbprja.add("Z");
            CADDBQuery cdbq0 = new CADDBQuery("BGPDT", caddbprja, "GRID COORDS");
            // Relational operators and value types are passed as 4-character padded codes, the
            // same form used by every condition in this class.
            cdbq0.recond("EXTID", "EQ  ", gridID.toString(), "INT ");

            // add the BGPDT Query to the Context
            List<CADDBQuery> caddbqobjs = new ArrayList<CADDBQuery>();
            caddbqobjs.add(cdbq0);
            CADDBQuery[] caddbqa = new CADDBQuery[caddbqobjs.size()];
            caddbqobjs.toArray(caddbqa);
            Contexts.putInValue(contextQ, cdbQPath, caddbqa, "dnt|caddb|object|CADDBQuery.Array");
            logger.info("Calling executeCADDBQuery for BGPDT etc.." + cdbq0.describe());
            // execute the CAD DB Query
            contextQ = executeCADDBQuery(contextQ);
            if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbqa = (CADDBQuery[]) Contexts.getMarkedValues(contextQ, "dnt|caddb|object|CADDBQuery.Array")[0];
                bgpdtTable = caddbqa[0].getQueryResultTable();
            }
        } catch (ContextException e) {
            e.printStackTrace();
        }
        return bgpdtTable;
    }

    /**
     * Checks whether any query in the context's array has exactly this entity name; blanks count,
     * so "IDRAG" does not match "IDRAG   ".
     */
    public static boolean caddbQueryContains(String entityQuery, sorcer.service.Context context) throws ContextException {
        CADDBQuery[] caddbQ = (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
        boolean containsEntityQuery = false;
        for (int i = 0; i < caddbQ.length; i++) {
            logger.info("caddbQEntityName>" + caddbQ[i].getEntityName() + "< entityQuery>" + entityQuery + "<");
            if (caddbQ[i].getEntityName().equals(entityQuery)) {
                containsEntityQuery = true;
            }
        }
        return containsEntityQuery;

    }

    // initialize the CADDB delegate
    static {
        // Runs once when the class loads. It sets the logger, derives the install paths from
        // IGRID_HOME and builds the shared CADDB delegate from its properties file, then resets
        // the counters and creates versionInfo. Any failure is rethrown as a RuntimeException, so
        // class initialization fails and no provider instance can be created.
        logger = Logger.getLogger(AstrosProviderImpl.class.getName());
        try {
            logger.info("starting av static{}...");
            iGridHome = GenericUtil.getEnvVar("IGRID_HOME");
            // appsHome already ends with a separator, so caddbHome and caddbConfigs contain a
            // doubled separator, which file-system lookups ignore.
            appsHome = iGridHome + File.separator + "modules" + File.separator + "engineering" + File.separator + "apps" + File.separator;
            caddbHome = appsHome + File.separator + "caddb";
            caddbConfigs = caddbHome + File.separator + "provider" + File.separator + "configs";
            String caddbProps = appsHome + "caddb" + File.separator + "provider" + File.separator + "configs" + File.separator
                + "jeri-caddb-prv.properties";
            // checkPropsFile only checks that the file exists; reading the properties is left to
            // the delegate's constructor.
            checkPropsFile(caddbProps);
            caddbDelegate = new CADDBProviderImpl(caddbProps);
            logger.info("done creating tornadoDelegate.");
        } catch (Exception e) {
            logger.severe("exception in av static{}; e = " + e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        numCallsExecAstros = 0;
        numCallsCadDbQuery = 0;
        numCallsCadDbQueryPlot = 0;
        maxNumberofAttributes = 100;
        maxLengthofErrorMessage = 1000;

        avgExecTime = 0.;
        totalCallTime = 0.;

        // Constructors call providerInitCheck, which puts entries into this map, so it must exist
        // before any instance is built.
        versionInfo = new HashMap<String, AstrosVersionInfo>();

    }

    /**
     * Per-instance count of CADDB queries in progress; it is read and changed only through the
     * synchronized methods below.
     */
    private int numCADDBQueryThreadsExecuting;

    // Counters for concurrently executing CADDB queries

    private synchronized String incrementCadThread() {
        // Raises both the in-progress count and the running call total, and returns the total as
        // text so it can serve as an id for the call.
        numCADDBQueryThreadsExecuting++;
        numCallsCadDbQuery++;
        System.out.println("increasing, numCADDBQueryThreadsExecuting = " + numCADDBQueryThreadsExecuting);
        return Integer.toString(numCallsCadDbQuery);
    }

    private synchronized void decrementCadThread() {
        numCADDBQueryThreadsExecuting--;
        System.out.println("decreasing, numCADDBQueryThreadsExecuting = " + numCADDBQueryThreadsExecuting);

    }

    private synchronized int getCadThreads() {
        return numCADDBQueryThreadsExecuting;

    }

    // pass through to the CADDB delegate
    public sorcer.service.Context executeCADDBQuery(sorcer.service.Context context) {
        // All CADDB work, including the internal queries the helpers build, goes through this
        // single delegate.
        return caddbDelegate.executeCADDBQuery(context);
    }

    // splits a string into numEle fixed-length elements
    protected String[] getStringArray(String inString, int eleLength, int numEle) {
        // Example: "ABCDEFGH" with length 4 and count 2 gives ["ABCD", "EFGH"]; input shorter than
        // length × count makes substring throw.
        String[] outSA = new String[numEle];

        int sIndex = 0;
        for (int j = 0; j < numEle; j++) {
            outSA[j] = inString.substring(sIndex, sIndex + eleLength);
            sIndex += eleLength;
        }

        return outSA;
    }

    /**
     * Builds a new map on each call with entries for v12.5 and v11 read from keys without a
     * platform suffix. computeFlutterDamping uses it, while executeAstros uses the static
     * versionInfo filled at start-up, so the two can resolve the same version name differently.
     */
    protected Map<String,AstrosVersionInfo> getVersionInfo() {
        Map<String,AstrosVersionInfo> avi = new HashMap<String, AstrosVersionInfo>();
        String v12p5Name="v12.5";
        String v12p5SysDBUsrParams = getProperty("provider.astros12p5.sysDBUsrParams", " ");
        String v12p5ExeCommand = getProperty("provider.astros.execommand", "./astros.bin");
        String v12p5BinDir = getProperty("provider.astros12p5.bindir");
        String v12p5Executable = getProperty("provider.astros.exe");
        String v12p5DBIndexFile = getProperty("provider.astros12p5.idx");
        String v12p5DBEntityFile = getProperty("provider.astros12p5.d01");
        String v12p5JNALibName = getProperty("provider.astros12p5.jna.baselibname");
        AstrosVersionInfo avi12 = new AstrosVersionInfo(v12p5Name, v12p5ExeCommand, v12p5BinDir,
                v12p5SysDBUsrParams, v12p5Executable, v12p5DBIndexFile, v12p5DBEntityFile, v12p5JNALibName);
        avi.put(v12p5Name, avi12);
        logger.info(avi.get(v12p5Name).toString());

        String v11Name="v11";
        String v11SysDBUsrParams = getProperty("provider.astros11.sysDBUsrParams", " ");
        String v11ExeCommand = getProperty("provider.astros.execommand", "./astros.bin");
        String v11BinDir = getProperty("provider.astros11.bindir"); 
        String v11Executable = getProperty("provider.astros.exe", "astros.bin");
        String v11DBIndexFile = getProperty("provider.astros11.idx", "ASTRO.IDX");
        String v11DBEntityFile = getProperty("provider.astros11.d01", "ASTRO.D01");
        String v11JNALibName = getProperty("provider.astros11.jna.baselibname");
        AstrosVersionInfo avi11 = new AstrosVersionInfo(v11Name, v11ExeCommand, v11BinDir,
                v11SysDBUsrParams, v11Executable, v11DBIndexFile, v11DBEntityFile, v11JNALibName);
        avi.put(v11Name, avi11);
        logger.info(avi.get(v11Name).toString());

        return avi;
    }

    
    /**
     * Runs ASTROS inside this JVM through the native library, but only when the context has a main
     * or bulk-data input. First the INCLUDE and ASSIGN lines of the input files are rewritten to
     * point into the scratch directory. After the call the ASSIGN data is reread and the outputs
     * are published.
     */
    private sorcer.service.Context executeAstrosViaJNA(sorcer.service.Context context, File mainInput, File solInput, File mapolInput, 
            File debugInput, File assignDBInput, File funcPakInput, File [] bdfInput, 
            List<String> assignDBInfo, File scratchDir, AstrosVersionInfo avi, String astrosoutfileName)
    throws FileNotFoundException, ContextException, IOException, FilterException {
        logger.info(" \n \n >>>>>>>>>>>>>> Executing Astros via JNA: " + context);
        
        String outFileName=null;
        if (Contexts.hasMarkedValue(context, "dnt|astros|text|input.main")
                || Contexts.hasMarkedValue(context, "dnt|astros|text|input.bdf")) {
            // Update file paths as required.
            updateIncludes(new File [] {mainInput, solInput, mapolInput, debugInput, assignDBInput,  funcPakInput},
                    bdfInput, scratchDir);
            logger.info("Running ASTROS with Input File Name = " + mainInput.getAbsolutePath());

            // Without an explicit output name, the name is derived from the main input, e.g.
            // run.inp becomes run.out in the same directory.
            if (astrosoutfileName == null) {
                outFileName = createOutFileName(mainInput);
            }
            else {
                outFileName = astrosoutfileName;
            }
            logger.info("Running ASTROS with Input File Name = " 
                    + mainInput.getAbsolutePath() + " Ouput File Name = " + outFileName);
            
            // Run Astros
            Native.setProtected(true);
            // The library is loaded from jnaLib each time a run starts; the run's version info
            // only supplies the database parameters.
            AstrosLibrary astrosLib = (AstrosLibrary) Native.loadLibrary(jnaLib, AstrosLibrary.class);
            // System database user parameters of this version
            String sysDBUsrParams = avi.getSysDBUsrParams();
            logger.info("Astros sysDBUserParams from get Property = " + sysDBUsrParams);
            // The native routine takes each string's length as a separate reference argument, so
            // lengths are passed explicitly; a blank parameter string therefore has length 1.
            astrosLib.astrossub_(mainInput.getAbsolutePath(), new IntByReference(mainInput.getAbsolutePath().length()),  
                outFileName, new IntByReference(outFileName.length()), sysDBUsrParams, new IntByReference(sysDBUsrParams.length())); 
            logger.info("ASTROS run complete");

            // Reread after the run because updateIncludes has changed the ASSIGN lines in the
            // input files.
            assignDBInfo = getAssignDBInfo(mainInput, bdfInput, assignDBInput);
        }
        // When no input was marked, outFileName stays null and updateContext publishes no output
        // file, only the database files and the scratch directory.
        context = updateContext(context, outFileName, assignDBInfo, scratchDir, null, null, null);
        logger.info(" \n \n >>>>>>>>>>>>>> Method executeAstros Complete - Returning context: " + context);
        return context;
    }


    private sorcer.service.Context executeAstrosViaScript(sorcer.service.Context context, 
            Vector<String> scriptInputRecords, List<String> assignDBInfo, 
            File scratchDir, AstrosVersionInfo avi, double astrosSystemCallTimeoutSec, String astrosoutfileName)
    throws Exception {
        logger.info(" \n \n >>>>>>>>>>>>>> Executing Astros via script: " + context);
        
        Vector<String> shCmd = new Vector<String>();
        shCmd.addElement(getProperty("provider.astros.shellcmd", "bash"));
        String scriptName = "AstrosExecution.sh";
              
        logger.info("submitting shell script...");
        // Seconds become milliseconds, e.g. 90.5 s gives 90500 ms; a timeout of 0 stays 0, which
        // the caller's log calls infinite.
        long timeout = Math.round(astrosSystemCallTimeoutSec * 1000.);
        // Both the script and its log are written to the scratch directory, so a failed run can be
        // examined there afterwards.
        GenericUtil.runShellScript(new File(scratchDir, scriptName),
            scriptInputRecords, new File(scratchDir, scriptName + "Log.txt"), timeout);
        logger.info("Script Complete");
        // Matches the final mv in getAstrosRunScript, which leaves the output under
        // astrosoutfileName inside the scratch directory.
        File astrosoutfile = new File(scratchDir, astrosoutfileName);
        context = updateContext(context, astrosoutfile.getAbsolutePath(), 
                assignDBInfo, scratchDir, null, null, null);
        logger.info("\n\n>>>>>>>>>>>>>> Method executeAstros Complete - Returning context: " + context);
        return context;
    }
    
    /**
     * Builds the shell script that runs ASTROS in the scratch directory.
     * 
     * @param avi
     * @param scratchDir
     * @param mainInput
     * @param astrosoutfileName
     * @return the script lines
     */
    private Vector<String> getAstrosRunScript(AstrosVersionInfo avi, File scratchDir, 
            File mainInput, String astrosoutfileName) {
        // The script changes into the scratch directory, links the executable and copies the two
        // database files there, optionally rewrites the iteration limit, and runs the command with
        // the main input as stdin. Output goes to a temporary file that is renamed at the end, so
        // the final name appears only after the command has finished.
        logger.info("Astros Version info: " + avi);
        String cmd = avi.getExeCommand();
        String bindir = avi.getBinDir();
        String astrosexe = avi.getExeName();
        String astrosidx = avi.getDbIndexFileName();
        String astrosd01 = avi.getDbEntityFileName();

        Vector<String> scriptInputRecords = new Vector<String>();
        scriptInputRecords.addElement("#!/bin/sh");
        scriptInputRecords.addElement("#");
                
        if (shellEnvSourceFile != null) {
            // Set only on macOS and 64-bit Windows; on Linux no environment file is sourced.
            scriptInputRecords.addElement("source " + shellEnvSourceFile);
        }
        
        // normalizing slashes in scriptInputRecords
        scriptInputRecords.addElement("cd " + 
             shellQuote(scratchDir.getAbsolutePath().trim().replace("\\", "/" )));
        
        // Link the executable and copy the database files to the scratch directory
        scriptInputRecords.addElement("ln -s " + bindir + "/" + astrosexe + " " + astrosexe);
        scriptInputRecords.addElement("cp " + bindir + "/" + astrosidx + " " + astrosidx);
        scriptInputRecords.addElement("cp " + bindir + "/" + astrosd01 + " " + astrosd01);
        
        // check up ASTROS_MAX_ITER, if not null - reassign value in astrostrimdes.bdf
        String maxIter = null;
        try {
           // getEnvVar throws when the variable is unset; the empty catch turns that into "no
           // override".
           maxIter = GenericUtil.getEnvVar("ASTROS_MAX_ITER");
        } catch (Exception e) {}
        if (maxIter != null) {
           // On each line containing MAXITER, awk replaces "30" with the given value, e.g.
           // "MAXITER 30" becomes "MAXITER 50" for a value of 50, and the edited file is copied
           // back over astrostrimdes.bdf.
           scriptInputRecords.addElement("awk '{if ($0~/MAXITER/) {gsub(\"30\", \"" + 
                   maxIter.trim() + "\", $0)}; print $0 }' astrostrimdes.bdf > new.bdf");
           scriptInputRecords.addElement("cp new.bdf astrostrimdes.bdf");
        } 
         
        // The default command "./astros.bin" is relative, and it resolves to the link created
        // above because of the earlier cd.
        scriptInputRecords.addElement(cmd + " <" + 
                shellQuote(mainInput.getAbsolutePath().trim().replace("\\", "/")) + "> " + shellQuote(astrosoutfileName + ".tmp"));
        
        // Move the finished output into place
        scriptInputRecords.addElement("mv " + shellQuote(astrosoutfileName + ".tmp") + " " + shellQuote(astrosoutfileName));

        return scriptInputRecords;
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen), so it's becomes 'it'\''s' and the shell reads it as one literal word.
        return "'" + value.replace("'", "'\\''") + "'";
    }
    
    public sorcer.service.Context getAerodynamicForces(sorcer.service.Context context) {
        // Returns the context unchanged.
        return context;
    }
    
    @Override
    public sorcer.service.Context computeSpanLift(sorcer.service.Context context)
        throws RemoteException {
        // For each SPANLIFT query this sums the box forces of every spanwise strip of each CAERO6
        // panel for the applied, rigid and flexible cases. It builds a SpanLift object from those
        // sums, the strip centroids and the derived strip widths, and sets the query's result
        // table. Errors are printed and swallowed.
        logger.info("In Service ComputeSpanLift");
        CADDBQuery []   caddbQ = null;
        String astrosVersion = null;
        Table spanLiftTable = null;
        Table spanLiftTablel = null;
        final List<String> spanLiftColNames
            = Arrays.asList("OAFLAG", // 0
                    "NITER", // 1
                    "BCID", // 2
                    "SUBCASE", // 3
                    "TRIMID", // 4
                    "Q", // 5
                    "Mach", // 6
                    "CAERO6",
                    "SpanLift Object");
        spanLiftTable = new Table(spanLiftColNames, 0);
        try {
            // get Astros version
            if (Contexts.hasMarkedValue(context, "dnt|astros|text|version")) {
                astrosVersion = (String)context.getMarkedValues("dnt|astros|text|version").get(0);
            }
            // get Query Result (grid data)
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbQ = (CADDBQuery [])
                context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            }
            
            logger.info("# of CADDB Query Objects = " + caddbQ.length);
            
            for (int j=0;j<caddbQ.length;j++) { // cycle on the number of Query Objects
                spanLiftTablel = new Table(spanLiftColNames, 0);
                // The AEROS reference data is fetched for each query, whatever its entity, before
                // the SPANLIFT test.
                Table aerosTable = getAEROSData(context);
                Double refC  = (Double) (aerosTable.getValue(0, "REFC"));
                Double refB  = (Double) (aerosTable.getValue(0, "REFB"));
                Double refS  = (Double) (aerosTable.getValue(0, "REFS"));
                // Aspect ratio is b²/S; for example b = 10 and S = 20 give 5.
                Double refAR  = (refB * refB / refS);
                if (caddbQ[j].getEntityName().equalsIgnoreCase("SPANLIFT")) {
                    
                    // get OAGRDLOD table from the CADDB Query Object
                    Map<String,Object> oagrdMap = getOAGRDLOD(context, caddbQ[j]);
                    
                    // extract the data from the HashMap
                    String oaflg = (String) oagrdMap.get("OAFLAG");
                    Integer niter = (Integer) oagrdMap.get("NITER");
                    Integer bcid = (Integer) oagrdMap.get("BCID");
                    Integer subcase = (Integer) oagrdMap.get("SUBCASE");
                    Integer trimID = (Integer) oagrdMap.get("TRIMID");
                    Double mach = (Double) oagrdMap.get("MACH");
                    Double qdp = (Double) oagrdMap.get("QDP");
                    Table caero6 = (Table) oagrdMap.get("CAERO6");
                    Table geomSA = (Table) oagrdMap.get("GEOMSA");
                    Table oagrdlodApp = (Table) oagrdMap.get("APPLIED LOAD");
                    Table oagrdlodRig = (Table) oagrdMap.get("RIGID LOAD");
                    Table oagrdlodFlex = (Table) oagrdMap.get("FLEX LOAD");
                    Integer ncbox = 0;
                    Integer nsbox = 0;
                    Integer box1id = 0;
                    
                    List<String> caero6IDs = new ArrayList<String>();
                    for (int k=0;k<caero6.getRowCount();k++) { // cycle over CAERO6s
                        List <Object> spanLiftRow = new ArrayList<Object>();
                        box1id = (Integer) caero6.getValueAt(k, 0);
                        caero6IDs.add(box1id.toString());
                        ncbox = (Integer) caero6.getValueAt(k, 1);
                        nsbox = (Integer) caero6.getValueAt(k, 2);
                        Double [] spanLiftApp = new Double[nsbox];
                        Double [] spanLiftRig = new Double[nsbox];
                        Double [] spanLiftFlex = new Double[nsbox];
                        Double [] yiCent = new Double[nsbox];
                        for (int i=0;i<nsbox;i++) { // cycle over span strips in CAERO6s
                            // Strips start ncbox boxes apart: with first box 2001 and ncbox 5,
                            // strip 2 begins at box 2011.
                            Integer sbox = box1id + i * ncbox;
                            yiCent[i] = (Double) oagrdlodApp.getValue(sbox.toString(), "YCENT");                            
                            spanLiftApp[i] = computeSecSpanLift(oagrdlodApp, ncbox, sbox);
                            spanLiftRig[i] = computeSecSpanLift(oagrdlodRig, ncbox, sbox);
                            spanLiftFlex[i] = computeSecSpanLift(oagrdlodFlex, ncbox, sbox);
                        }
                        // Generate Swidth
                        Double [] swidthi = genSwidth(yiCent);
                        // Generate SpanLift Object
                        Boolean isSemiSpan = true;
                        // The loads are treated as a semi-span with symmetric aerodynamics, which
                        // is passed to SpanLift with the reference area.
                        String symmOption = "SYMM"; // default -> symmetric aerodynamic
                        SpanLift astrosSpanL = new SpanLift(yiCent, swidthi, spanLiftApp, spanLiftRig, spanLiftFlex, 
                                ncbox, nsbox, qdp, mach, trimID, caero6IDs.get(k), 
                                isSemiSpan, symmOption, refS, "ASTROS");
                        logger.info("astrosSpanL = " + astrosSpanL.describe());
                        spanLiftRow.add(oaflg);
                        spanLiftRow.add(niter);
                        spanLiftRow.add(bcid);
                        spanLiftRow.add(subcase);
                        spanLiftRow.add(trimID);
                        spanLiftRow.add(qdp);
                        spanLiftRow.add(mach);
                        spanLiftRow.add(caero6IDs.get(k));
                        spanLiftRow.add(astrosSpanL);
                        spanLiftTablel.addRow(spanLiftRow);
                        // add row with Q, Mach, and astrosSpanL
                        spanLiftTable.addRow(spanLiftRow);
                        logger.info("spanLiftTable: " + spanLiftTable);
                        // Update the CADDB Query Object
                        caddbQ[j].setQueryResultTable(spanLiftTablel);
                    }
                }
            }// End cycle on CADDB Query Objects
        }
        catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return context;
    }
    
    /*
     * Sums the box forces over the chordwise boxes of one span strip
     */
    private Double computeSecSpanLift(Table boxForce, Integer ncbox, Integer box1id) {
        // Example: box1id 2011 and ncbox 5 add the FORCE values of boxes 2011 to 2015, looked up
        // by id as text.
        Double spanLift = 0D;
        String colName = "FORCE";
        for (int i=0;i<ncbox;i++) { // cycle boxes
            Integer boxid = box1id + i;
            spanLift += (Double) boxForce.getValue(boxid.toString(), colName);
        }
        return spanLift;
    }

    /*
     * Construct Sectional Widths
     */
    private Double [] genSwidth(Double [] yiA) {
        // Takes each centroid to be the middle of its strip, with the first strip starting at 0.
        // Example: centroids [1, 3, 6] give edges 0–2, 2–4 and 4–8, so the widths are [2, 2, 4].
        Double [] swidth = new Double[yiA.length];
        Double yiLeft = 0.0d;
        Double [] yiRight = new Double[yiA.length];
        for (int i=0;i<yiA.length;i++) { // cycle over yi in yVector
            // calculation left and right boundaries for sectional widths :
            if (i==0) {
                yiLeft = 0.;
            } else {
                yiLeft = yiRight[i-1];
            }
            yiRight[i] = yiA[i] + (yiA[i]-yiLeft);
            swidth[i] =  (yiRight[i]-yiLeft);
        }
        return swidth;
    }

    /**
     * For each IDRAG query this computes up to three induced-drag results: Trefftz aeroelastic
     * from the applied loads, Trefftz rigid from rigid loads rescaled to the applied total, and
     * empirical with an efficiency factor. Each one is computed only when its condition flag is
     * set. One row per query goes both into the query's own result table and into a summary table
     * published in the context.
     */
    @Override
    public sorcer.service.Context computeInducedDrag(sorcer.service.Context context) throws RemoteException {

        String astrosVersion;
        CADDBQuery[] caddbQ = null;

        Table inducedDrag = null;
        Table inducedDragl = null;

        // There are 13 leading columns, then four for each of the three methods in the order
        // aeroelastic, rigid, empirical, and four lift columns, 29 in all; each row below must add
        // exactly that many values.
        List<String> iDragColNames = Arrays.asList("OAFLAG","NITER","BCID","SUBCASE","TRIMID","Q","Mach","REFC","REFB","REFS",
                "AR","EFFC","ALPHA FREE",
                "System Induced Drag Aeroelastic", "System Induced Drag Coeff Aeroelastic",
                "Component Induced Drag Aeroelastic", "Component Induced Drag Coeff Aeroelastic",
                "System Induced Drag Rigid", "System Induced Drag Coeff Rigid",
                "Component Induced Drag Rigid", "Component Induced Drag Coeff Rigid",
                "System Induced Drag Emperical", "System Induced Drag Coeff Emperical",
                "Component Induced Drag Emperical", "Component Induced Drag Coeff Emperical",
                "System Lift", "System Lift Coeff",
                "Component Lift", "Component Lift Coeff");

        inducedDrag = new Table(iDragColNames,0);

        try {
            if (Contexts.hasMarkedValue(context, "dnt|astros|text|version"))
                astrosVersion = (String) context.getMarkedValues("dnt|astros|text|version").get(0);
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {

                caddbQ = (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            }
            logger.info("# of CADDB Query Objects = " +caddbQ.length);
            for (int j = 0; j < caddbQ.length; j++) {
                // A new table for each query keeps each IDRAG query's result to its own row.
                inducedDragl = new Table(iDragColNames, 0);
                if (caddbQ[j].getEntityName().equalsIgnoreCase("IDRAG   ")) {

                    Table oagrdlodApp;
                    Table oagrdlodRigid;

                    Map<String, Object> oagrdMap = getOAGRDLOD(context, caddbQ[j]);

                    List<Object> iDragRow = new ArrayList<Object>();

                    String oaflg = (String) oagrdMap.get("OAFLAG");
                    Integer niter = (Integer) oagrdMap.get("NITER");
                    Integer bcid = (Integer) oagrdMap.get("BCID");
                    Integer subcase = (Integer) oagrdMap.get("SUBCASE");
                    Integer trimID = (Integer) oagrdMap.get("TRIMID");
                    Double mach = (Double) oagrdMap.get("MACH");
                    Double qdp = (Double) oagrdMap.get("QDP");
                    Double alphaflx = (Double) oagrdMap.get("ALPHAFLX");

                    Table caero6 = (Table) oagrdMap.get("CAERO6");
                    Double refC = (Double) oagrdMap.get("REFC");
                    Double refB = (Double) oagrdMap.get("REFB");
                    Double refS = (Double) oagrdMap.get("REFS");
                    oagrdlodApp = (Table) oagrdMap.get("APPLIED LOAD");
                    oagrdlodRigid = (Table) oagrdMap.get("RIGID LOAD");
                    logger.info("AEROS data REFC = " +  refC + " REFB = " + refB + " REFS = " + refS);

                    // Example: REFB = 10 and REFS = 20 give an aspect ratio of 5.
                    Double aR = refB*refB/refS;
                    Table trimmedRigidLoads = getRigidTrimmedLoads(oagrdlodApp, oagrdlodRigid);

                    Boolean isSemiSpanLoads = true;

                    // The efficiency stays 0.0 unless the empirical method is chosen; there it is
                    // 0.9 unless an EFFICIENCY condition overrides it, and the value is written to
                    // EFFC either way.
                    Double effic = 0.0;
                    InducedDrag iDragEmperical = null;
                    if (caddbQ[j].isCondAttrValueTrue("EMPERICAL")) {
                        effic = 0.9;
                        if (caddbQ[j].containsCondAttrValue("EFFICIENCY"))
                            effic = (Double) caddbQ[j].getCondAttrValue("EFFICIENCY").get(0);

                        iDragEmperical = new InducedDrag( caero6, qdp, mach, refC,refB,refS ,effic,  oagrdlodApp, isSemiSpanLoads);
                        logger.info("Emperical Induced Drag = " +
                                iDragEmperical.getSystemInducedDrag());
                    }

                    InducedDrag iDragRigid = null;
                    if (caddbQ[j].isCondAttrValueTrue("TREFFTZ RIGID")) {
                        iDragRigid = new InducedDrag(caero6, qdp, mach, refC,refB,refS ,trimmedRigidLoads, isSemiSpanLoads);
                        logger.info("TREFFTZ RIGID Induced Drag = " +
                                iDragRigid.getSystemInducedDrag());
                    }

                    InducedDrag iDragAppl = null;
                    if (caddbQ[j].isCondAttrValueTrue("TREFFTZ AEROELASTIC")) {
                        iDragAppl = new InducedDrag(caero6, qdp, mach, refC,refB,refS , oagrdlodApp, isSemiSpanLoads);
                        logger.info("TREFFTZ AEROELASTIC Induced Drag = " +
                                iDragAppl.getSystemInducedDrag());
                    }

                    iDragRow.add(oaflg);
                    iDragRow.add(niter);
                    iDragRow.add(bcid);
                    iDragRow.add(subcase);

                    iDragRow.add(trimID);
                    iDragRow.add(qdp);
                    iDragRow.add(mach);
                    iDragRow.add(refC);
                    iDragRow.add(refB);
                    iDragRow.add(refS);
                    iDragRow.add(aR);
                    iDragRow.add(effic);
                    iDragRow.add(alphaflx);
                    /// Aeroelastic
                    boolean liftCalculated = false;
                    if (iDragAppl != null) {

                        iDragRow.add(iDragAppl.getSystemInducedDrag());
                        iDragRow.add(iDragAppl.getSystemInducedDragCoeff());
                        iDragRow.add(iDragAppl.getComponentInducedDrag());
                        iDragRow.add(iDragAppl.getComponentInducedDragCoeff());
                        liftCalculated = true;

                    }
                    else {
                        // A method that was not requested still fills its four cells with nulls,
                        // so later columns keep their positions.
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                    }
                    // Rigid
                    if (iDragRigid != null) {

                        iDragRow.add(iDragRigid.getSystemInducedDrag());
                        iDragRow.add(iDragRigid.getSystemInducedDragCoeff());
                        iDragRow.add(iDragRigid.getComponentInducedDrag());
                        iDragRow.add(iDragRigid.getComponentInducedDragCoeff());
                        liftCalculated = true;
                    }
                    else {
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                    }
                    // Emperical
                    if (iDragEmperical != null) {
                        iDragRow.add(iDragEmperical.getSystemInducedDrag());
                        iDragRow.add(iDragEmperical.getSystemInducedDragCoeff());
                        iDragRow.add(iDragEmperical.getComponentInducedDrag());
                        iDragRow.add(iDragEmperical.getComponentInducedDragCoeff());
                        liftCalculated = true;

                    } else {
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                    }

                    if (liftCalculated) {
                        // Lift is taken from the rigid result if it exists, then the aeroelastic
                        // one, then the empirical one.
                        InducedDrag iDragLift = iDragRigid != null ? iDragRigid : iDragAppl != null ? iDragAppl : iDragEmperical;
                        iDragRow.add(iDragLift.getSystemLift());
                        iDragRow.add(iDragLift.getSystemLiftCoeff());
                        iDragRow.add(iDragLift.getComponentLift());
                        iDragRow.add(iDragLift.getComponentLiftCoeff());
                    }
                    else {
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                    }

                    inducedDragl.addRow(iDragRow);
                    // The same row list goes into both tables: the query's own table and the
                    // summary.
                    inducedDrag.addRow(iDragRow);
                    caddbQ[j].setQueryResultTable(inducedDragl);

                    logger.finest(
                            "CaddbQj = " + caddbQ[j].getQueryResultTable().describe() + " j " + j);
                }
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }

        try {
            String cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
            // The summary of all IDRAG rows is written under this output path with the
            // induced-drag table marker.
            context.putOutValue("out/value//INDUCED_DRAG/TABLE", inducedDrag, "dnt|astros|object|AstrosIDragTable");
        } catch (ContextException e) {
            e.printStackTrace();
        }
        logger.info("caddbQ Table " + caddbQ[0].getQueryResultTable());
        return context;
    }
    /**
     * Scales each rigid box force so that the rigid total matches the applied total. Example:
     * applied sum 1200 and rigid sum 1000 give a factor of 1.2, so a rigid box with 50 becomes 60.
     * A rigid sum of 0 makes the factor infinite or NaN, by double division.
     */
    private Table getRigidTrimmedLoads(Table oagrdlodApp, Table oagrdlodRigid)  {


        Table rigidTrimmedL = new Table();
        List<String> colIdents = oagrdlodRigid.getColumnIdentifiers();
        List<?> rowIdents = oagrdlodRigid.getRowIdentifiers();
        rigidTrimmedL.setColumnIdentifiers(colIdents);
        rigidTrimmedL.setRowIdentifiers(rowIdents);

        int forceIdx = oagrdlodRigid.columnIndexOf("FORCE");
        Double appT = 0.0;
        Double rigT = 0.0;
        // Both sums run over the applied table's row count, so the two tables are paired by
        // position and need the same number of rows.
        for (int i = 0; i < oagrdlodApp.getRowCount(); i++) {
            appT = appT + oagrdlodApp.getValueAtAsDouble(i, "FORCE");
            rigT = rigT + oagrdlodRigid.getValueAtAsDouble(i, "FORCE");
        }
            logger.info("appT = " + appT + " rigT = " + rigT);
        Double frscale = appT / rigT;
        for (int i = 0; i < oagrdlodRigid.getRowCount(); i++) {
            List<Object> cRow = oagrdlodRigid.getRow(i);
            Double rigTrimi = frscale * oagrdlodRigid.getValueAtAsDouble(i, "FORCE");
            cRow.set(forceIdx, rigTrimi);
            rigidTrimmedL.addRow(cRow);
        }
        return rigidTrimmedL;
    }

    /*
     * Query the OAGLOD2 aero loads for the condition given by a CADDB query
     */

    private Map<String, Object> getOAGRDLOD(sorcer.service.Context context, CADDBQuery caddbQ)
            throws ContextException {
        // Runs the OAGLOD2 loads query chosen by the caller query's NITER, BCID and SUBCASE
        // conditions. It returns a map with the flight condition from row 0, the reference data,
        // the applied, rigid and flexible load tables keyed by box EXTID, and a CAERO6 panel
        // table. The map stays empty if no result comes back.
        CADDBQuery[] caddbQr = null;
        String oaflg = "Analyze";
        String cdbQPath = null;
        if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array"))
            cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
        Map<String, Object> oagrdlodMap = new HashMap<>();
        List<Integer> caero6IDs = new ArrayList<>();
        Integer niter = 0;
        Integer bcid = 0;
        Integer subcase = 0;
        sorcer.service.Context contextQ = getCADDBQContext(context, cdbQPath);

        // A condition counts only when its attribute is listed among the query's record
        // attributes; otherwise it stays 0, which means no filter in getOAGRDLODQuery.
        if (caddbQ.getRecAttNames().indexOf("NITER") >= 0) {
            niter = (Integer) caddbQ.getCondAttrValue("NITER").get(0);
        }

        if (caddbQ.getRecAttNames().indexOf("BCID") >= 0) {
            bcid = (Integer) caddbQ.getCondAttrValue("BCID").get(0);
        }
        if (caddbQ.getRecAttNames().indexOf("SUBCASE") >= 0) {
            subcase = (Integer) caddbQ.getCondAttrValue("SUBCASE").get(0);
        }
        caero6IDs = caddbQ.getCondAttrValue("CAERO6");
        logger.info("caero6IDs" + caero6IDs);

        List<CADDBQuery> caddbql0 = getOAGRDLODQuery(oaflg, niter, bcid, subcase);
        CADDBQuery[] caddbqa = new CADDBQuery[caddbql0.size()];
        caddbql0.toArray(caddbqa);
        Contexts.putInValue(contextQ, cdbQPath, caddbqa, "dnt|caddb|object|CADDBQuery.Array");
        logger.info(caddbqa[0].describe());

        logger.info("Calling executeCADDBQuery for OAGLOD2 etc.." + caddbqa[0].describe());
        contextQ = executeCADDBQuery(contextQ);
        if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
            caddbQr = (CADDBQuery[]) contextQ.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            Table oagdlod2Table = caddbQr[0].getQueryResultTable();

            // Trim id, Mach, pressure and reference values are the same on every row of one load
            // case, so row 0 is read.
            Integer trimID = (Integer) oagdlod2Table.getValueAt(0, "TRIMID");
            Double mach = oagdlod2Table.getValueAtAsDouble(0, "MACH");
            Double qdp = oagdlod2Table.getValueAtAsDouble(0, "QDP");
            Double refc = oagdlod2Table.getValueAtAsDouble(0, "REFC");
            Double refb = oagdlod2Table.getValueAtAsDouble(0, "REFB");
            Double refs = oagdlod2Table.getValueAtAsDouble(0, "REFS");
            Double alphaflx = oagdlod2Table.getValueAtAsDouble(0, "ALPHAFLX");
            Double nz = oagdlod2Table.getValueAtAsDouble(0, "NZ");
            Table oagrdlodApp;
            Table oagrdlodRig;
            Table oagrdlodFlex;
            oagrdlodApp = oagdlod2Table.getValuesSuchThat("LOADTYPE", "APPLIED ");
            // EXTID row identifiers let the moment and span-lift code look up a box by its id as
            // text.
            oagrdlodApp.setRowIdentifiers("EXTID");
            logger.info("oagrdloadAppTable APPLIED " + oagrdlodApp.describe());
            oagrdlodRig = oagdlod2Table.getValuesSuchThat("LOADTYPE", "RIGID   ");
            oagrdlodRig.setRowIdentifiers("EXTID");
            logger.info("oagrdloadAppTable RIGID " + oagrdlodRig.describe());
            oagrdlodFlex = oagdlod2Table.getValuesSuchThat("LOADTYPE", "FLEXIBLE");
            oagrdlodFlex.setRowIdentifiers("EXTID");
            logger.info("oagrdloadAppTable FLEXIBLE " + oagrdlodFlex.describe());
            // Panel box counts are taken from the load rows themselves, not from a separate
            // AECOMPS query.
            Table caero6 = getCAERO6DataFromTable(oagdlod2Table, caero6IDs);
            oagrdlodMap.put("OAFLAG", oaflg);
            oagrdlodMap.put("NITER", niter);
            oagrdlodMap.put("BCID", bcid);

            oagrdlodMap.put("SUBCASE", subcase);
            oagrdlodMap.put("TRIMID", trimID);
            oagrdlodMap.put("MACH", mach);
            oagrdlodMap.put("ALPHAFLX", alphaflx);
            oagrdlodMap.put("NZ", nz);
            oagrdlodMap.put("QDP", qdp);
            oagrdlodMap.put("REFC", refc);
            oagrdlodMap.put("REFB", refb);
            oagrdlodMap.put("REFS", refs);
            oagrdlodMap.put("CAERO6", caero6);
            oagrdlodMap.put("APPLIED LOAD", oagrdlodApp);
            oagrdlodMap.put("RIGID LOAD", oagrdlodRig);
            oagrdlodMap.put("FLEX LOAD", oagrdlodFlex);
        }

        return oagrdlodMap;
    }

    /**
     * For each panel id, takes NSBOX and NCBOX from the first load row of that panel and builds a
     * table with columns ACID, NCBOX and NSBOX, indexed by ACID.
     */
    private Table getCAERO6DataFromTable(Table oaglod2Table, List<Integer> caero6IDs) throws ContextException {

        Table caero6Table = new Table();

        List<String> colNames = new ArrayList<>();
        colNames.add("ACID");
        colNames.add("NCBOX");
        colNames.add("NSBOX");
        caero6Table.setColumnIdentifiers(colNames);
        caero6Table.setRowIdentifiers("ACID");

        Integer nsbox;
        Integer ncbox;

        for (int i = 0; i < caero6IDs.size(); i++) {
            List<Object> rowi = new ArrayList<>();
            Table oaglodCa6T = oaglod2Table.getValuesSuchThat("CAERO6ID", caero6IDs.get(i));
            nsbox = (Integer) oaglodCa6T.getValue(0, "NSBOX");
            ncbox = (Integer) oaglodCa6T.getValue(0, "NCBOX");
            rowi.add(caero6IDs.get(i));
            rowi.add(ncbox);
            rowi.add(nsbox);
            caero6Table.addRow(rowi);
        }
        return caero6Table;
    }

    /**
     * Queries AECOMPS for the box counts of the given panels. Ids [3, 7] become ACID EQ 3, with 7
     * joined through resetc with OR. Unlike the other helpers, it puts the query into the given
     * context itself, replacing whatever array sat at cdbQPath.
     */
    private Table getCAERO6Data(sorcer.service.Context context, String cdbQPath, List<Integer> caero6IDs) throws ContextException {

        Table caero6=null;
        List<CADDBQuery> caddbql1=new ArrayList<>();
        List<String> caddbprj4 = new ArrayList<String>();
        caddbprj4.add("ACID");
        caddbprj4.add("NCBOX");
        caddbprj4.add("NSBOX");

        CADDBQuery cdbaecomps = new CADDBQuery(
                "AECOMPS", caddbprj4, "NCNSBOX");
        if(caero6IDs.size()>0) {
            for (int ii = 0; ii < caero6IDs.size(); ii++) {
                if (ii == 0) {
                    cdbaecomps.recond("ACID", "EQ  ", caero6IDs.get(ii).toString(), "INT ");
                } else {
                    cdbaecomps.resetc("OR  ", "ACID", "OR  ", caero6IDs.get(ii).toString(), "INT ");
                }
            }
        }

        cdbaecomps.setRowIdentifiersAttrName("ACID");

        caddbql1.add(cdbaecomps);
        CADDBQuery[] caddbqa1 = new CADDBQuery[caddbql1.size()];

        caddbql1.toArray(caddbqa1);

        Contexts.putInValue(context, cdbQPath, caddbqa1, "dnt|caddb|object|CADDBQuery.Array");

        context = executeCADDBQuery(context);
        if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
            CADDBQuery[] caddbQ1 = (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            caero6 = caddbQ1[0].getQueryResultTable();

        }
        return caero6;

    }

    /**
     * Fetches the AEROS reference chord, span and area through a private query context; callers
     * read row 0.
     */
    private Table getAEROSData(sorcer.service.Context context) throws ContextException {

        Table aerosT=null;
        String cdbQPath = null;
        if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array"))
            cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];

        sorcer.service.Context contextQ = getCADDBQContext(context, cdbQPath);

        List<CADDBQuery> caddbql1=new ArrayList<>();

        List<String> caddbprj4 = new ArrayList<String>();
        caddbprj4.add("REFC");
        caddbprj4.add("REFB");
        caddbprj4.add("REFS");

        CADDBQuery cdbaeros = new CADDBQuery(
                "AEROS", caddbprj4,"REF AERO DATA");

        caddbql1.add(cdbaeros);
        CADDBQuery[] caddbqa1 = new CADDBQuery[caddbql1.size()];

        caddbql1.toArray(caddbqa1);

        Contexts.putInValue(contextQ, cdbQPath, caddbqa1, "dnt|caddb|object|CADDBQuery.Array");

        contextQ = executeCADDBQuery(contextQ);

        if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
            CADDBQuery[] caddbQ1 = (CADDBQuery[]) contextQ.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            aerosT = caddbQ1[0].getQueryResultTable();


        }

        return aerosT;
    }

    /**
     * Builds the OAGLOD2 query with the projection the load helpers read. The filter depends on
     * niter: 0 filters on BCID and SUBCASE, a negative value adds the NITER MAX condition with
     * value 0, and a positive value adds NITER EQ niter. Example: niter 3, bcid 1, subcase 2 give
     * NITER = 3 AND BCID = 1 AND SUBCASE = 2.
     */
    private List<CADDBQuery> getOAGRDLODQuery(String oaflg,Integer niter,Integer bcid, Integer subcase) {
        List<CADDBQuery> caddbql0= new ArrayList<>();

        List<String> caddbprj3 = new ArrayList<String>();
        caddbprj3.add("EXTID");
        caddbprj3.add("INTID");
        caddbprj3.add("CAERO6ID");
        caddbprj3.add("TRIMID");
        caddbprj3.add("FORCE");
        caddbprj3.add("PRESS");
        caddbprj3.add("MACH");
        caddbprj3.add("NZ");
        caddbprj3.add("ALPHAFLX");
        caddbprj3.add("XCENT");
        caddbprj3.add("YCENT");
        caddbprj3.add("ZCENT");
        caddbprj3.add("QDP");
        caddbprj3.add("REFC");
        caddbprj3.add("REFB");
        caddbprj3.add("REFS");
        caddbprj3.add("LOADTYPE");
        caddbprj3.add("NCBOX");
        caddbprj3.add("NSBOX");

        CADDBQuery cdboagrdloads = new CADDBQuery("OAGLOD2", caddbprj3,"AEROLOADS");

        logger.info("niter = " + niter + " bcid = " + bcid + " subcase = " + subcase);
        ///// niter = 0
        if (niter == 0 && bcid != 0 && subcase != 0 ) {
            logger.info("in niter = 0, bcid > 0, subcase > 0");
            cdboagrdloads.recond("BCID", "EQ  ", bcid.toString(), "INT ");
            cdboagrdloads.resetc("AND", "SUBCASE", "EQ  ", subcase.toString(), "INT ");
        }

        if (niter < 0 && bcid != 0 && subcase != 0 ) {
            oaflg = "Optimize";
            cdboagrdloads.recond("NITER", "MAX ", "0", "INT ");
            cdboagrdloads.resetc("AND", "BCID", "EQ  ", bcid.toString(), "INT ");
            cdboagrdloads.resetc("AND", "SUBCASE", "EQ  ", subcase.toString(), "INT ");
        }

        if (niter > 0 && bcid != 0 && subcase != 0) {
            oaflg = "Optimize";
            cdboagrdloads.recond("NITER", "EQ  ", niter.toString(), "INT ");
            cdboagrdloads.resetc("AND", "BCID", "EQ  ", bcid.toString(), "INT ");
            cdboagrdloads.resetc("AND", "SUBCASE", "EQ  ", subcase.toString(), "INT ");
        }
        caddbql0.add(cdboagrdloads);


        return caddbql0;
    }

    private CADDBQuery getGEOMSAQuery(List<String> sortAttrList, List<String> sortTypeList) {
		// Set up CADDB query to get caddbgeomsa data
		List<String> caddbprj2 = new ArrayList<>();
		// The projection gives box id and centroid coordinates, and the result is indexed by EXTID
		// and sorted with the caller's sort lists.
		caddbprj2.add("EXTID");
		caddbprj2.add("X");
		caddbprj2.add("Y");
		caddbprj2.add("Z");

		// Start CDB query to extract GEOMSA data
		CADDBQuery cdbgeomsa = new CADDBQuery("GEOMSA", caddbprj2,
				"BOXCENTROIDS");

		// Add the row identifier to the CADDBQuery object
		cdbgeomsa.setRowIdentifiersAttrName("EXTID");
		// Sort the BOXCENTROIDS table
		cdbgeomsa.setSort("EXTIDAsc", sortTypeList, sortAttrList);
		return cdbgeomsa;
	}

	/**
	 * Selects the TRIM entry whose SETID equals the trim id, projecting Mach and dynamic pressure.
	 */
	private CADDBQuery getTRIMQuery(Integer trimID) {
		// Set up CADDB query to get TRIM data
		List<String> caddbprjt = new ArrayList<>();
		caddbprjt.add("SETID");
		caddbprjt.add("MACH");
		caddbprjt.add("QDP");

			// Start CDB query to extract TRIM info data
		CADDBQuery cdbtrim = new CADDBQuery("TRIM", caddbprjt, "TRIMID INFO");
		cdbtrim.recond("SETID", "EQ  ", trimID.toString(), "INT ");
		return cdbtrim;
	}

	/**
	 * Looks up the trim id of one load case in CASE: OAFLAG 1 is used when niter is non-zero and 2
	 * when it is zero, together with the BCID. The id is read from column 1 (TRIMID, second in the
	 * projection) of row subcase − 1; for example subcase 3 reads row 2.
	 */
	private Integer getTrimID(sorcer.service.Context context, String cdbQPath, Integer niter, Integer bcid,
                                           Integer subcase) throws ContextException {
		List<CADDBQuery> caddbqlc = new ArrayList<CADDBQuery>();
		Integer trimID = null;
		// Get TRIMID= TRIM ID from CASE
		List<String> caddbprjc = new ArrayList<>();
		caddbprjc.add("BCID");
		caddbprjc.add("TRIMID");

		// Start CDB query to extract CASE data
		CADDBQuery cdbcase = new CADDBQuery("CASE", caddbprjc, "CASE_TRIMIDS");
		if (niter != 0) {
			cdbcase.recond("OAFLAG", "EQ  ", "1", "INT ");
		} else {
			cdbcase.recond("OAFLAG", "EQ  ", "2", "INT ");
		}
		cdbcase.resetc("AND", "BCID", "EQ  ", bcid.toString(), "INT ");
		caddbqlc.add(cdbcase);
		CADDBQuery[] caddbqc = new CADDBQuery[caddbqlc.size()];
		caddbqlc.toArray(caddbqc);

		Contexts.putInValue(context, cdbQPath, caddbqc,
				"dnt|caddb|object|CADDBQuery.Array");
		// Execute CADDB query to get Trim data
		logger.info("Calling executeCADDBQuery for CASE");
		context = executeCADDBQuery(context);
		if (Contexts.hasMarkedValue(context,
				"dnt|caddb|object|CADDBQuery.Array")) {
			CADDBQuery[] caddbQr = (CADDBQuery[]) context
					.getMarkedValues("dnt|caddb|object|CADDBQuery.Array")
					.get(0);
			// trim IDs are independent key
			Table caseTable = caddbQr[0].getQueryResultTable();
			Integer rid = subcase - 1;
			trimID = (Integer) caseTable.getValueAt(rid, 1);
			logger.info("TRIMID = " + trimID);
		}
		return trimID;
	}


	/**
	 * Writes and runs a small sh script that deletes a copied native library from jnaLibPath;
	 * errors are only printed.
	 */
	protected void removeLocalJnaLib(String localJnaLibName,
			String jnaLibPath, File scratchDir) {
		Vector<String> scriptInputRecords = new Vector<String>();
		scriptInputRecords.addElement("#!/bin/sh");
		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("cd " + jnaLibPath);
		scriptInputRecords.addElement("rm  " + localJnaLibName);

		Vector<String> shCmd = new Vector<String>();
		shCmd.addElement(getProperty(
				"provider.astros.shellcmd", "bash"));

		String scriptName = "JNALibRemove";
		logger.info("submitting Shell script Complete, scriptName:"
				+ scriptName);
		try {
			GenericUtil.runShellScript(scriptName, null, scriptInputRecords,
					scratchDir.getAbsolutePath() + "/", shCmd);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		logger.info("Script Complete, scriptName " + scriptName);

	}

	/**
	 * Copies the native library under a name made unique by an id, e.g. prefix "lib", base
	 * "astros", id "42" and extension "so" copy libastros.so to libastros42.so. The method is
	 * synchronized, so copies made by one instance do not overlap, and the script is given 6000 ms
	 * to finish.
	 */
	protected synchronized String makeLocalJnaLib(String jnaLibNamePrefix, String jnaLibBaseName,
            String jnaLibLocation, String jnaLibUniqueID, String jnaLibFileExtension, String jnaLibPath, File scratchDir) {
		String localJnaFileName = jnaLibNamePrefix + jnaLibBaseName+ jnaLibUniqueID + "."
				+ jnaLibFileExtension;
		String origJnaFileName = jnaLibNamePrefix + jnaLibBaseName + "." + jnaLibFileExtension;

		Vector<String> scriptInputRecords = new Vector<String>();
		scriptInputRecords.addElement("#!/bin/sh");
		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("mkdir -p " + jnaLibPath);
		scriptInputRecords.addElement("cd " + jnaLibLocation);
		scriptInputRecords.addElement("cp  " + origJnaFileName + " " + jnaLibPath + "/" +localJnaFileName);


		Vector<String> shCmd = new Vector<String>();
		shCmd.addElement(getProperty("provider.astros.shellcmd", "bash"));
		String scriptName = "JNALibCopy";

		logger.info("submitting Shell script Complete, scriptName:"
				+ scriptName);
		try {
			GenericUtil.runShellScript(new File(scratchDir, scriptName + ".sh"),
					scriptInputRecords, new File(scratchDir, scriptName
							+ ".log"), 6000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("Script Complete, scriptName " + scriptName);
		return localJnaFileName;
	}

	/**
	 * Computes ASTROS flutter dampings.
	 * 
	 * @param context
	 *            Data context.
	 * @return sorcer.service.Context Returned data context.
	 */
	@Override
	public sorcer.service.Context computeFlutterDamping(
			sorcer.service.Context context) throws RemoteException {
		// Collects velocity and damping points for each mode from the CLAMBDA query results into
		// the AstrosFlutterOutput carried in the context, then writes that object back. It must
		// run after executeCADDBQuery has filled those result tables.
		logger.info("Executing computeFlutterDamping");
		// The default version here is "v12.5", unlike executeAstros, and it is resolved through
		// the map built by getVersionInfo.
		String astrosVersion = getProperty("provider.astros.defaultVersion", "v12.5");
		String outDampPath = "out/value/ASTROS/OUTPUT/DAMPING";

		CADDBQuery[] caddbQ = null;
		String eOClamda = "CLAMBDA ";
		String attrModeN = "MODENO  ";
		String attrVel = "VELOCITY";
		String attrDampVal = "DAMPVAL ";

        AstrosFlutterOutput afo = null;

		try {
			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|version")) {
				astrosVersion = (String) context.getMarkedValues(
						"dnt|astros|text|version").get(0);
			}
			Map<String, AstrosVersionInfo> versionInfo = getVersionInfo();
			AstrosVersionInfo avi = versionInfo.get(astrosVersion);
			// An unknown version makes avi null, and the exception here is caught below, so no
			// damping points are added.
			logger.info("Using ASTROS Version: " + avi.getVersionName());

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|object|AstrosFlutterOutput")) {
				afo = (AstrosFlutterOutput) context.getMarkedValues(
						"dnt|astros|object|AstrosFlutterOutput").get(0);
			}
			if (Contexts.hasMarkedValue(context,
					"dnt|caddb|object|CADDBQuery.Array")) {
				caddbQ = (CADDBQuery[]) context
						.getMarkedValues(
								"dnt|caddb|object|CADDBQuery.Array").get(0);
			}
			// Entity names are padded to eight characters, but the column names looked up inside
			// the result tables are not padded.
			CADDBQuery[] caddbQET = CADDBQuery.getCADDBQforEntity(caddbQ,
					eOClamda);
			for (int i = 0; i < caddbQET.length; i++) {
				Table tablei = caddbQET[i].getQueryResultTable();
				logger.info("Tablei = " + tablei);
				List<String> columnIdentifiersi = tablei
						.getColumnIdentifiers();
				int modIndx = columnIdentifiersi.indexOf("MODENO");
				int velIndx = columnIdentifiersi.indexOf("VELOCITY");
				int damIndx = columnIdentifiersi.indexOf("DAMPVAL");
				int rowCount = tablei.getRowCount();
				for (int j = 0; j < rowCount; j++) {
					// Get TABLE.getRow(i) returns all columns
					List<?> rowj = tablei.getRow(j);
					Integer modnumj = (Integer) rowj.get(modIndx);
					Double velValj = (Double) rowj.get(velIndx);
					Double dampValj = (Double) rowj.get(damIndx);
					// Each row becomes its own one-entry map, so every velocity/damping point of a
					// mode is added through a separate addVelDamp call.
					LinkedHashMap<Double,Double> velDamp = new LinkedHashMap<Double,Double>();
					velDamp.put(velValj, dampValj);
					logger.info(">>>>>>>>>>>>> velDamp = " + velDamp);
					afo.addVelDamp(modnumj, velDamp);
				}
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
		logger.info(">>>>>>>>>>>>> flutDamping = " + (afo != null ? afo.getmodenumVelDamp() : null));
		// A null flutter output leaves the context unchanged.
		context = updateContext(context, outDampPath,
				"dnt|astros|object|AstrosFlutterOutput", afo);
		logger.info("ASTROS Return Context = " + context);
		return context;
	}

	/**
	 * Puts the object at the path already marked with outDataType if there is one, otherwise at
	 * outPath; a null object changes nothing, and errors are printed.
	 */
	private sorcer.service.Context updateContext(sorcer.service.Context context, String outPath,
                                    String outDataType, Object outObject) {
		// Update the context with the output object, if one is given
		logger.info("Adding Data Type to Context " + outDataType);
		if (outObject != null) {
			logger.info("Adding Data Type to Context " + outDataType);
			try {
				if (Contexts.hasMarkedValue(context, outDataType)) {
					outPath = Contexts.getMarkedPaths(context,
							outDataType)[0];
				}
				Contexts.putInValue(context, outPath, outObject);
			} catch (ContextException e) {
				e.printStackTrace();
			}
		}
		return context;
	}

	/**
	 * Rewrites in place only those input files that contain INCLUDE or ASSIGN lines; null entries
	 * pass through, since getContentsViaInputStream returns null for them.
	 */
	private void updateIncludes(File[] inFiles, File[] bdfInput,
                                       File scratchDir) throws IOException,
			FilterException {
		List<String> fileLines = new ArrayList<String>();

		for (int i = 0; i < inFiles.length; i++) {
			fileLines = getContentsViaInputStream(inFiles[i], scratchDir);
			if (fileLines != null) {
				writeListToFile(inFiles[i], fileLines);
			}
		}
		if (bdfInput != null) {
			for (int i = 0; i < bdfInput.length; i++) {
				fileLines = getContentsViaInputStream(bdfInput[i], scratchDir);
				if (fileLines != null) {
					writeListToFile(bdfInput[i], fileLines);
				}
			}
		}
	}

	/**
	 * Returns the file's lines with the INCLUDE and ASSIGN records adjusted to the scratch
	 * directory, or null when the file is null or has no such record. Only lines that begin with
	 * the keyword at column 0 are recognised.
	 */
	public List getContentsViaInputStream(File file, File scratchDir)
			throws IOException, FilterException {
		BufferedReader bR;
		List<String> fileLines = new ArrayList<String>();
		boolean writeFile = false;
		if (file != null) {
			bR = new BufferedReader(new FileReader(file));

			boolean eof = false;
			String line;
			while (!eof) {
				line = bR.readLine();
				if (line == null) {
					eof = true;
				} else {
					if (line.startsWith("INCLUDE")) {
						// Example with scratch /tmp/s: "INCLUDE   wing.bdf" becomes "INCLUDE
						// /tmp/s/wing.bdf"; any token after the second is dropped.
						String[] includeRecord = line.trim().split(" +");
						logger.info("INCLUDE Record = " + line);
						// change record to reflect scratch dir
						line = includeRecord[0] + " " + scratchDir + "/"
								+ includeRecord[1];
						writeFile = true;
					}
					if (line.startsWith("ASSIGN")) {
						// The scratch directory is appended to the ASSIGN record as VOL=, so the
						// database files are opened there.
						line = line + " VOL=" + scratchDir;
						writeFile = true;
					}
					fileLines.add(line);
				}
			}
			bR.close();
		}
		if (writeFile) {
			return fileLines;
		} else {
			return null;
		}

	}

	/* method to write out the File with includes referencing scratchdir */
	private void writeListToFile(File dataFile, List fC) throws IOException {

		// The file is truncated and rewritten; each line ends with the platform line separator.
		FileWriter out = new FileWriter(dataFile);
		BufferedWriter bwOut = new BufferedWriter(out);
		for (int i = 0; i < fC.size(); i++) {
			String pclLine = (String) fC.get(i);
			bwOut.write(pclLine, 0, pclLine.length());
			bwOut.newLine();
		}
		bwOut.flush();
		out.flush();
		bwOut.close();
		out.close();
	}

	private String createOutFileName(File mainInput) {
		String inFileName = mainInput.getAbsolutePath();
		// Splits the absolute path at its first dot and keeps the part before it, so
		// /tmp/s/run.inp becomes /tmp/s/run.out.
		String[] fn = inFileName.split("\\.", 2);
		return fn[0] + ".out";
	}

	/**
	 * Puts the padded database name, the index file's base name before its first dot, at position
	 * 0, and the padded password at position 1. For example MODEL.IDX gives "MODEL   ".
	 */
	protected List<String> getAssignDBInfo(List<String> assignDBInfo,
			File caddbIndexFile, String indbpw) {
		if (assignDBInfo == null) {
			assignDBInfo = new ArrayList<String>();
		}
		if (caddbIndexFile != null) {
			String name = caddbIndexFile.getName();
			String[] fn = name.split("\\.", 2);
			String dbname = padString(fn[0], 8);
			assignDBInfo.add(0, dbname);
		}
		if (indbpw != null) {
			indbpw = padString(indbpw, 8);
			assignDBInfo.add(1, indbpw);
		}
		return assignDBInfo;
	}

	/**
	 * Checks, in order, the dedicated assign file, the main input and each bulk-data file, and
	 * returns the first non-empty result. executeAstros reads entries 0 and 1, so a run needs an
	 * ASSIGN record in one of these places.
	 */
	private List<String> getAssignDBInfo(File mainInput, File[] bdfInput,
			File assignDBInput) throws FileNotFoundException {
		List<String> assignDBInfo = new ArrayList<String>();
		if (assignDBInput != null) {
			assignDBInfo = getAssignDB(assignDBInput);
		}
		if (assignDBInfo.isEmpty() && mainInput != null) {
			assignDBInfo = getAssignDB(mainInput);
		}
		if (assignDBInfo.isEmpty() && bdfInput != null) {
			for (int i=0; i < bdfInput.length; i++) {
				assignDBInfo = getAssignDB(bdfInput[i]);
				if (!assignDBInfo.isEmpty()) {
					return assignDBInfo;
				}
			}
		}
		return assignDBInfo;
	}

	/**
	 * Only the first line of the file is examined. It must begin with ASSIGN and have at least
	 * five space-separated tokens; tokens 2 and 3 are padded to eight characters and token 4 is
	 * kept as is. For example "ASSIGN A B C D" gives ["B       ", "C       ", "D"].
	 */
	private List<String> getAssignDB(File assignDBInput)
			throws FileNotFoundException {
		List<String> assignDB = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new FileReader(assignDBInput));
		String line = null;
		try {
			line = in.readLine().trim();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if ((line != null) && line.startsWith("ASSIGN")) {
			String[] assignDBrecord = line.trim().split(" +");
			logger.info("ASSIGN Record = " + line);
			logger.info("assignDB = " + assignDBrecord[0] + ","
					+ assignDBrecord[1] + "," + assignDBrecord[2] + ","
					+ assignDBrecord[3] + "," + assignDBrecord[4]);
			String dbnm = assignDBrecord[2];
			String dbpw = assignDBrecord[3];
			// makes a 8 char string padded with blanks
			dbnm = padString(dbnm, 8);
			dbpw = padString(dbpw, 8);
			assignDB.add(dbnm);
			assignDB.add(dbpw);
			assignDB.add(assignDBrecord[4]);
		}
		return assignDB;
	}

	private static String padString(String instring, int finalLength) {
		// Adds trailing blanks up to finalLength; a longer string is returned unchanged. For
		// example "AB" with 4 gives "AB  ".
		int lofis = instring.length();
		for (int i = 0; i < (finalLength - lofis); i++) {
			instring = instring + " ";
		}
		return instring;
	}

	/**
	 * Publishes the run's outputs in the context: URLs of <dbname>.IDX and .D01 in the scratch
	 * directory, the output file, the password and the scratch directory, then any punched bulk
	 * data, VTK and EnSight files found there. Each value goes to the path already carrying its
	 * marker, if there is one, so an output replaces the matching input entry; otherwise it goes
	 * to a default path under out/value/ASTROS.
	 */
	private sorcer.service.Context updateContext(sorcer.service.Context context, String astrosOutFileName,
                                    List<String> assignDBInfo, File scratchDir, String outPath, String outDataType,
                                    Object outObject) {

		String outFilePath = "out/value/ASTROS/OUTPUT/OUTFILE";
		String outIDXPath = "out/value/ASTROS/OUTPUT/IDXFILE";
		String outD01Path = "out/value/ASTROS/OUTPUT/D01FILE";
		String outdbpwPath = "out/value/ASTROS/DATABASE/PASSWORD";
		String outScratchDirPath = "out/value/ASTROS/OUTPUT/SCRATCHDIR";

		String outStructuralVTK = "out/value/ASTROS/OUTPUT/STRUCTURAL/VTK";
		String outSaeroVTK = "out/value/ASTROS/OUTPUT/AERO/VTK";
		String outSaeroCPVTK = "out/value/ASTROS/OUTPUT/AEROCP/VTK";
		String outUnsteadyAeroVTK = "out/value/ASTROS/OUTPUT/UNSTEADYAERO/VTK";
		String outUnsteadyAeroCPVTK = "out/value/ASTROS/OUTPUT/UNSTEADYAEROCP/VTK";

		String outModelGeoENS = "out/value/ASTROS/OUTPUT/MODEL_GEO/ENS";
		String outModelCaseENS = "out/value/ASTROS/OUTPUT/MODEL_CASE/ENS";

		// The database name is stored padded to eight characters, so it is trimmed before being
		// used as a file name.
		logger.info("idx file name = "
				+ new File(scratchDir, assignDBInfo.get(0).trim() + ".IDX")
						.toString());
		logger.info("DATA_SERVER_INTERFACE:"+System.getProperty("data.server.interface"));
		logger.info("DATA_SERVER_PORT:"+System.getProperty("data.server.port"));
		logger.info("P_DATA_SERVER_INTERFACE:"+System.getProperty("provider.data.server.interface"));

		try {
			if (Contexts.hasMarkedValue(context,
					"dnt|caddb|binary|idx")) {
				outIDXPath = Contexts.getMarkedPaths(context,
						"dnt|caddb|binary|idx")[0];
			}
			Contexts.putInValue(context, outIDXPath,
					Sorcer.getScratchURL(new File(scratchDir,
							assignDBInfo.get(0).trim() + ".IDX")), "dnt|caddb|binary|idx");

			if (Contexts.hasMarkedValue(context,
					"dnt|caddb|binary|d01")) {
				outD01Path = Contexts.getMarkedPaths(context,
						"dnt|caddb|binary|d01")[0];
			}
			Contexts.putInValue(context, outD01Path,
					Sorcer.getScratchURL(new File(scratchDir,
							assignDBInfo.get(0).trim() + ".D01")), "dnt|caddb|binary|d01");
			
			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|output")) {
				outFilePath = Contexts.getMarkedPaths(context,
						"dnt|astros|text|output")[0];
			}
			// A null output name, as on a JNA call without inputs, publishes no output file.
			if (astrosOutFileName != null) {
				Contexts.putInValue(context,
						outFilePath,
						getScratchURL(new File(astrosOutFileName)),
						"dnt|astros|text|output");
			}
			if (Contexts.hasMarkedValue(context,"dnt|caddb|String|password")) {
				outdbpwPath = Contexts.getMarkedPaths(context,
						"dnt|caddb|String|password")[0];
			}
			Contexts.putInValue(context, outdbpwPath, assignDBInfo.get(1), "dnt|caddb|String|password");

			if (Contexts.hasMarkedValue(context,
					"dnt|provider|object|scratchDir")) {
				outScratchDirPath = Contexts.getMarkedPaths(context,
						"dnt|provider|object|scratchDir")[0];
			}
			logger.info("adding scratchDir with DT = dnt|provider|object|scratchDir");
			Contexts.putInValue(context, outScratchDirPath, scratchDir, "dnt|provider|object|scratchDir");

			if (outObject != null) {
				logger.info("Adding Data Type to Context " + outDataType);
				if (Contexts.hasMarkedValue(context, outDataType)) {
					outPath = Contexts.getMarkedPaths(context,
							outDataType)[0];
				}
				Contexts.putInValue(context, outPath, outObject);
			}
			// check for punched bdf files
			File gdesvarPCH = new File(scratchDir + File.separator
					+ "GDESVAR.PCH");
			File modelPCH = new File(scratchDir + File.separator + "MODEL.PCH");
			// Punched bulk data carries the bulk-data input marker, so a later call on this
			// context picks it up as bulk-data input.
			if (gdesvarPCH.exists()) {
				Contexts.putInValue(context,
						"out/value/ASTROS/PUNCHED/DESELM/BDF",
						getScratchURL(gdesvarPCH),
						"dnt|astros|text|input.bdf");
			}
			if (modelPCH.exists()) {
				Contexts.putInValue(context,
						"out/value/ASTROS/PUNCHED/MODEL/BDF",
						getScratchURL(modelPCH), "dnt|astros|text|input.bdf");
			}
			// check for if a structural model was created
			File structuralVTK = new File(scratchDir + File.separator
					+ "StructuralModel.vtk");
			File aeroVTK = new File(scratchDir + File.separator
					+ "SteadyAeroModel.vtk");
			File aeroCPVTK = new File(scratchDir + File.separator
					+ "SteadyCPAeroModel.vtk");
			File unSteadyAeroVTK = new File(scratchDir + File.separator
					+ "UnsteadyAeroModel.vtk");
			File unSteadyCPAeroVTK = new File(scratchDir + File.separator
					+ "UnsteadyCPAeroModel.vtk");
			// Each model file is published only if the run created it, under a fixed output path
			// and the marker the visualisation step looks for.
			if (structuralVTK.exists()) {
				Contexts.putInValue(context, outStructuralVTK,
						getScratchURL(structuralVTK),
						"dnt|paraview|txt|inputStructuralVTK");
			}
			if (aeroVTK.exists()) {
				Contexts.putInValue(context, outSaeroVTK,
						getScratchURL(aeroVTK),
						"dnt|paraview|txt|inputSteadyAeroVTK");
			}
			if (aeroCPVTK.exists()) {
				Contexts.putInValue(context, outSaeroCPVTK,
						getScratchURL(aeroCPVTK),
						"dnt|paraview|txt|inputSteadyAeroCPVTK");
			}
			if (unSteadyAeroVTK.exists()) {
				Contexts.putInValue(context, outUnsteadyAeroVTK,
						getScratchURL(unSteadyAeroVTK),
						"dnt|paraview|txt|inputUnsteadyAeroVTK");
			}
			if (unSteadyCPAeroVTK.exists()) {
				Contexts.putInValue(context, outUnsteadyAeroCPVTK,
						getScratchURL(unSteadyCPAeroVTK),
						"dnt|paraview|txt|inputUnsteadyAeroCPVTK");
			}

			File modelGeoENS = new File(scratchDir + File.separator
					+ "model_geo.ens");
			File modelCaseENS = new File(scratchDir + File.separator
					+ "model_ens.case");
			if (modelGeoENS.exists()) {
				Contexts.putInValue(context,
						outModelGeoENS,
						getScratchURL(modelGeoENS),
						"dnt|ensight6|txt|case");
			}
			if (modelCaseENS.exists()) {
				Contexts.putInValue(context,
						outModelCaseENS,
						getScratchURL(modelCaseENS),
						"dnt|ensight6|txt|geom");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return context;
	}

	protected File[] makeInputLocal(Object[] inputArray, File localDir) throws IOException, ContextNodeException {
		// Downloads by default; the three-argument form can skip downloading and only work out the
		// local file names.
		return makeInputLocal(inputArray, localDir, true);
	}

	/**
	 * Maps each input to a file in localDir named after the last segment of its URL path, e.g.
	 * "/data/wing.bdf" becomes localDir/wing.bdf. Context nodes holding URLs, URLs, URL strings
	 * other than ":Empty", and URL arrays are handled. An input of any other type, or one whose
	 * last segment is "null", leaves its slot null, and two inputs with the same last segment
	 * share one local file.
	 */
	protected File[] makeInputLocal(Object[] inputArray, File localDir, boolean downLoadCopy) throws IOException, ContextNodeException {

		File[] files = new File[inputArray.length];
		String baseName = null;
		String localFileName = null;

		// Process requested input files and put them into localDir
		for (int i=0; i< inputArray.length; i++) {
			if (inputArray[i] instanceof ContextNode) {
				Object cnData = ((ContextNode)inputArray[i]).getData();

				if (cnData instanceof URL) {
					logger.info("cnData instanceof URL = " + cnData);
					baseName = ((URL)cnData).getFile();
					String[] fn = baseName.split("/");
					File localFile = new File(localDir + File.separator +  fn[fn.length-1]);
					logger.info("localFile baseName =  " + fn[fn.length-1]);

					// A path ending in "null", in any case, means no file, so nothing is
					// downloaded and the slot stays null.
					if (!fn[fn.length-1].equalsIgnoreCase("null")) {
						if (downLoadCopy)
							((ContextNode)inputArray[i]).download(localFile);
						files[i] = localFile;
					}
				}
			}
			
			// an input given directly as a URL
			if (inputArray[i] instanceof URL) {
				baseName = ((URL)inputArray[i]).getFile();
				String [] fn = baseName.split("/");        //split up fn to get last element to get the file name 
				File localFile = new File(localDir + File.separator +  fn[fn.length-1]);
				logger.info("localFile baseName =  " + fn[fn.length-1]);
				
				if (!fn[fn.length-1].equalsIgnoreCase("null")) {
					if (downLoadCopy)
						download(localFile, (URL)inputArray[i]);
					files[i] = localFile;
				}					
			}			
			
			// an input given as a URL string
			if (inputArray[i] instanceof String && !((String)inputArray[i]).equalsIgnoreCase(":Empty")) {
				URL furl = new URL((String)inputArray[i]);                       //making URL object from string, inputArray[i]. String
				baseName = furl.getFile();
				String [] fn = baseName.split("/");        //split up fn to get last element to get the file name 
				File localFile = new File(localDir + File.separator + fn[fn.length-1]);
				logger.info("localFile baseName =  " + fn[fn.length-1]);
				
				if (!fn[fn.length-1].equalsIgnoreCase("null")) {
					if (downLoadCopy)
						download(localFile, furl);
					files[i] = localFile;
				}
			}
			
			if (inputArray[i] instanceof URL[]) {
				logger.info("making file local matched URL[] type");
				// The URL array is itself an Object array, so the recursive call handles each
				// element as a single URL.
				File[] urlFiles = makeInputLocal((URL[])inputArray[i], localDir);
				// the first file takes this input's place, the others follow at the end
				if (urlFiles.length > 0) {
					files[i] = urlFiles[0];
					int n = files.length;
					files = Arrays.copyOf(files, n + urlFiles.length - 1);
					System.arraycopy(urlFiles, 1, files, n, urlFiles.length - 1);
				}
			}
								
		}
		return files;
	}
	
	
	/**
	 * Open an input stream from a URL
	 * @param myURL URL for input
	 * @return InputStream
	 * @throws IOException problem with the URL
	 * @throws MalformedURLException no URL
	 */
	public InputStream openStream(URL myURL)
			throws IOException, MalformedURLException {
		// Caching is turned off so that every download fetches the current content.
		URLConnection myConnect = myURL.openConnection();
		myConnect.setDoInput(true);
		myConnect.setDoOutput(true);
		myConnect.setUseCaches(false);
		return myConnect.getInputStream();
	} // end of openStream

	/**
	 * Download the content of the URL to an output file
	 * @param outFile output file
	 * @param myURL source URL
	 * @throws IOException problem with URL
	 */
	public void download(File outFile, URL myURL) throws IOException {
		InputStream inStream = openStream(myURL);
		FileOutputStream outStream = new FileOutputStream(outFile);

		// Copies in 4096-byte chunks until read returns -1, then closes the output file and the
		// stream.
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = inStream.read(buffer)) != -1)
			outStream.write(buffer, 0, bytesRead);
		outStream.close();
		inStream.close();
	} // end of download

	/**
	 * Obtains the boundary-condition object, generating it through the delegate if the context has
	 * none. It then copies the discrete-domain text to domainWBC.blk in a scratch directory, with
	 * the ASTROS commands inserted after each line whose first token is BEGIN. The returned
	 * context is the one passed in; the new file is left in the scratch directory.
	 */
	@Override
	public sorcer.service.Context applyBoundaryCondition(sorcer.service.Context context)  throws RemoteException, EvaluationException {

		ContextNode bcNode = null, domainNode=null;
		BoundaryCondition bcObject = null;
		sorcer.service.Context bcContext = null;

		String [] bCCommands = null;

		logger.info("In applyBoundaryCondition contexts = " + context);

		File scratchDir = getScratchDir();
		logger.info("ScratchDir = " + scratchDir);

		try {

			logger.info("Checking of BCObject Present ");
			// When no marked node exists, the lookup returns null, which is the signal to generate
			// the boundary condition here.
			if (Contexts.getMarkedConextNodes(context,"dnt|engineering|object|boundaryCondition") == null){
				logger.info("Calling generateBoundaryCondition");
				bcContext = generateBoundaryCondition(context);
				logger.info("bcContext = " + bcContext);
			} else {
				bcContext = context;
			}

			logger.info("Getting BCObject ");
			if (Contexts.getMarkedConextNodes(bcContext,"dnt|engineering|object|boundaryCondition") != null){
				logger.info("Found BC Object in Context");

				bcNode = Contexts.getMarkedConextNodes(bcContext,"dnt|engineering|object|boundaryCondition")[0];
				bcObject = (BoundaryCondition) bcNode.getData();

				// The commands are requested for the application key "Astros".
				bCCommands = bcObject.getCommandsForApp("Astros");
				for (int i=0; i<bCCommands.length; i++)
					logger.info("bCCommands = " + bCCommands[i]);

			}

			if (Contexts.getMarkedConextNodes(bcContext,"dnt|engineering|text|discretedomain") != null){

				File outFile = new File(scratchDir, "domainWBC.blk");
				PrintWriter outF = new PrintWriter(new FileWriter(outFile));

				logger.info("Getting the domain");
				domainNode = Contexts.getMarkedConextNodes(bcContext,"dnt|engineering|text|discretedomain")[0];
				logger.info("Domain Context Node = " + domainNode);

				LineNumberReader reader = new LineNumberReader(new BufferedReader(new InputStreamReader(domainNode.openStream())));
				String record;

				while ((record = reader.readLine()) != null) {
					// Tokens are split on blanks and commas, so "BEGIN BULK" and "BEGIN,BULK" both
					// start with BEGIN.
					StringTokenizer field = new StringTokenizer(record," ,");
					// blank lines are copied as they are
					if (!field.hasMoreTokens()) {
						outF.println(record);
						continue;
					}
					String ffield1 =  field.nextToken().trim().toUpperCase();
					if (ffield1.equalsIgnoreCase("BEGIN")) {
						logger.info("Found Begin Bulk - dumping bc commands ");
						outF.println(record);
						// The commands come right after the BEGIN line, in the order
						// getCommandsForApp returned them.
						for (int i=0; i<bCCommands.length; i++)
							outF.println(bCCommands[i]);
					}
					else{
						logger.info("Begin Bulk NOT Found - dumping record as is ");
						outF.println(record);
					}
				}

				outF.flush();
				outF.close();

			}

		} 
		catch (ContextNodeException eC){
			// Each checked failure is wrapped in a RemoteException with the method name, so
			// callers see one exception type.
			eC.printStackTrace();
			throw new RemoteException ("Astros:applyBoundaryCondition:",eC);
		} 
		catch (MalformedURLException eMURL){
			eMURL.printStackTrace();
			throw new RemoteException ("Astros:applyBoundaryCondition:",eMURL);
		} 
		catch (ClassNotFoundException eCNF){
			eCNF.printStackTrace();
			throw new RemoteException ("Astros:applyBoundaryCondition:",eCNF);
		} 
		catch (NoSuchMethodException eNSM){
			eNSM.printStackTrace();
			throw new RemoteException ("Astros:applyBoundaryCondition:",eNSM);
		} 
		catch (InstantiationException eI){
			eI.printStackTrace();
			throw new RemoteException ("Astros:applyBoundaryCondition:",eI);
		} 
		catch (IllegalAccessException eIA){
			eIA.printStackTrace();
			throw new RemoteException ("Astros:applyBoundaryCondition:",eIA);
		} 
		catch (InvocationTargetException eIT){
			eIT.printStackTrace();
			throw new RemoteException ("Astros:applyBoundaryCondition:",eIT);
		} 
		catch (IOException eIO){
			eIO.printStackTrace();
			throw new RemoteException ("Astros:applyBoundaryCondition:",eIO);
		} 
		catch (ContextException eCT){
			eCT.printStackTrace();
			throw new RemoteException ("Astros:applyBoundaryCondition:",eCT);
		} 		

		logger.info("Final Output Context = " + context);
		return context;

	}  // end of applyBoundaryCondition

	@Override
	public sorcer.service.Context generateBoundaryCondition(sorcer.service.Context context)  throws RemoteException, EvaluationException {

		logger.info("In generateBoundaryCondition");
		// Delegates entirely to the boundary-condition delegate, which returns the context it
		// builds.
		return bcDelegate.generateBoundaryCondition(context);

	}  // end of generateBoundaryCondition

	/**
	 * The result of getOutPaths is not stored in the vector, which is therefore empty at the size
	 * check; every call puts a node named AstrosBCOutput at "Out/Value" and returns ["Out/Value"].
	 */
	public String[] getSetOutPaths(ServiceContext fC) throws RemoteException 
	{
		
		ContextNode fN;

		Vector vOutPathsofFT = new Vector();

		try 
		{
			fC.getOutPaths(); 

			if (vOutPathsofFT.size() == 0) 
			{
				fN = new ContextNode("AstrosBCOutput", " ");
				fC.putOutValue("Out/Value",fN); 
				vOutPathsofFT.addElement("Out/Value");                 
			}
		} 
		catch (ContextException eC) 
		{
			eC.printStackTrace();
			throw new RemoteException ("Astros:getSetOutPaths:",eC);
		}

		vOutPathsofFT.trimToSize();
		String [] aOutPathsofFT = new String[vOutPathsofFT.size()];
		vOutPathsofFT.copyInto(aOutPathsofFT);
		return aOutPathsofFT;
	} // end of getSetOutPaths


	// check if the job can be performed; every task is accepted
	public boolean isValidTask() throws RemoteException, ExertionException { 

		// Every task is accepted without inspection.
		return true;
	} // end of isValidTask

	private String stdOutSep () {

		return "========================================================================";
	}     // end of stdOutSep


	/**
	 * Builds a sweep table from one to four sweep-variable value sets; any other count returns dpT
	 * unchanged. Variables follow the map's key iteration order, first key outermost, so an
	 * insertion-ordered map fixes the column order.
	 */
	public static Table combination(Table dpT, Table dpTmq, Map<String, Object[]> sweepVarValues){
		
		Integer nset = sweepVarValues.size();
		if (nset == 1){
 			return loop1(dpT, dpTmq, sweepVarValues);
		}
		else if (nset == 2){
			return loop2(dpT, dpTmq, sweepVarValues);
		}
		else if (nset == 3){
			return loop3(dpT, dpTmq, sweepVarValues);
		}
		else if (nset == 4){
			return loop4(dpT, dpTmq, sweepVarValues);
		}	
		return dpT;
	}

	private static Table loop1 (Table dpT, Table dpTmq, Map<String, Object[]> sV) {

		// One variable: each value becomes one row, or, with a prefix table, one row per prefix
		// row followed by the value.
		Object [] ks = sV.keySet().toArray();
		Object [] set1 = sV.get(ks[0]);

		int nextr = 0;
		// A null or empty prefix table makes nextr 0, and rows then hold only the sweep values.
		if (dpTmq != null)
			nextr = dpTmq.getRowCount();

		for (int i=0; i<set1.length; i++){

			if (nextr != 0){
				for (int j = 0; j<nextr;j++){
					List<Object> rowi = new ArrayList<Object>();
					List<Object> exrowj = dpTmq.getRow(j);
					for (int jj = 0; jj < exrowj.size(); jj++){
						rowi.add(exrowj.get(jj));
					}
					rowi.add(set1[i]);
					dpT.addRow(rowi);
				}
			}
			else{
				List<Object> rowi = new ArrayList<Object>();
				
				rowi.add(set1[i]);
				
				dpT.addRow(rowi);
			}

		}
		return dpT;
	}


	/**
	 * Two variables: the first set is the outer loop. Example: {a1, a2} and {b1, b2, b3} with a
	 * two-row prefix table give 2·3·2 = 12 rows, each a prefix row followed by ai and bj.
	 */
	private static Table loop2 (Table dpT, Table dpTmq, Map<String, Object[]> sV) {

		Object [] ks = sV.keySet().toArray();
		
		Object [] set1 = sV.get(ks[0]);
		Object [] set2 = sV.get(ks[1]);

		int nextr = 0;
		if (dpTmq != null)
			nextr = dpTmq.getRowCount();

		for (int i=0; i<set1.length; i++){

			for (int j = 0; j<set2.length;j++){

				if (nextr != 0){

					for (int ij = 0; ij<nextr;ij++){

						List<Object> rowij = new ArrayList<Object>();
						List<Object> exrowj = dpTmq.getRow(ij);
						for (int jj = 0; jj < exrowj.size(); jj++){
							rowij.add(exrowj.get(jj));
						}

						rowij.add(set1[i]);
						rowij.add(set2[j]);
						dpT.addRow(rowij);
					}
				}
				else{
					List<Object> rowij = new ArrayList<Object>();
					
					rowij.add(set1[i]);
					rowij.add(set2[j]);
					
					dpT.addRow(rowij);
				}
			}
		}
		return dpT;
	}

	/**
	 * Three variables in the same nesting; the row count is the product of the three set sizes
	 * times the number of prefix rows, or times 1 when there are none.
	 */
	private static Table loop3 (Table dpT, Table dpTmq, Map<String, Object[]> sV) {

		Object [] ks =  sV.keySet().toArray();

		Object [] set1 =  sV.get(ks[0]);
		Object [] set2 =  sV.get(ks[1]);
		Object [] set3 =  sV.get(ks[2]);

		int nextr = 0;
		if (dpTmq != null)
			nextr = dpTmq.getRowCount();
		
		for (int i=0; i<set1.length; i++){

			for (int j = 0; j<set2.length;j++){

				for (int k = 0; k<set3.length;k++){

					if (nextr != 0){

						for (int ij = 0; ij<nextr;ij++){
						
							List<Object> rowijk = new ArrayList<Object>();
							List<Object> exrowj = dpTmq.getRow(ij);

							for (int jj = 0; jj < exrowj.size(); jj++){
								rowijk.add(exrowj.get(jj));
							}

							rowijk.add(set1[i]);
							rowijk.add(set2[j]);
							rowijk.add(set3[k]);
							dpT.addRow(rowijk);
						}
					}
					else{
						List<Object> rowijk = new ArrayList<Object>();
						
						rowijk.add(set1[i]);
						rowijk.add(set2[j]);
						rowijk.add(set3[k]);
						dpT.addRow(rowijk);
					}
				}
			}
		}
		return dpT;
	}

	/**
	 * Four variables in the same nesting; each row is the prefix row's cells followed by one value
	 * from each set, in key order.
	 */
	private static Table loop4 (Table dpT, Table dpTmq, Map<String, Object[]> sV) {


		Object [] ks =  sV.keySet().toArray();
		Object [] set1 =  sV.get(ks[0]);
		Object [] set2 =  sV.get(ks[1]);
		Object [] set3 =  sV.get(ks[2]);
		Object [] set4 =  sV.get(ks[3]);
		
		int nextr = 0;
		if (dpTmq != null)
			nextr = dpTmq.getRowCount();

		for (int i=0; i<set1.length; i++){

			for (int j = 0; j<set2.length;j++){

				for (int k = 0; k<set3.length;k++){

					for (int l = 0; l<set4.length;l++){

						if (nextr != 0){

							for (int ij = 0; ij<nextr;ij++){
								
								List<Object> rowijkl = new ArrayList<Object>();
								List<Object> exrowj = dpTmq.getRow(ij);

								for (int jj = 0; jj < exrowj.size(); jj++){
									rowijkl.add(exrowj.get(jj));
								}
								
								rowijkl.add(set1[i]);
								rowijkl.add(set2[j]);
								rowijkl.add(set3[k]);
								rowijkl.add(set4[l]);
								dpT.addRow(rowijkl);
							}
						}
						else{
							List<Object> rowijkl = new ArrayList<Object>();
							
							rowijkl.add(set1[i]);
							rowijkl.add(set2[j]);
							rowijkl.add(set3[k]);
							rowijkl.add(set4[l]);
							
							dpT.addRow(rowijkl);
						}
					}
				}
			}
		}

		return dpT;
	}



	/**
	 * Fills the table with rows built from the sweep variable values.
	 * @param dpT the <code>Table</code> to fill.
	 * @param sweepVarValues the values of each sweep variable.
	 * @return the filled <code>Table</code>.
	 */

	private static Table fullFactorial (Table dpT, Map<String, Object[]> sweepVarValues){

		// Starts the recursion in loopSet at the last key, with a shared empty row list.
		Integer nset = sweepVarValues.size();

		List<Object> rowi = new ArrayList<Object>();

		loopSet(dpT, nset, sweepVarValues, rowi);

		return dpT;
	}


	/**
	 * Takes the value set of the key at position nset − 1, appends one value to rowi, recurses to
	 * the key before it while nset − 1 is not 0, adds rowi to the table, and lets ciRows add the
	 * rows for the remaining values.
	 */
	private static void loopSet (Table dpT, Integer nset, Map<String, Object[]> sV, List<Object> rowi ){

		System.out.println("nset = " + nset);
		if (nset - 1 == sV.size())
			rowi =  new ArrayList<Object>();

		Object [] ks = sV.keySet().toArray();
		System.out.println("sV set name = " + ks[nset-1]);
		Object [] seti = sV.get(ks[nset-1]);

		
		int index = 0;
		for (int i=0; i<seti.length; i ++){
			
			System.out.println("adding to rowi value = " + seti[i]);
			rowi.add(seti[i]);

			index = rowi.indexOf(seti[i]);
			
			System.out.println("index = " + index);
			
			if (nset - 1 != 0){
				loopSet(dpT, nset=nset - 1, sV, rowi);	
			}
			
			dpT.addRow(rowi);
			System.out.println("adding row current table is = " + dpT.describe());

			// ciRows returns the set length, so the for loop ends after its first pass and the
			// remaining values are covered only by ciRows.
			i= ciRows(i,seti.length, dpT, seti, rowi, index);
		}

		System.out.println("returning from loopSet table = " + dpT.describe());


	}
	
	private static int ciRows (int i, int length, Table dpT, 
														Object [] seti, List<Object> rowi, int index){

		
		// For each value after i, adds a copy of rowi with the cell at index replaced by that
		// value. Example: set [x, y, z], rowi [x] and index 0 add [y] and [z]; the loop ends with
		// j equal to length, which is the value returned.
		int j=i+1;
		System.out.println("ciRows j =" + j + " length = " + length);
		System.out.println("index = " + index);
		

		for (j=i+1; j<length; j++){
			
			List<Object> rowj = new ArrayList<Object>();

			for (int k=0; k<rowi.size(); k++){
				
				if (k != index){
					System.out.println("copying to rowj val=" + rowi.get(k));
					rowj.add(rowi.get(k));
				}
				else{
					System.out.println("replacing index location to rowj val=" + seti[j]);
					rowj.add(seti[j]);
				}
			}

			System.out.println("rowj size " + rowj.size());

			dpT.addRow(rowj);
			System.out.println("ciRows adding row current table is = " + dpT.describe());
			
		}
		return j;
	}

	/**
	 * Check if provider properties file exists
	 * @param propsFile properties file with path
	 * @throws RemoteException if file does not exist throw it
	 */
	private static void checkPropsFile(String propsFile) throws RemoteException {
		// Only existence is checked, and a missing file is reported on the log, on stdout and as a
		// RemoteException.
		logger.info("checking propsFile = " + propsFile);
		File props = new File(propsFile);
		if (!props.exists()) {
			logger.severe("***error: problem with " + propsFile);
			System.out.println("***error: problem with " + propsFile);
			throw new RemoteException(
					"***error: provider properties file does not exist: " + propsFile);
		}
	}     // end of checkPropsFile

	public static void main(String[] args) throws Exception {

	}

	// Native ASTROS library bound through JNA
	public interface AstrosLibrary extends Library {

		/**
		 * JNA binds each method to the native symbol of the same name when Native.loadLibrary
		 * creates the proxy. Strings are passed with their lengths as separate references, and
		 * only this entry point is called in this class.
		 */
		int astrossub_(String inputFileName, IntByReference inputFileNameLength, String outputFileName,
						IntByReference outputFileNameLength, String sysDBUsrParams, IntByReference sysDBUsrParamsLength) ;

		/**
		 * Values written by the native side come back through the reference arguments, and the
		 * Java arrays are copied back after the call.
		 */
		int gsaero_(double[] x, double[] ybar, double[] diag,
				   double[] cp, double[] dgz, String string,
				   			  IntByReference plen, String string0,
				               IntByReference nlen, String string1, 
				               IntByReference nz);

		int getaeromodelinfo_(IntByReference ngrds, IntByReference nmach,
				IntByReference machlb, String comline,
				IntByReference ncoln, String expl, IntByReference repl,
				String units, IntByReference len);

		/**
		 * The four word counts and the entry count come back through their references, and any
		 * error text is written into the caller's errmsg buffer of the given length.
		 */
		int estimateqmem_(String dbName, IntByReference dbNameLen,
				String password, IntByReference passwordLen,
				String entityName, IntByReference entityNameLen,
				String projection, IntByReference projectionLen,
				IntByReference intWords, IntByReference realWords,
				IntByReference doubleWords, IntByReference charWords,
				IntByReference nentries, byte[] errmsg,
				IntByReference errmsgLen, String dbUsrParams,
				IntByReference dbUsrParamsLen);

		int relationsort_(String dbName, IntByReference dbNameLen,
				String password, IntByReference passwordLen,
				String entityName, IntByReference entityNameLen,
				IntByReference nattr, String sortTypes,
				IntByReference sortTypesLen, String sortAttrs,
				IntByReference sortAttrsLen, byte[] errmsg,
				IntByReference errmsgLen, String dbUsrParams,
				IntByReference dbUsrParamsLen);

		int recondonly_(String string, IntByReference plen,
				String string0, IntByReference tlen,
				String string1, IntByReference dlen,
				String string2, String string3,
				IntByReference olen, DoubleByReference tol,
				String string4, IntByReference ulen,
				String string5, String string6,
				IntByReference slen, double[] coord,
				double[] rhosig, int[] mctbpc, byte[] kmpc,
				IntByReference sllen, IntByReference lllen,
				IntByReference allen, int[] mct, byte[] enpc,
				byte[] hderid, IntByReference yrlen,
				String string7, IntByReference synum);

		/**
		 * A combined query call: the condition attributes, operators and values go in, and the
		 * results come back in the typed arrays and the output counts.
		 */
		int recsetc_(String dbName, IntByReference dbNameLen,
				String password, IntByReference passwordLen,
				String entityName, IntByReference entityNameLen,
				String condAttrs, IntByReference condAttrsLen,
				String condRelOpers, IntByReference condRelOpersLen,
				String condBools, IntByReference condBoolsLen,
				int[] condIntValues, float[] condRealValues,
				double[] condDoubleValues, String condStringValues,
				IntByReference condStringValuesLen, String condValueTypes,
				IntByReference condValueTypesLen, String projection,
				IntByReference projectionLen, double[] dretvalues,
				float[] fretvalues, int[] iretvalues,
				byte[] sretvalues, IntByReference sretvaluesLen,
				IntByReference nattrout, IntByReference nentriesgot,
				int[] attrLength, byte[] attrType,
				byte[] errmsg, IntByReference errmsgLen,
				String dbUsrParams, IntByReference dbUsrParamsLen,
				IntByReference recond);

		int gethingem_(String dbName, IntByReference dbNameLen,
				String password, IntByReference passwordLen, IntByReference niter,
				byte[] errmsg, IntByReference errmsgLen, String dbUsrParams, IntByReference dbUsrParamsLen);

	} 

}
