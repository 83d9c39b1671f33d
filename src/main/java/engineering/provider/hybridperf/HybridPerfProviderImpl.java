/*
 * Runs a mission evaluation by handing the context to an external compiled MATLAB executable
 * through files in a per-request scratch directory. Construction picks the executable, runtime
 * home and runtime environment script paths for the detected operating system, stores them in
 * static fields and checks those files. doEvaluateMission then writes the inputs, builds a shell
 * script, runs it either by direct system call or through Slurm, and deserializes the output
 * context. Exceptions raised inside its try block, including a non-zero exit status, are attached
 * to the context, which is then returned rather than thrown.
 */
package engineering.provider.hybridperf;

import com.sun.jini.start.LifeCycle;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ServiceException;
import sorcer.util.GenericUtil;

public class HybridPerfProviderImpl extends ServiceProvider implements
        HybridPerfRemoteInterface, SorcerConstants {

    private static Logger logger = Logger.getLogger(HybridPerfProviderImpl.class.getName());

    /**
     * These fields are static and therefore shared by all instances; every constructor overwrites
     * them in providerInitCheck, so the most recently constructed instance's paths apply to all of
     * them.
     */
    private static String hybridPerfMatlabExe;
    private static String mcrHome;
    private static String mcrEnv;

    public HybridPerfProviderImpl() throws Exception {
        super();
        providerInitCheck();
        initSpaceSupport();  // look for space, if so register with it.
    }

    /**
     * Unlike the other two constructors, this one does not call initSpaceSupport.
     */
    public HybridPerfProviderImpl(String propFile) throws Exception {
        super(propFile);
        providerInitCheck();
    }

    public HybridPerfProviderImpl(String[] args, LifeCycle lifeCycle) throws Exception {
        super(args, lifeCycle);
        providerInitCheck();
        initSpaceSupport();  // look for space, if so register with it.
    }

    /**
     * Exactly one OS branch sets the three paths. On Windows, backslashes are turned into forward
     * slashes to match the file paths in the command line, and CYGWIN_HOME is also required: the
     * JVM exits if reading it throws. Any other OS exits the JVM at once.
     */
    private void providerInitCheck() throws IOException {
        doLog("executing providerInitCheck() in hybridperf provider...");

        // set the exec for this os
        if (GenericUtil.isLinux()) {
            doLog("detected linux operating system, using linux execs...");
            hybridPerfMatlabExe = getProperty("provider.matlab.exec.hybridperf.linux64").trim();
            mcrHome = getProperty("provider.matlab.mcr.linux64").trim();
            mcrEnv = getProperty("provider.matlab.mcr.linux64.env").trim();
        } else if (GenericUtil.isMac()) {
            doLog("detected mac operating system, using mac execs...");
            hybridPerfMatlabExe = getProperty("provider.matlab.exec.hybridperf.mac64").trim();
            mcrHome = getProperty("provider.matlab.mcr.mac64").trim();
            mcrEnv = getProperty("provider.matlab.mcr.mac64.env").trim();
        } else if (GenericUtil.isWindows32()) {
            doLog("detected win32 operating system, using win32 execs...");
            hybridPerfMatlabExe = getProperty("provider.matlab.exec.hybridperf.win32").trim().replace("\\", "/");
            mcrHome = getProperty("provider.matlab.mcr.win32").trim().replace("\\", "/");
            mcrEnv = getProperty("provider.matlab.mcr.win32.env").trim().replace("\\", "/");
            String cygwinHome = null;
            try {
                cygwinHome = GenericUtil.getEnvVar("CYGWIN_HOME");
                doLog("cygwinHome = " + cygwinHome);
            } catch (Exception e) {
                System.out.println("The environment variable CYGWIN_HOME was not set.");
                System.exit(1);
            }
        } else if (GenericUtil.isWindows64()) {
            doLog("detected win64 operating system, using win64 execs...");
            hybridPerfMatlabExe = getProperty("provider.matlab.exec.hybridperf.win64").trim().replace("\\", "/");
            mcrHome = getProperty("provider.matlab.mcr.win64").trim().replace("\\", "/");
            mcrEnv = getProperty("provider.matlab.mcr.win64.env").trim().replace("\\", "/");
            String cygwinHome = null;
            try {
                cygwinHome = GenericUtil.getEnvVar("CYGWIN_HOME");
                doLog("cygwinHome = " + cygwinHome);
            } catch (Exception e) {
                System.out.println("The environment variable CYGWIN_HOME was not set.");
                System.exit(1);
            }
        } else {
            String errorText = "***error: java property \"os.name\" is not Linux or Mac; provider requires Linux or Mac--end of story.";
            System.out.println(errorText);
            System.exit(1);
            throw new RuntimeException(errorText);
        }
        doLog("hybridperfMatlabExe = " + hybridPerfMatlabExe +
                "\nmcrHome = " + mcrHome +
                "\nmcrEnv = " + mcrEnv);

        // check for the existence of the exec, mcr, and mcr env script
        GenericUtil.checkFileExistsAndIsReadable(new File(hybridPerfMatlabExe), this);
        GenericUtil.checkFileExistsAndIsReadable(new File(mcrHome), this);
        GenericUtil.checkFileExistsAndIsReadable(new File(mcrEnv), this);

        doLog("DONE executing providerInitCheck() in hybridperf provider.");
    }

    // serviceMethod
    public sorcer.service.Context<?> doEvaluateMission(sorcer.service.Context<?> context) throws RemoteException {

        // Elapsed milliseconds are later divided by 1000 using integer division, so doTimeKeeping
        // gets whole seconds; for example, 2999 ms becomes 2.
        long startTime = System.currentTimeMillis();
        // The returned id is used in the scratch directory prefix and is passed back to
        // doThreadMonitor on both the success path and the failure path.
        String serviceIdString = doThreadMonitor(null);  // starts thread which monitors other threads
        File scratchDir = null;
        URL scratchUrl = null;

        // The cast sits outside the try, so a context of any other class reaches the caller as a
        // ClassCastException instead of a reported error. It refers to the same object, so the
        // changes below also alter the caller's context.
        HybridPerfContext hybridCtx = (HybridPerfContext) context;

        try {

            scratchDir = getScratchDir(hybridCtx, "hybridperf_" + serviceIdString + "_");
            scratchUrl = getScratchURL(scratchDir);
            doLog("\n*** starting hybridperf provider ***" +
                    "\nscratchDir = " + scratchDir +
                    "\ncontext = " + hybridCtx.toString());

            doLog("input context: " + hybridCtx);

            // write the tables to the scratch dir, and add the corresponding urls to the context
            File localCdiTableFile = new File(scratchDir, "cdiTableAll.txt");
            hybridCtx.cdiTable.setOutDelimiter(",");
            hybridCtx.cdiTable.writeToFile(localCdiTableFile);
            // The scratch URL replaces the caller's value before serialization, so the executable
            // sees the location of the copy written here.
            hybridCtx.cdiUrl = getScratchURL(localCdiTableFile);

            File localCd0TableFile = new File(scratchDir, "summaryTable.txt");
            hybridCtx.cd0Table.setOutDelimiter(",");
            hybridCtx.cd0Table.writeToFile(localCd0TableFile);
            hybridCtx.cd0Url = getScratchURL(localCd0TableFile);

            doLog("hybridCtx.cdiUrl = " + hybridCtx.cdiUrl);
            doLog("hybridCtx.cd0Url = " + hybridCtx.cd0Url);

            File inputFile = new File(scratchDir, "input.ser");
            File inputTxtFile = new File(scratchDir, "input.txt");

            File outputFile = new File(scratchDir, "output.ser");
            File localLogFile = new File(scratchDir, "log.txt");

            // send context to exec
            doLog("inputTxtFile = " + inputTxtFile);
            // Only input.ser and output.ser appear on the command line; input.txt is a readable
            // text dump of the same context.
            GenericUtil.setFileContents(inputTxtFile, hybridCtx.toString());
            doLog("inputFile = " + inputFile);
            // MarshalledObject serializes the context when it is constructed, so any later change
            // to hybridCtx would not be in input.ser.
            GenericUtil.writeObjectToFile(inputFile, new MarshalledObject(hybridCtx));

            // create command line for exec
            String commandLine = hybridPerfMatlabExe + " " +
                    inputFile.getAbsolutePath().replace("\\", "/") + " " +
                    outputFile.getAbsolutePath().replace("\\", "/");

            long commandTimeout = 0;  // 0 is infinity

            // run the exec in the scratch dir
            doLog("\ncommandLine = " + commandLine +
                    "\ncommandTimeout (0 is infinity) = " + commandTimeout +
                    "\nlogFilename = " + localLogFile);

            // The command line is the executable followed by the absolute input and output paths,
            // written with forward slashes. GenericUtil combines it with the runtime home and
            // environment script into script lines, and both runners receive those lines together
            // with fileBasedScript.sh.
            Vector<String> scriptVect =
                    GenericUtil.getScriptToRunCompiledMatlabExec(commandLine, scratchDir, mcrHome, mcrEnv);

            File scriptFile = new File(scratchDir, "fileBasedScript.sh");

            // Starts as non-zero, so only a runner's return value can signal success.
            int exitStatus = 1;

            // Slurm is used only when provider.executevia equals "slurm", ignoring case; if the
            // property is missing, the default is systemCall. The Slurm call is given neither the
            // log file nor the timeout.
            if (getProperty("provider.executevia", "systemCall").equalsIgnoreCase("slurm")) {
                exitStatus = GenericUtil.runShellScriptViaSlurm2("HybridPerf", scriptFile, scriptVect); // run via slurmScript
                doLog("\nfinished executing script via slurm...exitValue = " + exitStatus);
            } else {
                exitStatus = GenericUtil.runShellScript(scriptFile, scriptVect, localLogFile, commandTimeout);  // run via systemcall
                doLog("\nfinished executing script via systemCall...exitValue = " + exitStatus);
            }

            // A non-zero exit throws here, but the catch below turns this exception, like any
            // other thrown in the block, into a report on the context.
            if (exitStatus != 0) {
                String msg = "*** error: command exited with non-zero status:" +
                        "\n\tcheck log file at " + getScratchURL(localLogFile) +
                        "\n\tscratchDir = " + scratchDir +
                        "\n\texitValue = " + exitStatus +
                        "\n\tcommand = " + commandLine;
                logger.severe(msg);
                throw new ServiceException(msg, null, "Engineering-HybridPerf", "doHybridPerfService");
            }

            // Existence and readability are checked first, so a missing output file gives a
            // specific message instead of a generic read failure.
            checkFileAndThrowExceptions(outputFile);
            // The result is a new object deserialized from output.ser, not the context that was
            // passed in.
            hybridCtx = (HybridPerfContext) ((MarshalledObject) GenericUtil.readObjectFromFile(outputFile)).get();

            doLog("output context: " + hybridCtx);

            context = hybridCtx;

        } catch (Exception e) {
            // The scratch directory and URL in the message are still null if getScratchDir or
            // getScratchURL was where the failure happened.
            ServiceException se = new ServiceException("*** error: hybridperf provider caught exception = " +
                    e.toString() +
                    "\n\tscratchDir = " + scratchDir +
                    "\n\tscratchUrl = " + scratchUrl, e, "Engineering-HybridPerf", "doHybridPerfService");
            // At this point context is still the argument, because it is reassigned only after a
            // successful read. The caller therefore gets back its own context, with the table URLs
            // already replaced and the error attached.
            context.reportException(se.getMessage(), e);
            logger.severe(se.toString());
            e.printStackTrace();
            doThreadMonitor(serviceIdString);  // ends thread which monitors other threads
            doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);
            return context;
        }

        doThreadMonitor(serviceIdString);  // ends thread which monitors other threads
        doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);

        doLog("\ndoHybridPerfService() complete, context = \n" + context);

        return context;
    }

    /**
     * Throws RemoteException for a missing or unreadable file; because it is called inside the
     * try, the caller sees this as a reported exception.
     */
    private void checkFileAndThrowExceptions(File file) throws RemoteException {
        if (!file.exists()) {
            throw new RemoteException("*** error: expected to find output file: " + file.getAbsolutePath() + ", but did not, nuts.");
        }

        if (!file.canRead()) {
            throw new RemoteException("*** error: cannot read output file: " + file.getAbsolutePath() + ", nuts.");
        }
    }

    /**
     * Prefixes each message with the runtime class name and logs it at INFO level.
     */
    private void doLog(String msg) {
        logger.info(this.getClass().getName() + ": \n" + msg + "\n");
    }

}
