/*
 * Runs the SELF analysis as a service provider, executing external executables in a scratch
 * directory created for each request and writing their results back into the service context.
 * Construction resolves operating-system-specific executable and runtime paths from provider
 * properties into static fields and checks that each file is readable. doSelfService then picks
 * one of two paths from the marked values in the context. The input-deck path feeds one input file
 * to the Fortran executable and parses its output into a table. The object path runs an update
 * executable and then SELF for each condition case, collects the output file names that each run
 * lists, and builds result tables for the chosen execution mode.
 */
package engineering.provider.self;

import com.sun.jini.start.LifeCycle;

import engineering.provider.nastran.TrimData;
import engineering.provider.self.parser.OutputParser;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.service.EvaluationException;
import sorcer.service.ServiceException;
import sorcer.util.GenericUtil;
import sorcer.vfe.util.Table;

public class SelfProviderImpl extends ServiceProvider implements SelfRemoteInterface, SorcerConstants {
    /**
     * These paths are static, so every instance in the JVM shares the values set by the most
     * recent providerInitCheck, and each service call reads them from here.
     */
    private static String selfFortranExec;
    private static String selfMatlabExec;
    private static String mcrHome;
    private static String mcrEnv;
    private static String selfUpdateMatlabExec;
    /**
     * Only the mac branch sets this; elsewhere it stays null, and null means no extra "source"
     * line is inserted into the generated scripts.
     */
    private static String selfFortranEnv = null;
    private static Logger logger = Logger.getLogger(SelfProviderImpl.class.getName());

    /**
     * A SELF run writes this file into the scratch directory, one output file name per line; it is
     * read back after each case.
     */
    private static final String matlabOutputFileName = "matlabSelfProviderOutputFiles.txt";

    /**
     * Each constructor ends with providerInitCheck, so a provider object is only returned once its
     * executable paths have been resolved and checked.
     */
    public SelfProviderImpl() throws Exception {
        super();

        providerInitCheck();
    }

    public SelfProviderImpl(String propFile) throws Exception{
        super(propFile);

        providerInitCheck();
    }

    public SelfProviderImpl(String[] args, LifeCycle lifeCycle) throws Exception{
        super(args, lifeCycle);

        providerInitCheck();
    }

