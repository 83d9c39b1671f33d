package engineering.provider.astros;

import com.sun.jini.start.LifeCycle;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.provider.boundarycondition.BoundaryConditionDelegate;
import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBProviderImpl;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.provider.ProviderDelegate;
import sorcer.core.provider.ServiceProvider;
import sorcer.util.GenericUtil;

public class AstrosProviderImpl extends ServiceProvider implements
		AstrosRemoteInterface, AstrosBoundaryConditionRemote, SorcerConstants,
		Serializable, CADDBConstants, EngineeringConstants,
		EngineeringDataFormats {

	protected static Logger logger;

	private static String iGridHome;
	private static String appsHome;
	private static String caddbHome;
	private static String caddbConfigs;
	private static CADDBProviderImpl caddbDelegate;

	protected static int numCallsExecAstros;
	protected static int numCallsCadDbQuery;
	protected static int numCallsCadDbQueryPlot;
	protected static int maxNumberofAttributes;
	protected static int maxLengthofErrorMessage;
	private BoundaryConditionDelegate bcDelegate = new BoundaryConditionDelegate();

	private static double avgExecTime;
	private static double totalCallTime;

	private static Atmosphere atmsTable;

	private static Map<String, AstrosVersionInfo> versionInfo;

	ProviderDelegate delegate;

	public AstrosProviderImpl(final String[] args, LifeCycle lifeCycle)
			throws Exception {
		super(args, lifeCycle);

		providerInitCheck();

	}

	public AstrosProviderImpl(String propFile) throws Exception {
		super(propFile);

		providerInitCheck();
	}

	@Override
	public void init(ProviderDelegate delegate) {
		this.delegate = delegate;
	}

	public AstrosProviderImpl() throws Exception {

		providerInitCheck();
	}

	private void doLog(String msg) {
		logger.info(msg);
	}

	// builds a key like "provider.astros<version>.<rest>.<platform>" and reads it
	private String getAstrosVerAndPlatProp(String version, String prop,
			String defaultProp, String platform) {
		String[] sa = prop.split("\\.");
		String versionProp = "";
		for (int i = 0; i < sa.length; i++) {
			versionProp += sa[i];
			if (i == 1) {
				versionProp += version;
			}
			if (i < sa.length - 1) {
				versionProp += ".";
			}
		}
		String verAndPlatFormKey = versionProp + "." + platform;
		String value = getProperty(verAndPlatFormKey, defaultProp).trim()
				.replace("\\", "/");
		doLog("astros ver and plat specific prop key = " + verAndPlatFormKey
				+ "\nastros ver and plat specific prop value = " + value);
		return value;
	}

	private AstrosVersionInfo getAstrosVersionInfo(String name,
			String versionPropertyText, String platform) throws IOException {
		String vSysDBUsrParams = getAstrosVerAndPlatProp(versionPropertyText,
				"provider.astros.sysDBUsrParams", " ", platform);
		String vExeCommand = getAstrosVerAndPlatProp(versionPropertyText,
				"provider.astros.execommand", "./astros.bin", platform);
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
		GenericUtil.checkFileExistsAndIsReadable(new File(new File(vBinDir),
				vExecutable), this);
		doLog("DONE checking exec.");

		return av;
	}

	private String shellEnvSourceFile = null;
	private String jnaLib = null;

	private void providerInitCheck() throws IOException {

		doLog("executing providerInitCheck() in astros provider...");

		if (GenericUtil.isLinux()) {
			doLog("detected linux operating system, using linux props...");

			String platform = "linux64";
			String versionPropertyText = "11";
			String name = "v11";

			versionInfo.put(name, getAstrosVersionInfo(name, versionPropertyText,
					platform));

			jnaLib = getProperty("provider.astros11.jna.lib.linux64").trim();
			GenericUtil.checkFileExistsAndIsReadable(new File(jnaLib), this);

		} else if (GenericUtil.isMac()) {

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

			throw new RuntimeException("***error: provider not implemented for win32 platform.");

		} else if (GenericUtil.isWindows64()) {

			doLog("detected win64 operating system, using win64 execs...");

			String platform = "win64";
			String versionPropertyText = "11";
			String name = "v11";

			versionInfo.put(name, getAstrosVersionInfo(name, versionPropertyText,
					platform));

			shellEnvSourceFile = getProperty("provider.astros11.shellenv.win64")
					.trim().replace("\\", "/");
			GenericUtil.checkFileExistsAndIsReadable(
					new File(shellEnvSourceFile), this);

			jnaLib = getProperty("provider.astros11.jna.lib.win64").trim();
			GenericUtil.checkFileExistsAndIsReadable(new File(jnaLib), this);

			try {
				doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
			} catch (Exception e) {
				System.out
						.println("The environment variable CYGWIN_HOME was not set.");
				System.exit(1);
			}

			doLog("DONE with win64 setup.");

		} else {

			String errorText = "***error: java property \"os.name\" is unknown; os.name = "
					+ System.getProperty("os.name");
			System.out.println(errorText);
			System.exit(1);
			throw new RuntimeException(errorText);
		}

		doLog("in static block call new Atmosphere");
		atmsTable = new Atmosphere(new File(
				getProperty("provider.atmosphere.parametric.in.table.file")));
		doLog("atmsTable in FT = " + atmsTable.getAtmTableFT().describe());
		doLog("DONE executing providerInitCheck() in astros provider.");
	}

	@Override
	public sorcer.service.Context executeAstros(sorcer.service.Context context) throws RemoteException {

		long startTime = System.currentTimeMillis();
		String serviceIdString = doThreadMonitor(null);

		System.setProperty("sorcer.provider.dragPolarModel.properties",
				getProperty("sorcer.provider.dragPolarModel.properties"));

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

		double astrosSystemCallTimeoutSec = 0.0;

		logger.info(">>>>>>>>>>>>> In Execute Astros <<<<<<<<<<<<<<<<<<<<");

		String astrosoutfileName = getProperty("provider.astros.outfileName");

		logger.info(stdOutSep() + "\nInput Context:\n" + context + "\n"
				+ stdOutSep());

		logger.info("Obtaining scratch directory ... ");

		try {

			File scratchDir = null;
			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|version")) {
				scratchDir = (File) context.getMarkedValues(
						"dnt|astros|text|version").get(0);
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

			logger.info(versionInfo.get(astrosVersion).toString());

			assignDBInfo = this.getAssignDBInfo(mainInput, bdfInput,
					assignDBInput);

			logger.info("AssignDBInfo[0] (should be dbName) = "
					+ assignDBInfo.get(0));
			logger.info("AssignDBInfo[1] (should be dbPassword) = "
					+ (assignDBInfo.get(1) == null ? null : "********"));

			// Execute astros

			if (getProperty("provider.astros.executevia", "systemCall")
					.equalsIgnoreCase("jna")) {
				context = executeAstrosViaJNA(context, mainInput, solInput,
						mapolInput, debugInput, assignDBInput, funcPakInput,
						bdfInput, assignDBInfo, scratchDir,
						versionInfo.get(astrosVersion), astrosoutfileName);
			} else if (getProperty("provider.astros.executevia", "systemCall")
					.equalsIgnoreCase("slurm")) {
				Vector<String> scriptInputRecords = getAstrosRunScript(
						versionInfo.get(astrosVersion), scratchDir, mainInput, astrosoutfileName);

				File shellScriptFile = GenericUtil.getShellScriptFile(
						"astrosRun", scratchDir.getAbsolutePath() + "/");
				int exitValue = GenericUtil.runShellScriptViaSlurm3(
						"AstrosRun", shellScriptFile, scriptInputRecords,
						null, 0);
				if (exitValue != 0) {
					String msg = "***error: problem submitting slurm run for astrosRun:"
						+ "\n\tscriptFile = " + shellScriptFile.getAbsolutePath()
						+ "\n\texitValue = " + exitValue;
					logger.info(msg);
					logger.warning(msg);
					throw new Exception(msg);
				}

				File astrosoutfile = new File(scratchDir, astrosoutfileName);
				context = updateContext(context, astrosoutfile
						.getAbsolutePath(), assignDBInfo, scratchDir, null,
						null, null);
				logger.info(" \n \n >>>>>>>>>>>>>> Method executeAstros Complete - Returning context: "
								+ context);

			} else if (getProperty("provider.astros.executevia", "systemCall")
					.equalsIgnoreCase("systemCall")) {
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
			if (Contexts
					.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
				logger.info("Context contains CADDB Query - Executing queries");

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
			e.printStackTrace();
			doThreadMonitor(serviceIdString);
			throw new RemoteException(e.toString());
		}

		doThreadMonitor(serviceIdString);

		double callTimeSec = (System.currentTimeMillis() - startTime) / 1000;
		System.out.println("execution time = " + callTimeSec + " [s]");

		synchronized (this) {
			totalCallTime += callTimeSec;
			avgExecTime = totalCallTime / (double) numCallsExecAstros;
			System.out.println("average execution time = " + avgExecTime
					+ " [s]");
		}

		return context;
	}


}
