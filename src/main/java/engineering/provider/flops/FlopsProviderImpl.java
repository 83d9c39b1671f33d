/*
 * Runs an external aircraft analysis executable as a remote service provider and returns its
 * results in the caller's context. At construction, providerInitCheck picks platform-specific
 * property keys and checks that the executable is readable, setting bindir, flopsexe and shellenv
 * for later runs. executeFlops reads marked inputs from the context and downloads file inputs into
 * a scratch directory. It splices any supplied drag tables into the main input's $AERIN block,
 * then runs the executable either through JNA or a generated shell script, chosen by the
 * provider.flops.executevia property. Output file URLs and a parsed weight summary are then put
 * back into the same context under marked paths.
 */
package engineering.provider.flops;

import com.sun.jini.start.LifeCycle;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.IntByReference;

import engineering.core.EngineeringDataFormats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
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
import sorcer.service.ExertionException;
import sorcer.util.GenericUtil;
import sorcer.vfe.FilterException;
import sorcer.vfe.util.RegularGridTable;
import sorcer.vfe.util.Table;

@SuppressWarnings("serial")
public class FlopsProviderImpl extends ServiceProvider implements FlopsRemoteInterface, SorcerConstants, EngineeringDataFormats {
	
	private static Logger logger = Logger.getLogger(FlopsProviderImpl.class.getName());
	/**
	 * Directory that holds the executable and the data files the script links into the scratch
	 * directory; set only by providerInitCheck.
	 */
	String bindir;
	String flopsexe;
	/**
	 * Stays null on Linux, so the generated script has no source line; on macOS it holds the
	 * trimmed shellenv property.
	 */
	String shellenv = null;
	/**
	 * Set by init from the framework.
	 */
	ProviderDelegate delegate;

    /**
     * 
     * @param args String[]
     * @param lifeCycle LifeCycle
     * @throws Exception
     */
	public FlopsProviderImpl(String[] args, LifeCycle lifeCycle) throws Exception {
		// providerInitCheck runs only after the superclass is built, so a rejected platform or an
		// unreadable executable makes construction fail with an exception.
		super(args, lifeCycle);
		providerInitCheck();
	}
	
	@Override
	public void init(ProviderDelegate delegate) {
		this.delegate = delegate;
	}
	
   /**
     * 
     * @param propFile String
     * @throws Exception
     */
	public FlopsProviderImpl(String propFile) throws Exception {
		super(propFile);
		providerInitCheck();
	}

	/**
	 * Constructor
	 * @throws Exception
	 */
	public FlopsProviderImpl() throws Exception {
		providerInitCheck();
	}

	private void doLog( String msg ){
		logger.info( msg );
	}

	/**
	 * Chooses property keys by operating system: Linux reads the linux64 keys, macOS reads the
	 * mac64 keys plus a shell environment file, both Windows checks throw RuntimeException, and
	 * any other OS prints the error and ends the JVM with status 1.
	 */
	private void providerInitCheck() throws IOException {
		doLog( "executing providerInitCheck() in astros provider..." );
		if(  GenericUtil.isLinux() ){
			doLog( "detected linux operating system, using linux props..." );
			String platform = "linux64";
			bindir = getProperty( "provider.flops.bindir.linux64" );
			flopsexe = getProperty( "provider.flops.executable.linux64" );
			doLog( "going to check exec..." );
			// Looks for flopsexe inside bindir; a failed check propagates out of the constructor.
			GenericUtil.checkFileExistsAndIsReadable( new File( new File(bindir), flopsexe ), this );
			doLog( "bindir: >" + bindir + "<, flops exe: >" + flopsexe + "<" );
			doLog( "DONE checking exec." );
		}
		else if(  GenericUtil.isMac() ){
			doLog( "detected mac operating system, using mac execs..." );
			String platform = "mac64";
			bindir = getProperty( "provider.flops.bindir.mac64" );
			flopsexe = getProperty( "provider.flops.executable.mac64" );
			// Trimmed because the value is later pasted into a "source" line of the generated
			// script.
			shellenv = getProperty( "provider.flops.shellenv.mac64" ).trim();
			doLog( "going to check exec..." );
			GenericUtil.checkFileExistsAndIsReadable( new File( new File(bindir), flopsexe ), this );
			doLog( "bindar = " + bindir + " flops exe = " + flopsexe );
			doLog( "DONE checking exec." );
		}
		else if(  GenericUtil.isWindows32() ){
			doLog( "detected win32 operating system, using win32 execs..." );
			throw new RuntimeException( "***error: provider not implemented for win32 platform." );
		} 
		else if(  GenericUtil.isWindows64() ){
			doLog( "detected win32 operating system, using win32 execs..." );
			throw new RuntimeException( "***error: provider not implemented for win32 platform." );
		} 
		else{
			String errorText = "***error: java property \"os.name\" is unknown; os.name = " + System.getProperty( "os.name" );
			System.out.println( errorText ); 
			System.exit( 1 );
			throw new RuntimeException( errorText );
		}
		
    	doLog( "DONE executing providerInitCheck() in flops provider." );
	}
	
////////////////////////////////////////////////////////////////////////
//
//	Native Flops entry point loaded via JNA
//
////////////////////////////////////////////////////////////////////////
public interface FlopsLibrary extends Library {
	/**
	 * Both path lengths are passed by reference as IntByReference, to match a native routine that
	 * takes its integer arguments through pointers.
	 */
	public int flopssub_( String inputPath, IntByReference inputPathLength, String outputPath, IntByReference outputPathLength);
}