    /**
     * Chooses property keys by the detected operating system and trims each value. On Windows it
     * also turns backslashes into forward slashes so the paths work inside the generated shell
     * scripts. It then checks that every resolved file exists and is readable.
     */
    private void providerInitCheck() throws IOException{
        doLog("executing providerInitCheck() in self provider...");

        // OPERATING SYSTEM SPECIFIC ENVIRONMENT
        if (GenericUtil.isLinux()){
            doLog("detected linux operating system, using linux execs...");
            selfMatlabExec = getProperty("provider.matlab.exec.self.linux64").trim();
            selfUpdateMatlabExec = getProperty("provider.matlab.exec.update.linux64").trim();
            selfFortranExec = getProperty("provider.fortran.exec.self.linux64").trim();
            mcrHome = getProperty("provider.matlab.mcr.linux64").trim();
            mcrEnv = getProperty("provider.matlab.mcr.linux64.env").trim();
        }else if (GenericUtil.isMac()){
            doLog("detected mac operating system, using mac execs...");
            selfMatlabExec = getProperty("provider.matlab.exec.self.mac64").trim();
            selfUpdateMatlabExec = getProperty("provider.matlab.exec.update.mac64").trim();
            selfFortranExec = getProperty("provider.fortran.exec.self.mac64").trim();
            selfFortranEnv = getProperty("provider.fortran.exec.self.env.mac64").trim();
            mcrHome = getProperty("provider.matlab.mcr.mac64").trim();
            mcrEnv = getProperty("provider.matlab.mcr.mac64.env").trim();
        }else if (GenericUtil.isWindows32()){
            doLog("detected win32 operating system, using win32 execs...");
            // Example: a property value of C:\mcr\bin becomes C:/mcr/bin, which is the slash style
            // the script commands are built with.
            selfMatlabExec = getProperty("provider.matlab.exec.self.win32").trim().replace("\\", "/");
            selfUpdateMatlabExec = getProperty("provider.matlab.exec.update.win32").trim().replace("\\", "/");
            selfFortranExec = getProperty("provider.fortran.exec.self.win32").trim().replace("\\", "/");
            mcrHome = getProperty("provider.matlab.mcr.win32").trim().replace("\\", "/");
            mcrEnv = getProperty("provider.matlab.mcr.win32.env").trim().replace("\\", "/");

            // CYGWIN_HOME is only logged here; if reading it throws, the JVM exits with status 1
            // instead of the constructor throwing.
            try{
                doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
            }catch(Exception e){
                System.out.println("The environment variable CYGWIN_HOME was not set.");
                System.exit(1);
            }
        }else if (GenericUtil.isWindows64()){
            doLog("detected win64 operating system, using win64 execs...");
            selfMatlabExec = getProperty("provider.matlab.exec.self.win64").trim().replace("\\", "/");
            selfUpdateMatlabExec = getProperty("provider.matlab.exec.update.win64").trim().replace("\\", "/");
            selfFortranExec = getProperty("provider.fortran.exec.self.win64").trim().replace("\\", "/");
            mcrHome = getProperty("provider.matlab.mcr.win64").trim().replace("\\", "/");
            mcrEnv = getProperty("provider.matlab.mcr.win64.env").trim().replace("\\", "/");

            try{
                doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
            }catch(Exception e){
                System.out.println("The environment variable CYGWIN_HOME was not set.");
                System.exit(1);
            }
        }else{
            // An unrecognised operating system ends the JVM with status 1 before any path is
            // resolved.
            String errorText = "***error: java property \"os.name\" is doesn't match known operating systems.";
            System.out.println(errorText);
            System.exit(1);
            throw new RuntimeException(errorText);
        }

        doLog("selfMatlabExe = " + selfMatlabExec + "\n" +
            "selfUpdateMatlabExec = " + selfUpdateMatlabExec + "\n" +
            "selfFortranExec = " + selfFortranExec + "\n" +
            "selfFortranEnv (null is okay) = " + selfFortranEnv + "\n" +
            "mcrHome = " + mcrHome + "\n" +
            "mcrEnv = " + mcrEnv);


        // CONFIRM EXEC EXISTS AND IS READABLE
        GenericUtil.checkFileExistsAndIsReadable(new File(selfMatlabExec), this);
        // The checks go through GenericUtil with this provider passed in; the Fortran environment
        // file is checked only when it was set.
        GenericUtil.checkFileExistsAndIsReadable(new File(selfUpdateMatlabExec), this);
        GenericUtil.checkFileExistsAndIsReadable(new File(selfFortranExec), this);
        GenericUtil.checkFileExistsAndIsReadable(new File(mcrHome), this);
        GenericUtil.checkFileExistsAndIsReadable(new File(mcrEnv), this);
        if (selfFortranEnv != null){
            GenericUtil.checkFileExistsAndIsReadable(new File(selfFortranEnv), this);
        }

        doLog("DONE executing providerInitCheck() in self provider.");
    }


