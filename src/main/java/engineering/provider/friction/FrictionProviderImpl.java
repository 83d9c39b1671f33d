/*
 * Runs the friction analysis as a SORCER service. It copies the input files named in the request
 * context into a per-request scratch directory, runs the executable either through a native
 * library call or through a generated shell script, and writes output URLs and parsed tables back
 * into the same context. Each constructor resolves the executable and environment-script paths
 * into static fields shared by all instances, so every run uses the most recently checked
 * configuration. Outputs are placed by the updateContext helpers, which prefer any path already
 * marked with the output data type.
 */
package engineering.provider.friction;

import com.sun.jini.start.LifeCycle;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.IntByReference;

import engineering.provider.flops.FlopsProviderImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.provider.ProviderDelegate;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.Context;
import sorcer.service.ContextException;
import sorcer.service.ExertionException;
import sorcer.util.GenericUtil;
import sorcer.vfe.FilterException;
import sorcer.vfe.util.RegularGridTable;
import sorcer.vfe.util.Table;

public class FrictionProviderImpl extends ServiceProvider implements FrictionRemoteInterface, SorcerConstants {
	

	private static Logger logger = Logger.getLogger(FrictionProviderImpl.class.getName());


	// =============================================================
	// Constructors
    // =============================================================

    /**
     * Constructor.
     * 
     * @param  args  string arguments used to initialize this provider
     * @param  lifeCycle  notification for lifecycle activities
     * @throws Exception  if there is a problem loading the properties or
     *                    binding to RMI registry
     */
    public FrictionProviderImpl(String[] args,
			 LifeCycle lifeCycle) throws Exception {
        super(args, lifeCycle);
        // Resolves and verifies the platform executable during construction; an unsupported
        // platform, or a Windows host without CYGWIN_HOME, exits the JVM.
        providerInitCheck();
    }

    public FrictionProviderImpl(String propFile) throws Exception {
        super(propFile);
        providerInitCheck();
    }
	// =============================================
	// Logger
	// =============================================
    private void doLog(String msg) {
        logger.info(this.getClass().getName() + ": \n" + msg + "\n");
    }

	// =============================================
	// Other Initialization
	// =============================================
    // override the init() method to supply your own provider delegate
    public void init(ProviderDelegate delegate) {
        // Replaces the superclass delegate with the supplied one and does no further setup.
        this.delegate = delegate;
    }

    public FrictionProviderImpl() throws Exception {
        providerInitCheck();
    }