	@Override
	public sorcer.service.Context executeFlops(sorcer.service.Context context) throws RemoteException {
		File scratchDir;
		File mainInput = null;
		File engineCycleInput = null;
		File engineComponentMapInput = null;
		Table cdIAstros = null;
		RegularGridTable cd0TableFriction = null;
		RegularGridTable cdITableTornado = null;
		RegularGridTable cd0TableTornado = null;

		logger.info(">>>>>>>>>>>>> In Execute Flops <<<<<<<<<<<<<<<<<<<<");
		logger.info(stdOutSep()+"\nInput Context:\n"+context+"\n"+stdOutSep());
		logger.info("Obtaining scratch directory ... ");
		try {

			scratchDir = getScratchDir();
			logger.info(String.format("Scratch directory = [%s]\n", scratchDir.getAbsolutePath()));
			
			logger.info("Retrieving input from Context makeing local copies of it ...");
			// Each input is optional, so an absent mark leaves its local null. File inputs are
			// downloaded and only the first marked value is used; table inputs are taken from the
			// context as objects.
			if (Contexts.hasMarkedValue(context, "dnt|flops|text|input.main"))
				mainInput = makeInputLocal(Contexts.getMarkedValues(context, "dnt|flops|text|input.main"), scratchDir)[0];
			if (Contexts.hasMarkedValue(context, "dnt|flops|text|input.engineDeck"))
				engineCycleInput= makeInputLocal(Contexts.getMarkedValues(context, "dnt|flops|text|input.engineDeck"), scratchDir)[0];
			if (Contexts.hasMarkedValue(context, "dnt|flops|text|input.engineComponentMap"))
				engineCycleInput= makeInputLocal(Contexts.getMarkedValues(context, "dnt|flops|text|input.engineComponentMap"), scratchDir)[0];
			if (Contexts.hasMarkedValue(context, "dnt|astros|object|AstrosIDragTable"))
				cdIAstros = (Table)Contexts.getMarkedValues(context, "dnt|astros|object|AstrosIDragTable")[0];			
			if (Contexts.hasMarkedValue(context, "dnt|friction|object|output.table"))
				cd0TableFriction = (RegularGridTable)Contexts.getMarkedValues(context, "dnt|friction|object|output.table")[0];
			if (Contexts.hasMarkedValue(context, "dnt|tornado|tableobj|outputcd0"))
				cd0TableTornado = (RegularGridTable)Contexts.getMarkedValues(context, "dnt|tornado|tableobj|outputcd0")[0];
			if (Contexts.hasMarkedValue(context, "dnt|tornado|tableobj|outputcdi"))
				cdITableTornado = (RegularGridTable)Contexts.getMarkedValues(context, "dnt|tornado|tableobj|outputcdi")[0];
			
			// Always runs, so a null mainInput (no input.main mark) fails here. That exception,
			// like any other in this block, reaches the catch below.
			mainInput = updateAeroInput(mainInput, scratchDir, cd0TableFriction, cd0TableTornado, cdITableTornado, cdIAstros );

			// The default is "nojna", so any value other than "jna" (case ignored) selects the
			// shell-script path.
			if (getProperty("provider.flops.executevia", "nojna").equalsIgnoreCase("jna")) {
				context = executeFlopsViaJNA(context, mainInput, scratchDir);
			}
			else {
				context = executeFlopsViaScript(context, mainInput, scratchDir);
			}
			
		} catch (Exception ioe) {
			ioe.printStackTrace();
			// The RemoteException carries only the cause's text, so the full stack trace appears
			// only in the printed output.
			throw new RemoteException(ioe.toString());
		}
		
		return context;
	}

