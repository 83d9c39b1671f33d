/*
 * Runs compiled MATLAB noise analyses for remote callers, each request in its own scratch
 * directory. Every constructor calls providerInitCheck, which accepts only 64-bit Windows and
 * loads the executable and runtime paths into static fields that all instances share. Each service
 * method downloads its input files, writes an airfoil file, and builds a positional command line.
 * It wraps that line in a script, runs it locally or through Slurm, and puts the outputs back into
 * the context. Exceptions inside the work are caught and reported on the context, which is then
 * returned normally.
 */
package engineering.provider.wingnoise;

import com.sun.jini.start.ClassLoaderUtil;
import com.sun.jini.start.LifeCycle;

import engineering.core.AirfoilGeneratorInterface;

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
import sorcer.service.EvaluationException;
import sorcer.service.ServiceException;
import sorcer.util.GenericUtil;
import sorcer.util.ObjectLogger;
import sorcer.vfe.util.Table;

/**
 * A remote provider whose two service methods follow the same download, build, run and publish
 * sequence, using paths fixed once at construction.
 */
public class WingNoiseProviderImpl extends ServiceProvider implements WingNoiseRemoteInterface, SorcerConstants {

    private static Logger logger = Logger.getLogger(WingNoiseProviderImpl.class.getName());
    /**
     * Static, so the last providerInitCheck to run in this JVM decides the paths that every
     * instance uses.
     */
    private static String vehicleNoiseMatlabExec; // the matlab executable
    private static String wingNoiseMatlabExec;
    private static String mcrHome;
    private static String mcrEnv;
    private static String nafNoiseExec;

    /**
     * Runs the platform check before initSpaceSupport, so a process on an unsupported OS exits
     * before space support is set up.
     */
    public WingNoiseProviderImpl() throws Exception {
        providerInitCheck();
        this.initSpaceSupport();
    }

    /**
     * Unlike the other two constructors, this one does not call initSpaceSupport.
     */
    public WingNoiseProviderImpl(String propFile) throws Exception {
        super(propFile);
        providerInitCheck();
    }

    public WingNoiseProviderImpl(String[] args, LifeCycle lifeCycle) throws Exception {
        super(args, lifeCycle);
        providerInitCheck();
        this.initSpaceSupport();
    }

    /**
     * A shared list passed unchanged to runShellScript on every local (non-Slurm) run.
     */
    private static Vector<String> extraKillCommands = new Vector<String>();

    /**
     * Fills the static path fields from provider properties and stops the JVM through System.exit
     * on any platform other than 64-bit Windows.
     */
    private void providerInitCheck() throws IOException {
        doLog("executing providerInitCheck() in wingnoise provider...");
        if (GenericUtil.isLinux()) {
            String errorText = "***error: provider requires "
                + "Windows 64, not Linux--end of story.";
            System.out.println(errorText);
            System.exit(1);
            throw new RuntimeException(errorText);
        } else if (GenericUtil.isMac()) {
            String errorText = "***error: provider requires "
                + "Windows 64, not Mac--end of story.";
            System.out.println(errorText);
            System.exit(1);
            throw new RuntimeException(errorText);
        } else if (GenericUtil.isWindows32()) {
            String errorText = "***error: provider requires "
                + "Windows 64, not Windows 32--end of story.";
            System.out.println(errorText);
            System.exit(1);
            throw new RuntimeException(errorText);
        } else if (GenericUtil.isWindows64()) {
            doLog("detected win64 operating system, using win64 execs...");
            // Each path is trimmed and has its backslashes turned into forward slashes, so it can
            // be placed directly into the generated shell command line.
            wingNoiseMatlabExec = this.getProperty("provider.matlab.exec.wingnoise.win64").trim().replace("\\", "/");
            vehicleNoiseMatlabExec = this.getProperty("provider.matlab.exec.vehiclenoise.win64").trim().replace("\\", "/");
            mcrHome = this.getProperty("provider.matlab.mcr.win64").trim().replace("\\", "/");
            mcrEnv = this.getProperty("provider.matlab.mcr.win64.env").trim().replace("\\", "/");
            nafNoiseExec = this.getProperty("provider.nafnoise.exec.win64").trim().replace("\\", "/");
            try {
                // The value is only logged. If getEnvVar throws, the provider prints a notice and
                // exits.
                doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
            } catch (Exception e) {
                System.out.println("The environment variable CYGWIN_HOME was not set.");
                System.exit(1);
            }
        } else {
            // Any OS that none of the checks above recognise also ends the process.
            String errorText = "***error: java property \"os.name\" is not Linux or Mac; "
                + "provider requires Linux or Mac--end of story.";
            System.out.println(errorText);
            System.exit(1);
            throw new RuntimeException(errorText);
        }

        doLog("wingnoiseMatlabExe = " + wingNoiseMatlabExec + "\n"
            + "mcrHome = " + mcrHome + "\n"
            + "mcrEnv = " + mcrEnv);
        // Only the wingnoise executable, the MCR home and the MCR env are checked here. The
        // vehiclenoise and NAFNoise paths are used without a check.
        GenericUtil.checkFileExistsAndIsReadable(new File(wingNoiseMatlabExec), this);
        GenericUtil.checkFileExistsAndIsReadable(new File(mcrHome), this);
        GenericUtil.checkFileExistsAndIsReadable(new File(mcrEnv), this);
        doLog("DONE executing providerInitCheck() in wingnoise provider.");
    }