    @Override
    public sorcer.service.Context doSelfService(sorcer.service.Context context) throws RemoteException {
        long startTime = System.currentTimeMillis();
        // doThreadMonitor is called with null here to obtain the id, and with that id again on
        // every return or throw path below.
        String serviceIdString = doThreadMonitor(null);

        File scratchDir = getScratchDir(context, "self_" + serviceIdString + "_");

        try {
            if (Contexts.hasMarkedValue(context, selfInputObjectDataType) &&
                    Contexts.hasMarkedValue(context, selfExecModeDataType)){
                doLog("Running SELF with input object and execution mode object...");
                doSelfServiceWithSelfInputAndModeObjects(context, scratchDir);
            }else if (Contexts.hasMarkedValue(context, singleSelfInputFileDataType)) {
                doLog("Running SELF with input file only...");
                doSelfServiceRunInputDeck(context, scratchDir);
            } else{
                String msg = "***error: context did not have proper arguments; context should have a " +
                    "self input file or SelfInput and SelfExecutionMode objects (mstcgeom typically creates the " +
                    "SelfInput object and the user provides the SelfExecutionMode object.\n" +
                    "context = " + context;
                System.out.print(msg);
                logger.severe(msg);
                context.reportException(new ServiceException(msg));

                doThreadMonitor(serviceIdString);
                return context;
            }
        } catch (Exception e) {
            doThreadMonitor(serviceIdString);
            logger.severe(e.toString());
            System.out.println(e.toString());
            e.printStackTrace();
            throw new RemoteException(e.toString());
        }
        doThreadMonitor(serviceIdString);

        // Elapsed time is passed in whole seconds through integer division, so 2500 ms becomes 2.
        doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);
        return context;
    }

    /*
     * Adds a file to the context for a given path using the given data format.
     * If the file cannot be read, a warning message is logged and no
     * exception is thrown.
     *
     * @param context
     *            The context.
     * @param outputFile
     *            The file to add the context.
     * @param contextPath
     *            The context path.
     * @param dataFormat
     *            The data format the value is marked with.
     * @throws RemoteException
     *             If there is a problem getting the URL associated with this
     *             file at the context path.
     * @throws MalformedURLException
     *             If there is a problem converting the given file into a URL.
     * @throws ContextException
     *             If there is a problem putting the URL into the context.
     */
    private void addToContext(sorcer.service.Context context, File outputFile,
            String contextPath, String dataFormat)
            throws RemoteException, MalformedURLException, ContextException {
        // A missing or unreadable file is only logged and skipped. Callers can therefore add
        // optional outputs, such as a log file, without the service failing.
        if (!outputFile.canRead()) {
            doLog("*** warn: attempted to add:\n" +
                    outputFile.getAbsolutePath().trim().replace("\\", "/") +
                    "\nto context, "
                    + "but it doesn't exist, skipping.");
            return;
        }

        checkFileAndThrowExceptions(outputFile);

        URL outputUrl = getScratchURL(outputFile);

        doLog("\nadding output url to context: " + outputUrl
                + " in path \n" + contextPath + ".");
        // The file is stored as its scratch URL rather than its contents, marked with the given
        // data format.
        Contexts.putOutValue(context, contextPath, outputUrl, dataFormat);
    }

    /**
     * This method determines if a file exists and can be read or
     * throws a RemoteException.
     *
     * @param file
     *            The file to be checked.
     * @throws RemoteException
     *             If file does not exist, or file cannot be read.
     */
    private void checkFileAndThrowExceptions(File file) throws RemoteException{
        // Existence is tested before readability, so a missing file always raises the first
        // exception.
        if (!file.exists()){
            throw new RemoteException("*** error: cannot read output file: " +
                    file.getAbsolutePath() + ", nuts.");
        }else if (!file.canRead()){
            throw new RemoteException("*** error: expected to find output file: " +
                    file.getAbsolutePath() + ", but did not, nuts.");
        }
    }

    /**
     * Logs a message using the self provider's logger.
     *
     * @param msg
     *            The message to be logged.
     */
    private void doLog(String msg) {
        // Messages go out at INFO level, prefixed with the runtime class name.
        logger.info(this.getClass().getName() + ": \n" + msg + "\n");
    }

    /**
     * Downloads the URL marked as the single input file into scratch/input.txt and runs the
     * Fortran executable with that file on standard input and output.txt on standard output. The
     * output and log files are added to the context if readable, and output.txt is parsed into a
     * table under out/value/self/output/table.
     */
    private void doSelfServiceRunInputDeck(sorcer.service.Context context, File scratchDir) throws Exception{
        doLog("\n*** starting doSelfServiceRunInputDeck()\n" +
                "scratchDir = " + scratchDir +
                "\ncontext = " + context.toString());

        // DOWNLOAD SELF INPUT DECK TO SCRATCH DIR

        File localInputFile = new File(scratchDir, "input.txt");
        logger.info("using self input url in context...");
        URL inputFileUrl = (URL) Contexts.getMarkedValue(
                context, singleSelfInputFileDataType);
        GenericUtil.writeUrlToFile(inputFileUrl, localInputFile);
        doLog("\nlocalInputFile = " + localInputFile);

        // RUN SELF
        File localOutputFile = new File(scratchDir, "output.txt");
        File localLogFile = new File(scratchDir, "log.txt");
        // The redirections are built into the command string, so the generated shell script
        // supplies the stdin and stdout wiring.
        String command = selfFortranExec +
            " < " + localInputFile.getAbsolutePath().trim().replace("\\", "/") +
            " > " + localOutputFile.getAbsolutePath().trim().replace("\\", "/");
        // This path uses a fixed timeout of 10000, while the object path passes 0, which the log
        // text treats as no limit.
        long commandTimeout = 10000l;
        doLog("\ncommand = " + command +
                "\ncommandTimeout (0 is infinity) = " + commandTimeout +
                "\nlogFilename = " + localLogFile);

        // GenericUtil builds script lines that wrap the command with the runtime settings. The
        // environment file is inserted at index 1, so it is sourced right after the first script
        // line and before the lines that follow.
        Vector<String> scriptVect = GenericUtil.getScriptToRunCompiledMatlabExec(
                command, scratchDir, mcrHome, mcrEnv);
        if (selfFortranEnv != null){
            scriptVect.add(1, "source " + selfFortranEnv);
        }
        File scriptFile = new File(scratchDir, "fileBasedScript.sh");

        runSystemCall(command, scriptVect, commandTimeout, localLogFile, scriptFile, scratchDir);

        // ADD RESULTS TO CONTEXT

        addToContext(context, localOutputFile,
                "out/value/self/output/file/local", singleSelfOutputFileDataType);
        addToContext(context, localLogFile,
                "out/value/self/output/logfile/local", logFileDataType);

        // BUILD OUTPUT TABLE

        Table table = OutputParser.parseSelfOutput(localOutputFile);
        doLog("output table = " + table.describe());

        // ADD TABLE TO CONTEXT

        Contexts.putOutValue(context, "out/value/self/output/table", table,
                singleSelfOutputTableDataType);
    }
    
    /**
     * Downloads the baseline .mat file named by the SelfInput object, optionally imports a trim
     * results map into the conditions, then loops over the condition cases. Each case runs the
     * update executable and then SELF in the requested mode, and the output file names each run
     * lists are gathered in case order. After the loop, those files become context tables in a
     * layout that depends on the mode.
     */
    private void doSelfServiceWithSelfInputAndModeObjects(sorcer.service.Context context,
            File scratchDir) throws Exception{
        doLog("\n*** starting doSelfServiceWithSelfInputAndModeObjects()\n" +
                "scratchDir = " + scratchDir +
                "\ncontext = " + context.toString());

        SelfInput si = (SelfInput) Contexts.getMarkedValue(context, selfInputObjectDataType);
        String baselineDataFileName = "selfDataBaseline.mat";
        // The update step reads the baseline file and produces this one; the SELF command then
        // receives its absolute path.
        String updatedDataFileName = "selfData.mat";
        File selfDataBaselineMatFile = new File(scratchDir, baselineDataFileName);
        GenericUtil.download(si.getMstcGeomSelfDataMatUrl(), selfDataBaselineMatFile);

        File selfDataUpdatedMatFile = new File(scratchDir, updatedDataFileName);

        SelfExecutionModeInterface sem = (SelfExecutionModeInterface)
                Contexts.getMarkedValue(context, selfExecModeDataType);

        // If the context holds a nastran trim results map, import it into the conditions
        // and write the trim cases into a csv file in the scratch directory.
        SelfCondition scond = (SelfCondition) Contexts.getMarkedValue(context, selfConditionDataType);

        // A marked trim map whose value is null is reported into the context and thrown as a
        // RuntimeException, which doSelfService turns into a RemoteException.
        if (Contexts.hasMarkedValue(context, selfNastranTrimResultsMapDataType)){
            Object obj = Contexts.getMarkedValue(context, selfNastranTrimResultsMapDataType);

            if (obj == null){
                String msg = "***error: expected " + selfNastranTrimResultsMapDataType + " and found null in context.";
                logger.severe(msg);
                context.reportException(msg, new Exception(msg));
                throw new RuntimeException(msg);
            }

            @SuppressWarnings("unchecked")
            Map<String,TrimData> trimMap = (Map<String,TrimData>) obj;

            logger.info("trimMap = " + trimMap);

            scond.importNastranTrimResults(trimMap);

            // The trim cases are written into the scratch directory as trimTable.csv before any
            // case runs.
            File trimFile = new File(scratchDir, "trimTable.csv");
            scond.writeTrimCaseFile(trimFile);
        }

        // For each condition case, the update executable and then SELF are run; the output
        // file names listed by each run are collected for building the result tables.

        Vector<String> outputFileNames = new Vector<String>();
        // The mode is read once and applies to every case in the loop.
        int mode = sem.getMode();
        doLog("requested mode " + mode);

        Iterator<Integer> condIter = scond.iterator();
        while(condIter.hasNext()){
            int caseIdx = condIter.next();

            // Only the bare baseline and updated file names are passed here, not absolute paths.
            String updateArgs = scond.toUpdateCmdArgs(
                    baselineDataFileName, updatedDataFileName);

            doLog("+>+>+>+>+>+>+>+> CASE " + caseIdx + " UPDATE COMMAND ARGUMENTS: " + updateArgs);

            String updateCommand = selfUpdateMatlabExec + " " + updateArgs;
            Vector<String> updateScriptVec = GenericUtil.getScriptToRunCompiledMatlabExec(
                    updateCommand, scratchDir, mcrHome, mcrEnv);

            if (selfFortranEnv != null){
                updateScriptVec.add(1, "source " + selfFortranEnv);
            }

            // This value of 0 is used for both the update run and the SELF run of each case.
            long commandTimeout = 0l;
            // Update log and script names carry the case index, so each case keeps its own files;
            // case 3, for example, writes updateLogCase3.txt.
            File updateLogFile = new File(scratchDir, "updateLogCase" + caseIdx + ".txt");
            File updateScriptFile = new File(scratchDir,
                    "fileBasedUpdateScriptCase" + caseIdx + ".sh");
            runSystemCall(updateCommand, updateScriptVec, commandTimeout, updateLogFile,
                    updateScriptFile, scratchDir);

            // RUN SELF
            String command = null;

            // Modes 2 and 3 read delta[0] to delta[2], so the execution mode object must supply at
            // least three values for them.
            double[] delta = sem.getDelta();

            // Mode 1 arguments are: Fortran executable, updated .mat path, mode and case index;
            // for case 2 the line ends "... selfData.mat 1 2".
            if (mode == SELF_SINGLE_RUN_MODE){
                doLog("selected mode 1");
                command = selfMatlabExec + " " + selfFortranExec + " " +
                        selfDataUpdatedMatFile.getAbsolutePath().trim().replace("\\", "/") + " " + mode + " " + caseIdx;
            }else if (mode == SELF_OBSERVER_TABLE_RUN_MODE){
                doLog("selected mode 2");

                File observerTableFile = new File(scratchDir, "observerTable.txt");
                GenericUtil.download(sem.getObserverTableUrl(), observerTableFile);

                command = selfMatlabExec + " " +
                        selfFortranExec + " " +
                        selfDataUpdatedMatFile.getAbsolutePath().trim().replace("\\", "/") + " "
                        + mode + " " + caseIdx + " " + sem.isSphericalCoordSys() + " " +
                        observerTableFile.getAbsolutePath().trim().replace("\\", "/") + " " +
                        delta[0] + " " + delta[1] + " " + delta[2];

            }else if (mode == SELF_OBSERVER_VOLUME_RUN_MODE) {
                doLog("selected mode 3");

                File freqRespTableFile = new File(scratchDir, "freqRespTableInput.txt");

                GenericUtil.download(sem.getVolumeResponseTableUrl(), freqRespTableFile);
                double[] xArg = sem.getXArgs();
                double[] yArg = sem.getYArgs();
                double[] zArg = sem.getZArgs();

                command = selfMatlabExec + " " + selfFortranExec + " " +
                        selfDataUpdatedMatFile.getAbsolutePath().trim().replace("\\", "/")
                        + " " + mode + " " + caseIdx + " "
                        + "NULL" + " " + "NULL" + " "
                        + delta[0] + " " + delta[1] + " " + delta[2] + " "
                        + freqRespTableFile.getAbsolutePath().trim().replace("\\", "/") + " "
                        + xArg[0] +  " " + xArg[1]  + " " + xArg[2] + " "
                        + yArg[0] +  " " + yArg[1]  + " " + yArg[2] + " "
                        + zArg[0] +  " " + zArg[1]  + " " + zArg[2] + " ";
            }else{
                // An unknown mode throws on the first case after that case's update run has
                // already finished.
                doLog("SELECTED MODE ELSE CONDITION");
                throw new ServiceException("***error: unknown SELF execution mode " + mode + " (expected 1, 2 or 3)");
            }

            Vector<String> scriptVect = GenericUtil.getScriptToRunCompiledMatlabExec(
                    command, scratchDir, mcrHome, mcrEnv);
            if (selfFortranEnv != null){
                scriptVect.add(1, "source " + selfFortranEnv);
            }

            // These two names are shared by all cases, so each case overwrites the previous one's
            // log and script, and only the last case's copies remain.
            File localLogFile = new File(scratchDir, "log.txt");
            File scriptFile = new File(scratchDir, "fileBasedScript.sh");
            runSystemCall(command, scriptVect, commandTimeout,
                    localLogFile, scriptFile, scratchDir);

            // After every case the listing file is read again, and its names are appended to the
            // running list in case order.
            File matlabOutputFile = new File(scratchDir, matlabOutputFileName);
            Vector<String> outputFileNamesCurrentCase =
                GenericUtil.getFileContents(matlabOutputFile);

            doLog("outputFileNames = ");
            for(String s : outputFileNamesCurrentCase){
                doLog("\t" + s);
            }

            outputFileNames.addAll(outputFileNamesCurrentCase);
        }

        // Mode 1 stores the first listed file as a comma-separated double table, and also stores
        // every listed file in the per-file results table. An empty listing makes get(0) throw.
        if (mode == SELF_SINGLE_RUN_MODE)
        {
            File selfOutputTableFile = new File(scratchDir,
                    outputFileNames.get(0));
            URL selfOutputTableUrl = getScratchURL(selfOutputTableFile);

            Table selfOutputTable = new Table(selfOutputTableUrl, ",");

            selfOutputTable.readDoubleTable();

            Contexts.putOutValue(context, "out/value/self/output/table", selfOutputTable,
                    singleSelfOutputTableDataType);

            Table resultsTable = processMatlabOutputFile(outputFileNames, scratchDir);
            Contexts.putOutValue(context, "out/value/self/output/table_run", resultsTable,
                    multiSelfRunOutputDataType);

            doLog("resultsTable = " + resultsTable.describe());
        }

        // Mode 2 stores only the per-file results table, built from all cases' listed files.
        if (mode == SELF_OBSERVER_TABLE_RUN_MODE)
        {
            Table resultsTable = processMatlabOutputFile(outputFileNames, scratchDir);
            Contexts.putOutValue(context, "out/value/self/output/table_run", resultsTable,
                    multiSelfRunOutputDataType);

            doLog("resultsTable = " + resultsTable.describe());
        }

        // Mode 3 does not parse the listed files; it stores a one-column table whose rows hold
        // their scratch URLs in listing order.
        if (mode == SELF_OBSERVER_VOLUME_RUN_MODE)
        {
            List<URL> list = new ArrayList<URL>();

            for(String selfOutputFileName : outputFileNames){
                File selfOutputTableFile = new File(scratchDir,
                        selfOutputFileName);
                URL selfOutputTableUrl = getScratchURL(selfOutputTableFile);

                list.add(selfOutputTableUrl);
            }

            doLog("list.size() = " + list.size());

            List<List<?>> data = new ArrayList<List<?>>();
            for (URL url : list)
                data.add(List.of(url));

            List<String> colNames = new ArrayList<String>();
            colNames.add("Self Volumetric Plots");

            Table resultsTable = new Table(data, colNames);

            Contexts.putOutValue(context, "out/value/self/output/volume_run", resultsTable,
                    volumetricSelfRunOutputDataType);

            doLog("resultsTable = " + resultsTable.describe());
        }
    }

    private Map<Integer, Map<String, Object>> getUpdateMap(sorcer.service.Context context) throws ContextException{
        // Currently always returns an empty map.
        Map<Integer, Map<String, Object>> updates = new HashMap<Integer, Map<String,Object>>();

        return updates;
    }

    /**
     * Resolves each listed name in the scratch directory, reads it as a comma-separated double
     * table and returns a two-column table with one (file name, table) row per name, in listing
     * order. Two names, for example, give two rows.
     */
    private Table processMatlabOutputFile(Vector<String> outputFileNames, File scratchDir)
        throws MalformedURLException, EvaluationException{

        List<Table> list = new ArrayList<Table>();
        List<String> filenameList = new ArrayList<String>();

        for(String selfOutputFileName : outputFileNames){
            File selfOutputTableFile = new File(scratchDir,
                    selfOutputFileName);
            URL selfOutputTableUrl = getScratchURL(selfOutputTableFile);

            Table selfOutputTable = new Table(selfOutputTableUrl, ",");
            selfOutputTable.readDoubleTable();

            filenameList.add(selfOutputFileName);
            list.add(selfOutputTable);
        }

        doLog("list = " + list);
        doLog("list.size() = " + list.size());

        List<List<?>> data = new ArrayList<List<?>>();
        for (int i = 0; i < list.size(); i++)
            data.add(List.of(filenameList.get(i), list.get(i)));

        List<String> colNames = new ArrayList<String>();
        colNames.add("Self Output Filename");
        colNames.add("Self Output Table");

        Table resultsTable = new Table(data, colNames);
        return resultsTable;
    }

    /**
     * Runs the script lines through the scheduler when the provider.self.executevia property
     * equals "slurm" (ignoring case). Otherwise, and by default, it runs them as a local shell
     * script with the log file and timeout. The command string is only normalised and logged here;
     * the script vector is what executes. A non-zero exit throws, so a normal return always gives
     * 0.
     */
    private int runSystemCall(String command, Vector<String> scriptVect, long commandTimeout,
            File localLogFile, File scriptFile, File scratchDir) throws Exception{
        command = command.trim().replace("\\", "/");
        int exitStatus = 1;
        doLog("\ncommand = " + command +
                "\ncommandTimeout (0 is infinity) = " + commandTimeout +
                "\nlogFilename = " + localLogFile);

        if(getProperty("provider.self.executevia",
                "systemCall").equalsIgnoreCase("slurm")){
            // The scheduler branch receives neither the log file nor the timeout.
            exitStatus = GenericUtil.runShellScriptViaSlurm2("Self",scriptFile,scriptVect);
            doLog("\nfinished executing script via slurm...exitValue = " + exitStatus);

        }else{
            exitStatus = GenericUtil.runShellScript(scriptFile, scriptVect, localLogFile, commandTimeout);
            doLog("\nfinished executing script via systemCall...exitValue = " + exitStatus);
        }

        // The exception text includes the scratch URL of the log file so a caller can inspect what
        // the failed run wrote.
        if (exitStatus != 0) {
            throw new RemoteException(
                    "*** error: command exited with non-zero status:\n" +
                    "\tcheck log file at " + getScratchURL(localLogFile) +
                    "\n\tscratchDir = " + scratchDir +
                    "\n\texitValue = " + exitStatus);
        }

        return exitStatus;
    }

    
}