	/**
	 * Turns each supplied drag table into namelist text, saves a copy of the main input as
	 * "<name>_orig", and rewrites the main input in place. The first $END that follows a $AERIN
	 * line is replaced by a MYAERO line, the chosen tables and a fresh $END; other lines are
	 * copied unchanged.
	 */
	private File updateAeroInput(File mainInput, File scratchDir, RegularGridTable cd0TableFriction, RegularGridTable cd0TableTornado, RegularGridTable cdITableTornado, Table cdIAstros) throws IOException {
		
    	String AERIN = "$AERIN";
    	String BEND = "$END";
    	StringBuffer frictionCD0SB = null;
    	StringBuffer astrosCDISB = null;
    	StringBuffer tornadoCD0SB = null;
    	StringBuffer tornadoCDISB = null;
    	// Stays 0 without tables, becomes 4 when any friction or tornado table is given, and
    	// becomes 5 when an Astros CDI table is given. The Astros check comes last, so friction
    	// plus Astros gives 5.
    	int myaero = 0;
		
    	if (cd0TableFriction != null) {
			logger.info("cdoTable = " + cd0TableFriction.describe());
			// The friction table supplies coefficient column "CDF+CDFORM" under keyword CDPA. Its
			// values are grouped by Mach only if the i column name contains "XME".
			frictionCD0SB = getCdxToMainInput(cd0TableFriction, cd0TableFriction.getIcolName(), cd0TableFriction.getJcolName(), "CDF+CDFORM", "CDPA", "XME");
			logger.info("frictionCD0SB = " + frictionCD0SB.toString());
			myaero = 4;
    	}
    	if (cd0TableTornado != null) {
			tornadoCD0SB = getCdxToMainInput(cd0TableTornado, cd0TableTornado.getIcolName(), cd0TableTornado.getJcolName(), "CD0", "CDPA", "Mach");
			logger.info("tornadoCD0SB = " + tornadoCD0SB.toString());
			myaero = 4;
    	}
    	if (cdITableTornado != null) {
			tornadoCDISB = getCdxToMainInput(cdITableTornado, cdITableTornado.getIcolName(), cdITableTornado.getJcolName(), "CDI", "CDTAB", "CL");
			logger.info("tornadoCDISB = " + tornadoCDISB.toString());
			myaero = 4;
    	}            	
    	
    	if (cdIAstros != null) {
			myaero = 5;
			astrosCDISB = getCdIAstrostoMainInput(cdIAstros);
			logger.info("astrosCDISB = " + astrosCDISB.toString());
    	}            	
		
		Vector<String> mainInputV = GenericUtil.getFileContents(mainInput);
		Vector<String> mainInputW = new Vector<String>();
		File mainInputOrig = new File(mainInput.toString()+"_orig");
		GenericUtil.setFileContents(mainInputOrig, mainInputV);
		boolean foundAeroin = false;

		// Each line is copied into mainInputW first, so a matching $END has already been added
		// when the block test below removes it.
		for ( int k = 0; k < mainInputV.size(); k++ ) {
			mainInputW.add(mainInputV.get(k));
			if ( mainInputV.get(k).contains(AERIN) ) {
				foundAeroin = true;
			}
			// Clearing foundAeroin after the splice means a later $END is rewritten only if
			// another $AERIN line comes before it.
			if ( mainInputV.get(k).contains(BEND) && foundAeroin ) {		// if find table block then replace entire block
				// remove end statement written to file
				mainInputW.remove(mainInputW.size() - 1);
				mainInputW.add("  MYAERO = " + myaero + " ,");
				if (tornadoCD0SB != null)
					mainInputW.add(tornadoCD0SB.toString());
				// Tables take precedence in pairs: the Astros CDI table replaces the tornado CDI
				// table, and the tornado CD0 table replaces the friction CD0 table.
				if (tornadoCDISB != null && astrosCDISB == null)
					mainInputW.add(tornadoCDISB.toString());
				if (frictionCD0SB != null && cd0TableTornado == null)
					mainInputW.add(frictionCD0SB.toString());
				if (astrosCDISB != null)
					mainInputW.add(astrosCDISB.toString());
				// write new end statement to input file
				mainInputW.add(BEND);
				foundAeroin = false;
			}
		}
		
		GenericUtil.setFileContents(mainInput, mainInputW);
		return mainInput;
	}

