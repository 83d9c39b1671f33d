/*
 * Runs the Aero2s aerodynamics executable as a remote service and, when the request carries a
 * Mach/altitude summary, builds a drag polar from many such runs. Each constructor resolves the
 * per-OS executable path (and, on mac, an environment script) into static fields that every
 * instance shares; the run script is later built from these fields. executeAero2s copies the
 * marked main input into a scratch directory and then takes one of two paths. On the plain path it
 * runs the code through JNA, slurm or a shell script, parses the output into a CL/CD table and
 * plots it. On the drag polar path it evaluates a parametric model in which each grid point
 * re-runs a cloned copy of the same task. Results go back into the context under data-type marks.
 */
package engineering.provider.aero2s;

import com.sun.jini.start.LifeCycle;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import sorcer.core.context.Contexts;
import sorcer.core.context.model.explore.ParametricContext;
import sorcer.core.context.model.var.ParametricModel;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.provider.ServiceProvider;
import sorcer.eo.operator;
import sorcer.service.Context;
import sorcer.service.ContextException;
import sorcer.service.EvaluationException;
import sorcer.service.ExertionException;
import sorcer.service.Strategy;
import sorcer.service.Task;
import sorcer.util.GenericUtil;
import sorcer.util.ObjectCloner;
import sorcer.util.Sorcer;
import sorcer.util.SorcerUtil;
import sorcer.vfe.Filter;
import sorcer.vfe.FilterException;
import sorcer.vfe.Modeling;
import sorcer.vfe.ServiceEvaluator;
import sorcer.vfe.Var;
import sorcer.vfe.Variability;
import sorcer.vfe.filter.BasicFileFilter;
import sorcer.vfe.filter.ExertionFilter;
import sorcer.vfe.util.RegularGridTable;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.TableUtils;
import sorcer.vfe.util.VarList;

/**
 * Provider running the Aero2s code via JNA, a shell script or slurm, and computing
 * drag polars from Mach/altitude summaries.
 */
public class Aero2sProviderImpl extends ServiceProvider implements Aero2sRemoteInterface {

    /**
     * Shared by every instance; doLog routes through it with the class name as a prefix.
     */
    private static Logger logger = Logger.getLogger(Aero2sProviderImpl.class.getName());
    /**
     * Static, so the most recent constructor's providerInitCheck decides the executable for all
     * instances; getAero2sRunScript reads it when it builds each script.
     */
    private static String aero2sFortranExec;

    /**
     * The configuration is loaded by super first, because providerInitCheck reads its properties;
     * that check may end the JVM with exit status 1 on an unknown OS or a missing CYGWIN_HOME.
     */
    public Aero2sProviderImpl(String[] configFileNames, LifeCycle lifeCycle)
            throws Exception {
        super(configFileNames, lifeCycle);
        // run this provider init check here so that aero2sFortranExec is defined
        providerInitCheck();
    }

    /**
     * The superclass is built with its no-argument constructor, so the properties
     * providerInitCheck reads come from whatever that constructor sets up.
     */
    public Aero2sProviderImpl() throws Exception {
        // run this provider init check here so that aero2sFortranExec is defined
        providerInitCheck();
    }

    /**
     * Builds the provider from a property file, then resolves the executable as the other
     * constructors do.
     */
    public Aero2sProviderImpl(String propFile) throws Exception {
        super(propFile);
        providerInitCheck();
    }

    /**
     * Static factory for the drag polar model; computeDragPolar calls it directly and also names
     * it, together with its two VarList argument types, in the signature it gives the parametric
     * strategy.
     */
    public static class Aero2sDragPolarModelBuilder {

        public static ParametricModel getParametricModel(VarList indpVs, VarList depVs)
                throws EvaluationException {
            // Every variable category gets an empty list; only the inputs (Mach and Reynolds grid
            // vars) and the outputs (the CL/CD table var) carry variables.
            ParametricModel omodel = new ParametricModel("Aero2s Model");
            omodel.putConstantVars(new VarList());
            omodel.putInvariantVars(new VarList());
            omodel.putLinkedVars(new VarList());
            omodel.putConstraintVars(new VarList());
            omodel.putWatchableVars(new VarList());
            omodel.putObjectiveVars(new VarList());

            omodel.putInputVars(indpVs);
            omodel.putOutputVars(depVs);

            omodel.putObjectiveVars(new VarList());
            omodel.putConstraintVars(new VarList());


            return omodel;
        }
    }

    /**
     * JNA binding to the native symbol aero2ssub_; the trailing underscore follows the usual
     * Fortran symbol naming, and both lengths are passed by reference because Fortran receives its
     * arguments by reference.
     */
    public interface Aero2sLibrary extends Library {
        public int aero2ssub_(String input, IntByReference inputLen, String out, IntByReference outputLen);
        //number of parameters are a info required by fortran
    }


    /**
     * Logs at INFO level, with the runtime class name on its own line before the message.
     */
    private void doLog(String msg) {
        logger.info(this.getClass().getName() + ": \n" +
                msg + "\n");
    }

    /**
     * Stays null except on mac; when it is null, getAero2sRunScript adds no "source" line to the
     * script.
     */
    private static String aero2sFortranEnv = null;