    /**
     * Static, so these paths are shared by every instance and overwritten by each constructor's
     * check.
     */
    static private String frictionFortranExec;
    /**
     * Set only on macOS; when it is non-null, the generated script sources it before running the
     * executable.
     */
    static private String frictionFortranEnv = null;

    
    /**
     * Picks the executable property by operating system: linux64, mac64 (plus an environment
     * script), win32 or win64. On Windows it converts backslashes to forward slashes for use in
     * the shell script. Windows also requires CYGWIN_HOME and exits the JVM when reading it
     * throws.
     */
    private void providerInitCheck() throws IOException {
        doLog("executing providerInitCheck() in friction provider...");
        if (GenericUtil.isLinux()) {
            doLog("detected linux operating system, using linux execs...");
			frictionFortranExec = getProperty("provider.exec.friction.linux64").trim();

        } else if (GenericUtil.isMac()) {
            doLog("detected mac operating system, using mac execs...");
			frictionFortranExec = getProperty("provider.exec.friction.mac64").trim();
			frictionFortranEnv = getProperty("provider.exec.friction.env.mac64").trim();


        } else if (GenericUtil.isWindows32()) {
            doLog("detected win32 operating system, using win32 execs...");
			frictionFortranExec = getProperty("provider.exec.friction.win32").trim().replace("\\", "/");
		 	// check that cygwinHome has been set
		 	try {
                doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
		    } catch (Exception e) {
		        System.out.println("The environment variable CYGWIN_HOME was not set.");
                System.exit(1);
		    }
		 }  else if (GenericUtil.isWindows64()) {
            doLog("detected win64 operating system, using win64 execs...");
			frictionFortranExec = getProperty("provider.exec.friction.win64").trim().replace("\\", "/");
		 	// check that cygwinHome has been set
		 	try {
                doLog("cygwinHome = " + GenericUtil.getEnvVar("CYGWIN_HOME"));
		    } catch (Exception e) {
		        System.out.println("The environment variable CYGWIN_HOME was not set.");
                System.exit(1);
		    }
		 }
        else {
    		String errorText = "***error: java property \"os.name\" is doesn't match known operating systems.";
            System.out.println(errorText);
			System.exit(1);
		    throw new RuntimeException(errorText);
        }

        doLog("frictionFortranExec = " + frictionFortranExec
                + "\nfrictionFortranEnv (null is okay) = " + frictionFortranEnv);
        // The existence and readability checks run after every platform branch; the environment
        // script is checked only when one was configured.
        GenericUtil.checkFileExistsAndIsReadable(new File(frictionFortranExec), this);
        if (frictionFortranEnv != null) GenericUtil.checkFileExistsAndIsReadable(new File(frictionFortranEnv), this);
        doLog("DONE executing providerInitCheck() in friction provider.");
    }

    
    /**
     * Handles one request. It takes a service id from doThreadMonitor(null), localizes the inputs,
     * picks an execution mode, then hands the id back and records the elapsed whole seconds. Any
     * failure is logged and rethrown as a RemoteException carrying only the exception's text.
     */
    public Context<?> executeFriction(Context<?> context) throws RemoteException {
        long startTime = System.currentTimeMillis();
        String serviceIdString = doThreadMonitor(null);

        File mainInput = null;
        File caseDataInput = null;

        logger.info(">>>>>>>>>>>>> In Execute Friction <<<<<<<<<<<<<<<<<<<<");

        logger.info(stdOutSep() + "\nInput Context:\n" + context + "\n" + stdOutSep());
        try {
            logger.info("Obtaining scratch directory ... ");
            // The directory is named after the service id, which keeps each request's files
            // separate.
            File scratchDir = getScratchDir(context, "friction_" + serviceIdString + "_");
            logger.info(String.format("Scratch directory = [%s]\n", scratchDir.getAbsolutePath()));
            logger.info("Retrieving input from Context makeing local copies of it ...");
            // Only the first marked value of each input type is used; makeInputLocal copies it
            // into the scratch directory.
            if (Contexts.hasMarkedValue(context, frictionInputDT))
                mainInput = makeInputLocal(Contexts.getMarkedValues(context, frictionInputDT), scratchDir)[0];
            if (Contexts.hasMarkedValue(context, frictionInputMachCasesDT)) {
                caseDataInput = makeInputLocal(Contexts.getMarkedValues(context, frictionInputMachCasesDT), scratchDir)[0];
                Vector<String> caseData = GenericUtil.getFileContents(caseDataInput);
                logger.warning("Removing any FNCOMP informatin from main input since Mach case data file was in context");
                Vector<String> mainInp = GenericUtil.getFileContents(mainInput);
                String[] rec2 = mainInp.get(1).trim().split("\\s+");
                Integer fncomp = new Integer(rec2[2].split("\\.")[0]);
                Vector<String> mainInpShort = new Vector<String>();
                for (int i=0; i<fncomp+2; i++) mainInpShort.add(mainInp.get(i));
                GenericUtil.setFileContents(mainInput, mainInpShort);
                GenericUtil.appendFileContents(mainInput, caseData);
            }
        // The value jna of provider.friction.executevia (in any case) calls the native library;
        // any other value, including the default, runs a shell script.
        if (getProperty("provider.friction.executevia", "nojna").equalsIgnoreCase("jna"))
            context = executeFrictionViaJNA(context, mainInput, scratchDir);
        else
            context = executeFrictionViaScript(context, mainInput, scratchDir);

        } catch (Exception ioe) {
            logger.warning(ioe.toString());
            ioe.printStackTrace();
            throw new RemoteException(ioe.toString());
        }

        doThreadMonitor(serviceIdString);
        // Elapsed time is integer-divided into seconds, so a run of 2,700 ms is recorded as 2.
        doTimeKeeping((System.currentTimeMillis()-startTime)/1000L);

        return context;
    }
    