    @Override
    public sorcer.service.Context<?> doWingNoiseService(sorcer.service.Context<?> context) throws RemoteException {
        long startTime = System.currentTimeMillis();
        // Passing null starts thread monitoring and returns an id. The id makes the scratch
        // directory name unique and is passed back at the end to close the monitoring.
        String serviceIdString = this.doThreadMonitor(null);
        File scratchDir = null;
        URL scratchUrl = null;
        try {
            scratchDir = getScratchDir(context, "wingnoise_" + serviceIdString + "_");
            scratchUrl = getScratchURL(scratchDir);

            this.doLog("\n*** starting doWingNoiseService ***\n"
                + "scratchDir = " + scratchDir + "\n"
                + "context = " + context.toString());

            // The whole input is one WingNoiseInput object stored under this marker. A missing or
            // mistyped value fails and ends up in the catch below.
            WingNoiseInput input = (WingNoiseInput) Contexts.getMarkedValue(context, "dnt|wingnoise|object|input");
            File outputFile = new File(scratchDir, "output.txt");
            File localLogFile = new File(scratchDir, "log.txt");
            File mstcGeomSelfDataMatFile = new File(scratchDir, "mstcGeomSelf.mat");

            // write the mstcGeom and airfoil files into the server-side scratch directory
            this.doLog("input = " + input);
            this.doLog("input.mstcGeomSelfDataMatUrl = " + input.mstcGeomSelfDataMatUrl);
            // Both remote inputs are copied into the scratch directory under fixed names, because
            // the command line refers to these local copies.
            GenericUtil.download(input.mstcGeomSelfDataMatUrl, mstcGeomSelfDataMatFile);
            File observerFile = new File(scratchDir, "observer.bdf");
            GenericUtil.download(input.observationPointsUrl, observerFile);

            AirfoilGeneratorInterface airfoil = input.airfoil;
            File airfoilFile = new File(scratchDir, "airfoil.txt");
            // Only this file's bare name goes on the command line, unlike the absolute paths used
            // for the other inputs.
            airfoil.writeAirfoilFile(airfoilFile);

            // Diagnostic output that prints the class-loader trees for the shared interface and
            // for the airfoil's concrete class.
            ClassLoaderUtil.displayContextClassLoaderTree();
            System.out.println("AirfoilGeneratorInterface class loader: \n" 
                + AirfoilGeneratorInterface.class.getClassLoader());

            System.out.println("airfoil class loader: \n" 
                + airfoil.getClass().getClassLoader());

            ClassLoaderUtil.displayClassLoaderTree(airfoil.getClass().getClassLoader());

            // Keeps a serialized copy of the airfoil in the scratch directory, written before the
            // field is cleared.
            ObjectLogger.persistAnnotatedMarshalled(new File(scratchDir, "airfoilMarshalledObj.ser"), input.airfoil);

            // Clears the airfoil from the input object once both the airfoil file and the
            // serialized copy exist.
            input.airfoil = null;

            // The argument order is a positional contract with the executable. Velocity is
            // converted from knots to m/s, for example 100 kts × 0.5144 = 51.44. nafRoot is the
            // only text argument that is shell-quoted.
            String commandLine = wingNoiseMatlabExec + " "
                    + outputFile.getAbsolutePath().replace("\\", "/") + " "
                    + mstcGeomSelfDataMatFile.getAbsolutePath().replace("\\", "/") + " "
                    + observerFile.getAbsolutePath().replace("\\", "/") + " "
                    + airfoilFile.getName() + " "
                    + input.velKts * 0.5144 + " "
                    + input.aoa + " "
                    + shellQuote(input.nafRoot) + " "
                    + input.blMethod + " "
                    + input.iTrip + " "
                    + input.tblMethod + " "
                    + input.xTripU + " "
                    + input.xTripL + " "
                    + input.iBlunt + " "
                    + input.iLam + " "
                    + input.a + " "
                    + input.visc + " "
                    + input.rho + " "
                    + nafNoiseExec;

            // The timeout stays 0, which the log calls infinity, unless the context carries a
            // marked integer in seconds. For example, 90 becomes 90 × 1000 = 90000 ms.
            long commandTimeout = 0;
            if (Contexts.hasMarkedValue(context, "dnt|engineering|timeout|sec")) {
                commandTimeout = (int) Contexts.getMarkedValue(context, "dnt|engineering|timeout|sec");
                commandTimeout = Math.round(commandTimeout * 1000L);
            }
            
            this.doLog("\ncommandLine = " + commandLine + "\n"
                + "commandTimeout (0 is infinity) = " + commandTimeout + "\n"
                + "logFilename = " + localLogFile);

            // GenericUtil turns the command line into script lines that use the MCR home and env.
            // The lines are written to fileBasedScript.sh when they run.
            Vector<String> scriptVect = GenericUtil.getScriptToRunCompiledMatlabExec(commandLine, scratchDir, mcrHome, mcrEnv);
            File scriptFile = new File(scratchDir, "fileBasedScript.sh");

            int exitStatus = 1;
            // The property "provider.executevia" defaults to systemCall, and "slurm" in any letter
            // case switches to Slurm. The Slurm path gets neither the timeout nor the log file.
            if (this.getProperty("provider.executevia", "systemCall").equalsIgnoreCase("slurm")) {
                exitStatus = GenericUtil.runShellScriptViaSlurm2("WingNoise", scriptFile, scriptVect);
                this.doLog("\nfinished executing script via slurm...exitValue = " + exitStatus);
            } else {
                exitStatus = GenericUtil.runShellScript(scriptFile, scriptVect, localLogFile, commandTimeout,
                    false, true, true, extraKillCommands);
                this.doLog("\nfinished executing script via systemCall...exitValue = " + exitStatus);
            }

            // This exception is caught by the handler below, so the caller sees it through the
            // context, not as a thrown exception.
            if (exitStatus != 0) {
                String msg = "*** error: command exited with non-zero status:\n"
                    + "\tcheck log file at " + getScratchURL(localLogFile) + "\n"
                    + "\tscratchDir = " + scratchDir + "\n"
                    + "\texitValue = " + exitStatus + "\n"
                    + "\tcommand = " + commandLine;
                logger.severe(msg);
                System.out.println(msg);
                throw new ServiceException(msg);
            }

            // addOutputFileToContext skips a missing output.txt with a warning, but
            // addOutputTableToContext throws for the same file, so a missing output still ends in
            // the catch.
            addOutputFileToContext(context, outputFile, "out/value/wingnoise/outputurl", "dnt|wingnoise|url|output");
            addOutputTableToContext(context, outputFile, ",",
                "out/value/wingnoise/output/table", "dnt|wingnoise|table|output");

        } catch (Exception e) {

            // On failure the exception is recorded on the context and the same context is
            // returned, so callers must inspect the context to detect an error.
            ServiceException se = new ServiceException(
                "*** error: wingnoise provider caught exception = " + e.toString() + "\n"
                    + "\tscratchDir = " + scratchDir + "\n"
                    + "\tscratchUrl = " + scratchUrl,
                e, "Engineering-WingNoise", "doWingNoiseService");
            context.reportException(se.getMessage(), e);
            logger.severe(se.toString());
            e.printStackTrace();
            // Monitoring and timekeeping are closed on this early return as well as on success, so
            // each call releases its monitor id exactly once.
            this.doThreadMonitor(serviceIdString);
            // Elapsed time is recorded in whole seconds by integer division, so 2500 ms counts as
            // 2.
            this.doTimeKeeping((System.currentTimeMillis() - startTime) / 1000L);
            return context;
        }

        this.doThreadMonitor(serviceIdString);
        this.doTimeKeeping((System.currentTimeMillis() - startTime) / 1000L);
        this.doLog("\ndoWingNoiseService() complete, context = \n" + context);
        return context;
    }