    // context paths
    public static final String aero2smainInputContextPath = "in/value/AERO2S/INPUT/MAIN";
    public static final String aero2sMachAltSumInputContextPath = "in/value/AERO2S/INPUT/MACHnALT";
    /**
     * These output paths are only defaults: the four-argument updateContext writes to the first
     * path already marked with the same data type when one exists.
     */
    public static final String aero2sOutputFileContextPath = "out/value/AERO2S/OUTPUT/OUTFILE";
    public static final String aero2sOutputLogFileContextPath = "out/value/AERO2S/OUTPUT/LOG";
    public static final String aero2sOutputRunScriptFileContextPath = "out/value/AERO2S/OUTPUT/RUNSCRIPT";
    public static final String aero2sOutputTableContextPath = "out/value/AERO2S/OUTPUT/TABLE";
    public static final String aero2sOutputDragPolarTableContextPath = "out/value/AERO2S/OUTPUT/DRAGPOLAR TABLE";
    public static final String aero2sOutputDragPolarFileContextPath = "out/value/AERO2S/OUTPUT/DRAGPOLAR FILE";
    public static final String aero2sOutputDragPolarPlotContextPath = "out/value/AERO2S/OUTPUT/DRAGPOLAR PLOT";

    /**
     * The OS executable path is specified in the provider properties, depending on the OS
     * running this program (provider.exec.aero2slinux64, provider.exec.aero2s.mac64,
     * provider.exec.aero2s.win32, provider.exec.aero2s.win64); on mac an environment
     * script is read from provider.exec.aero2s.env.mac64.
     */
    private void providerInitCheck() throws IOException {
        // Operating systems are tested in the order linux, mac, win32, win64; the first match
        // picks the property, and each value is trimmed. On Windows, backslashes become forward
        // slashes so that the path works inside the shell script run under cygwin.
        doLog("executing providerInitCheck() in aero2s provider...");
        if (GenericUtil.isLinux()) {
            doLog("detected linux operating system, using linux execs...");
            aero2sFortranExec = getProperty("provider.exec.aero2slinux64").trim();
        } else if (GenericUtil.isMac()) {
            doLog("detected mac operating system, using mac execs...");
            aero2sFortranExec = getProperty("provider.exec.aero2s.mac64").trim();
            aero2sFortranEnv = getProperty("provider.exec.aero2s.env.mac64").trim();
        } else if (GenericUtil.isWindows32()) {
            doLog("detected win32 operating system, using win32 execs...");
            aero2sFortranExec = getProperty("provider.exec.aero2s.win32").trim()
                    .replace("\\", "/");
            // The CYGWIN_HOME lookup is only logged; if it throws, the process prints a note and
            // exits with status 1.
            try {
                doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
            } catch (Exception e) {
                System.out.println("The environment variable CYGWIN_HOME was not set.");
                System.exit(1);
            }
        } else if (GenericUtil.isWindows64()) {
            doLog("detected win64 operating system, using win64 execs...");
            aero2sFortranExec = getProperty("provider.exec.aero2s.win64").trim()
                    .replace("\\", "/");
            try {
                doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
            } catch (Exception e) {
                System.out.println("The environment variable CYGWIN_HOME was not set.");
                System.exit(1);
            }
        } else {
            // An unrecognised os.name ends the process with status 1 before any request is served.
            String errorText = "***error: java property \"os.name\" is doesn't match known operating systems.";
            System.out.println(errorText);
            System.exit(1);
            throw new RuntimeException(errorText);
        }
        doLog("aero2sFortranExec = " + aero2sFortranExec +
                "\naero2sFortranEnv (null is okay) = " + aero2sFortranEnv);

        // Both the executable and, when one is set, the environment script are checked as readable
        // files at startup, so a bad configuration shows up here and not on the first request.
        GenericUtil.checkFileExistsAndIsReadable(new File(aero2sFortranExec), this);
        if(aero2sFortranEnv != null) {
            GenericUtil.checkFileExistsAndIsReadable(new File(aero2sFortranEnv), this);
        }
        doLog("DONE executing providerInitCheck() in aero2s provider.");
    }