    /**
     * Runs the analysis in-process when the context marks a main input, with the output placed
     * next to the input under an .out extension. The scratch URL of that output is then stored at
     * the OUTFILE path.
     */
    private Context executeFrictionViaJNA(Context context, File mainInput, File scratchDir)
            throws FileNotFoundException, ContextException, IOException, FilterException {
        logger.info(" \n \n >>>>>>>>>>>>>> Executing Friction via JNA: " + context);

        String outFileName=null;
        if (Contexts.hasMarkedValue(context, frictionInputDT)) {
            logger.info("Running Friction with Input File Name = " + mainInput.getAbsolutePath());
            outFileName=createOutFileName(mainInput);
            logger.info("Running Friction with Input File Name = " + mainInput.getAbsolutePath() +" Output File Name = "+ outFileName);
             
        	// Loads the friction native library
            Native.setProtected(true);
        	// Protected mode asks JNA to turn native faults into Java errors where the platform
        	// allows it; the library is looked up by the short name friction.
        	FrictionLibrary frictionLib = 
        		Native.loadLibrary("friction", FrictionLibrary.class);

        	// Both path strings are passed together with their character lengths by reference, as
        	// the FrictionLibrary signature requires.
        	frictionLib.frictionsub_(mainInput.getAbsolutePath(), new IntByReference(mainInput.getAbsolutePath().length()),
        			                          outFileName, new IntByReference(outFileName.length()));
            
        	logger.info("Friction run complete");	  
        	// Disposing the cached instance unloads the library, so a later request loads it
        	// again.
        	NativeLibrary frictionNativeLib = NativeLibrary.getInstance("friction");
            frictionNativeLib.dispose();
        }
          // Attach Output File to Context which to save in work directory    
          
          context = updateContext(context, outFileName,
        		  null, scratchDir, null, null, null);

          logger.info(" \n \n >>>>>>>>>>>>>> Method executeFriction Complete - Returning context: " + context);
          return context;
    }
    