    /**
     * Accepts a RegularGridTable directly, or takes one from row 0, column
     * "RegularDragPolarTable", of a plain Table. It fills a plain numeric buffer and a namelist
     * buffer in parallel and returns only the namelist buffer.
     */
    private StringBuffer getCdIAstrostoMainInput(Table cdIAstros) throws IOException {
    	String AERIN = "$AERIN";
    	String BEND = "$END";
		 
    	RegularGridTable cdI;
    	if ( cdIAstros instanceof RegularGridTable) 
    		cdI = (RegularGridTable) cdIAstros;
    	else 
    		cdI = (RegularGridTable) cdIAstros.getValue(0, "RegularDragPolarTable");
    	
    	logger.info("cdI Regular Grid Table " + cdI.describe());
		
    	// Columns are flattened with altitude fastest, then mach, then nz. With ILen=2, JLen=2,
    	// KLen=2, altitudes are read at indices 0,1, mach at 0,2, nz at 0,4, and CDI at 0 through
    	// 7 in order.
    	List<?> alt = cdI.getColumn("altitude");
    	List<?> mach = cdI.getColumn("mach");
    	List<?> nz = cdI.getColumn("nz");
    	cdI.getColumn("CLT");
		List<?> cdi = cdI.getColumn("CDI");

    	StringBuffer cdISB = new StringBuffer();
    	StringBuffer cdISBNL = new StringBuffer();
    	Formatter cdISBFormatter = new Formatter(cdISB);
    	Formatter cdISBNLFormatter = new Formatter(cdISBNL);
    	logger.info("writing ilen, jlen, klen to buffer " + cdI.getILen() + ", " + cdI.getJLen() + ", " + cdI.getKLen());
    	
// these statements are put in mainInputs for creation of the cdItable
// !altitude	
// $AERIN
//   NTALT=       2, NTMACH=       2, NTNZ=       2,
//   TALT=        0.,     50000.,
//   TRMACH=    0.0000,    1.5000,
//   TRNZ=     0.0000,     0.6269,     0.5000,     1.4612,
//   CDTAB2=    3.7330e-02,
//   1.9320e-02,    3.7720e-02,
//   2.0890e-02,    3.6070e-02,    3.4380e-02,    3.6070e-02,
//   2.0890e-02,    3.7720e-02,
//   1.9320e-02,    3.7330e-02,
// $END
    	
    	cdISBFormatter.format("%3d%4d%4d%n", cdI.getILen(), cdI.getJLen(), cdI.getKLen());
    	// Header line giving the three grid sizes, written before the breakpoint lists.
    	cdISBNLFormatter.format("NTALT= %3d, NTMACH= %3d, NTNZ= %4d , %n", cdI.getILen(), cdI.getJLen(), cdI.getKLen());

    	// Stride 1 over ILen entries yields each altitude once. The mach and nz calls below use
    	// strides ILen and ILen*JLen, so each distinct breakpoint is also written once.
    	cdISBFormatter = sLtoFormattedSB(cdISBFormatter, alt, cdI.getILen(), 1, 10, "%8.2f", null);
    	cdISBNLFormatter = sLtoFormattedSB(cdISBNLFormatter, alt, cdI.getILen(), 1, 10, "%8.2f ", "TALT");
    	
    	cdISBFormatter = sLtoFormattedSB(cdISBFormatter, mach, cdI.getILen() * cdI.getJLen(), cdI.getILen(), 10, "%8.2f", null);
    	cdISBNLFormatter = sLtoFormattedSB(cdISBNLFormatter, mach, cdI.getILen() * cdI.getJLen(), cdI.getILen(), 10, "%8.2f ", "TRMACH");

    	cdISBFormatter = sLtoFormattedSB(cdISBFormatter, nz, cdI.getILen() * cdI.getJLen() * cdI.getKLen(), cdI.getILen() * cdI.getJLen(), 10, "%8.2f", null);
    	cdISBNLFormatter = sLtoFormattedSB(cdISBNLFormatter, nz, cdI.getILen() * cdI.getJLen() * cdI.getKLen(),  cdI.getILen() * cdI.getJLen(), 10, "%8.2f ", "TRNZ");
		
    	cdISBNLFormatter.format("CDTAB2=");

		// toten counts values on the current line. Values 1 to 9 are written without a break and
		// the 10th ends the line and resets the count, so each full line holds ten values.
		int toten = 1;
		int nfpr = 10;
		String format = "%8.4e";
		// write the CDI values, nfpr values per line
		for(int k = 0; k < cdI.getILen() * cdI.getJLen() * cdI.getKLen(); k += cdI.getILen() * cdI.getJLen()) {
			for(int j = 0; j < cdI.getILen() * cdI.getJLen(); j += cdI.getILen()) {
				for(int i = 0; i < cdI.getILen(); i++) {
					if (toten < nfpr) {
						cdISBFormatter.format(format, getDoubleV(cdi.get(i + j + k)));
						cdISBNLFormatter.format(format + " ", getDoubleV(cdi.get(i + j + k)));
						toten++;
					} else {
						cdISBFormatter.format(format + "%n", getDoubleV(cdi.get(i + j + k)));
						cdISBNLFormatter.format(format + "%n", getDoubleV(cdi.get(i + j + k)));
						toten = 1;
					}
				}
			}
		}
    	return cdISBNL;
	}

	/**
	 * Writes a keyword line holding a packed size, then the breakpoints of one axis, then one row
	 * of coefficients for each breakpoint of the other axis, each row led by that axis value. The
	 * branch depends on whether the table's i column name contains iDesired.
	 */
	public static StringBuffer getCdxToMainInput(RegularGridTable cdTable, String iColName, String jColName, String cdColName, String cdtaborcdpa, String iDesired) throws IOException {

    	StringBuffer cd0SB = new StringBuffer();

    	Formatter cd0SBFormatter = new Formatter(cd0SB);
    	
    	logger.info("TABLE =  " + cdTable.describe());
    	logger.info("writing ilen, jlen to cd0File " + cdTable.getILen() + ", " + cdTable.getJLen());

    		if(cdTable.getIcolName().contains(iDesired)) {
	    		// Packed size is rows*1000 + values per row; ILen=5, JLen=3 gives 3005.
	    		int arsz = cdTable.getJLen()*1000 + cdTable.getILen();
    			cd0SBFormatter.format(cdtaborcdpa + " = %8d%n", arsz);
	    		List<?> icol = cdTable.getColumn(cdTable.getIcolName());
	    		cd0SBFormatter = sLtoFormattedSB(cd0SBFormatter, icol, cdTable.getILen(), 1, 10, "%8.2f ", null);
	    		List<?> cD0col = cdTable.getColumn(cdColName);
	    		List<?> jcol = cdTable.getColumn(cdTable.getJcolName());
	    		// Here i varies fastest, so row j starts at j*ILen. jfac=ILen fetches the row's j
	    		// value at jcol[j*ILen], followed by values j*ILen to j*ILen+ILen-1.
	    		cd0SBFormatter = sdLtoFormattedSB(cd0SBFormatter, cD0col, cdTable.getJLen(), 1, cdTable.getILen(), cdTable.getILen(), 1, 10, "%8.5f ", jcol, "%8.2f ");
    		} else {	
	    		int arsz = cdTable.getILen()*1000 + cdTable.getJLen();
    			cd0SBFormatter.format(cdtaborcdpa + "= %8d%n", arsz);
	    		List<?> icol = cdTable.getColumn(cdTable.getJcolName());
	    		// Step ILen over the whole j column picks each distinct j value once, and these
	    		// become the breakpoint list.
	    		cd0SBFormatter = sLtoFormattedSB(cd0SBFormatter, icol, icol.size(), cdTable.getILen(), 10, "%8.2f ", null);
	    		List<?> cD0col = cdTable.getColumn(cdColName);
	    		List<?> jcol = cdTable.getColumn(cdTable.getIcolName());
	    		// Transposed output: one row per i value, stepping by ILen. With ILen=2 and 6
	    		// entries, row 0 reads indices 0,2,4 and row 1 reads 1,3,5.
	    		cd0SBFormatter = sdLtoFormattedSB(cd0SBFormatter, cD0col, cdTable.getILen(), 1, 1, jcol.size(), cdTable.getILen(), 10, "%8.5f", jcol, "%8.2f ");
    		}
		return cd0SB;
}