    /**
     * Entry point for a request. doThreadMonitor(null) returns an id that the later
     * doThreadMonitor(id) calls pass back, and elapsed time is reported in whole seconds because
     * of integer division. Every exit, the exception path included, makes both calls. Failures are
     * recorded in the context with reportException and the context is returned rather than thrown,
     * so the caller must check it for exceptions.
     */
    public Context executeAero2s(Context context) throws RemoteException {

        long startTime = System.currentTimeMillis();
        String serviceIdString = doThreadMonitor(null);


        File mainInput = null;

        logger.info(">>>>>>>>>>>>> In Execute Aero2s <<<<<<<<<<<<<<<<<<<<");
        logger.info(stdOutSep() + "\nInput Context:\n" + context + "\n" + stdOutSep());
        try {
            logger.info("Obtaining scratch directory ... ");
            //  Obtain a scartch directory for us to spool the help scripts and files in.
            File scratchDir = getScratchDir(context, "aero2s_executeAero2s_" + serviceIdString + "_");
            logger.info(String.format("Scratch directory = [%s]\n", scratchDir.getAbsolutePath()));

            //  Retrieve input from Context making local copies of it
            logger.info("Retrieving input from Context makeing local copies of it ...");
            // Only the first marked input is made local. When nothing is marked, mainInput stays
            // null; the JNA path checks the mark again before it runs, while the script paths use
            // mainInput directly.
            if (Contexts.hasMarkedValue(context, aero2sInputDT))
                mainInput = makeInputLocal(Contexts.getMarkedValues(context, aero2sInputDT), scratchDir)[0];

            logger.info("mainInput = " + mainInput);

            logger.info("has engineeringMachAltSumFileDT" + Contexts.hasMarkedValue(context, engineeringMachAltSumFileDT));
            // A marked Mach/altitude summary switches the request to drag polar mode and returns
            // early. The main input copy above is still made but is not used in this branch.
            if (Contexts.hasMarkedValue(context, engineeringMachAltSumFileDT)) {
                logger.info("Computing Drag Polar");
                Context ctx = computeDragPolar(context);
                doThreadMonitor(serviceIdString);
                doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);
                return ctx;
            }

            // The property is compared case-insensitively; "jna" and "slurm" are recognised, and
            // any other value, including a missing one (defaulting to "systemCall"), runs the
            // shell script.
            if (getProperty("provider.aero2s.executevia", "systemCall").trim()
                    .equalsIgnoreCase("jna")) {

                context = executeAero2sViaJNA(context, mainInput, scratchDir);

            } else if (getProperty("provider.aero2s.executevia", "systemCall").trim()
                    .equalsIgnoreCase("slurm")) {

                // The slurm and system-call paths run the same script lines and differ only in how
                // they launch them.
                Vector<String> scriptInputRecords = getAero2sRunScript(mainInput, scratchDir);

                context = executeAero2sViaSlurm(context, scratchDir, scriptInputRecords);

            } else {
                // assume "systemCall"
                Vector<String> scriptInputRecords = getAero2sRunScript(mainInput, scratchDir);

                context = executeAero2sViaScript(context, scratchDir, scriptInputRecords);

            }

        } catch (Exception ioe) {
            logger.info(SorcerUtil.stackTraceToString(ioe));
            ioe.printStackTrace();
            context.reportException("exception in aero2sViaScript()", ioe);
            // service monitor stop
            doThreadMonitor(serviceIdString);
            doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);
            return context;
        }
        // service monitor stop
        doThreadMonitor(serviceIdString);
        doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);
        return context;

    }

    /**
     * Submits the generated script through slurm, logging to slurmRunLog.txt in the scratch
     * directory, and throws on a non-zero exit value. The output file URL is stored even when the
     * file is missing; the CL/CD table and its CD-versus-CL plot are added only when the file
     * exists. No log file URL is stored on this path.
     */
    private Context executeAero2sViaSlurm(Context context, File scratchDir, Vector<String> scriptInputRecords) throws Exception {
        // the shell script file contains the command that needs to be run:
        File shellScriptFile = GenericUtil.getShellScriptFile("aero2sRun", scratchDir.getAbsolutePath() + "/");

        File logFile = new File(scratchDir, "slurmRunLog.txt");
        int exitValue = GenericUtil.runShellScriptViaSlurm3("Aero2s", shellScriptFile, scriptInputRecords, logFile, 0);
        if (exitValue != 0) {
            String msg = "***error: problem submitting slurm run for astrosRun:\n" +
                    "\tscriptFile = " + shellScriptFile.getAbsolutePath() + "\n" +
                    "\texitValue = " + exitValue;
            logger.severe(msg);
            throw new Exception(msg);
        }
        // Unlike getAero2sRunScript, this reads the output file name with no default, so the name
        // found here must match the one the script wrote into.
        String aero2soutfileName = getProperty("provider.aero2s.outfileName");
        File aero2soutfile = new File(scratchDir, aero2soutfileName);
        updateContext(context, aero2sOutputFileContextPath, aero2sOutputDT, getScratchURL(new File(aero2soutfile.getAbsolutePath())));
        if (aero2soutfile.exists()) {
            Table clcdTable = createClCDTable(aero2soutfile);
            updateContext(context, aero2sOutputTableContextPath, aero2sOutputTableDT, clcdTable);

            logger.info("outputTable = " + clcdTable.describe());
            File dppngf = new File(scratchDir, "wingDesDragPolar.png");
            // create poar png file
            TableUtils.writeXYPlotToFile(clcdTable, "CD", "CL", dppngf);
            URL dppURL = getScratchURL(dppngf);
            updateContext(context, aero2sOutputDragPolarPlotContextPath, aero2sOutputDragPolarPlotDT, dppURL);
            logger.info("PNG File " + dppngf);
        }

        logger.info(" \n \n >>>>>>>>>>>>>> Method executeAero2s Complete - Returning context: " + context);
        return context;
}

    /**
     * Builds the shell script lines that run the Aero2s executable in scratchDir.
     */
    private Vector<String> getAero2sRunScript(File mainInput, File scratchDir) {

        String aero2soutfileName =
                getProperty("provider.aero2s.outfileName", "aero2sOut.txt").trim();

        Vector<String> scriptInputRecords = new Vector<String>();
        scriptInputRecords.addElement("#");
        scriptInputRecords.addElement("#");
        scriptInputRecords.addElement("cd " +
                shellQuote(scratchDir.getAbsolutePath().replace("\\", "/")));

        // not all providers will have necessary fortran runtime environment variables set unconditionally
        if(aero2sFortranEnv!=null) {
            scriptInputRecords.addElement("source " + aero2sFortranEnv.replace("\\", "/"));
        }
        // aero2sFortranExec < mainInput >aero2soutfile
        scriptInputRecords.addElement(aero2sFortranExec + " < " +
                shellQuote(mainInput.getAbsolutePath().replace("\\", "/")) +
                " >" + aero2soutfileName);
        return scriptInputRecords;
    }

    /**
     * Wraps a value in single quotes for use as one shell word.
     */
    private static String shellQuote(String value) {
        // Each embedded quote becomes the sequence quote, backslash, quote, quote, which closes
        // the quoted word, adds a literal quote and reopens it; for example, a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }


    /**
     * Reads the Mach/altitude summary as a whitespace-delimited table and keeps the subsonic rows.
     * It then builds one independent var per grid column and a single dependent var that re-runs a
     * cloned copy of this task. The model is evaluated over every grid row, and the per-run CL/CD
     * tables are flattened into one drag polar table. That table goes into the context, along with
     * a space-delimited dragPolar.txt and a PNG plot. Any failure is wrapped in a
     * ContextException, which executeAero2s catches and reports.
     */
    private Context computeDragPolar(Context context) throws RemoteException, ContextException {

        Table machAltTable = null;
        File scratchDir = getScratchDir("aero2s_computeDragPolar_");

        try {
            // Column names are overwritten by position, so the summary must list Mach, altitude
            // and Reynolds number in that order.
            machAltTable = new Table((URL) Contexts.getMarkedValues(context, engineeringMachAltSumFileDT)[0], "\\s+", true);
            Table machAltSSTable = new Table();// Steady State Mach & Altitude
            List<String> colN = new ArrayList<String>();
            colN.add("MachNum");
            colN.add("Altitude");
            colN.add("ReynoldsNum");
            machAltTable.setColumnIdentifiers(colN);
            machAltSSTable.setColumnIdentifiers(colN);
            logger.info(machAltTable.describe());

            List<String> colMach = machAltTable.getColumn("MachNum");
            List<String> colRey = machAltTable.getColumn("ReynoldsNum");
            List<String> colAlt = machAltTable.getColumn("Altitude");

            logger.info("colMach size = " + colMach.size());
            logger.info("colRey size = " + colRey.size());
            Table mrTable = new Table();
            List<String> mrColN = new ArrayList<String>();
            mrColN.add("XM");
            mrColN.add("RN");
            mrTable.setColumnIdentifiers(mrColN);
            // Filter Mach # out by Norminal Value 
            for (int i = 0; i < colRey.size(); i++) {
                List<String> rowi = new ArrayList<String>();
                List<String> rowiss = new ArrayList<String>();
                // Reynolds numbers are kept in millions (for example 2.5e7 becomes 25.0);
                // getDragPolarTable multiplies by 1e6 again when it builds the output rows.
                Double reyi = new Double(colRey.get(i)).doubleValue() / 1.0e6;
                Double machi = new Double(colMach.get(i)).doubleValue();
                Double alti = new Double(colAlt.get(i)).doubleValue();


                // Only rows with Mach below 1.0 are kept. Rows are added to both tables together,
                // so row i of machAltSSTable stays aligned with row i of mrTable, and
                // getDragPolarTable reads altitude for result row i from it.
                if (machi < 1.0) {
                    rowi.add(colMach.get(i));
                    rowi.add(reyi.toString());
                    rowiss.add(colMach.get(i));
                    rowiss.add(alti.toString());
                    rowiss.add(reyi.toString());
                    machAltSSTable.addRow(rowiss);
                    mrTable.addRow(rowi);
                }
            }

            colMach = mrTable.getColumn("XM"); // the grid of the subsonic cases
            colRey = mrTable.getColumn("RN");
            boolean isMachJ = true;
            Integer nMach = 1, nRey = 1;
            // If the first two Mach values are equal, Mach is the slower-varying column, so
            // Reynolds steps fastest. With fewer than two rows, isMachJ stays true.
            if (colMach.size() > 1 && colMach.get(0).equals(colMach.get(1))) {
                isMachJ = false;
            }
            // The count of the fast-varying column comes from computeNumofMR, and the other count
            // follows by division. Example: Mach 0.5, 0.5, 0.7, 0.7 with RN 10, 20, 10, 20 gives
            // isMachJ false, nRey = 2 and nMach = 4 / 2 = 2.
            if (isMachJ) {
                nMach = computeNumofMR(colMach);
                nRey = colRey.size() / nMach;
            } else {
                nRey = computeNumofMR(colRey);
                nMach = colRey.size() / nRey;
            }
            logger.info("nMach = " + nMach + " nRey = " + nRey);
            logger.info("MR Table = " + mrTable.describe());
            List<String> nameListi = new ArrayList<String>();
            List<String> dvl = new ArrayList<String>();
            // One namelist name per independent variable, matched by column index in
            // getIndependentVars: index 0 for XM and index 1 for RN.
            nameListi.add("$INPT1");
            nameListi.add("$INPT1");
            dvl.add("MACH");
            dvl.add("ALTITUDE");
            dvl.add("CL");
            dvl.add("CD");

            // create Context with independent variable varability
            VarList indpVarsL = getIndependentVars(nameListi, context, mrTable);

            // create var for dependent variable in each case
            VarList depVarsL = getDependentVars(dvl, context, indpVarsL);


            // * create model 
            ParametricModel omodel = Aero2sDragPolarModelBuilder.getParametricModel(indpVarsL, depVarsL);

            // create ParametricContext: collection of modelInput and modelOutput - then call evaluate()
            //  create dispatch Strategy 

            Class[] argClasses = {VarList.class, VarList.class};
            // The argument types and values match getParametricModel(VarList, VarList), the method
            // the strategy signature names.
            Object[] args = {indpVarsL, depVarsL};

            ParametricModel.Strategy pst =
                    sorcer.vo.operator.par(operator.sig("getParametricModel",
                            Aero2sDragPolarModelBuilder.class, argClasses, args),
                            sorcer.vo.operator.queue(1),
                            sorcer.vo.operator.pool(Modeling.ParType.THREAD, 30, 4.0f)
                    );

            // Each row of mrTable is one evaluation point; the output table holds, per row, the
            // "CLCD Table" value produced by the dependent var.
            ParametricContext mc = new ParametricContext(mrTable, pst);
            ParametricContext result = (ParametricContext) omodel.evaluate(mc);
            //******  get Drag Polar Plot from Result 
            logger.info("Table >>>>>>>>>>>> " + result.getOutTable());
            Table qrOutTable = result.readOutTable();
            logger.info(qrOutTable.describe());
            // The Mach and Reynolds counts let the drag polar table record the grid layout (CL,
            // then the fast and slow axis) that was detected above.
            RegularGridTable dragPolarTable = getDragPolarTable(qrOutTable, machAltSSTable, isMachJ, nMach, nRey, context, scratchDir);
            File dpFile = new File(scratchDir, "dragPolar.txt");
            dragPolarTable.setOutDelimiter(" ");
            dragPolarTable.writeToFile(dpFile);


            URL dpURL = getScratchURL(dpFile);
            updateContext(context, aero2sOutputDragPolarTableContextPath, aero2sOutputDragPolarTableDT, dragPolarTable);
            updateContext(context, aero2sOutputDragPolarFileContextPath, aero2sOutputDragPolarFileDT, dpURL);

            return context;

        } catch (Exception e) {
            logger.info(SorcerUtil.stackTraceToString(e));
            throw new ContextException(e);
        }
    }

    /**
     * Returns 1 plus the number of entries after index 0 that differ from the first value and come
     * before the first value recurs. im1 is set only at index 0, so every comparison is against
     * the first value. Example: 0.5, 0.7, 0.9, 0.5, 0.7, 0.9 counts 0.7 and 0.9, then stops
     * counting at the second 0.5, and returns 3.
     */
    private Integer computeNumofMR(List<String> colList) {
        Double im1 = null;
        Double m0 = new Double(colList.get(0));
        boolean found0 = false;
        Integer um = 1;
        for (int i = 0; i < colList.size(); i++) {
            Double mi = new Double(colList.get(i));


            if (i > 0) {
                if (mi.equals(m0)) {
                    found0 = true;
                }
                if (!mi.equals(im1)) {
                    if (!found0) {
                        um++;
                    }
                }

            } else {
                im1 = mi;
            }
        }
        return um;
    }

    /**
     * Flattens the per-run CL/CD tables into one RegularGridTable with nrowi × nrowj rows. The
     * alpha count is taken from the first run, so every run is expected to have the same number of
     * rows. The same pass builds one CD-versus-CL series per run for the chart.
     */
    private RegularGridTable getDragPolarTable(Table rOutTable, Table machAltTable, boolean isMachJ, Integer nMach, Integer nRey, Context context, File scratchDir) throws NumberFormatException, IOException {
        Integer nrowi = rOutTable.getRowCount();
        Integer nrowj = ((Table) rOutTable.getValue(0, "CLCD Table")).getRowCount();
        String colNA[] = {"CL", "Mach", "CD", "Reynolds#", "Alpha", "Altitude"};
        RegularGridTable oRGT = new RegularGridTable(Arrays.asList(colNA), nrowi * nrowj);
        Integer nCL = ((Table) rOutTable.getValue(0, "CLCD Table")).getRowCount();

        if (isMachJ) {
            // CL is always the fastest index; the second and third indices follow the layout
            // detected in computeDragPolar.
            oRGT.setijkInfo(nCL, "CL", nMach, "Mach", nRey, "Reynolds#");
        } else {
            oRGT.setijkInfo(nCL, "CL", nRey, "Reynolds#", nMach, "Mach");
        }

        final XYSeriesCollection collection = new XYSeriesCollection();

        for (int i = 0; i < nrowi; i++) {

            Table clcdT = (Table) rOutTable.getValue(i, "CLCD Table");
            String machNum = (String) clcdT.getValue(0, "Mach #");
            String reyNum = (String) clcdT.getValue(0, "Reynolds #");
            // Series labels show Reynolds number in millions, hence the "E6" suffix; for example
            // "M#=0.5,Rey#=25.0E6".
            XYSeries series1 = TableUtils.getXYSeries(clcdT, "CD", "CL", "M#=" + machNum + ",Rey#=" + reyNum + "E6");
            collection.addSeries(series1);
            for (int j = 0; j < nrowj; j++) {
                List<Double> rowij = new ArrayList<Double>();
                Double clj = new Double((String) clcdT.getValue(j, "CL"));
                Double xmj = new Double((String) clcdT.getValue(j, "Mach #"));
                Double cdj = new Double((String) clcdT.getValue(j, "CD"));
                // The Reynolds number comes back in millions from the run table and is scaled back
                // to a plain value here.
                Double rnj = new Double((String) clcdT.getValue(j, "Reynolds #")) * 1.0e6;
                Double aj = new Double((String) clcdT.getValue(j, "ALPHA,DEG"));
                //ALTITUDE
                Double alt = new Double((String) machAltTable.getValue(i, "Altitude"));
                rowij.add(clj);
                rowij.add(xmj);
                rowij.add(cdj);
                rowij.add(rnj);
                rowij.add(aj);
                rowij.add(alt);

                oRGT.addRow(rowij);


            }


        }
        logger.info("oRGT: " + oRGT.describe());
        logger.info("classpath: " + System.getProperty("java.class.path"));

        JFreeChart chart = null;
        // Catching Throwable means that errors during chart creation, such as linkage errors, also
        // surface as an IOException to the caller.
        try {
            chart =
                    ChartFactory.createXYLineChart(
                            "CD vs CL", "CD", "CL", collection,
                            PlotOrientation.VERTICAL,
                            true, false, false);
        } catch (Throwable e) {
            logger.info(SorcerUtil.stackTraceToString(e));
            throw new IOException(e);
        }
        XYPlot plot = chart.getXYPlot();
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        // Marks points on every series, one per run, in addition to the lines.
        for (int i = 0; i < nrowi; i++) {
            renderer.setSeriesShapesVisible(i, true);


        }
        plot.setRenderer(renderer);

        File dppngf = new File(scratchDir, "wingDesDragPolar.png");
        URL dppURL = getScratchURL(dppngf);
        // The PNG is written at 1000×540 into the drag polar scratch directory, and its URL is
        // stored under the drag polar plot mark.
        ChartUtilities.saveChartAsPNG(dppngf, chart, 1000, 540);
        updateContext(context, aero2sOutputDragPolarPlotContextPath, aero2sOutputDragPolarPlotDT, dppURL);
        return oRGT;
    }

    /**
     * Clones the task being executed, with new IDs, to serve as the evaluator of the single output
     * var. The copy's own scratch paths and every path marked as a Mach/altitude summary are
     * removed. Without that mark, executeAero2s takes the plain run branch for the copy instead of
     * computing a drag polar again. The dvl argument does not shape the result.
     */
    private VarList getDependentVars(List<String> dvl, Context context, VarList indpVarsL) throws ContextException {


        Task aero2sTask = (Task) context.getExertion();

        Task aero2sTaskCP = null;
        try {
            aero2sTaskCP = (Task) ObjectCloner.cloneAnnotatedWithNewIDs(aero2sTask);
            logger.info("Task Copy" + aero2sTaskCP);
        } catch (Exception e) {

            throw new ContextException(e);
        }
        Context contextCp = aero2sTaskCP.getContext();

        contextCp.removePath("out/value/scratchDir");
        contextCp.removePath("out/value/scratchUrl");

        String[] maltPath = Contexts.getMarkedPaths(contextCp, engineeringMachAltSumFileDT);
        for (int i = 0; i < maltPath.length; i++) {
            contextCp.removePath(maltPath[i]);
        }

        // The copy is set to PUSH access before its evaluator is configured.
        aero2sTaskCP.getControlContext().setAccessType(Strategy.Access.PUSH);

        // evaluator of the copied task, fed with the independent vars
        ServiceEvaluator<?> aero2sEvaluator = aero2sTaskCP.getEvaluator();
        aero2sEvaluator.setName("DIAero2sExacte");
        aero2sEvaluator.addArgs(indpVarsL);

        // The filter picks the CL/CD table from the copy's output at the same path the script and
        // slurm runs write to (aero2sOutputTableContextPath).
        ExertionFilter exertFilter = new ExertionFilter(
                aero2sTaskCP.getName(),
                "out/value/AERO2S/OUTPUT/TABLE");


        Filter clcdF = new Filter("CLCD TableF", exertFilter);
        // The name "CLCD Table" is the output column that getDragPolarTable reads for each result
        // row.
        Var clcdTableV = new Var("CLCD Table");
        clcdTableV.setEvaluator(aero2sEvaluator);
        clcdTableV.setFilter(clcdF);
        clcdTableV.setType(Variability.Type.OUTPUT);

        VarList depVL = new VarList();
        depVL.add(clcdTableV);

        return depVL;
    }

    /**
     * Builds one input var per column of paramTable (XM and RN here). Each var gets the column's
     * minimum and maximum as bounds and their midpoint as its start value; for example, Mach
     * values 0.5 to 0.9 start at 0.7. Its persister is a KEYWORD8 file filter over the main input
     * URL, using the column name as keyword and nameListi.get(i) as namelist. nameListi needs at
     * least as many entries as there are columns.
     */
    private VarList getIndependentVars(List<String> nameListi, Context context, Table paramTable) throws ContextException {


        URL mainInpURL = (URL) (Contexts.getMarkedValues(context, aero2sInputDT)[0]);
        VarList vL = new VarList();
        for (int i = 0; i < paramTable.getColumnCount(); i++) {
            String varName = paramTable.getColumnName(i);
            BasicFileFilter.BasicPattern patterni = new BasicFileFilter.BasicPattern(varName + "P", BasicFileFilter.Format.KEYWORD8, "Double", nameListi.get(i), varName);
            BasicFileFilter fFi = new BasicFileFilter(varName + "F", mainInpURL, patterni);
            Double[] varlowup = getUpperLowerV(i, paramTable);
            Double varinit = (varlowup[0] + varlowup[1]) / 2.0;
            Var<Double> varV = new Var<Double>(varName, varinit, varlowup[0], varlowup[1]);
            varV.setPersister(fFi);
            varV.setType(Variability.Type.INPUT);

            varV.addKind(Variability.Type.DESIGN);
            vL.add(varV);
        }
        return vL;
    }


    /**
     * Runs only when an input is marked. The native routine writes to a file named after the input
     * with its extension replaced by .out. The library is disposed after each run, so the next
     * request loads it again. Only the output file URL is put into the context.
     */
    private Context executeAero2sViaJNA(Context context, File mainInput, File scratchDir) throws FileNotFoundException, ContextException, IOException, FilterException {
        logger.info(" \n \n >>>>>>>>>>>>>> Executing Aero2s via JNA: " + context);


        // Run Aero2s
        String outFileName = null;


        if (Contexts.hasMarkedValue(context, aero2sInputDT)) {
            logger.info("Running Aero2s with Input File Name = " + mainInput.getAbsolutePath());


            outFileName = createOutFileName(mainInput);

            logger.info("Running Aero2s with Input File Name = " + mainInput.getAbsolutePath() + " Ouput File Name = " + outFileName);

            // Tell jna to run in protected mode where a bad segfault won't crash the JVM
            Native.setProtected(true);
            Aero2sLibrary aero2sLib = Native.loadLibrary("aero2s", Aero2sLibrary.class);
            // Each length is the Java string length of the path it accompanies, passed by
            // reference.
            aero2sLib.aero2ssub_(mainInput.getAbsolutePath(), new IntByReference(mainInput.getAbsolutePath().length()), outFileName, new IntByReference(outFileName.length()));
            logger.info("Aero2s run complete");
            NativeLibrary aero2sNativeLib = NativeLibrary.getInstance("aero2s");
            aero2sNativeLib.dispose();

        }
        context = updateContext(context, outFileName, null, scratchDir, null, null, null);

        logger.info(" \n \n >>>>>>>>>>>>>> Method executeAero2s Complete - Returning context: " + context);

        return context;
    }

    /**
     * Writes the script as aero2sExecution.sh in the scratch directory and runs it, with its log
     * in aero2sExecutionLog.txt. A non-zero exit throws with the log URL included. On success, the
     * output and log URLs are stored, plus the CL/CD table and plot when the output file exists.
     */
    private Context executeAero2sViaScript(Context context,
                                           File scratchDir, Vector<String> scriptInputRecords)
            throws Exception {

        logger.info(" \n \n >>>>>>>>>>>>>> Executing Aero2s via script: \n" + context);

        // Run Aero2s via a system call to a shell script

        String aero2soutfileName = getProperty("provider.aero2s.outfileName", "aero2sOut.txt").trim();
        String scriptName = "aero2sExecution";
        File scriptFile = new File(scratchDir, (scriptName + ".sh"));
        File aero2soutfile = new File(scratchDir, aero2soutfileName);
        File aero2soutlogfile = new File(scratchDir, scriptName + "Log.txt");

        int exitStatus = GenericUtil.runShellScript(scriptFile, scriptInputRecords, aero2soutlogfile,
                0, false, false, true);
        logger.info("\nfinished executing script via systemCall...exitValue = " + exitStatus);
        if (exitStatus != 0) {
            throw new ContextException("*** error: command exited with " +
                    "non-zero status:\n" +
                    "\tcheck log file at " + getScratchURL(aero2soutlogfile) + "\n" +
                    "\tscratchDir = " + scratchDir + "\n" +
                    "\texitValue = " + exitStatus);
        }

        //   Upload the Aero2s output and store in context
        updateContext(context, aero2sOutputFileContextPath, aero2sOutputDT, getScratchURL(new File(aero2soutfile.getAbsolutePath())));
        updateContext(context, aero2sOutputLogFileContextPath, aero2sOutputLogDT, getScratchURL(new File(aero2soutlogfile.getAbsolutePath())));

        if (aero2soutfile.exists()) {
            Table clcdTable = createClCDTable(aero2soutfile);
            updateContext(context, aero2sOutputTableContextPath, aero2sOutputTableDT, clcdTable);

            logger.info("outputTable = " + clcdTable.describe());
            File dppngf = new File(scratchDir, "wingDesDragPolar.png");
            // create poar png file
            TableUtils.writeXYPlotToFile(clcdTable, "CD", "CL", dppngf);

            URL dppURL = getScratchURL(dppngf);

            updateContext(context, aero2sOutputDragPolarPlotContextPath, aero2sOutputDragPolarPlotDT, dppURL);

        }

        logger.info(" \n \n >>>>>>>>>>>>>> Method executeAero2s Complete - Returning context: " + context);
        return context;
    }

    /**
     * Scans the Aero2s output line by line, with lines trimmed. The NALPHA line gives the row
     * count from its seventh whitespace token. After the wing force banner, a line starting with
     * MACH NUMBER is split for later use, and the coefficient header line names the 14 columns.
     * The line after the header is skipped, then nalpha rows are read from columns 0 to 13.
     * Finally, Mach (token 3) and Reynolds (token 7) from the last MACH NUMBER line are repeated
     * nalpha times as two extra columns.
     */
    private Table createClCDTable(File aero2soutfile) throws IOException {
        String WINGFORCE =
                "*** WING FORCE AND MOMENT COEFFICIENTS WITH ATTAINABLE THRUST AND VORTEX LIFT ESTIMATES ***";
        String MACHNUMBER =
                "MACH NUMBER";
        String REYNOLDSNUMBER =
                "REYNOLDS NUMBER";
        String ALPHACNCA =
                "ALPHA,DEG    CN       CA       CM         DCN      DCA        DCN      DCA        CN       CA       CM       CL       CD       SS";
        String NALPHA = "NUMBER OF ANGLES OF ATTACK           NALPHA";
        InputStream iStream = new FileInputStream(aero2soutfile);
        LineNumberReader reader =
                new LineNumberReader(new BufferedReader(
                        new InputStreamReader(iStream)));

        String record = null;
        String fields[];
        String[] machRey = null;
        Integer nalpha = 0;
        Table clcdTable = new Table();

        boolean foundWingForce = false;
        try {
            while (((record = reader.readLine()) != null)) {
                record = record.trim();

                if (record.startsWith(NALPHA)) {
                    fields = record.split("\\s+");
                    nalpha = new Integer(fields[6]);
                }
                if (record.equals(WINGFORCE)) {
                    foundWingForce = true;

                }
                if (foundWingForce) {

                    if (record.startsWith(MACHNUMBER)) {
                        machRey = record.split("\\s+");
                    }

                    if (record.startsWith(ALPHACNCA)) {
                        String[] colNames = record.split("\\s+");
                        clcdTable.setColumnIdentifiers(colNames);
                        reader.readLine();
                        TableUtils.TableWithDelimAndNumRecords(reader, "\\s+", nalpha, clcdTable, 0, 13);
                    }

                }


            }
        } finally {
            // The reader is closed even when parsing throws, and the Mach and Reynolds columns are
            // added only after the scan finishes.
            reader.close();
        }
        List<String> machCol = new ArrayList<String>();
        List<String> reyCol = new ArrayList<String>();
        for (int i = 0; i < nalpha; i++) {
            machCol.add(machRey[3]);
            reyCol.add(machRey[7]);
        }
        clcdTable.addColumn("Mach #", machCol);
        clcdTable.addColumn("Reynolds #", reyCol);
        return clcdTable;
    }

    /**
     * Returns {min, max} of column i, scanning every row and starting from row 0.
     */
    private Double[] getUpperLowerV(int i, Table dvT) {
        Double fv = dvT.getValueAtAsDouble(0, i);
        Double uv = fv;
        Double lv = fv;
        for (int j = 0; j < dvT.getRowCount(); j++) {
            Double cv = dvT.getValueAtAsDouble(j, i);
            if (cv < lv) {
                lv = cv;
            }
            if (cv > uv) {
                uv = cv;
            }
        }
        Double[] uplw = new Double[2];
        uplw[0] = lv;
        uplw[1] = uv;
        return uplw;
    }

    /**
     * Splits at the last dot that has no dot, slash or backslash after it, so dots in directory
     * names are ignored. For example, /s/run.v2/wing.inp gives /s/run.v2/wing.out, and
     * /s/run.v2/wing, which has no extension, gives /s/run.v2/wing.out.
     */
    private String createOutFileName(File mainInput) {
        String inFileName = mainInput.getAbsolutePath();
        String[] fn = inFileName.split("\\.(?=[^.\\\\/]*$)", 2);
        return fn[0] + ".out";
    }




    /**
     * Updates context with outputs of Aero2sRun
     */
    private Context updateContext(Context context, String outPath, String outDataType, Object outObject) {
        logger.info("Adding Data Type to Context " + outDataType);

        if (outObject != null) {
            logger.info("Adding Data Type to Context " + outDataType);

            try {
                if (Contexts.hasMarkedValue(context, outDataType))
                    outPath = Contexts.getMarkedPaths(context, outDataType)[0];
                Contexts.putInValue(context, outPath, outObject, outDataType);
            } catch (ContextException e) {
                logger.warning(e.toString());
                e.printStackTrace();
            }
        }

        return context;
    }

    /**
     * Always puts the output file URL at the default output path, without looking for a marked
     * path. A non-null extra object is stored without a data-type mark, and any exception is
     * logged rather than thrown.
     */
    private Context updateContext(Context context, String aero2sOutFileName,
                                  List<String> assignDBInfo, File scratchDir, String outPath, String outDataType, Object outObject) {
        try {
            Contexts.putInValue(context, aero2sOutputFileContextPath, getScratchURL(new File(aero2sOutFileName)), aero2sOutputDT);

            if (outObject != null) {
                logger.info("Adding Data Type to Context " + outDataType);

                if (Contexts.hasMarkedValue(context, outDataType))
                    outPath = Contexts.getMarkedPaths(context, outDataType)[0];

                Contexts.putInValue(context, outPath, outObject);
            }
        } catch (Exception e) {
            logger.warning(e.toString());
            e.printStackTrace();
        }

        return context;
    }


    /*
   * Creates local copies of the input files from the given URLs and places
   * the copies in localDir.  Returns the local input Files which are copies
   * of the context URL data.
   */
    private File[] makeInputLocal(Object[] inputArray, File localDir)
            throws IOException, ContextNodeException {
        File files[] = new File[inputArray.length];
        File localFile;
        String[] fn;
        String baseName = null;

        for (int i = 0; i < inputArray.length; i++) {

            if (inputArray[i] instanceof ContextNode) {
                Object cnData = ((ContextNode) inputArray[i]).getData();
                if (cnData instanceof URL) {
                    logger.info("cnData instanceof URL = " + cnData);
                    baseName = ((URL) cnData).getFile();
                    fn = baseName.split("/");
                    localFile = new File(localDir + File.separator + fn[fn.length - 1]);
                    logger.info("localFile baseName =  " + fn[fn.length - 1]);
                    if (!fn[fn.length - 1].equalsIgnoreCase("null")) {
                        ((ContextNode) inputArray[i]).download(localFile);
                        files[i] = localFile;
                    }
                }
            }

            if (inputArray[i] instanceof URL) {
                baseName = ((URL) inputArray[i]).getFile();
                fn = baseName.split("/");
                localFile = new File(localDir + File.separator + fn[fn.length - 1]);
                logger.info("localFile baseName =  " + fn[fn.length - 1]);
                if (!fn[fn.length - 1].equalsIgnoreCase("null")) {
                    GenericUtil.download((URL) inputArray[i], localFile);
                    files[i] = localFile;
                }
            }

            if (inputArray[i] instanceof String) {
                URL furl = new URL((String) inputArray[i]);
                baseName = furl.getFile();
                fn = baseName.split("/");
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


    /**
     * Opens a connection with input and output enabled and caching off, then returns its input
     * stream; the caller must close it.
     */
    public InputStream openStream(URL myURL) throws IOException, MalformedURLException, ContextNodeException {

        // Open a connection to the ContextNodeURL object
        URLConnection myConnect = myURL.openConnection();
        myConnect.setDoInput(true); // Allow reading from connection
        myConnect.setDoOutput(true); // Allow writing to connection
        myConnect.setUseCaches(false); // Don't use caches
        return myConnect.getInputStream();
    }

    /**
     * Accepts every task.
     */
    public boolean isValidTask() throws RemoteException, ExertionException {
        return true;
    }

    /**
     * A line of '=' characters that frames the input context in the log.
     */
    private String stdOutSep() {
        return "========================================================================";
    }

    // DATA Type constants
    public static final String aero2sInputDT = Sorcer.getProperty("engineering.aero2s.mainInputTxt");
    public static final String aero2sOutputDT = Sorcer.getProperty("engineering.aero2s.mainOutputTxt");
    public static final String aero2sOutputTableDT = Sorcer.getProperty("engineering.aero2s.OutputTable");
    public static final String aero2sOutputDragPolarTableDT = Sorcer.getProperty("engineering.aero2s.OutputDragPolarTable");
    public static final String aero2sOutputDragPolarFileDT = Sorcer.getProperty("engineering.aero2s.OutputDragPolarFile");
    public static final String aero2sOutputDragPolarPlotDT = Sorcer.getProperty("engineering.aero2s.OutputDragPolarPlot");
    public static final String aero2sOutputLogDT = Sorcer.getProperty("engineering.aero2s.OutputLog");
    public static final String aero2sOutputRunScriptDT = Sorcer.getProperty("engineering.aero2s.OutputRunScript");
    /**
     * A value carrying this mark in the request is what switches executeAero2s to drag polar mode.
     */
    public static final String engineeringMachAltSumFileDT = Sorcer.getProperty("engineering.mstcgeom.outputmachalt");
}