    /**
     * Builds a script that changes into the scratch directory, optionally sources the environment
     * script, and runs the executable with the quoted input path and the output name. It then runs
     * the script locally or through Slurm. After a zero exit status it stores the output, log and
     * script URLs and a summary table in the context.
     */
    private Context executeFrictionViaScript(Context context, File mainInput, File scratchDir) throws Exception {

        logger.info(" \n \n >>>>>>>>>>>>>> Executing Friction via script: \n" + context);



        // The name is relative, so the output lands in the scratch directory the script changes
        // into; the default is frictionOut.txt.
        String frictionoutfileName = getProperty("provider.friction.outfileName", "frictionOut.txt").trim().replace("\\", "/");

        File scriptFile = new File(scratchDir, "frictionExecution.sh");
        Vector<String> scriptInputRecords = new Vector<String>();
        scriptInputRecords.addElement("#");
        scriptInputRecords.addElement("#");
        // Quoting keeps a path that contains spaces or quotes as a single shell word.
        scriptInputRecords.addElement("cd " + shellQuote(scratchDir.getAbsolutePath().replace("\\", "/")));
        if (frictionFortranEnv != null)
            scriptInputRecords.addElement("source " + frictionFortranEnv.replace("\\", "/"));
        scriptInputRecords.addElement(frictionFortranExec + " " +
            shellQuote(mainInput.getAbsolutePath().replace("\\", "/")) + " " +
                frictionoutfileName);
        
		

        
        //output file
        File frictionoutfile = new File(scratchDir, frictionoutfileName);
        //the other files, not linked to type.
        File frictionoutlogfile = new File(scratchDir, scriptFile.getName() + "Log.txt");
        // Both names come from the script name, giving frictionExecution.shLog.txt and
        // frictionExecution.sh.script.
        File frictionoutscriptfile = new File(scratchDir, scriptFile.getName() + ".script");
        
        
        //run script
        int exitStatus=1;
        // Only the trimmed value slurm (in any case) sends the script to the Slurm runner; any
        // other value runs it directly.
        if (getProperty("provider.friction.executevia", "systemCall").trim().equalsIgnoreCase("slurm")) {
            exitStatus = GenericUtil.runShellScriptViaSlurm3("Friction", scriptFile,
                    scriptInputRecords, frictionoutlogfile, 0);
            logger.info("\nfinished executing script via slurm...exitValue = " + exitStatus);
        }
        else {
            exitStatus = GenericUtil.runShellScript(scriptFile,
                    scriptInputRecords, frictionoutlogfile, 0, false, false, true);
            logger.info("\nfinished executing script via systemCall...exitValue = " + exitStatus);
        }
        // A non-zero status aborts before any output is stored, and the message gives the log
        // file's scratch URL.
        if (exitStatus != 0) {
            throw new RemoteException("*** error: command exited with non-zero status:" +
                    "\n\tcheck log file at " +getScratchURL(frictionoutlogfile) +"\n\tscratchDir = " + scratchDir +
                    "\n\texitValue = " + exitStatus);
        }

      File frictionSumTableFile = null;

	 // go update the context with this output information.
 	updateContext(context, frictionOutputFileContextPath,
 			frictionOutputDT, getScratchURL(new File(frictionoutfile.getAbsolutePath())));


 	updateContext(context, frictionOutputLogFileContextPath,
 			frictionOutputLogDT, getScratchURL(new File(frictionoutlogfile.getAbsolutePath())));
 	
 	updateContext(context, frictionOutputRunScriptFileContextPath,
 			frictionOutputRunScriptDT, getScratchURL(new File(frictionoutscriptfile.getAbsolutePath())));


      // Whether summaryTable.txt exists in the scratch directory decides the branch below.
      frictionSumTableFile = new File(scratchDir, "summaryTable.txt");
      URL sumTableURL = getScratchURL(frictionSumTableFile);

     // When it exists, the file is parsed as a comma-separated regular grid with a header row.
     // FlopsProviderImpl renders it, with the columns CDF+CDFORM, CDPA and XME, into text saved as
     // Cd0FlopsFormat.txt. The URL of that file and the grid table both go into the context.
     if (frictionSumTableFile.exists()) {
    	 logger.info("creating table from URL = " + sumTableURL);
    	 RegularGridTable frictionSumTable = 
    			 new RegularGridTable(sumTableURL, ",", true);
    	 
         logger.info("frictionSumTable i,j iColName" + frictionSumTable.getIcolName() + " ilen" +

                 frictionSumTable.getILen());
         logger.info("frictionSumTable i,j jColName" + frictionSumTable.getJcolName() + " jlen" +

                 frictionSumTable.getJLen());

         logger.info("adding output Table to context. Table = " + frictionSumTable.describe());
        
         logger.info("cdoTable = " + frictionSumTable.describe());
         StringBuffer frictionCD0SB = FlopsProviderImpl.getCdxToMainInput(frictionSumTable, frictionSumTable.getIcolName(), frictionSumTable.getJcolName(),
                 "CDF+CDFORM", "CDPA", "XME");

         logger.info("frictionCD0SB = " + frictionCD0SB.toString());

         Vector<String> cd0FlopsFormatV = new Vector<String>();
         File cd0FlopsFormatF =
                 new File(scratchDir, "Cd0FlopsFormat.txt");
         cd0FlopsFormatV.add(frictionCD0SB.toString());
         GenericUtil.setFileContents(cd0FlopsFormatF, cd0FlopsFormatV);
         URL cd0FFURL = getScratchURL(cd0FlopsFormatF);
         logger.info("cd0URL " + cd0FFURL);


         updateContext(context, frictionOutputFlopsFormatContextPath,
                 frictionOutputFlopsFormat, cd0FFURL);


         updateContext(context, frictionOutputTableContextPath,
    			frictionOutputTableDT, frictionSumTable);
         
		
     } else {
    	 // Otherwise a plain comma-separated Table is read from the same scratch URL and stored at
    	 // the table path.
    	 Table frictionSumTable = new Table(sumTableURL, ",");

    		frictionSumTable.readTable();
            logger.info("adding output Table to context. Table = " + frictionSumTable.describe());
            updateContext(context, frictionOutputTableContextPath,
        			frictionOutputTableDT, frictionSumTable);
 
     }

        logger.info(" \n \n >>>>>>>>>>>>>> Method executeFriction Complete - Returning context: " + context);
        return context;
    }

    
    /**
     * Quotes a value for safe use as a single shell word.
     */
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'', so it's
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private String stdOutSep() {
		return "========================================================================";
	}

    /**
     * Splits at the last dot that has no later dot, slash or backslash, then appends .out. So
     * /scratch/wing.dat gives /scratch/wing.out, while /scratch/run.d/wing has no such dot and
     * gives /scratch/run.d/wing.out.
     */
    private String createOutFileName(File mainInput) {
		String inFileName = mainInput.getAbsolutePath();
		String[] fn = inFileName.split("\\.(?=[^.\\\\/]*$)",2);
		return fn[0]+".out";
	}
    