	/**
	 * Writes a two-dimensional table column to the formatter, one row per j value,
	 * optionally preceded by the matching jcol value.
	 * 
	 * @param jfac	- multiplier for the j index into the list
	 */
   private static Formatter sdLtoFormattedSB(Formatter sBFormatter, List<?> list, int jmax, int jinc, int jfac, int imax, int iinc, int nfpr, String format, List<?> jcol, String formatj) {
    	// Every row after the first starts on a new line with its jcol value. Resetting toten
    	// there lets each row carry up to ten values before it wraps.
    	int toten = 1;
    	for(int j = 0; j < jmax; j += jinc) {
    		if (jcol != null) {
    			if (j == 0)
    				sBFormatter.format(formatj, getDoubleV(jcol.get(j*jfac)));
    			else
    				sBFormatter.format("%n" + formatj, getDoubleV(jcol.get(j*jfac)));
    			toten = 1;
    		}
    		for(int i = 0; i < imax; i += iinc) {
            	if (toten < nfpr) {
            		sBFormatter.format(format, getDoubleV(list.get(j*jfac + i)));
            		// Ends the line after the very last value so the block closes cleanly. The
            		// second clause covers ranges shorter than their steps.
            		if ((j == (jmax - jinc) && i == (imax - iinc)) || (((jmax - jinc) < 0) && ((imax - iinc) < 0))) {
            			sBFormatter.format("%n");
            		}
            		toten++;
            	} else {
            		sBFormatter.format(format + "%n", getDoubleV(list.get(j*jfac + i)));
            		toten = 1;
            	}
            } 
    	} 
    	return sBFormatter;
    }
    
    /**
     * Writes listS values at indices 0, incr, 2*incr, and so on below maxit, ten per line when
     * numfpr is 10, after an optional "NAME =" prefix. With maxit=6 and incr=2 it writes indices
     * 0, 2 and 4 and ends the line after index 4.
     */
    private static Formatter sLtoFormattedSB(Formatter sBFormatter, List<?> listS, int maxit, int incr, int numfpr, String format, String nlName) {
    	int tonumfpr = 1;
        if (nlName != null) {
        	sBFormatter.format(nlName + " =");
        }
        for(int j = 0; j < maxit; j += incr) {
        	if (tonumfpr < numfpr) {
        		sBFormatter.format(format, getDoubleV(listS.get(j)));
        		tonumfpr++;
        		if (j == (maxit - incr) || (maxit - incr) < 0) { // end the line after the last value
        			sBFormatter.format("%n");
        		}
         	} else {
        		sBFormatter.format(format + "%n", getDoubleV(listS.get(j)));
        		tonumfpr = 1;
        	}
        } 
	    logger.info("Exiting sLtoFormattedSB");
    	return sBFormatter;
    }
    
	/**
	 * Executes Flops via JNA.
	 * @param context
	 * @param mainInput
	 * @param scratchDir
	 * @return
	 * @throws FileNotFoundException
	 * @throws ContextException
	 * @throws IOException
	 * @throws FilterException 
	 */
	private sorcer.service.Context executeFlopsViaJNA(sorcer.service.Context context, File mainInput, File scratchDir) throws FileNotFoundException, ContextException, IOException, FilterException {

		// Calls the native routine only when the context marks a main input; without one,
		// outFileName stays null when updateContext runs.
		logger.info(" \n \n >>>>>>>>>>>>>> Executing Flops via JNA: " + context);
		
		String outFileName = null;
		if (Contexts.hasMarkedValue(context, "dnt|flops|text|input.main")) {

			logger.info("Running Flops with Input File Name = " + mainInput.getAbsolutePath());

			outFileName = createOutFileName(mainInput);
			
			logger.info("Running Flops with Input File Name = " + mainInput.getAbsolutePath() + " Ouput File Name = " +  outFileName);
					
			// convert native crashes into Java errors where supported
			Native.setProtected(true);
			// Loads the library named "flops" from JNA's search path and maps flopssub_ onto the
			// interface method of that name.
			FlopsLibrary flopsLib = (FlopsLibrary) Native.loadLibrary("flops", FlopsLibrary.class);
			// Lengths are the Java character counts of the absolute paths.
			flopsLib.flopssub_(mainInput.getAbsolutePath(), new IntByReference(mainInput.getAbsolutePath().length()), outFileName, new IntByReference(outFileName.length()));
			
			logger.info("Flops run complete");
			// Releases the loaded native library after the run, so the next call loads it again.
			NativeLibrary flopsNativeLib = NativeLibrary.getInstance("flops");
			flopsNativeLib.dispose();		
		}
		
		// This path records only the output file's scratch URL; the optional object arguments are
		// null.
		context = updateContext(context, outFileName, null, scratchDir, null, null, null);

		logger.info(" \n \n >>>>>>>>>>>>>> Method executeAstros Complete - Returning context: " + context);
		return context;
	}