    /**
     * Requires the context itself to be a VehicleNoiseContext. Input fields are read from it, and
     * result tables and a URL are written back onto it.
     */
    @Override
    public sorcer.service.Context<?> doVehicleNoiseService(sorcer.service.Context<?> context) throws RemoteException {
        long startTime = System.currentTimeMillis();
        String serviceIdString = this.doThreadMonitor(null);
        File scratchDir = null;
        URL scratchUrl = null;
        File localProviderLogFile = null; // written directly to provider log
        try {
            scratchDir = getScratchDir(context, "vehiclenoise_" + serviceIdString + "_");
            scratchUrl = getScratchURL(scratchDir);
            // The two-argument doLog calls in this method also append to this file inside the
            // scratch directory.
            localProviderLogFile = new File(scratchDir, "providerLog.txt");

            this.doLog("\n*** starting doVehicleNoiseService ***\n"
                + "scratchDir = " + scratchDir + "\n"
                + "context = " + context.toString(), localProviderLogFile);

            VehicleNoiseContext<?> input = null;
            // Any other context type is rejected with a ServiceException, which the catch below
            // reports on the context.
            if (context instanceof VehicleNoiseContext) {
                input = (VehicleNoiseContext<?>) context;
            } else {
                String msg = "*** error: context passed to doVehicleNoiseService "
                    + "is not of type " + VehicleNoiseContext.class + ".";
                logger.severe(msg);
                System.out.println(msg);
                throw new ServiceException(msg);
            }
            File outputFile = new File(scratchDir, "output.txt");
            File localLogFile = new File(scratchDir, "log.txt");
            File mstcGeomSelfDataMatFile = new File(scratchDir, "mstcGeomSelf.mat");

            // write the needed setup files into the server-side scratch directory
            this.doLog("input.mstcGeomSelfDataMatUrl = " + input.mstcGeomSelfDataMatUrl, localProviderLogFile);
            GenericUtil.download(input.mstcGeomSelfDataMatUrl, mstcGeomSelfDataMatFile);
            File observerFile = new File(scratchDir, "observer.bdf");
            GenericUtil.download(input.observationPointsUrl, observerFile);

            AirfoilGeneratorInterface airfoil = input.airfoil;
            File airfoilFile = new File(scratchDir, "airfoil.txt");
            airfoil.writeAirfoilFile(airfoilFile);
            File propulsorMatFile = new File(scratchDir, "propulsor.mat");
            // Needs a third remote input, the propulsor data, that the wing-only service does not
            // use.
            GenericUtil.download(input.propulsorMatUrl, propulsorMatFile);

            input.airfoil = null;

            // Starts with the literal words "sorcer" and "ALL". Velocity is passed in knots
            // without conversion, and the speed of sound comes from aMps. fanMfg goes through
            // String.valueOf, so a null value becomes the quoted word null. No output path is
            // passed, and results are read back from fixed file names.
            String commandLine = vehicleNoiseMatlabExec + " "
                    + "sorcer" + " "
                    + "ALL" + " "
                    + mstcGeomSelfDataMatFile.getAbsolutePath().replace("\\", "/") + " "
                    + observerFile.getAbsolutePath().replace("\\", "/") + " "
                    + airfoilFile.getName() + " "
                    + input.velKts + " "
                    + input.aoa + " "
                    + shellQuote(input.nafRoot) + " "
                    + input.blMethod + " "
                    + input.iTrip + " "
                    + input.tblMethod + " "
                    + input.xTripU + " "
                    + input.xTripL + " "
                    + input.iBlunt + " "
                    + input.iLam + " "
                    + input.aMps + " "
                    + input.visc + " "
                    + input.rho + " "
                    + nafNoiseExec + " "
                    + shellQuote(String.valueOf(input.fanMfg)) + " "
                    + input.thrustLbs + " "
                    + input.ar + " "
                    + input.tr + " "
                    + input.wingAreaFtSq;

            long commandTimeout = 0;
            if (Contexts.hasMarkedValue(context, "dnt|engineering|timeout|sec")) {
                commandTimeout = (int) Contexts.getMarkedValue(context, "dnt|engineering|timeout|sec");
                commandTimeout = Math.round(commandTimeout * 1000L);
            }

            this.doLog("\ncommandLine = " + commandLine + "\n"
                + "commandTimeout (0 is infinity) = " + commandTimeout + "\n"
                + "logFilename = " + localLogFile, localProviderLogFile);

            Vector<String> scriptVect = GenericUtil.getScriptToRunCompiledMatlabExec(commandLine, scratchDir, mcrHome, mcrEnv);
            File scriptFile = new File(scratchDir, "fileBasedScript.sh");
            int exitStatus = 1;
            if (this.getProperty("provider.executevia", "systemCall").equalsIgnoreCase("slurm")) {
                // Slurm jobs from this method use the same job name as the wing service.
                exitStatus = GenericUtil.runShellScriptViaSlurm2("WingNoise", scriptFile, scriptVect);
                this.doLog("\nfinished executing script via slurm...exitValue = " + exitStatus, localProviderLogFile);
            } else {
                exitStatus = GenericUtil.runShellScript(scriptFile, scriptVect, localLogFile, commandTimeout,
                    false, true, true, extraKillCommands);
                this.doLog("\nfinished executing script via systemCall...exitValue = " + exitStatus, localProviderLogFile);
            }

            if (exitStatus != 0) {
                String msg = "*** error: command exited with non-zero status:\n"
                    + "\tcheck log file at " + getScratchURL(localLogFile) + "\n"
                    + "\tscratchDir = " + scratchDir + "\n"
                    + "\texitValue = " + exitStatus + "\n"
                    + "\tcommand = " + commandLine;
                logger.severe(msg);
                System.out.println(msg);
                throw new ServiceException(msg);
            }

            // The three tables come from fixed file names in the scratch directory, and a missing
            // file fails inside the Table constructor and lands in the catch. No check is made
            // here that outputFile.mat exists before its URL is stored.
            input.totalNoiseTable = getTable(new File(scratchDir, "totalNoise.txt"));
            input.wingNoiseTable = getTable(new File(scratchDir, "wingNoise.txt"));
            input.fanNoiseTable = getTable(new File(scratchDir, "fanNoise.txt"));
            input.matlabOutputUrl = getScratchURL(new File(scratchDir, "outputFile.mat"));

        } catch (Exception e) {

            ServiceException se = new ServiceException(
                "*** error: vehiclenoise provider caught exception = " + e.toString() + "\n"
                + "\tscratchDir = " + scratchDir + "\n"
                + "\tscratchUrl = " + scratchUrl,
                e, "Engineering-WingNoise", "doVehicleNoiseService");
            context.reportException(se.getMessage(), e);
            logger.severe(se.toString());
            e.printStackTrace();
            this.doThreadMonitor(serviceIdString);
            this.doTimeKeeping((System.currentTimeMillis() - startTime) / 1000L);
            return context;
        }

        this.doThreadMonitor(serviceIdString);
        this.doTimeKeeping((System.currentTimeMillis() - startTime) / 1000L);
        // This final log goes only to the logger, not to providerLog.txt.
        this.doLog("\ndoVehicleNoiseService() complete, context = \n" + context);
        return context;
    }

