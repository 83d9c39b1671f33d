package engineering.provider.astros;
import com.sun.jna.Library;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.core.boundarycondition.BoundaryCondition;
import engineering.provider.boundarycondition.BoundaryConditionDelegate;
import engineering.provider.caddb.CADDBConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.service.EvaluationException;
import sorcer.service.ExertionException;
import sorcer.vfe.util.Table;

/**
 * ASTROS provider: stages input files locally, applies boundary conditions
 * to the discrete domain and gives access to the native ASTROS library.
 */
public class AstrosProviderImpl extends ServiceProvider implements
			AstrosRemoteInterface,
			AstrosBoundaryConditionRemote,
			SorcerConstants, Serializable, CADDBConstants,
			EngineeringConstants, EngineeringDataFormats {

	protected 		static Logger 	logger;

	private BoundaryConditionDelegate bcDelegate = new BoundaryConditionDelegate();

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

					if (!fn[fn.length-1].toString().equalsIgnoreCase("null")) {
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
				
				if (!fn[fn.length-1].toString().equalsIgnoreCase("null")) {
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
				
				if (!fn[fn.length-1].toString().equalsIgnoreCase("null")) {
					if (downLoadCopy)
						download(localFile, furl);
					files[i] = localFile;
				}
			}
			
			if (inputArray[i] instanceof URL[]) {
				logger.info("making file local matched URL[] type");
				makeInputLocal((URL[])(URL[])inputArray[i], localDir);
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

		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = inStream.read(buffer)) != -1)
			outStream.write(buffer, 0, bytesRead);
		outStream.close();
		inStream.close();
	} // end of download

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
		return bcDelegate.generateBoundaryCondition(context);

	}  // end of generateBoundaryCondition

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
		String [] aOutPahtsofFT = new String[vOutPathsofFT.size()];
		vOutPathsofFT.copyInto(aOutPahtsofFT);
		return aOutPahtsofFT;
	} // end of getSetOutPaths


	// check if the job can be performed; every task is accepted
	public boolean isValidTask() throws RemoteException, ExertionException { 

		boolean validTask = true;

		return validTask;
	} // end of isValidTask

	private String stdOutSep () {

		String sep = "========================================================================";
		return sep;
	}     // end of stdOutSep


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

		Object [] ks = sV.keySet().toArray();
		Object [] set1 = (Object[]) sV.get(ks[0]);

		int nextr = 0;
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


	private static Table loop2 (Table dpT, Table dpTmq, Map<String, Object[]> sV) {

		Object [] ks = sV.keySet().toArray();
		
		Object [] set1 = (Object[]) sV.get(ks[0]);
		Object [] set2 = (Object[]) sV.get(ks[1]);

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

	private static Table loop4 (Table dpT, Table dpTmq, Map<String, Object[]> sV) {


		Object [] ks =  sV.keySet().toArray();
		Object [] set1 =  (Object[]) sV.get(ks[0]);
		Object [] set2 =  (Object[]) sV.get(ks[1]);
		Object [] set3 =  (Object[]) sV.get(ks[2]);
		Object [] set4 =  (Object[]) sV.get(ks[3]);
		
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

		Integer nset = sweepVarValues.size();

		List<Object> rowi = new ArrayList<Object>();

		loopSet(dpT, nset, sweepVarValues, rowi);

		return dpT;
	}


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

			i= ciRows(i,seti.length, dpT, seti, rowi, index);
		}

		System.out.println("returning from loopSet table = " + dpT.describe());


	}
	
	private static int ciRows (int i, int length, Table dpT, 
														Object [] seti, List<Object> rowi, int index){

		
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

		int astrossub_(String string, IntByReference ipar, String string0,
						IntByReference plen, String string1, IntByReference pmin) ;

		int gsaero_(double[] x, double[] ybar, double[] diag,
				   double[] cp, double[] dgz, String string,
				   			  IntByReference plen, String string0,
				               IntByReference nlen, String string1, 
				               IntByReference nz);

		int getaeromodelinfo_(IntByReference ngrds, IntByReference nmach,
				IntByReference machlb, String comline,
				IntByReference ncoln, String expl, IntByReference repl,
				String units, IntByReference len);

		int estimateqmem_(String string, IntByReference plen,
				String string0, IntByReference tlen,
				String string1, IntByReference dlen,
				String string2, IntByReference olen,
				IntByReference recno, IntByReference list,
				IntByReference amcoa, IntByReference amcob,
				IntByReference maxrt, byte[] icer,
				IntByReference ierlen, String string3,
				IntByReference synum);

		int relationsort_(String string, IntByReference plen,
				String string0, IntByReference tlen,
				String string1, IntByReference dlen,
				IntByReference colno, String string2,
				IntByReference olen, String string3,
				IntByReference mlen, byte[] mctpec,
				IntByReference type, String string4,
				IntByReference util);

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

		int recsetc_(String arg0,      IntByReference arg1,
			    	 String arg2,      IntByReference arg3,
			    	 String arg4,      IntByReference arg5,
			    	 String arg6,      IntByReference arg7,
			    	 String arg8,      IntByReference arg9,
			    	 String arg10,     IntByReference arg11,
			    	 int[] arg12,      float[] arg13,
			    	 double[] arg14,   String arg15,
			    	 				   IntByReference arg16,
			    	 String arg17,     IntByReference arg18,
			    	 String arg19,     IntByReference arg20,
			    	 double[] arg21,   float[] arg22,
			    	 int[] arg23,      byte[] arg24,
			    	 IntByReference arg25, IntByReference arg26,
			    	 IntByReference arg27, int[] arg28,
			    	 byte[] arg29,     byte[] arg30,
			    	 IntByReference arg31, String arg32,
			    	 IntByReference arg33, IntByReference arg34);

		int gethingem_(String string, IntByReference plen,
				String string0, IntByReference nm, IntByReference num,
				byte[] numbers, IntByReference numb, String string1, IntByReference numbe);

	} 
} // end of AstrosProviderImpl