	/**
	 * Executes Flops via script.
	 * @param context
	 * @param mainInput
	 * @param scratchDir
	 * @return
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	private sorcer.service.Context executeFlopsViaScript(sorcer.service.Context context, File mainInput, File scratchDir) throws IOException, InterruptedException {

		// Builds a script that changes into the scratch directory, links the data files from
		// bindir, and runs the executable with the main input on standard input and standard
		// output sent to flopsoutfileName. It then parses that output and writes a weight summary
		// file.
		logger.info(" \n \n >>>>>>>>>>>>>> Executing Flops via script: " + context);

//		Prepare shell command and commands for executing Flops

		getProperty("provider.flops.execommand");
		String flopsoutfileName = getProperty("provider.flops.outfileName");
		String flopsweightsummaryoutfileName = getProperty("provider.flops.weightsummaryoutfileName");
		Vector<String> shCmd = new Vector<String>();
		// Script interpreter comes from provider.flops.shellcmd, "bash" when unset.
		shCmd.addElement(getProperty("provider.flops.shellcmd", "bash"));
		String scriptName = "FlopsExecution";

//		Prepare commands list for running Flops

		Vector<String> scriptInputRecords = new Vector<String>();
		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("#");
		if (shellenv != null) scriptInputRecords.addElement("source " + shellenv);
		// Links and the output redirection below use relative names, so they resolve inside
		// scratchDir only because this cd comes first.
		scriptInputRecords.addElement("cd " + scratchDir);
		scriptInputRecords.addElement("ln -s " + bindir + "/TBYPAS  TBYPAS");
		scriptInputRecords.addElement("ln -s " + bindir + "/TFN3SH  TFN3SH");
		scriptInputRecords.addElement("ln -s " + bindir + "/TFNMIX  TFNMIX");
		scriptInputRecords.addElement("ln -s " + bindir + "/TFNMX3  TFNMX3");
		scriptInputRecords.addElement("ln -s " + bindir + "/TFNSEP  TFNSEP");
		scriptInputRecords.addElement("ln -s " + bindir + "/TFNSP3  TFNSP3");
		scriptInputRecords.addElement("ln -s " + bindir + "/TURJET  TURJET");
		scriptInputRecords.addElement("ln -s " + bindir + "/TURJT2  TURJT2");
		scriptInputRecords.addElement("ln -s " + bindir + "/TURPRP  TURPRP");
		scriptInputRecords.addElement("ln -s " + bindir + "/ENGTAB  ENGTAB");
		scriptInputRecords.addElement("ln -s " + bindir + "/ENDRAG  ENDRAG");
		// Only the main input path is passed through shellQuote.
		scriptInputRecords.addElement(bindir + "/" + flopsexe + " <" + shellQuote(mainInput.toString()) + " > " + flopsoutfileName);

		GenericUtil.runShellScript(scriptName, null, scriptInputRecords, scratchDir.getAbsolutePath() + "/", shCmd);

		logger.info("Script Complete");

		// Read from scratchDir, the directory the script changed into, so this names the file the
		// script wrote.
		File flopsoutfile = new File(scratchDir, flopsoutfileName);
		FlopsOutput flopsOutputObj = new FlopsOutput(flopsoutfile);
		
		File flopsWeightSumoutfile = new File(scratchDir, flopsweightsummaryoutfileName);
		flopsOutputObj.writeWeightResultsSummaryToFile(flopsWeightSumoutfile);

		// Publishes the rewritten input, output and summary files as scratch URLs, plus the parsed
		// summary object. Each reuses an existing marked path if there is one.
		updateContext(context, "out/value/FLOPS/OUTPUT/UPDATED/INPUT", "dnt|flops|text|input.main", getScratchURL(new File(mainInput.getAbsolutePath())));
		updateContext(context, "out/value/FLOPS/OUTPUT/OUTFILE", "dnt|flops|text|output.main", getScratchURL(new File(flopsoutfile.getAbsolutePath())));
		updateContext(context, "out/value/FLOPS/OUTPUT/WEIGHTSUM", "dnt|flops|text|output.weightSummary", getScratchURL(new File(flopsWeightSumoutfile.getAbsolutePath())));
		updateContext(context, "out/value/FLOPS/OUTPUT/WEIGHTSUMOBJ", "dnt|flops|object|output_weightSummary", flopsOutputObj);
		// check that the weight summary object is marked in the context
		try {
			// Logged only as a check; a ContextException here is printed and does not stop the
			// method.
			logger.info("Context has dnt|flops|object|output_weightSummary is:" + Contexts.hasMarkedValue(context, "dnt|flops|object|output_weightSummary"));
		} catch (ContextException e) {			
			e.printStackTrace();
		}
		
		logger.info(" \n \n >>>>>>>>>>>>>> Method executeFlops Complete - Returning context: " + context);
		return context;
	}

	/**
	 * Quotes a value for safe use as a single shell word.
	 */
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\''. For example
		// a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Creates output file name.
	 * @return
	 */
	private String createOutFileName(File mainInput) {
		String outFileName = null;
		String inFileName = mainInput.getAbsolutePath();
		// Splits at the first dot that has no slash or backslash after it, which is the first dot
		// of the final name. So /s/run.v1/case.in gives /s/run.v1/case.out, /s/case.v2.in gives
		// /s/case.out, and a name with no dot just gets ".out" appended.
		String[] fn = inFileName.split("\\.(?=[^\\\\/]*$)", 2);
		outFileName = fn[0] + ".out";
		return outFileName;
	}
	