    /**
     * Stores outObject under outDataType at outPath. If the context already marks a value with
     * that data type, the first marked path is used instead. A null object leaves the context
     * unchanged, and a ContextException is logged, not thrown.
     */
    private Context updateContext(Context context, String outPath,
            String outDataType, Object outObject) {
        logger.info("Adding Data Type to Context " + outDataType);
        if (outObject != null) {
        logger.info("Adding Data Type to Context " + outDataType);
        try {
        	if(Contexts.hasMarkedValue(context,outDataType)){
        	 outPath = Contexts.getMarkedPaths(context,outDataType)[0];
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
     * Always stores the scratch URL of outFileName at the OUTFILE path, marked with the main
     * output data type. A non-null outObject is also stored, without a mark, at the first path
     * already marked with outDataType, or else at outPath. Exceptions are logged and the context
     * is returned as it stands.
     */
    private Context updateContext(Context context, String outFileName, List<String> assignDBInfo, File scratchDir,
            String outPath, String outDataType, Object outObject) {
        try {

            Contexts.putInValue(context, "out/value/FRICTION/OUTPUT/OUTFILE",
                    getScratchURL(new File(outFileName)), frictionOutputDT);


            if (outObject != null) {
                logger.info("Adding Data Type to Context " + outDataType);
                if(Contexts.hasMarkedValue(context,outDataType)){
                 outPath = Contexts.getMarkedPaths(context,outDataType)[0];
                }
                Contexts.putInValue(context, outPath, outObject);
            }
        } catch (Exception e) {
            logger.warning(e.toString());
            e.printStackTrace();
        }
        return context;
    }
    
    /**
     * Copies each input into localDir under the last segment of its file part, so a source path
     * /data/wing.txt becomes localDir/wing.txt. Context nodes that hold a URL download through the
     * node; URLs and URL strings download through GenericUtil. A last segment of "null" (in any
     * case), or an entry of another type, leaves a null slot at that index.
     */
    private File[] makeInputLocal(Object[] inputArray, File localDir) throws IOException, ContextNodeException {
        File[] files = new File[inputArray.length];
        File localFile;
        String[] fn;
        String baseName = null;
        for (int i=0; i<inputArray.length; i++) {
            if (inputArray[i] instanceof ContextNode) {
                Object cnData = ((ContextNode)inputArray[i]).getData();
                if (cnData instanceof URL) {
                    logger.info("cnData instanceof URL = " + cnData);
                    baseName = ((URL)cnData).getFile();
                   
                    fn = baseName.split("/");
                    localFile = new File(localDir + File.separator +  fn[fn.length-1]);
                    logger.info("localFile baseName =  "+ fn[fn.length-1]);
                    if (!fn[fn.length-1].equalsIgnoreCase("null")) {
                        ((ContextNode)inputArray[i]).download(localFile);
                        files[i] = localFile;
                    }
                }
            }
            if (inputArray[i] instanceof URL) {
                baseName = ((URL)inputArray[i]).getFile();
                fn = baseName.split("/");
                localFile = new File(localDir + File.separator +  fn[fn.length-1]);
                logger.info("localFile baseName =  "+ fn[fn.length-1]);
                if (!fn[fn.length-1].equalsIgnoreCase("null")) {
                    GenericUtil.download((URL)inputArray[i], localFile);
                    files[i] = localFile;
                }
            }
            if (inputArray[i] instanceof String) {
                // A malformed string throws MalformedURLException, an IOException, which ends the
                // whole call.
                URL furl = new URL((String)inputArray[i]);
                baseName = furl.getFile();
                fn = baseName.split("/");
                localFile = new File(localDir + File.separator +  fn[fn.length-1]);
                logger.info("localFile baseName =  "+ fn[fn.length-1]);
                if (!fn[fn.length-1].equalsIgnoreCase("null")) {
                    GenericUtil.download(furl, localFile);
                    files[i] = localFile;
                }
            }
        }
        return files;
    }
    
    /**
     * Opens an uncached connection with input and output enabled and returns its input stream,
     * which the caller must close.
     */
    public InputStream openStream(URL myURL) throws IOException, MalformedURLException, ContextNodeException {
        URLConnection myConnect = myURL.openConnection();
        myConnect.setDoInput(true);
        myConnect.setDoOutput(true);
        myConnect.setUseCaches(false);
        return myConnect.getInputStream();
    }
    
    /**
     * Accepts every task unconditionally.
     */
    public boolean isValidTask() throws RemoteException, ExertionException {

        return true;
    }
    /**
     * JNA mapping of the native entry point; each string is paired with its length, passed by
     * reference.
     */
    public interface FrictionLibrary extends Library {
    	int frictionsub_(String inputData, IntByReference inputDataLength,
            String outputData, IntByReference outputDataLength);
    }
    
   
    
}
