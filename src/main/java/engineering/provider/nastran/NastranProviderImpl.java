/*
 * Runs MSC Nastran for a service request and publishes its results. executeNastran copies the
 * files marked in the context into a per-request scratch directory. When punch files are supplied,
 * it points INCLUDE records at them. It then writes a bash script that changes into that directory
 * and runs the configured command, submitting it through Slurm or running it directly. A direct
 * run is repeated while the Nastran log reports a license-queue timeout, and updateContext then
 * parses the .f06 into result URLs and objects. applyBoundaryCondition takes a boundary-condition
 * object from the context, or makes one through BoundaryConditionDelegate, and writes a copy of
 * the domain with its Nastran commands inserted after each BEGIN record.
 */
package engineering.provider.nastran;

import com.sun.jini.start.LifeCycle;

import engineering.core.EngineeringDataFormats;
import engineering.core.boundarycondition.BoundaryCondition;
import engineering.provider.boundarycondition.BoundaryConditionDelegate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.provider.ProviderDelegate;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.service.EvaluationException;
import sorcer.service.ExertionException;
import sorcer.service.ServiceException;
import sorcer.util.GenericUtil;
import sorcer.vfe.FilterException;

public class NastranProviderImpl extends ServiceProvider implements
		NastranRemoteInterface, NastranBoundaryConditionRemote,
		SorcerConstants, EngineeringDataFormats {

	private static Logger logger = Logger.getLogger(NastranProviderImpl.class
			.getName());

	ProviderDelegate delegate;

	/**
	 * Passes the start arguments and life-cycle handle unchanged to ServiceProvider.
	 */
	public NastranProviderImpl(String[] args, LifeCycle lifeCycle)
			throws Exception {
		super(args, lifeCycle);
	}

	public NastranProviderImpl() throws RemoteException {
		super();
	}

	public NastranProviderImpl(String propFile) throws Exception {
		super(propFile);
	}

	public void init(ProviderDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * executeNastran - runs MSC Nastran on the input files marked in the
	 * context and puts the results into the context.
	 */
	public sorcer.service.Context executeNastran(sorcer.service.Context context) throws RemoteException {

		// Taken once so each exit path can report the elapsed whole seconds to doTimeKeeping.
		long startTime = System.currentTimeMillis();

		// Calling with null yields an id for this request; each return below calls doThreadMonitor
		// again with that id, so new exit paths must do the same.
		String serviceIdString = doThreadMonitor(null);
		logger.info("Nastran Input Context = " + context);

		// get scratch directory to associate this request with.
		File scratchDir = getScratchDir(context, "nastran_" + serviceIdString
				+ "_");
		logger.info("scratchDir = " + scratchDir);
		// Stays null if the scratch directory cannot be turned into a URL; it is only used in
		// error messages.
		URL scratchUrl = null;
		try {
			scratchUrl = getScratchURL(scratchDir);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		ContextNode inputFileNode = null;

		Vector<String> shCmd = new Vector<String>();
		shCmd.addElement("bash");

		File mainInput = null;
		List<File> bdfInput = null;

		List<File> pchInput = null;

		// copy all inputFiles and linFiles to local directory.
		try {
			// If both main-text and trim inputs are marked, the trim input is assigned second and
			// becomes the main input; only element 0 of each download is kept.
			if (Contexts.hasMarkedValue(context, mainTxtInputDT))
				mainInput = makeInputLocal(Contexts.getMarkedValues(context,
						mainTxtInputDT), scratchDir)[0];
			if (Contexts.hasMarkedValue(context, nastranTrimInputDT))
				mainInput = makeInputLocal(Contexts.getMarkedValues(context,
						nastranTrimInputDT), scratchDir)[0];
			// Every bdf file is kept, because its name must be recognised when INCLUDE records are
			// rewritten.
			if (Contexts.hasMarkedValue(context, txtInputDT) ) // bdf Input file(s) -- bdf:*.bfd
				bdfInput = Arrays.asList(makeInputLocal(Contexts
						.getMarkedValues(context, txtInputDT), scratchDir));
			// Punch files from an earlier run; their names replace INCLUDE records that name
			// neither a bdf nor a pch file.
			if ( Contexts.hasMarkedValue(context, txtpchOutputDT)) //.pch input from previous run
				pchInput = Arrays.asList(makeInputLocal(Contexts
						.getMarkedValues(context, txtpchOutputDT), scratchDir));
			// These files are only copied into scratchDir; the returned array is discarded, so
			// they take no part in the INCLUDE rewriting below.
			if ( Contexts.hasMarkedValue(context, "dnt|engineering|text|force.bdf")) {
				logger.info("makeing dnt|engineering|text|force.bdf type local");
				makeInputLocal(
					Contexts.getMarkedValues(context, "dnt|engineering|text|force.bdf"),
					scratchDir);
			}
			
			
			// INCLUDE rewriting happens only when at least one punch file was made local.
			if ( pchInput != null ) {
				for ( int i =0; i < pchInput.size() ; i++ ) {
					logger.info("pchInput[i] = " + pchInput.get(i));
				}
				if ( pchInput.size() > 0) {
					// Plain file names are collected because INCLUDE records are compared and
					// rewritten by name, not by full path.
					List<String> pchL = new ArrayList<String>();
					for ( int i = 0; i < pchInput.size(); i++) {
						if ( pchInput.get(i) != null) {
							logger.info("pchInput[i] = " + pchInput.get(i).getName());
							pchL.add( pchInput.get(i).getName());
						}
					}
					List<String> bdfL = new ArrayList<String>();
					if ( bdfInput != null) {
						for ( int i = 0; i < bdfInput.size(); i++) {
							bdfL.add( bdfInput.get(i).getName());
						}
					}
					// pchL is consumed by the rewrite, so each punch name is used for at most one
					// INCLUDE record across all files.
					updateIncludes(mainInput, bdfInput, bdfL, pchL);
				}
			}
		}
		// if downloading of input files goes awry, return exception in context.

		catch (Exception e) {

			// A download failure is reported inside the returned context instead of being thrown,
			// after the monitor and time keeping are closed.
			ServiceException se = new ServiceException(
					"*** error: NastranRMK provider "
							+ "caught exception while downloading urls from context; "
							+ "exception = " + e.toString() + "\n\t"
							+ "scratchDir = " + scratchDir + "\n\t"
							+ "scratchUrl = " + scratchUrl, e,
					"NastranRMK Provider", "executeNastran");

			doThreadMonitor(serviceIdString);
			doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);

			logger.severe(e.toString());
			System.out.println(e.toString());

			e.printStackTrace();
			context.reportException(se);

			return context;
		}
		logger.info("Running MSC Nastran Script");
		// The script is written to scratchDir/MscExecution, and its output goes to log.txt in the
		// same directory.
		String scriptName = "MscExecution";
		Vector<String> scriptInputRecords = new Vector<String>();
		scriptInputRecords.addElement("#");
		
		// The command comes from the provider properties, and the main input path is appended as
		// its single argument.
		String cmd = getProperty("provider.nastran.execommand"); // grab the command to run from props file
		logger.info("msc Exe command = " + cmd);
		scriptInputRecords.addElement("#");
		// Paths are quoted so that a scratch or input path containing spaces or quotes stays one
		// shell word.
		scriptInputRecords.addElement("cd " + shellQuote(scratchDir.toString()));
		scriptInputRecords.addElement(cmd + " " + shellQuote(mainInput.toString()));	//add the exe command to the shell script.
		
		try {

			// The property defaults to systemCall; only the value slurm, in any case, submits
			// through Slurm, and that branch has no exit-value check and no license retry.
			if ( getProperty("provider.nastran.executevia", "systemCall").equalsIgnoreCase("slurm")) {
				GenericUtil.runShellScriptViaSlurm("nastran",
						new File(scratchDir, scriptName), scriptInputRecords,
						new File(scratchDir, "log.txt"), 0);
			}else {
				boolean notGotLiscense = true;
				// Each pass runs the script and fails fast on a non-zero exit; otherwise the
				// Nastran log decides whether to run again.
				while ( notGotLiscense) {
					// now attempt a system call to run the script.
					int exitValue = GenericUtil.runShellScript(new File(
							scratchDir, scriptName), scriptInputRecords,
							new File(scratchDir, "log.txt"), 0, false, false, true);

					if (exitValue != 0) {
						ServiceException se = new ServiceException(
								"*** error: NastranRMK provider caught exception; "
										+ "exit value from system call is non-zero;\n\t"
										+ "exitValue = " + exitValue + "\n\t"
										+ "scratchDir = " + scratchDir + "\n\t"
										+ "scratchUrl = " + scratchUrl, null,
								"NastranRMK Provider", "executeNastran");

						doThreadMonitor(serviceIdString);
						doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);

						logger.severe(se.toString());
						System.out.println(se.toString());
						context.reportException(se);

						return context;
					}
					// Becomes true only when the log shows the license queue expired, so a log
					// that is missing or unreadable ends the loop.
					notGotLiscense = checkRunForResults(mainInput, scratchDir);	//rerun while no Nastran license was available.
				}
				

			}
			logger.info("Script Complete");
		}
		// catch exception if system call fails
		catch (Exception e) {

			// Any exception from running the script is reported in the context in the same way as
			// a download failure.
			ServiceException se = new ServiceException(
					"*** error: NastranRMK provider "
							+ "caught exception during system call = "
							+ e.toString() + "\n\t" + "scratchDir = "
							+ scratchDir + "\n\t" + "scratchUrl = "
							+ scratchUrl, e, "NastranRMK Provider",
					"executeNastran");

			doThreadMonitor(serviceIdString);
			doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);

			logger.severe(e.toString());
			System.out.println(e.toString());

			e.printStackTrace();
			context.reportException(se);

			return context;
		}

		// updateContext writes into the same context object, so its return value is not needed
		// here.
		updateContext(mainInput, context, scratchDir, serviceIdString);

		doThreadMonitor(serviceIdString);
		doTimeKeeping((System.currentTimeMillis() - startTime) / 1000);

		return context;
	}

	/**
	 * Quotes a value for safe use as a single shell word.
	 */
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
		// rejoins it; for example, it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Looks for the line "Queing period expired before licenses became available" in the Nastran
	 * log and returns true if it is found. The log name is the main input's canonical path with
	 * its last extension replaced, so /scratch/job.dat gives /scratch/job.log. Any exception
	 * returns false.
	 */
	private boolean checkRunForResults(File mainInput, File scratchDir) {
		String f06FileName = null;
		try {
			String mName = mainInput.getCanonicalPath();
			// Splits only at the last dot that has no further dot, slash or backslash after it;
			// with no extension, fn[0] is the whole path.
			String[] fn = mName.split("\\.(?=[^.\\\\/]*$)", 2);
			f06FileName = fn[0] + ".f06";

			logger.info("f06FileName : " + f06FileName);

			String nastLogFileName = fn[0] + ".log";

			File nastLogFile = new File(nastLogFileName);

			InputStream iStream = new FileInputStream(nastLogFile);
			String record;
			LineNumberReader reader = new LineNumberReader(
					new BufferedReader(new InputStreamReader(iStream)));
			while ( (record = reader.readLine() ) != null) {
				if ( record.trim().contains("Queing period expired before licenses became available")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private sorcer.service.Context updateContext(File mainInput, sorcer.service.Context context, File scratchDir, String serviceIdString) throws RemoteException {
		// now process the results creating the outputs
		boolean testmode = new Boolean(getProperty("provider.testmode")).booleanValue();
		String f06FileName = null;
		try {
			if (testmode) {
				logger.info("in testmode; constructing nastran output object...");
				// In test mode only a NastranOutput is built, and no outputs are added to the
				// context.
				new NastranOutput();
			}
			else {
				String mName = mainInput.getCanonicalPath();
				// The same last-extension split as in checkRunForResults turns job.dat into
				// job.f06.
				String[] fn = mName.split("\\.(?=[^.\\\\/]*$)", 2);
				f06FileName = fn[0] + ".f06";

				logger.info("f06FileName : " + f06FileName);

								
				File f06File = new File(f06FileName);
				
				// Waits for the .f06 to exist and be readable before parsing, since the file may
				// appear after the script returns.
				GenericUtil.waitForFileToExistAndBeReadable(f06File,
						20000, 500);
				
				NastranOutput f06Output = new NastranOutput(new File(f06FileName),
						scratchDir);
				logger.info("f06Output.trimResults = " + f06Output.trimResults);
				
				List<URL> vgurls = f06Output.getVGpngURL();
				List<URL> vOmegaurls = f06Output.getVOmegapngURL();
				List<URL> rootLocusurls = f06Output.getRootLocuspngURL();
				
				// Subcases are numbered from 0 by their position in the VG list, and the V-omega
				// and root-locus lists are read at the same index, so they need at least as many
				// entries.
				for ( int i=0; i < vgurls.size(); i++) {
					Contexts.putOutValue(context, 	"out/value/NASTRAN/OUTPUT/SUBCASE_" + i + "/" + "VG-DIAGRAM_PNG", 			vgurls.get(i),	pngVGoutputDT);
					Contexts.putOutValue(context, 	"out/value/NASTRAN/OUTPUT/SUBCASE_" + i + "/" + "V-OMEGA-DIAGRAM_PNG", 		vOmegaurls.get(i),	pngVOmegaoutputDT);
					Contexts.putOutValue(context, 	"out/value/NASTRAN/OUTPUT/SUBCASE_" + i + "/" + "ROOT LOCUS-DIAGRAM_PNG", 	rootLocusurls.get(i),	pngRootLocusoutputDT);
				}
				
				// The parsed f06 object and the URL of the raw .f06 are both stored under
				// out/value/NASTRAN/OUTPUT.
				Contexts.putInValue(context, "out/value/NASTRAN/OUTPUT/F06_OBJECT", f06Output, objf06OutputDT);
				Contexts.putInValue(context, "out/value/NASTRAN/OUTPUT/F06_FILE", getScratchURL(new File(f06FileName)), txtf06OutputDT);
				
				//Get PCH file if it exists
				String pchFileName = fn[0] + ".pch";
				File pchFile = new File(pchFileName);
				if ( pchFile.exists()) {

					// If the context already has the punched-properties path, the new punch URL
					// replaces the value there; otherwise it goes under NASTRAN/OUTPUT/PCH_FILE.
					if (context.containsPath("out/value/PUNCHED/PROPERTIES/BDF")) {
						Contexts.putInValue(context, "out/value/PUNCHED/PROPERTIES/BDF", getScratchURL(pchFile), txtpchOutputDT);
					}else {
						Contexts.putInValue(context, "out/value/NASTRAN/OUTPUT/PCH_FILE", getScratchURL(pchFile), txtpchOutputDT);
					}
				}
				
				
				// For each of the extensions amgh, smgh and mgh, only the first matching file in
				// the scratch directory is published.
				File[] fileList = GenericUtil.getFilesWithExtension(scratchDir, "amgh");
				if ( fileList.length > 0) {
					Contexts.putInValue(context, "out/value/PUNCHED/AntiSYM_MGG/TEXT", getScratchURL(fileList[0]), txtpchOutputDT);
				}
				
				fileList = GenericUtil.getFilesWithExtension(scratchDir, "smgh");
				if ( fileList.length > 0) {
					Contexts.putInValue(context, "out/value/PUNCHED/SYM_MGG/TEXT", getScratchURL(fileList[0]), txtpchOutputDT);
				}
				fileList = GenericUtil.getFilesWithExtension(scratchDir, "mgh");
				if ( fileList.length > 0) {
					Contexts.putInValue(context, "out/value/PUNCHED/MGG/TEXT", getScratchURL(fileList[0]), txtpchOutputDT);
				}
					
			}
		}
		// catch exception if results file cannot be found or results cannot be
		// analyzed
		catch (Exception e) {

			// Parse or lookup failures are recorded in the context, and the context is still
			// returned.
			logger.severe(e.toString());
			System.out.println(e.toString());

			e.printStackTrace();
			context.reportException(e.toString(), e);

		}
		logger.info("Final Context returned: " + context);
		return context;
	}

	/**
	 * applyBoundaryCondition - writes the domain with the BC commands inserted
	 * after the BEGIN record to domainWBC.blk in the scratch directory.
	 */
	public sorcer.service.Context applyBoundaryCondition(sorcer.service.Context context)
			throws RemoteException {
		// ScratchDir is used to store domain
		File scratchDir = null;
		ContextNode bcNode = null;
		ContextNode domainNode = null;

		BoundaryCondition bcObject = null;
		sorcer.service.Context bcContext = null;

		String[] bCCommands = null;

		// Uses getScratchDir without arguments, so the output file is not tied to a request id as
		// it is in executeNastran.
		logger.info("In applyBoundaryCondition contexts = " + context);

		// get scratch directory to associate this request with.
		scratchDir = getScratchDir();
		logger.info("ScratchDir = " + scratchDir);

		logger.info("Checking of BCObject Present ");
		// With no BCObject in the context, one is generated first; the BC object and the domain
		// check then come from that generated context.
		if (context.get("in/value/BCObject") == null) {
			logger.info("Calling generateBoundaryCondition");
			bcContext = generateBoundaryCondition(context);
			logger.info("bcContext = " + bcContext);

		} else {
			bcContext = context;
		}

		try {

			// get bc object pointer from context
			logger.info("Getting BCObject ");
			if (bcContext.get("in/value/BCObject") != null) {
				logger.info("Found BC Object in Context");
				bcNode = (ContextNode) bcContext.get("in/value/BCObject");
				bcObject = (BoundaryCondition) bcNode.getData();
				// Only the command lines for the Nastran application are taken from the boundary
				// condition.
				bCCommands = bcObject.getCommandsForApp("Nastran");
				for (int i = 0; i < bCCommands.length; i++) {
					logger.info("bCCommands = " + bCCommands[i]);
				}
			}

			if (bcContext.get("in/value/DISCRETE/DOMAIN") != null) {
				File outFile;
				// Any earlier domainWBC.blk in the scratch directory is overwritten.
				outFile = new File(scratchDir, "domainWBC.blk");				
				PrintWriter outF = new PrintWriter(new FileWriter(outFile));
				
				logger.info("Getting the domain");

				// The domain stream is read from the original context, even when the BC object
				// came from the generated one.
				domainNode = (ContextNode) context
						.get("in/value/DISCRETE/DOMAIN");
				logger.info("Domain Context Node = " + domainNode);

				// build a reader
				String record;
				LineNumberReader reader = new LineNumberReader(
						new BufferedReader(new InputStreamReader(domainNode
								.openStream())));
				while ((record = reader.readLine()) != null) {
					// The first field is split on spaces or commas and uppercased, so a record
					// such as BEGIN BULK or BEGIN,BULK is copied and then followed by every BC
					// command.
					StringTokenizer field = new StringTokenizer(record, " ,");
					String ffield1 = field.hasMoreTokens() ? field.nextToken().trim().toUpperCase() : "";
					if (ffield1.equalsIgnoreCase("BEGIN")) {
						logger.info("Found Begin Bulk - dumping bc commands ");
						outF.println(record);

						for (int i = 0; i < bCCommands.length; i++) {
							outF.println(bCCommands[i]);
						}
					} else {
						// Any record whose first field is not BEGIN, including blank lines, is
						// copied unchanged.
						logger.info("Begin Bulk NOT Found - dumping record as is ");
						outF.println(record);
					}
				}
				outF.flush();
				outF.close();
			}
		} catch (ContextNodeException eC) {
			eC.printStackTrace();
			throw new RemoteException("Nastran:applyBoundaryCondition:", eC);
		} catch (java.net.MalformedURLException eMURL) {
			eMURL.printStackTrace();
			throw new RemoteException("Nastran:applyBoundaryCondition:", eMURL);
		} catch (java.lang.ClassNotFoundException eCNF) {
			eCNF.printStackTrace();
			throw new RemoteException("Nastran:applyBoundaryCondition:", eCNF);
		} catch (java.lang.NoSuchMethodException eNSM) {
			eNSM.printStackTrace();
			throw new RemoteException("Nastran:applyBoundaryCondition:", eNSM);
		} catch (java.lang.InstantiationException eI) {
			eI.printStackTrace();
			throw new RemoteException("Nastran:applyBoundaryCondition:", eI);
		} catch (java.lang.IllegalAccessException eIA) {
			eIA.printStackTrace();
			throw new RemoteException("Nastran:applyBoundaryCondition:", eIA);
		} catch (java.lang.reflect.InvocationTargetException eIT) {
			eIT.printStackTrace();
			throw new RemoteException("Nastran:applyBoundaryCondition:", eIT);
		} catch (IOException eIO) {
			eIO.printStackTrace();
			throw new RemoteException("Nastran:applyBoundaryCondition:", eIO);
		}
		logger.info("Final Output Context = " + context);
		return context;
	}

	/**
	 * generateBoundaryCondition - create a boundary condition object and put it
	 * into the in of the context.
	 */
	public sorcer.service.Context generateBoundaryCondition(sorcer.service.Context context)
			throws RemoteException {
		logger.info("In generateBoundaryCondition");

		try {
			// create delegate instance and allow it to handle this BC context.
			BoundaryConditionDelegate bcDelegate = new BoundaryConditionDelegate();
			// The delegate builds the boundary condition from this context; an EvaluationException
			// is printed and null is returned.
			return bcDelegate.generateBoundaryCondition(context);
		} catch (EvaluationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * getSetOutPaths This method returns , the supposed out paths of the A
	 * Specific implementation . This is used as a default implementation , in
	 * case the out paths cannot be determine"before hand".
	 */
	public String[] getSetOutPaths(sorcer.service.Context fC) throws RemoteException {
		// The context's out paths are only logged, so the list stays empty. A ContextNode named
		// NastranBCOutput is stored at Out/Value, and the result is the single path Out/Value.
		Enumeration outPaths;
		String fT;
		Vector vOutPathsofFT = new Vector();
		try {
			// Get all possible paths
			outPaths = ((ServiceContext) fC).outPaths();
			// Log the out paths
			while (outPaths.hasMoreElements()) {
				logger.info("Outpath i = " + outPaths.nextElement());
				fT = "ft|";
				logger.info("Outpath fT = " + fT);

			}
			if (vOutPathsofFT.size() == 0) { // No out paths specified . make a
												// placeholder .
				ContextNode fN = new ContextNode("NastranBCOutput", " ");
				fC.putOutValue("Out/Value", fN);
				vOutPathsofFT.addElement("Out/Value");
			}
		} catch (ContextException eC) {
			eC.printStackTrace();
			throw new RemoteException("Nastran:getSetOutPaths:", eC);
		}
		vOutPathsofFT.trimToSize();
		String[] aOutPathsofFT = new String[vOutPathsofFT.size()];
		vOutPathsofFT.copyInto(aOutPathsofFT);
		return aOutPathsofFT;
	}

	/**
	 * isValidTask Always reports the task as valid.
	 */
	public boolean isValidTask() throws RemoteException, ExertionException {
		return true;

	}

	// make input files (inputArray) local, fetches inputs and stores them in
	// localDir directory. Returns array of Files if successful else exception
	// will be thrown.
	private File[] makeInputLocal(Object[] inputArray, File localDir)
			throws IOException, ContextNodeException {
		File localFile;
		File[] files = new File[inputArray.length];
		String[] fn;
		String baseName = null;
		List<File> arrayFiles = new ArrayList<File>();

		for (int i = 0; i < inputArray.length; i++) {
			logger.info("making local input i of type "
					+ inputArray[i].getClass().getName());
			if (inputArray[i] instanceof ContextNode) {
				Object cnData = ((ContextNode) inputArray[i]).getData();
				if (cnData instanceof URL) {
					logger.info("cnData instanceof URL = " + cnData);
					baseName = ((URL) cnData).getFile();
					fn = baseName.split("/");
					localFile = new File(localDir + File.separator
							+ fn[fn.length - 1]);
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
				localFile = new File(localDir + File.separator
						+ fn[fn.length - 1]);
				logger.info("localFile baseName =  " + fn[fn.length - 1]);
				if (!fn[fn.length - 1].equalsIgnoreCase("null")) {
					download(localFile, (URL) inputArray[i]);
					files[i] = localFile;
				}
			}
			if (inputArray[i] instanceof String
					&& ((String) inputArray[i])
							.equalsIgnoreCase(":Empty") == false) {
				URL furl = new URL((String) inputArray[i]);
				baseName = furl.getFile();
				fn = baseName.split("/");
				localFile = new File(localDir + File.separator
						+ fn[fn.length - 1]);
				logger.info("localFile baseName =  " + fn[fn.length - 1]);
				if (!fn[fn.length - 1].equalsIgnoreCase("null")) {
					download(localFile, furl);
					files[i] = localFile;
				}
			}
			if (inputArray[i] instanceof URL[]) {
				logger.info("making file local matched URL[] type");
				arrayFiles.addAll(Arrays.asList(makeInputLocal((URL[]) inputArray[i], localDir)));
			}
		}

		List<File> fl = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			fl.add(files[i]);
		}
		// Stepping i back after a removal re-checks the element that shifted into that slot, so
		// runs of nulls are all removed.
		for (int i = 0; i < fl.size(); i++) {
			if (fl.get(i) == null) {
				fl.remove(i);
				i--;
			}
		}
		// Files from URL[] entries come after the single entries, so index 0 belongs to a single
		// input when one is present.
		fl.addAll(arrayFiles);
		return fl.toArray(new File[fl.size()]);

	}

	// downloads myURL to outFile.
	public void download(File outFile, URL myURL) throws IOException,
			ContextNodeException {

		// Copies the stream in 4096-byte chunks until read returns -1; an existing outFile is
		// overwritten.
		InputStream inStream;
		FileOutputStream outStream;

		inStream = openStream(myURL);
		outStream = new FileOutputStream(outFile);
		byte[] buffer = new byte[4096];
		int bytesRead;

		while ((bytesRead = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, bytesRead);
		}

		outStream.close();
		inStream.close();
	}

	// open the stream to read from defined by myURL.
	public InputStream openStream(URL myURL) throws IOException,
			MalformedURLException, ContextNodeException {

		// Caching is turned off so each call fetches the current content rather than a cached
		// copy.
		URLConnection myConnect = myURL.openConnection();

		myConnect.setDoInput(true);
		myConnect.setDoOutput(true);
		myConnect.setUseCaches(false);

		return myConnect.getInputStream();

	}

	
	/**
	 * Rewrites the main input first and then each bdf file, in list order. All files share the one
	 * punch-name list, so punch names are assigned in order across files. A file is written back
	 * only when getContentsViaInputStream returns lines.
	 */
	private void updateIncludes(File mainInput, List<File> bdfFileList, List<String> bdfFnL,List<String> pchFileList) throws IOException, FilterException {
		logger.info("bdfInput = " + bdfFileList);
		logger.info("pchFiles 0 = " + pchFileList);
		
		File[] inFiles = null;
		if (bdfFileList != null) {
			inFiles = new File[bdfFileList.size() + 1];
		} else {
			inFiles = new File[1];
		}
		inFiles[0] = mainInput;
		if (bdfFileList != null) {
			for (int i = 1; i <= bdfFileList.size(); i++) {
				inFiles[i] = bdfFileList.get(i - 1);
			}
		}

		
		for (int i = 0; i < inFiles.length; i++) {
			List<String> fileLines = getContentsViaInputStream(inFiles[i], pchFileList, bdfFileList, bdfFnL);
			if ( fileLines != null) {
				writeListToFile(inFiles[i], fileLines);
			}
		}
		
	}
	
	/*
	 * Reads file and replaces INCLUDE records that name neither a bdf nor a
	 * pch file with the next pch file name. Returns null if nothing changed.
	 */
	public List getContentsViaInputStream( File file, List<String> pchFileList, List<File> bdfFileList, List<String> bdfFnL) throws IOException, FilterException {
		// An INCLUDE record is found by a case-insensitive prefix on the untrimmed line, and its
		// file name is the text after the first single quote. The record is rewritten only if that
		// name is not a known bdf name or a listed punch name, and only while punch names remain.
		// The new record is the text before the first quote, then a space, then the first
		// remaining punch name, which is removed from the list.
		List<String> fileLines = new ArrayList();
		
		boolean writeFile = false;
		
		if (file != null) {

			BufferedReader bR = new BufferedReader(new FileReader(file));
			boolean eof = false;
			while (!eof) {
				String line = bR.readLine();
				if (line == null) {
					eof = true;
					continue;
				}
				String lineOrig = new String(line);

				if (line.toUpperCase().startsWith("INCLUDE"))
				{
					String[] includeRecord = lineOrig.trim().split("'");
					
					logger.info ("INCLUDE Record = " + lineOrig );
					logger.info ("INCLUDE Record[1] = " + includeRecord[1] );
					if (bdfFileList != null) {
						if ( (! bdfFnL.contains(includeRecord[1] )) &&  (pchFileList.size() > 0)) {
							if ( ! pchFileList.contains(includeRecord[1]) ) {
								line = includeRecord[0] + " " + pchFileList.get(0);
								pchFileList.remove(0);
								logger.info("replacing include record = >" + lineOrig + "< with >" + line + "<");
								writeFile = true;
							}
						}
					}else {
						if ( pchFileList.size() > 0) {
							if ( ! pchFileList.contains(includeRecord[1]) ) {
								line = includeRecord[0] + " " + pchFileList.get(0);
								pchFileList.remove(0);
								logger.info("replacing include record = >" + lineOrig + "< with >" + line + "<");
								writeFile = true;
							}
						}
					}
				}
				fileLines.add(line);
			}
			bR.close();
		}
		
		// Null tells the caller that nothing was replaced, so the file is left as it was.
		if ( writeFile == false) {
			return null;
		}
		return fileLines;

	}
	
	// Write the lines in fC to dataFile.
	private void writeListToFile(File dataFile, List fC) throws IOException {
		// Overwrites dataFile with one list entry per line, each followed by the platform line
		// separator.
		FileWriter out = new FileWriter(dataFile);
		BufferedWriter bwOut = new BufferedWriter(out);
		int i; // RowCounter
		String pclLine;

		for (i = 0; i < fC.size(); i++) {
			pclLine = (String) fC.get(i);
			bwOut.write(pclLine, 0, pclLine.length());
			bwOut.newLine();
		}
		bwOut.flush();
		out.flush();
		bwOut.close();
		out.close();
	}
}