    /**
     * Reads a comma-delimited file through its file URL and sets comma as the output delimiter.
     */
    private Table getTable(File file) throws EvaluationException, MalformedURLException {
        Table table = new Table(file.toURI().toURL(), ",", true);
        table.setOutDelimiter(",");
        return table;
    }

    /**
     * Publishes the file's scratch URL, not its contents, under contextPath, with dataFormat as
     * the marker.
     */
    private void addOutputFileToContext(sorcer.service.Context<?> context, File outputFile, String contextPath, String dataFormat)
            throws RemoteException, MalformedURLException, ContextException {

        // An unreadable or missing file is treated as optional here: it is logged and skipped
        // without an error.
        if (!outputFile.canRead()) {
            this.doLog("*** warn: attempted to add:\n" + outputFile.getAbsolutePath() + "\n"
                + "to context, but it doesn't exist, skipping.");
            return;
        }

        this.checkFileAndThrowExceptions(outputFile);
        URL outputUrl = this.getScratchURL(outputFile);

        this.doLog("\nadding output url to context: " + outputUrl + " in path \n" + contextPath + ".");

        Contexts.putOutValue(context, contextPath, outputUrl, dataFormat);
    }

    /**
     * Unlike addOutputFileToContext, a missing file throws here. The given delimiter applies only
     * to reading, and the output delimiter is always a comma.
     */
    private void addOutputTableToContext(sorcer.service.Context<?> context, File outputFile, String delimiter,
            String contextPath, String dataFormat)
            throws IOException, ContextException {

        this.checkFileAndThrowExceptions(outputFile);
        Table table = new Table(outputFile.toURI().toURL(), delimiter, true);
        table.setOutDelimiter(",");
        Contexts.putOutValue(context, contextPath, table, dataFormat);
    }