	/**
	 * Updates context.
	 * @param context
	 * @param outPath
	 * @param outDataType
	 * @param outObject
	 * @return
	 */
	private sorcer.service.Context updateContext(sorcer.service.Context context, String outPath, String outDataType, Object outObject) {
		logger.info("Adding Data Type to Context " + outDataType);
		if (outObject != null) {
			logger.info("Adding Data Type to Context " + outDataType);
			try {
				if ( Contexts.hasMarkedValue(context, outDataType) ) {
					outPath = Contexts.getMarkedPaths(context, outDataType)[0];
				}
				Contexts.putInValue(context, outPath, outObject, outDataType);
			} catch (ContextException e) {
				e.printStackTrace();
			}
		}
		return context;
	}

	/**
	 * Updates the include and assign statements of the given files with the local directory
	 * and rewrites the files that changed.
	 * @param inFiles
	 * @param bdfInput
	 * @param scratchDir
	 * @throws FilterException 
	 */
	private void updateIncludes(File[] inFiles, File[] bdfInput, File scratchDir) throws IOException, FilterException {

		// A file is rewritten only when its scan reports a change; a null result leaves it
		// untouched.
		for (int i=0; i<inFiles.length; i++) {
			List<String> fileLines = getContentsViaInputStream(inFiles[i], scratchDir);
			if (fileLines != null) {
				writeListToFile(inFiles[i], fileLines);
			}
		}

		for (int i=0; i<bdfInput.length; i++) {
			List<String> fileLines = getContentsViaInputStream(bdfInput[i], scratchDir);
			if (fileLines != null) {
				writeListToFile(bdfInput[i], fileLines);
			}
		}
	}

    /**
     *  This method differs from GenericUtiles getContentsViaInputStream in that it updates the include statement with the scratch directory
     *  
     *  @param file - a java.io.File
     *  @param scratchDir - path to local directory
     *  @return a List of content Strings, or null if nothing was changed.
     *  @throws IOException
     * @throws FilterException 
     *  
     */

    public List getContentsViaInputStream(File file, File scratchDir) throws IOException, FilterException {

    	// Returns null when no line changed, so callers can skip rewriting the file.
    	List<String> fileLines = new ArrayList<String>();
    	boolean writeFile = false;
    	
    	if (file != null) {
    		BufferedReader bR = new BufferedReader(new FileReader(file));
    		String line;
    		boolean eof = false;

    		while (!eof) {  
    			line = bR.readLine();
    			if (line == null)
    				eof = true;
    			else {
    				// Tested on the untrimmed line, so an indented INCLUDE or ASSIGN is not
    				// rewritten.
    				if (line.startsWith("INCLUDE")) {
    					String[] includeRecord = line.trim().split(" +");
    					logger.info("INCLUDE Record = " + line);
    					// Keeps only the first two space-separated tokens and needs a file name
    					// after the keyword. "INCLUDE  wing.bdf" with scratch /tmp/s becomes
    					// "INCLUDE /tmp/s/wing.bdf".
    					line = includeRecord[0] + " " + scratchDir + "/" + includeRecord[1];
    					writeFile = true;
    				}

    				if (line.startsWith("ASSIGN")) {
    					line = line + " VOL=" + scratchDir;
    					writeFile = true;
    				}

    				fileLines.add(line);
    			}
    		}
    		bR.close();
    	}

    	if (!writeFile)
    		return null;
    	else
    		return fileLines;    

    }

	/**
	 * Writes the contents of String List to File.
	 * @param dataFile
	 * @param fC
	 * @throws IOException
	 */
	private void writeListToFile(File dataFile, List fC) throws IOException {

		// Overwrites the file; each element must be a String and is followed by the platform line
		// separator.
		FileWriter out = new FileWriter(dataFile);
		BufferedWriter bwOut = new BufferedWriter(out);

		for (int i=0; i<fC.size(); i++) {
			String pclLine = (String) fC.get(i);
			bwOut.write(pclLine,0,pclLine.length());
			bwOut.newLine();
		}

		bwOut.flush();
		out.flush();
		bwOut.close();
		out.close();
	}

	/**
	 * Appends spaces up to finalLength, so "ab" with 5 becomes "ab   "; longer strings come back
	 * unchanged.
	 */
	private String padString(String instring, int finalLength) {

		int lofis = instring.length();
		for( int i = 0; i < finalLength - lofis; i++) {
			instring = instring + " ";		
		}
		return instring;
	}
	
