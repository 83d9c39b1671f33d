/*
 * Runs a native wing-design analysis program as a SORCER service: it takes an input file
 * referenced from a service context and returns the program's output, a parsed lift/drag table and
 * a drag-polar plot as new context entries. Construction calls providerInitCheck, which picks
 * OS-specific executable settings from provider properties and stores them in static fields shared
 * by every instance. executeWingDes copies the marked input into a scratch directory and then runs
 * the program in one of three ways, chosen by a property: through JNA, through a Slurm submission
 * or through a generated shell script. When the context instead marks a Mach/altitude table, it
 * builds a parametric model whose output variable is evaluated by a clone of the calling task,
 * then assembles the results into a drag-polar grid table. Results are written back through
 * updateContext, which puts a data type at its existing marked path when one already exists.
 */
package engineering.provider.wingdes;

import com.sun.jini.start.LifeCycle;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.IntByReference;

import engineering.core.EngineeringDataFormats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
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

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.model.explore.ParametricContext;
import sorcer.core.context.model.var.ParametricModel;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.provider.ServiceProvider;
import sorcer.eo.operator;
import sorcer.service.Context;
import sorcer.service.ContextException;
import sorcer.service.ExertionException;
import sorcer.service.SignatureException;
import sorcer.service.Strategy;
import sorcer.service.Task;
import sorcer.util.GenericUtil;
import sorcer.util.ObjectCloner;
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