    /**
     * Throws a RemoteException for a file that does not exist and a different one for a file that
     * exists but cannot be read.
     */
    private void checkFileAndThrowExceptions(File file) throws RemoteException {
        if (!file.exists()) {
            throw new RemoteException("*** error: cannot read output file: "
                + file.getAbsolutePath() + ", nuts.");
        } else if (!file.canRead()) {
            throw new RemoteException("*** error: expected to find output file: "
                + file.getAbsolutePath() + ", but did not, nuts.");
        }
    }

    /**
     * Quotes a value for safe use as a single shell word.
     */
    private static String shellQuote(String value) {
        // Each embedded single quote becomes close-quote, escaped quote, reopen-quote, so it's
        // becomes 'it'\''s'. A null value throws NullPointerException.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Writes to the logger first, then appends to the given file. An IOException from the append
     * propagates, and inside the service methods it ends in the catch.
     */
    private void doLog(String msg, File providerLogFile) throws IOException {
        logger.info(getClass().getName() + ": \n" + msg + "\n");
        GenericUtil.appendFileContents(providerLogFile, new String[]{msg});
    }

    /**
     * Logger-only variant, used where no per-request log file exists.
     */
    private void doLog(String msg) {
        logger.info(getClass().getName() + ": \n" + msg + "\n");
    }
}