	/**
	 * Puts the Flops output file and an optional output object into the context.
	 * @param context
	 * @param outFileName
	 * @param assignDBInfo
	 * @param scratchDir
	 * @param outPath
	 * @param outDataType
	 * @param outObject
	 * @return
	 */
	private sorcer.service.Context updateContext(sorcer.service.Context context, String outFileName, List<String> assignDBInfo, File scratchDir, String outPath, String outDataType, Object outObject) {

		String outFilePath = "out/value/FLOPS/OUTPUT/OUTFILE";
		
		try {
			Contexts.putInValue(context, outFilePath, getScratchURL(new File(outFileName)), "dnt|flops|text|output.main");

			if (outObject != null) {
				logger.info("Adding Data Type to Context " + outDataType);
				if ( Contexts.hasMarkedValue(context, outDataType) ) {
					outPath = Contexts.getMarkedPaths(context, outDataType)[0];
				}
				Contexts.putInValue(context, outPath, outObject);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return context;
	} 

	private File[] makeInputLocal(Object[] inputArray, File localDir) throws IOException, ContextNodeException {

		File[] files = new File[inputArray.length];
		String baseName = null;
		String localFileName = null;
		
		for (int i=0; i<inputArray.length; i++) {
			
			if (inputArray[i] instanceof ContextNode) {
				Object cnData = ((ContextNode)inputArray[i]).getData();
				if (cnData instanceof URL) {
					logger.info("cnData instanceof URL = " + cnData);
					baseName = ((URL)cnData).getFile();
					String[] fn = baseName.split("/");
					File localFile = new File(localDir + File.separator + fn[fn.length-1]);
					logger.info("localFile baseName =  " + fn[fn.length-1]);
					if (!fn[fn.length-1].equalsIgnoreCase("null")) {
						((ContextNode)inputArray[i]).download(localFile);
						files[i] = localFile;
					}
				}
			}
				
			if (inputArray[i] instanceof URL) {
				baseName = ((URL)inputArray[i]).getFile();
				String[] fn = baseName.split("/");	
				File localFile = new File(localDir + File.separator + fn[fn.length-1]);
				logger.info("localFile baseName =  " + fn[fn.length-1]);
				if (!fn[fn.length-1].equalsIgnoreCase("null")) {
					download(localFile, (URL)inputArray[i]);
					files[i] = localFile;
				}
			}
			
			if (inputArray[i] instanceof String) {
				URL furl = new URL((String)inputArray[i]);
				baseName = furl.getFile();
				String[] fn = baseName.split("/");				
				File localFile = new File(localDir + File.separator + fn[fn.length-1]);
				logger.info("localFile baseName =  " + fn[fn.length-1]);
				if (!fn[fn.length-1].equalsIgnoreCase("null")) {
					download(localFile, furl);
					files[i] = localFile;
				}
			}

		}
		return files;
	}

	public InputStream openStream(URL myURL) throws IOException,
    MalformedURLException, ContextNodeException { 
		// Caching is turned off so each download fetches the resource again.
		URLConnection myConnect = myURL.openConnection();
		myConnect.setDoInput(true);
		myConnect.setDoOutput(true);
		myConnect.setUseCaches(false);
		return myConnect.getInputStream();
	}

	public void download(File outFile, URL myURL) throws IOException, ContextNodeException {
		// Both streams are closed by try-with-resources even when the copy fails; the output file
		// is created or truncated first.
		try (InputStream inStream = openStream(myURL); FileOutputStream outStream = new FileOutputStream(outFile)) {

			int bytesRead;
			byte[] buffer = new byte[4096];

			// Copies in 4096-byte chunks until read returns -1 at end of stream.
			while ((bytesRead = inStream.read(buffer)) != -1) {     
				outStream.write(buffer, 0, bytesRead);
			}
		}
	}

	/**
	 * Returns the context's out paths. If there are none, it first puts a placeholder ContextNode
	 * at "Out/Value" in the passed context and returns that single path. A ContextException
	 * becomes a RemoteException.
	 */
	public String[] getSetOutPaths(ServiceContext fC) throws RemoteException {

		Vector vOutPathsofFT = new Vector();
		try {
			for (String outPath : fC.getOutPaths()) vOutPathsofFT.addElement(outPath);
			if(vOutPathsofFT.size() == 0){
				ContextNode fN = new ContextNode("AstrosBCOutput", " ");
				fC.putOutValue("Out/Value", fN);
				vOutPathsofFT.addElement("Out/Value");
			}
		} catch (ContextException eC) {
			eC.printStackTrace();
			throw new RemoteException("Astros:getSetOutPaths:", eC);
		}
		vOutPathsofFT.trimToSize();
		String[] aOutPathsofFT = new String[vOutPathsofFT.size()];
		vOutPathsofFT.copyInto(aOutPathsofFT);
		return aOutPathsofFT;
	}

    /**
     *   This method provides a way to ensure that this provider is
     *   responsible for running the task.
     * 
     *   @return boolean true if the this provider is responsible for running
     *   	this task.
     */
    
	public boolean isValidTask() throws RemoteException, ExertionException {
		// Accepts every task unconditionally.
		return true;
	}
	
	@Override
	public sorcer.service.Context executeTakeoff(sorcer.service.Context context) throws RemoteException {
		// Returns null instead of a context, so callers get no result from this operation.
		return null;
	}

	@Override
	public sorcer.service.Context executeEnggen(sorcer.service.Context context) throws RemoteException {
		// Returns null instead of a context, like executeTakeoff.
		return null;
	}

	private String stdOutSep() {
		return "========================================================================";
	}
 
	/**
	 * Parses a String, which throws NumberFormatException on non-numeric text, and passes a Double
	 * through. Any other type, such as an Integer, gives null, which Formatter prints as "null" in
	 * the numeric fields.
	 */
	private static Double getDoubleV(Object object) {
		Double v = null;
		if (object instanceof String)
			v = new Double((String)object);
		else if (object instanceof Double)
			v = (Double)object;
		return v;
	
	}

    /**
     * Empty body; launching the class directly does nothing.
     */
    public static void main(String[] args) throws Exception {
    }
    

}