public class WingDesProviderImpl extends ServiceProvider implements
		WingDesRemoteInterface, SorcerConstants, EngineeringDataFormats,
		Serializable {

    /**
     * Prefixes the message with the class name and logs it at INFO level.
     */
    private void doLog(String msg) {
      logger.info(this.getClass().getName() + ": \n"+msg+"\n");
	}
	
	private static Logger logger = Logger.getLogger(WingDesProviderImpl.class.getName());

	/**
	 * Absolute path of the analysis executable for the detected OS, set by providerInitCheck;
	 * because it is static, the last constructed instance decides the value for all instances, and
	 * it is written unquoted as the command in the generated run script.
	 */
	private static String wingdesFortranExec;

	/**
	 * Environment script sourced before the run; only the Mac branch sets it, and when it is null
	 * the run script has no source line and no readability check is done.
	 */
	private static String wingdesFortranEnv = null;

	/**
	 * Output file name relative to the scratch directory; the run script redirects standard output
	 * to it, and the script and Slurm paths read it back from there.
	 */
	private static String wingDesoutfileName;


    /**
     * Must run after the superclass constructor has loaded provider properties, since every value
     * comes from getProperty. The OS tests are tried in order: Linux, Mac, Windows 32, then
     * Windows 64, and any other OS ends the JVM. The executable must exist and be readable; this
     * is checked before any request is served.
     */
    private void providerInitCheck() throws IOException {
      doLog("executing providerInitCheck() in wingdes provider...");

      if (GenericUtil.isLinux()) {
        doLog("detected linux operating system, using linux execs...");
        wingdesFortranExec = getProperty("provider.exec.wingdes.linux64").trim();
      } else if (GenericUtil.isMac()) {
        doLog("detected mac operating system, using mac execs...");
        wingdesFortranExec = getProperty("provider.exec.wingdes.mac64").trim();
        wingdesFortranEnv = getProperty("provider.exec.wingdes.env.mac64").trim();
      } else if (GenericUtil.isWindows32()) {
        doLog("detected win32 operating system, using win32 execs...");
        // Backslashes become forward slashes because this path is later written into a shell
        // script.
        wingdesFortranExec = getProperty("provider.exec.wingdes.win32").trim().replace("\\", "/");
        try {
          // CYGWIN_HOME is only logged here; if reading it throws, the whole process exits with
          // status 1.
          doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME")); 
        } catch (Exception e) {
          System.out.println("The environment variable CYGWIN_HOME was not set.");
          System.exit(1);
        }
      } else if (GenericUtil.isWindows64()) {
        doLog("detected win64 operating system, using win64 execs...");
        wingdesFortranExec = getProperty("provider.exec.wingdes.win64").trim().replace("\\", "/");
        try {
          doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME")); 
        } catch (Exception e) {
          System.out.println("The environment variable CYGWIN_HOME was not set.");
          System.exit(1);
        }
      } else {
        // An unrecognised OS prints this text and terminates the JVM with status 1.
        String errorText = "***error: java property \"os.name\" is doesn't match known operating systems.";
        System.out.println(errorText);
        System.exit(1);
        throw new RuntimeException(errorText);
      } 
      // Falls back to wingDesOutput.txt when the property is absent.
      wingDesoutfileName = getProperty("provider.wingdes.outfileName", "wingDesOutput.txt").trim();

      doLog("wingdesFortranExec = " + wingdesFortranExec
                + "\nwingdesFortranEnv (null is okay) = "+ wingdesFortranEnv 
                + "\nwingDesoutfileName = " + wingDesoutfileName);

      // sanity check execution path and input files
      GenericUtil.checkFileExistsAndIsReadable(new File(wingdesFortranExec), this);
      // The environment file is checked only when a Mac configuration supplied one.
      if (wingdesFortranEnv != null) {
        GenericUtil.checkFileExistsAndIsReadable(new File(wingdesFortranEnv), this);
      }
      doLog("DONE executing providerInitCheck() in wingdes provider.");
    }


	/**
	 * super runs first so that providerInitCheck can read the configured properties; space support
	 * is set up only after the executable settings pass their checks.
	 */
	public WingDesProviderImpl(String[] args, LifeCycle lifeCycle) throws Exception {
		super(args, lifeCycle);
        providerInitCheck();
		initSpaceSupport();
	}
	
	/**
	 * Unlike the other two constructors, this one does not call initSpaceSupport.
	 */
	public WingDesProviderImpl(String propFile) throws Exception {
		super(propFile);
        providerInitCheck();
	}

	public WingDesProviderImpl() throws Exception {
        providerInitCheck();
		initSpaceSupport();
	}

	/**
	 * JNA maps this interface onto the native library loaded in executeWingDesViaJNA; each path
	 * string is followed by its length, passed by reference.
	 */
	public interface WingDesLibrary extends Library {

		/**
		 * The method name, trailing underscore included, must match the symbol exported by the
		 * native library.
		 */
		public int wingDessub_(String inputPath, IntByReference nin, String outputPath, IntByReference nout);
	}


	/**
	 * Each return path, the exception path included, calls doThreadMonitor again with the id
	 * returned by the first call and records elapsed whole seconds with doTimeKeeping. A marked
	 * Mach/altitude table takes precedence and returns before any direct run. Otherwise
	 * provider.wingDes.executevia selects jna or slurm, case-insensitively, and any other value,
	 * including the default systemCall, runs the local script.
	 */
	@Override
	public Context executeWingDes(Context context) throws RemoteException {
		long startTime = System.currentTimeMillis();
        String serviceIdString = doThreadMonitor(null);
		File mainInput = null;
		logger.info(">>>>>>>>>>>>> In Execute WingDes <<<<<<<<<<<<<<<<<<<<");

		//print the input context 
		logger.info(stdOutSep()+"\nInput Context:\n" + context+"\n"+stdOutSep());
		try {
			logger.info("Obtaining scratch directory ... ");
			// The scratch-directory prefix includes the service id returned by the thread monitor.
			File scratchDir = getScratchDir(context, "wingdes_"+serviceIdString+"_");
			logger.info(String.format("Scratch directory = [%s]\n",
					scratchDir.getAbsolutePath()));

			logger.info("Retrieving input from Context makeing local copies of it ...");
			if (Contexts.hasMarkedValue(context, "dnt|wingdes|text|input")) {
				// Only the first downloaded file is used as the main input; any further marked
				// inputs are copied but ignored.
				mainInput = makeInputLocal(Contexts.getMarkedValues(context, "dnt|wingdes|text|input"), scratchDir)[0];				
			}
			
			logger.info("has engineering_mstcgeom_outputmachalt? "
					+Contexts.hasMarkedValue(context, "dnt|mstcgeom|text|outputmachalt"));
			// A Mach/altitude table switches to the parametric drag-polar sweep rather than a
			// single run.
			if (Contexts.hasMarkedValue(context, "dnt|mstcgeom|text|outputmachalt")) {
				logger.info("Computing Drag Polar");
				context = computeDragPolar(context,serviceIdString);
				doThreadMonitor(serviceIdString);
				doTimeKeeping((System.currentTimeMillis()-startTime)/1000);
				return context;
			}
			if (getProperty("provider.wingDes.executevia", "systemCall").trim()
					.equalsIgnoreCase("jna")) {
				context = this.executeWingDesViaJNA(context, mainInput, scratchDir);
			} else if (getProperty("provider.wingDes.executevia","systemCall").trim().equalsIgnoreCase("slurm")) {
				Vector<String> scriptInputRecords = getWingDesRunScript(mainInput, scratchDir);
				context=executeWingDesViaSlurm(context, scratchDir, scriptInputRecords);
			} else {
				Vector<String> scriptInputRecords = getWingDesRunScript(mainInput, scratchDir);
				context = executeWingDesViaScript(context, scratchDir, scriptInputRecords);
			}

		} catch (Exception ioe) {
			logger.warning(ioe.toString());
            ioe.printStackTrace();
			doThreadMonitor(serviceIdString);
			doTimeKeeping((System.currentTimeMillis()-startTime)/1000);
			throw new RemoteException(ioe.toString());
		}
		doThreadMonitor(serviceIdString);
		doTimeKeeping((System.currentTimeMillis()-startTime)/1000);
		return context;
	}


/**
 * Submits the generated script through Slurm and waits for an exit value; any non-zero value is
 * thrown. On success the output URL is always recorded, but the parsed table and plot are added
 * only when the output file exists in the scratch directory.
 */
private Context executeWingDesViaSlurm(Context context, File scratchDir, Vector<String> scriptInputRecords) throws Exception { 
   // The script and its run log sit together in the scratch directory.
   File shellScriptFile = GenericUtil.getShellScriptFile("wingDesRun", scratchDir.getAbsolutePath()+"/");
   File wingDesRunLogFile = new File(shellScriptFile.getParent(), "wingDesRunLog.txt");
   int exitValue = GenericUtil.runShellScriptViaSlurm3("WingDes", shellScriptFile, scriptInputRecords, wingDesRunLogFile, 0);
   if (exitValue!=0) {
      String msg = "***error: problem submitting slurm run for wingDes:"
                 + "\n\tscriptFile = "+shellScriptFile.getAbsolutePath()
                 + "\n\texitValue = "+exitValue;
      logger.info(msg);
      logger.warning(msg);
      throw new Exception(msg);
   }


	// The output URL is put into the context even if the file was not produced, so callers should
	// check the file itself.
	File wingDesoutfile = new File(scratchDir, wingDesoutfileName);
	updateContext(context, "out/value/WINGDES/OUTPUT/OUTFILE", 
							  "dnt|wingdes|text|output",getScratchURL(new File(wingDesoutfile
										.getAbsolutePath())));

	if (wingDesoutfile.exists()) {
		// Generate Drag Polar Table
		Table clcdTable = createClCDTable(wingDesoutfile);
		updateContext(context, "out/value/WINGDES/OUTPUT/TABLE", 
					 "dnt|wingdes|tableobj|output",
					 clcdTable);
		logger.info("outputTable = " + clcdTable.describe());

		// Generate Drag Polar PNG File
		File dppngf = new File(scratchDir,"wingDesDragPolar.png");
		// Cd is plotted on the x axis and Cl on the y axis.
		TableUtils.writeXYPlotToFile(clcdTable, "Cd", "Cl", dppngf);
		URL dppURL = getScratchURL(dppngf);

		updateContext(context, "out/value/WINGDES/OUTPUT/DRAGPOLAR PLOT", "dnt|wingdes|png|outputdragpolar", dppURL);
		
		logger.info("PNG File " + dppngf);

	}
	logger
		.info(" \n \n >>>>>>>>>>>>>> Method executeWingDes Complete - Returning context: "
			  + context);
   

   return context;
} 

	/**
	 * Builds the lines of the shell script that runs the program inside the scratch directory.
	 * Input comes from stdin via redirect and output goes to wingDesoutfileName; because of the
	 * preceding cd, that name resolves inside the scratch directory. Backslashes are turned into
	 * forward slashes for shell use.
	 */
	private Vector<String> getWingDesRunScript(File mainInput, File scratchDir) { 
		Vector<String> scriptInputRecords = new Vector<String>();
		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("cd " + shellQuote(scratchDir.getAbsolutePath().replace("\\", "/")));
		// Mac only: loads the compiler runtime environment before the program starts.
		if (wingdesFortranEnv!=null) {
			scriptInputRecords.addElement("source " + wingdesFortranEnv.replace("\\", "/"));
		}
		scriptInputRecords.addElement(wingdesFortranExec + " <"
				+ shellQuote(mainInput.getAbsolutePath().replace("\\", "/")) + " >" + wingDesoutfileName.trim().replace("\\", "/"));
		return scriptInputRecords;
	} 

	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as close-quote,
	 * double-quoted quote, reopen. For example, a'b becomes 'a'"'"'b', so the shell receives the
	 * original text unchanged.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\"'\"'") + "'";
	}

	/**
	 * Reads the first URL marked as a Mach/altitude table, renames its three columns, and builds a
	 * Mach/Reynolds parameter table with Reynolds numbers divided by 1e6. It evaluates a
	 * parametric model over that table, then turns the per-row CL/CD tables into a grid table, a
	 * text file and a PNG plot, all added to the context. Any failure is rethrown as a
	 * RemoteException.
	 */
	private Context computeDragPolar(Context context, String serviceIdString) throws RemoteException {
		File dpFile;
		Table machAltTable = null;
	    File scratchDir = getScratchDir(context, "wingdes_"+serviceIdString+"_dragPolar_"); 
		try{
			// Read machAltTable
			machAltTable = new Table((URL)Contexts.getMarkedValues(context, "dnt|mstcgeom|text|outputmachalt")[0],"\\s+",true);
			List<String> colN = new ArrayList<String>();
			colN.add("MachNum");
			colN.add("Altitude");
			colN.add("ReynoldsNum");
			machAltTable.setColumnIdentifiers(colN);
			logger.info(machAltTable.describe());
			List<String> colMach = machAltTable.getColumn("MachNum");
			List<String> colRey = machAltTable.getColumn("ReynoldsNum");
			logger.info("colMach size = " + colMach.size());
			logger.info("colRey size = " + colRey.size());
			Table mrTable = new Table();
			List<String> mrColN = new ArrayList<String>();
			mrColN.add("XM");
			mrColN.add("RN");
			mrTable.setColumnIdentifiers(mrColN);

			// Construct Param Table
			boolean isMachJ = true;
			Integer nMach = 1, nRey = 1;
			if ((colMach.size()>1)&&colMach.get(0).equals(colMach.get(1)) ) {
				isMachJ = false;
			}
			if (isMachJ) {
				nMach = this.computeNumofMR(colMach);
				// Integer division; the row count is assumed to be a whole multiple of the counted
				// pattern.
				nRey = colRey.size()/nMach;
			} else {
				nRey = this.computeNumofMR(colRey);
				nMach = colRey.size()/nRey;
			}
			// Rows are indexed by the Reynolds column length, so the Mach column must have at
			// least as many entries.
			for (int i = 0; i < colRey.size(); i++) {
				List<String> rowi = new ArrayList<String>();
				// Scaled to millions, e.g. 2.5e7 becomes 25.0; getDragPolarTable multiplies it
				// back.
				Double reyi = new Double(colRey.get(i))/1.0e6;
				rowi.add(colMach.get(i));
				rowi.add(reyi.toString());
				mrTable.addRow(rowi);
			}
			logger.info("nMach = "+nMach + " nRey = " +nRey);
			logger.info("MR Table = "+ mrTable.describe());

			// One namelist name per parameter-table column (XM, RN), consumed by index in
			// getIndependentVars, so its size must equal the column count.
			List<String> nameListi = new ArrayList<String>();// list of names
															 // to use in
															 // WingDes.in
			List<String> dvl  = new ArrayList<String>(); // list of dependent
															 // variable names
			nameListi.add("$INPT1"); // XM RN mach and reynolds #
			nameListi.add("$INPT1"); // XM RN mach and reynolds #

			dvl.add("MACH");
			dvl.add("ALTITUDE");
			dvl.add("CL");
			dvl.add("CD");
			
		    VarList indpVarsL = getIndependentVars(nameListi,context,mrTable); // independent Vars
		    VarList depVarsL = getDependentVars(dvl, context,indpVarsL);// dependent Vars
			
		    // ParmetricModel(VarList,VarList)
		    ParametricModel omodel = WingDesDragPolarModel.getParametricModel(indpVarsL, depVarsL);

			// Signature arguments
			Class[] argClasses = {VarList.class,VarList.class};
			Object[] args   = {indpVarsL,depVarsL};

			// Strategy
			ParametricModel.Strategy pst = sorcer.vo.operator.par(
					operator.sig("getParametricModel",WingDesDragPolarModel.class,argClasses,args),
					sorcer.vo.operator.queue(1), 
					sorcer.vo.operator.pool(Modeling.ParType.THREAD, 30, 4.0F));
			
			// Construct ParametricContext as data
			ParametricContext mc = new ParametricContext(mrTable, pst);
			logger.info("Calling Evaluate model with table "+ machAltTable.describe());
			logger.info("mc.saveOutputTable() = "+ mc.saveOutTable());
			

			ParametricContext result = (ParametricContext) 
						omodel.evaluate(mc);
			logger.info("result Table = " + result.readOutTable());
			
			// Each output row holds, in its "CLCD Table" column, the lift/drag table produced for
			// the matching input row.
			Table qrOutTable =result.readOutTable();
			logger.info(qrOutTable.describe());
 
			RegularGridTable dragPolarTable = getDragPolarTable(qrOutTable, machAltTable,isMachJ,nMach,nRey, context,scratchDir);
			
			// Written space-delimited into the drag-polar scratch directory, separate from the
			// single-run directory.
			dpFile = new File(scratchDir,"dragPolar.txt");
			dragPolarTable.setOutDelimiter(" ");
			dragPolarTable.writeToFile(dpFile);
			
			URL dpURL = getScratchURL(dpFile);
			updateContext(context, "out/value/WINGDES/OUTPUT/DRAGPOLAR TABLE", "dnt|wingdes|tableobj|outputdragpolar", dragPolarTable);
			updateContext(context, "out/value/WINGDES/OUTPUT/DRAGPOLAR FILE", "dnt|wingdes|text|outputdragpolar", dpURL);
			
		} catch (Exception e){
			e.printStackTrace();
			logger.severe(e.toString());
			throw new RemoteException(e.toString());
		}
		
		return context;
	}

	// Counts the distinct values in the list before the first value repeats
	private Integer computeNumofMR(List<String> colList) {
		Double im1 = null;
		Double m0 = new Double(colList.get(0));
		boolean found0 = false;
		Integer um = 1;
		for(int i =0; i < colList.size(); i++){
			Double mi = new Double(colList.get(i));
			if(i>0){
				if(mi.equals(m0)){
					found0 =true;
				}
				if(!mi.equals(im1)){
					if(!found0){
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
	 * Flattens the nested CL/CD tables into one grid with one row per (result row, angle-of-attack
	 * row). The row count of the first nested table is assumed for all rows. CL is the
	 * fastest-varying index, followed by Mach or Reynolds according to isMachJ. The method also
	 * draws one Cd–Cl series per result row, saves it as a 1000x540 PNG and records its URL.
	 */
	private RegularGridTable getDragPolarTable(Table rOutTable, Table machAltTable, 
			boolean isMachJ, Integer nMach, Integer nRey, Context context,  File scratchDir) throws IOException {
		Integer nrowi = rOutTable.getRowCount();
		Integer nrowj = ((Table) rOutTable.getValue(0, "CLCD Table")).getRowCount(); 

		String colNA[] = {"CL","Mach","CD", "Reynolds#","Alpha","Altitude"};
		// Capacity is rows times CL points, e.g. 4 Mach/Reynolds rows with 20 angles give 80 grid
		// rows.
		RegularGridTable oRGT = new RegularGridTable(Arrays.asList(colNA), nrowi.intValue()*nrowj.intValue());

		Integer nCL = ((Table) rOutTable.getValue(0, "CLCD Table")).getRowCount();
		if (isMachJ) {
			oRGT.setijkInfo(nCL, "CL", nMach, "Mach", nRey, "Reynolds#");
		} else {
			oRGT.setijkInfo(nCL, "CL", nRey, "Reynolds#", nMach, "Mach");
		}

		XYSeriesCollection collection = new XYSeriesCollection();
		for(int i = 0; i < nrowi.intValue(); i++){
			Table clcdT = (Table) rOutTable.getValue(i, "CLCD Table");
			String machNum = (String) clcdT.getValue(0, "Mach #");
			String reyNum = (String) clcdT.getValue(0, "Reynolds #");
			XYSeries series1 = TableUtils.getXYSeries(clcdT, "Cd", "Cl", "M#="+machNum+",Rey#="+reyNum+"E6");
			collection.addSeries(series1);
			for(int j = 0; j < nrowj.intValue(); j++){
				List<Double> rowij = new ArrayList<Double>();
				Double clj = new Double((String) clcdT.getValue(j, "Cl"));
				Double xmj = new Double((String) clcdT.getValue(j, "Mach #"));
				Double cdj = new Double((String) clcdT.getValue(j, "Cd"));
				// Reverses the 1e6 scaling from computeDragPolar, e.g. 25.0 becomes 2.5e7.
				Double rnj = new Double((String) clcdT.getValue(j, "Reynolds #"))*1.0e6;
				Double aj = new Double((String) clcdT.getValue(j, "Alpha,deg"));
				// Assumes result row i corresponds to row i of the Mach/altitude table, since
				// altitude is not part of the nested table.
				Double alti = new Double((String) machAltTable.getValue(i, "Altitude"));
				rowij.add(clj);
				rowij.add(xmj);
				rowij.add(cdj);
				rowij.add(rnj);
				rowij.add(aj);
				rowij.add(alti);
				oRGT.addRow(rowij);
			}
		}
		logger.info(oRGT.describe());

		// Drag polar plot, one series per Mach/Reynolds pair
		JFreeChart chart = ChartFactory.createXYLineChart("CD vs CL", "CD", "CL", collection,
				PlotOrientation.VERTICAL, true, false, false);
		XYPlot plot = chart.getXYPlot();
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		// Shows point markers on every series; series indices follow the order in which they were
		// added to the collection.
		for(int i = 0; i < nrowi.intValue(); i++){
			renderer.setSeriesShapesVisible(i, true);
		}
		plot.setRenderer(renderer);
		File dppngf = new File(scratchDir,"wingDesDragPolar.png");
		URL dppURL = getScratchURL(dppngf);
		ChartUtilities.saveChartAsPNG(dppngf, chart, 1000, 540);
		updateContext(context, "out/value/WINGDES/OUTPUT/DRAGPOLAR PLOT", "dnt|wingdes|png|outputdragpolar", dppURL);

		return oRGT;		
	}

	/**
	 * Clones the task that carried this context, giving it new IDs, and prepares the clone as the
	 * evaluator of a single output variable. The filter picks the CL/CD table stored at
	 * out/value/WINGDES/OUTPUT/TABLE out of each evaluated result. The dvl list of names does not
	 * enter the returned list.
	 */
	private VarList getDependentVars(List<String> dvl, Context context, VarList indpVarsL) throws ContextException, SignatureException,
			InstantiationException, IllegalAccessException {
		Task wingDesTask = (Task)context.getExertion();
		Task wingDesTaskCP = null;
		try {
			wingDesTaskCP = (Task) ObjectCloner.cloneAnnotatedWithNewIDs(wingDesTask);
			logger.info("Task Copy" + wingDesTaskCP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Context contextCp = wingDesTaskCP.getContext();
		// Drops this run's scratch entries from the copy.
		contextCp.removePath("out/value/scratchDir");
		contextCp.removePath("out/value/scratchUrl");

		// Remove Mach Altitudes Params. They will be set by table.
		String [] maltPath = Contexts.getMarkedPaths(contextCp,"dnt|mstcgeom|text|outputmachalt");
		// With these marks gone, a clone that reaches executeWingDes takes a direct run path
		// instead of entering the drag-polar sweep again.
		for (int i = 0; i < maltPath.length; i++) {
			contextCp.removePath(maltPath[i]);
		}

		wingDesTaskCP.getControlContext().setAccessType(Strategy.Access.PUSH);
		ServiceEvaluator wingDesEvaluator = (ServiceEvaluator) wingDesTaskCP.getEvaluator();
		wingDesEvaluator.setName("DIWingDesExacte");

		// The independent var list will be appended to the evaluator !!
		wingDesEvaluator.addArgs(indpVarsL);
		
		//Create Filter Obeject .. ExertionFilter(ExertionName, dependentVarPath)
		ExertionFilter exertFilter = new ExertionFilter(wingDesTaskCP.getName(),"out/value/WINGDES/OUTPUT/TABLE");
		Filter clcdF = new Filter("CLCD TableF", exertFilter);
		
		//Set Evaluator and Filter to ... Var 
		Var clcdTableV = new Var("CLCD Table");
		clcdTableV.setEvaluator(wingDesEvaluator);
		clcdTableV.setFilter(clcdF);
		clcdTableV.setType(Variability.Type.OUTPUT);
		
	    VarList depVL = new VarList();
	    depVL.add(clcdTableV);			
		return depVL;
	}

	/**
	 * Creates one input variable per parameter-table column. Each variable writes its value into
	 * the main input file under the namelist group taken from nameListi by index, using the column
	 * name as the keyword. Its bounds are the column's minimum and maximum and its start value is
	 * their midpoint; e.g. XM values 0.8 and 0.9 give bounds [0.8,0.9] and start 0.85.
	 */
	private VarList getIndependentVars(List<String> nameListi, Context context,Table paramTable) throws ContextException {
		// Expects the first marked input value to be a URL; a different type fails the cast.
		URL mainInpURL = (URL) Contexts.getMarkedValues(context, "dnt|wingdes|text|input")[0];
		VarList vL = new VarList();
		logger.info("paramTable = " + paramTable);
		for(int i = 0; i < paramTable.getColumnCount(); i++){
			String varName = paramTable.getColumnName(i);
			BasicFileFilter.BasicPattern patterni = new BasicFileFilter.BasicPattern(varName+"P",
					BasicFileFilter.Format.KEYWORD8, "Double", nameListi.get(i),
					varName);  // Pattern constructor 
			
			BasicFileFilter fFi = new BasicFileFilter(varName+"F",mainInpURL,patterni); // Substituter construcor

			Double[] varlowup = getUpperLowerV(i, paramTable);

			Double varinit = (varlowup[1]+ varlowup[0])/2.0;
			Var<Double> varV = new Var<Double>(varName, varinit, varlowup[0], varlowup[1]);
			logger.info("\ncreating var " + varName
					+ " with value "+ varinit + 
					" and bounds = ["+ varlowup[0] + "," +varlowup[1]+
					"].");
			varV.setPersister(fFi);
			varV.setType(Variability.Type.INPUT);
			varV.addKind(Variability.Type.DESIGN);
			vL.add(varV);
		}
		return vL;
	}

	/**
	 * Runs the program in-process through the native library, writing to the input path with its
	 * extension replaced by .out, and then unloads the library. The output URL is recorded through
	 * the seven-argument updateContext, which catches and logs any failure rather than throwing
	 * it.
	 */
	private Context executeWingDesViaJNA(Context context, File mainInput, File scratchDir) throws FileNotFoundException,
			ContextException, IOException, FilterException {



		logger.info(" \n \n >>>>>>>>>>>>>> Executing WingDes via JNA: "
				+ context);
		String outFileName = null;

		if (Contexts.hasMarkedValue(context, "dnt|wingdes|text|input")) {
			logger.info("Running WingDes with Input File Name = " + mainInput.getAbsolutePath());
			 outFileName = createOutFileName(mainInput);
			logger.info("Running WingDes with Input File Name = " + mainInput.getAbsolutePath() + " Ouput File Name = " + outFileName);

			// Asks JNA to turn native memory faults into Java errors on platforms that support it.
			Native.setProtected(true);

			WingDesLibrary wingDesLib = Native.loadLibrary(
					"wingDes", WingDesLibrary.class);
			
			wingDesLib.wingDessub_(mainInput.getAbsolutePath(), new IntByReference (mainInput.getAbsolutePath().length()), outFileName, new IntByReference (outFileName.length()));
			
			logger.info("WingDes run complete");
			// Release the native library
			NativeLibrary wingDesNativeLib = NativeLibrary.getInstance("wingDes");
			// Disposing the instance unloads the library so that each call starts from fresh
			// native state.
			wingDesNativeLib.dispose();
		}

		context = updateContext(context, 
						 outFileName, 
						 null,
						 scratchDir,
						 null,
						 null,
						 null);

		logger
				.info(" \n \n >>>>>>>>>>>>>> Method executeWingDes Complete - Returning context: "
						+ context);
		return context;
	}

	/**
	 * Builds a newline-separated dump of the list and logs it at INFO.
	 */
	private void printProperties(List<?> props) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		for(Object prop: props) {
			if (prop instanceof Properties) {
				sb.append(prop.toString());
			}
			sb.append(prop.toString()+"\n");
		}
		sb.append("\n");
		logger.info(sb.toString());
	}

	/**
	 * Writes the script records to wingDesExecution.sh in the scratch directory, runs it, and
	 * sends its console output to wingDesExecutionLog.txt. A non-zero exit throws with the log
	 * URL. Otherwise the output and log URLs are recorded, and the parsed table and plot are added
	 * when the output file exists.
	 */
	private Context executeWingDesViaScript(Context context, File scratchDir, Vector<String> scriptInputRecords) throws Exception {

		logger.info(" \n \n >>>>>>>>>>>>>> Executing WingDes via script: \n"+ context);

		String scriptName = "wingDesExecution";
		File scriptFile = new File(scratchDir,scriptName+".sh");

		logger.info("OutFileName=>" + wingDesoutfileName + "<");

		File wingDesoutfile = new File(scratchDir, wingDesoutfileName);
		File wingDesoutlogfile = new File(scratchDir,scriptName+"Log.txt");
		
		int exitStatus = GenericUtil.runShellScript(scriptFile, scriptInputRecords, wingDesoutlogfile, 0, false, false, true);

		logger.info("\nfinished executing script via systemCall...exitValue = " + exitStatus);
		if (exitStatus != 0) {
			throw new RemoteException(
					"*** error: command exited with non-zero status:\n\t"
							+ "check log file at "
							+ getScratchURL(wingDesoutlogfile)+"\n\t"
							+ "scratchDir = "+scratchDir+"\n\t"
							+ "exitValue = " + exitStatus);
		}

		updateContext(context, "out/value/WINGDES/OUTPUT/OUTFILE",
				"dnt|wingdes|text|output",getScratchURL(new File(wingDesoutfile
							.getAbsolutePath())));

		updateContext(context, "out/value/WINGDES/OUTPUT/LOG",
				"dnt|wingdes|text|outputlog",getScratchURL(new File(wingDesoutlogfile
							.getAbsolutePath())));

		if (wingDesoutfile.exists()) {
			// Generate Drag Polar Table
			Table clcdTable = createClCDTable(wingDesoutfile);
			updateContext(context, "out/value/WINGDES/OUTPUT/TABLE", 
						 "dnt|wingdes|tableobj|output",
						 clcdTable);
			logger.info("outputTable = " + clcdTable.describe());

			// Generate Drag Polar PNG File
			File dppngf = new File(scratchDir,"wingDesDragPolar.png");
			TableUtils.writeXYPlotToFile(clcdTable, "Cd", "Cl", dppngf);
			URL dppURL = getScratchURL(dppngf);

			updateContext(context, "out/value/WINGDES/OUTPUT/DRAGPOLAR PLOT", "dnt|wingdes|png|outputdragpolar", dppURL);
			
			logger.info("PNG File " + dppngf);

		}

		logger
				.info(" \n \n >>>>>>>>>>>>>> Method executeWingDes Complete - Returning context: "
						+ context);

	return context;
}

	/**
	 * Scans the output text for the angle count and, after the wing-force heading, for the last
	 * Mach/Reynolds line and the coefficient header. It reads the rows after that header into a
	 * table and appends constant Mach and Reynolds columns, one value per angle.
	 */
	private Table createClCDTable(File wingDesoutfile) throws IOException {
		String WINGFORCE = "*** wing force and moment coefficients with attainable thrust and vortex lift estimates ***";
		String MACHNUMBER = "Mach Number";
		String REYNOLDSNUMBER = "Reynolds Number";
		String ALPHACNCA = "Alpha,deg      Cn       Ca       Cm         dCn      dCa        dCn      dCa        Cn       Ca       Cm       Cl       Cd       Ss";
		String NALPHA = "number of angles of attack           nalpha";
		
		// Converts line endings in place on Windows before the text is scanned.
		if (GenericUtil.isWindows()) {
			GenericUtil.dos2unix(wingDesoutfile);
		}

		logger.info("wingDesoutfile = " + wingDesoutfile.getAbsolutePath());
		InputStream iStream = new FileInputStream(wingDesoutfile);
		LineNumberReader reader = new LineNumberReader(new BufferedReader(
				new InputStreamReader(iStream)));
		String record;
		String[] machRey = null;
		Integer nalpha = 0;
		Table clcdTable = new Table();

		boolean foundWingForce = false;
		try {
			while ((record = reader.readLine()) != null) {
				record = record.trim();
			
				// May match anywhere in the file, even before the heading. The header words number
				// of angles of attack nalpha take tokens 0 to 5, so the count is token 6.
				if (record.startsWith(NALPHA)){
					String[] fields = record.split("\\s+");
					nalpha = new Integer(fields[6]);
				}

				// The Mach and header lines are looked for only after this heading has been seen;
				// earlier matches are ignored.
				if (record.equalsIgnoreCase(WINGFORCE)) {
					foundWingForce = true;
				}

				if (foundWingForce) {
					if (record.startsWith(MACHNUMBER)) {
						machRey = record.split("\\s+");
					}

					// The line after the header is skipped, then nalpha whitespace-split records
					// are read into the table.
					if (record.startsWith(ALPHACNCA)) {
						String[] colNames = record.split("\\s+");
						clcdTable.setColumnIdentifiers(colNames);
						reader.readLine(); // dummy line
						TableUtils.TableWithDelimAndNumRecords(reader, "\\s+",nalpha, clcdTable,0,13);
					}
				}

			}
		} finally {
			reader.close();
		}
		// Add Mach and Reynolds Columns
		List<String> machCol = new ArrayList<String>();
		List<String> reyCol = new ArrayList<String>();
		// Both extra columns repeat tokens 3 and 7 of the last Mach line once per angle, so they
		// line up with the nalpha data rows.
		for(int i = 0; i < nalpha; i ++){
			machCol.add(machRey[3]);
			reyCol.add(machRey[7]);
		}

		clcdTable.addColumn("Mach #", machCol);
		clcdTable.addColumn("Reynolds #", reyCol);
		return clcdTable;
	}

	/**
	 * Returns {min, max} of column i across every row, starting from row 0's value.
	 */
	private Double[] getUpperLowerV(int i, Table dvT) {
		Double fv = dvT.getValueAtAsDouble(0, i);
		Double uv = fv, lv = fv;
		for(int j = 0; j < dvT.getRowCount(); j++){
			Double cv = dvT.getValueAtAsDouble(j, i);
			if(cv < lv) lv= cv;
			if(cv > uv) uv= cv;
		}
		Double uplw [] = new Double[2];
		uplw[0] = lv;
		uplw[1] = uv;
		return uplw;
	}

	/**
	 * Splits at the last dot that has no dot or path separator after it. For example,
	 * /runs/wing.in gives /runs/wing.out, while /runs/v1.2/wing has no such dot and gives
	 * /runs/v1.2/wing.out.
	 */
	private String createOutFileName(File mainInput) {
		String inFileName = mainInput.getAbsolutePath();
		String fn[] = inFileName.split("\\.(?=[^.\\\\/]*$)",2);
		return fn[0]+".out";
	}

	/**
	 * Stores outObject under outDataType. If that type is already marked, the value goes to the
	 * first existing marked path so no second entry appears. A null object changes nothing, and
	 * context errors are logged rather than thrown.
	 */
	private Context updateContext(Context context, 
				       String outPath,
				       String outDataType,
				       Object outObject) {
		
		logger.info("Adding Data Type to Context " + outDataType);
		if (outObject != null) {
			logger.info("Adding Data Type to Context " + outDataType);

			try {
				// reuse the existing path of an already marked value
				if (Contexts.hasMarkedValue(context, outDataType)) {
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
	 * Always records the URL of outFileName as the output file, then adds outObject the same way
	 * as the four-argument overload when it is not null. Every exception is caught and logged, so
	 * callers always get the context back.
	 */
	private Context updateContext(Context context, 
					 String outFileName,
					 List<String> assignDBInfo,
					 File scratchDir,
					 String outPath,
					 String outDataType,
					 Object outObject) {
				
		try {
			Contexts.putInValue(context, "out/value/WINGDES/OUTPUT/OUTFILE",
		                  getScratchURL(new File(outFileName)),
		                  "dnt|wingdes|text|output");
			
			if (outObject != null) {
				logger.info("Adding Data Type to Context " + outDataType);
				
				if (Contexts.hasMarkedValue(context, outDataType)) {
					outPath = Contexts.getMarkedPaths(context, outDataType)[0];
				}

				Contexts.putInValue(context, outPath, outObject, outDataType);
			}
			
		} catch (Exception e) {
			logger.warning(e.toString());
			e.printStackTrace();
		}
		return context;
	}
	
	
	/**
	 * Copies each input into localDir under the last segment of its URL path; for example,
	 * /data/wing.in becomes localDir/wing.in. Context nodes holding a URL, URLs and URL strings
	 * are handled, and each other entry leaves null in the result. Entries whose last segment is
	 * "null", compared case-insensitively, are also left null. Inputs sharing a file name
	 * overwrite each other.
	 */
	private File[] makeInputLocal(Object [] inputArray, File localDir) throws IOException, ContextNodeException {
		File [] files = new File[inputArray.length];

		String baseName = null;

		for (int i=0; i<inputArray.length; i++) {
		      if (inputArray[i] instanceof ContextNode) {
		  		Object cnData = ((ContextNode)inputArray[i]).getData();
		  		if (cnData instanceof URL) {
		  			logger.info("cnData instanceof URL = "+cnData);
    				baseName = ((URL)cnData).getFile();
		  			String [] fn = baseName.split("/");
		  			File localFile = new File(localDir+File.separator+fn[fn.length-1]);
		  			logger.info("localFile baseName =  " + fn[fn.length-1]);
		  			if(!(fn[fn.length-1].equalsIgnoreCase("null"))){
		  				((ContextNode)inputArray[i]).download(localFile);
		  				files[i] = localFile;
		  			}
		  		}
		      }
		      if (inputArray[i] instanceof URL) {
				baseName = ((URL)inputArray[i]).getFile();
				String [] fn = baseName.split("/");
				File localFile = new File(localDir+File.separator+fn[fn.length-1]);
				logger.info("localFile baseName =  " + fn[fn.length-1]);
				if(!(fn[fn.length-1].equalsIgnoreCase("null"))) {
					GenericUtil.download((URL)inputArray[i], localFile);
					files[i] = localFile;
				}
				
		      }
		      if (inputArray[i] instanceof String) {
		    	  // A malformed string raises MalformedURLException, which is an IOException and
		    	  // propagates to the caller.
		    	  URL furl = new URL((String)inputArray[i]);
		    	  baseName = furl.getFile();
		    	  String [] fn = baseName.split("/");
		  			File localFile = new File(localDir+File.separator+fn[fn.length-1]);
		  			logger.info("localFile baseName =  " + fn[fn.length-1]);
		  			if(!(fn[fn.length-1].equalsIgnoreCase("null"))) {
		  				GenericUtil.download(furl, localFile);
		  				files[i] = localFile;
		  			}
		  		
		      }
		}
		return files;
	}

	/**
	 * Opens the URL with input and output enabled and caching disabled, and returns its input
	 * stream.
	 */
	public InputStream openStream(URL myURL) throws IOException,
			MalformedURLException, ContextNodeException {
		URLConnection myConnect = myURL.openConnection();
		myConnect.setDoInput(true);
		myConnect.setDoOutput(true);
		myConnect.setUseCaches(false);
		return myConnect.getInputStream();
	}
	
	/**
	 * Accepts every task.
	 */
	public boolean isValidTask() throws RemoteException, ExertionException {
		return true;
	}
	
	/**
	 * Separator line that brackets the logged input context.
	 */
	private String stdOutSep() {
		return "========================================================================";
	}

	public static void main(String[] args) throws Exception {
	}

}
