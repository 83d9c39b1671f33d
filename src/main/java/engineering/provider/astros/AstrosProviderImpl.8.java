package engineering.provider.astros;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBQuery;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.util.GenericUtil;
import sorcer.util.Sorcer;
import sorcer.vfe.FilterException;
import sorcer.vfe.util.Table;

public class AstrosProviderImpl extends ServiceProvider implements
		AstrosRemoteInterface, AstrosBoundaryConditionRemote,
		SorcerConstants, Serializable, CADDBConstants, EngineeringConstants,
		EngineeringDataFormats {

	protected static Logger logger;

	// Keys for storing this service's version information
	private static Map<String, AstrosVersionInfo> versionInfo;

    private CADDBQuery getGEOMSAQuery(List<String> sortAttrList, List<String> sortTypeList) {
		// Set up CADDB query to get caddbgeomsa data
		List<String> caddbprj2 = new ArrayList<>();
		caddbprj2.add("EXTID");
		caddbprj2.add("X");
		caddbprj2.add("Y");
		caddbprj2.add("Z");

		// Start CDB query to extract GEOMSA data
		CADDBQuery cdbgeomsa = new CADDBQuery("GEOMSA", caddbprj2,
				"BOXCENTROIDS");

		// Add the row identifier to the CADDBQuery object
		cdbgeomsa.setRowIdentifiersAttrName("EXTID");
		// Sort the BOXCENTROIDS table
		cdbgeomsa.setSort("EXTIDAsc", sortTypeList, sortAttrList);
		return cdbgeomsa;
	}

	private CADDBQuery getTRIMQuery(Integer trimID) {
		// Set up CADDB query to get TRIM data
		List<String> caddbprjt = new ArrayList<>();
		caddbprjt.add("SETID");
		caddbprjt.add("MACH");
		caddbprjt.add("QDP");

			// Start CDB query to extract TRIM info data
		CADDBQuery cdbtrim = new CADDBQuery("TRIM", caddbprjt, "TRIMID INFO");
		cdbtrim.recond("SETID", "EQ  ", trimID.toString(), "INT ");
		return cdbtrim;
	}

	private Integer getTrimID(sorcer.service.Context context, String cdbQPath, Integer niter, Integer bcid,
                                           Integer subcase) throws ContextException {
		List<CADDBQuery> caddbqlc = new ArrayList<CADDBQuery>();
		Integer trimID = null;
		// Get TRIMID= TRIM ID from CASE
		List<String> caddbprjc = new ArrayList<>();
		caddbprjc.add("BCID");
		caddbprjc.add("TRIMID");

		// Start CDB query to extract CASE data
		CADDBQuery cdbcase = new CADDBQuery("CASE", caddbprjc, "CASE_TRIMIDS");
		if (niter != 0) {
			cdbcase.recond("OAFLAG", "EQ  ", "1", "INT ");
		} else {
			cdbcase.recond("OAFLAG", "EQ  ", "2", "INT ");
		}
		cdbcase.resetc("AND", "BCID", "EQ  ", bcid.toString(), "INT ");
		caddbqlc.add(cdbcase);
		CADDBQuery[] caddbqc = new CADDBQuery[caddbqlc.size()];
		caddbqlc.toArray(caddbqc);

		Contexts.putInValue(context, cdbQPath, caddbqc,
				"dnt|caddb|object|CADDBQuery.Array");
		// Execute CADDB query to get Trim data
		logger.info("Calling executeCADDBQuery for CASE");
		context = executeCADDBQuery(context);
		if (Contexts.hasMarkedValue(context,
				"dnt|caddb|object|CADDBQuery.Array")) {
			CADDBQuery[] caddbQr = (CADDBQuery[]) context
					.getMarkedValues("dnt|caddb|object|CADDBQuery.Array")
					.get(0);
			// trim IDs are independent key
			Table caseTable = caddbQr[0].getQueryResultTable();
			Integer rid = subcase - 1;
			trimID = (Integer) caseTable.getValueAt(rid, 1);
			logger.info("TRIMID = " + trimID);
		}
		return trimID;
	}


	protected void removeLocalJnaLib(String localJnaLibName,
			String jnaLibPath, File scratchDir) {
		Vector<String> scriptInputRecords = new Vector<String>();
		scriptInputRecords.addElement("#!/bin/sh");
		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("cd " + jnaLibPath);
		scriptInputRecords.addElement("rm  " + localJnaLibName);

		Vector<String> shCmd = new Vector<String>();
		shCmd.addElement(getProperty(
				"provider.astros.shellcmd", "bash"));

		String scriptName = "JNALibRemove";
		logger.info("submitting Shell script Complete, scriptName:"
				+ scriptName);
		try {
			GenericUtil.runShellScript(scriptName, null, scriptInputRecords,
					scratchDir.getAbsolutePath() + "/", shCmd);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		logger.info("Script Complete, scriptName " + scriptName);

	}

	protected synchronized String makeLocalJnaLib(String jnaLibNamePrefix, String jnaLibBaseName,
            String jnaLibLocation, String jnaLibUniqueID, String jnaLibFileExtension, String jnaLibPath, File scratchDir) {
		String localJnaFileName = jnaLibNamePrefix + jnaLibBaseName+ jnaLibUniqueID + "."
				+ jnaLibFileExtension;
		String origJnaFileName = jnaLibNamePrefix + jnaLibBaseName + "." + jnaLibFileExtension;

		Vector<String> scriptInputRecords = new Vector<String>();
		scriptInputRecords.addElement("#!/bin/sh");
		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("mkdir -p " + jnaLibPath);
		scriptInputRecords.addElement("cd " + jnaLibLocation);
		scriptInputRecords.addElement("cp  " + origJnaFileName + " " + jnaLibPath + "/" +localJnaFileName);


		Vector<String> shCmd = new Vector<String>();
		shCmd.addElement(getProperty("provider.astros.shellcmd", "bash"));
		String scriptName = "JNALibCopy";

		logger.info("submitting Shell script Complete, scriptName:"
				+ scriptName);
		try {
			GenericUtil.runShellScript(new File(scratchDir, scriptName + ".sh"),
					scriptInputRecords, new File(scratchDir, scriptName
							+ ".log"), 6000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("Script Complete, scriptName " + scriptName);
		return localJnaFileName;
	}

	/**
	 * Computes ASTROS flutter dampings.
	 * 
	 * @param context
	 *            Data context.
	 * @return sorcer.service.Context Returned data context.
	 */
	@Override
	public sorcer.service.Context computeFlutterDamping(
			sorcer.service.Context context) throws RemoteException {
		logger.info("Executing computeFlutterDamping");
		String astrosVersion = getProperty("provider.astros.defaultVersion", "v12.5");
		String outDampPath = "out/value/ASTROS/OUTPUT/DAMPING";

		CADDBQuery[] caddbQ = null;
		String eOClamda = "CLAMBDA ";
		String attrModeN = "MODENO  ";
		String attrVel = "VELOCITY";
		String attrDampVal = "DAMPVAL ";

        AstrosFlutterOutput afo = null;

		try {
			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|version")) {
				astrosVersion = (String) context.getMarkedValues(
						"dnt|astros|text|version").get(0);
			}
			Map<String, AstrosVersionInfo> versionInfo = getVersionInfo();
			AstrosVersionInfo avi = versionInfo.get(astrosVersion);
			logger.info("Using ASTROS Version: " + avi.getVersionName());

			if (Contexts.hasMarkedValue(context,
					"dnt|astros|object|AstrosFlutterOutput")) {
				afo = (AstrosFlutterOutput) context.getMarkedValues(
						"dnt|astros|object|AstrosFlutterOutput").get(0);
			}
			if (Contexts.hasMarkedValue(context,
					"dnt|caddb|object|CADDBQuery.Array")) {
				caddbQ = (CADDBQuery[]) context
						.getMarkedValues(
								"dnt|caddb|object|CADDBQuery.Array").get(0);
			}
			CADDBQuery[] caddbQET = CADDBQuery.getCADDBQforEntity(caddbQ,
					eOClamda);
			for (int i = 0; i < caddbQET.length; i++) {
				Table tablei = caddbQET[i].getQueryResultTable();
				logger.info("Tablei = " + tablei);
				List<String> columnIdentifiersi = tablei
						.getColumnIdentifiers();
				int modIndx = columnIdentifiersi.indexOf("MODENO");
				int velIndx = columnIdentifiersi.indexOf("VELOCITY");
				int damIndx = columnIdentifiersi.indexOf("DAMPVAL");
				int rowCount = tablei.getRowCount();
				for (int j = 0; j < rowCount; j++) {
					// Get TABLE.getRow(i) returns all columns
					List<?> rowj = tablei.getRow(j);
					Integer modnumj = (Integer) rowj.get(modIndx);
					Double velValj = (Double) rowj.get(velIndx);
					Double dampValj = (Double) rowj.get(damIndx);
					LinkedHashMap<Double,Double> velDamp = new LinkedHashMap<Double,Double>();
					velDamp.put(velValj, dampValj);
					logger.info(">>>>>>>>>>>>> velDamp = " + velDamp);
					afo.addVelDamp(modnumj, velDamp);
				}
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
		logger.info(">>>>>>>>>>>>> flutDamping = " + (afo != null ? afo.getmodenumVelDamp() : null));
		context = updateContext(context, outDampPath,
				"dnt|astros|object|AstrosFlutterOutput", afo);
		logger.info("ASTROS Return Context = " + context);
		return context;
	}

	private sorcer.service.Context updateContext(sorcer.service.Context context, String outPath,
                                    String outDataType, Object outObject) {
		// Update the context with the output object, if one is given
		logger.info("Adding Data Type to Context " + outDataType);
		if (outObject != null) {
			logger.info("Adding Data Type to Context " + outDataType);
			try {
				if (Contexts.hasMarkedValue(context, outDataType)) {
					outPath = Contexts.getMarkedPaths(context,
							outDataType)[0];
				}
				Contexts.putInValue(context, outPath, outObject);
			} catch (ContextException e) {
				e.printStackTrace();
			}
		}
		return context;
	}

	private void updateIncludes(File[] inFiles, File[] bdfInput,
                                       File scratchDir) throws IOException,
			FilterException {
		List<String> fileLines = new ArrayList<String>();

		for (int i = 0; i < inFiles.length; i++) {
			fileLines = getContentsViaInputStream(inFiles[i], scratchDir);
			if (fileLines != null) {
				writeListToFile(inFiles[i], fileLines);
			}
		}
		if (bdfInput != null) {
			for (int i = 0; i < bdfInput.length; i++) {
				fileLines = getContentsViaInputStream(bdfInput[i], scratchDir);
				if (fileLines != null) {
					writeListToFile(bdfInput[i], fileLines);
				}
			}
		}
	}

	public List getContentsViaInputStream(File file, File scratchDir)
			throws IOException, FilterException {
		BufferedReader bR;
		List<String> fileLines = new ArrayList<String>();
		boolean writeFile = false;
		if (file != null) {
			bR = new BufferedReader(new FileReader(file));

			boolean eof = false;
			String line;
			while (!eof) {
				line = bR.readLine();
				if (line == null) {
					eof = true;
				} else {
					if (line.startsWith("INCLUDE")) {
						String[] includeRecord = line.trim().split(" +");
						logger.info("INCLUDE Record = " + line);
						// change record to reflect scratch dir
						line = includeRecord[0] + " " + scratchDir + "/"
								+ includeRecord[1];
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
		if (writeFile) {
			return fileLines;
		} else {
			return null;
		}

	}

	/* method to write out the File with includes referencing scratchdir */
	private void writeListToFile(File dataFile, List fC) throws IOException {

		FileWriter out = new FileWriter(dataFile);
		BufferedWriter bwOut = new BufferedWriter(out);
		for (int i = 0; i < fC.size(); i++) {
			String pclLine = (String) fC.get(i);
			bwOut.write(pclLine, 0, pclLine.length());
			bwOut.newLine();
		}
		bwOut.flush();
		out.flush();
		bwOut.close();
		out.close();
	}

	private String createOutFileName(File mainInput) {
		String outFileName = null;
		String inFileName = mainInput.getAbsolutePath();
		String[] fn = inFileName.split("\\.", 2);
		outFileName = fn[0] + ".out";
		return outFileName;
	}

	protected List<String> getAssignDBInfo(List<String> assignDBInfo,
			File caddbIndexFile, String indbpw) {
		if (assignDBInfo == null) {
			assignDBInfo = new ArrayList<String>();
		}
		if (caddbIndexFile != null) {
			String name = caddbIndexFile.getName();
			String[] fn = name.split("\\.", 2);
			String dbname = padString(fn[0], 8);
			assignDBInfo.add(0, dbname);
		}
		if (indbpw != null) {
			indbpw = padString(indbpw, 8);
			assignDBInfo.add(1, indbpw);
		}
		return assignDBInfo;
	}

	private List<String> getAssignDBInfo(File mainInput, File[] bdfInput,
			File assignDBInput) throws FileNotFoundException {
		List<String> assignDBIfno = new ArrayList<String>();
		if (assignDBInput != null) {
			assignDBIfno = getAssignDB(assignDBInput);
		} else if (mainInput != null) {
			assignDBIfno = getAssignDB(mainInput);
		} else if (bdfInput != null) {
			for (int i=0; i < bdfInput.length; i++) {
				assignDBIfno = getAssignDB(bdfInput[i]);
				if (assignDBIfno != null) {
					return assignDBIfno;
				}
			}
		}
		return assignDBIfno;
	}

	private List<String> getAssignDB(File assignDBInput)
			throws FileNotFoundException {
		List<String> assignDB = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new FileReader(assignDBInput));
		String line = null;
		try {
			line = in.readLine().trim();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if ((line != null) && line.startsWith("ASSIGN")) {
			String[] assignDBrecord = line.trim().split(" +");
			logger.info("ASSIGN Record = " + line);
			logger.info("assignDB = " + assignDBrecord[0] + ","
					+ assignDBrecord[1] + "," + assignDBrecord[2] + ","
					+ assignDBrecord[3] + "," + assignDBrecord[4]);
			String dbnm = assignDBrecord[2];
			String dbpw = assignDBrecord[3];
			// makes a 8 char string padded with blanks
			dbnm = padString(dbnm, 8);
			dbpw = padString(dbpw, 8);
			assignDB.add(dbnm);
			assignDB.add(dbpw);
			assignDB.add(assignDBrecord[4]);
		}
		return assignDB;
	}

	private static String padString(String instring, int finalLength) {
		int lofis = instring.length();
		for (int i = 0; i < (finalLength - lofis); i++) {
			instring = instring + " ";
		}
		return instring;
	}

	private sorcer.service.Context updateContext(sorcer.service.Context context, String astrosOutFileName,
                                    List<String> assignDBInfo, File scratchDir, String outPath, String outDataType,
                                    Object outObject) {

		String outFilePath = "out/value/ASTROS/OUTPUT/OUTFILE";
		String outIDXPath = "out/value/ASTROS/OUTPUT/IDXFILE";
		String outD01Path = "out/value/ASTROS/OUTPUT/D01FILE";
		String outdbpwPath = "out/value/ASTROS/DATABASE/PASSWORD";
		String outScratcDirPath = "out/value/ASTROS/OUTPUT/SCRATCHDIR";

		String outStructuralVTK = "out/value/ASTROS/OUTPUT/STRUCTURAL/VTK";
		String outSaeroVTK = "out/value/ASTROS/OUTPUT/AERO/VTK";
		String outSaeroCPVTK = "out/value/ASTROS/OUTPUT/AEROCP/VTK";
		String outUnsteadyAeroVTK = "out/value/ASTROS/OUTPUT/UNSTEADYAERO/VTK";
		String outUnsteadyAeroCPVTK = "out/value/ASTROS/OUTPUT/UNSTEADYAEROCP/VTK";

		String outModelGeoENS = "out/value/ASTROS/OUTPUT/MODEL_GEO/ENS";
		String outModelCaseENS = "out/value/ASTROS/OUTPUT/MODEL_CASE/ENS";

		logger.info("idx file name = "
				+ new File(scratchDir, assignDBInfo.get(0).trim() + ".IDX")
						.toString());
		logger.info("DATA_SERVER_INTERFACE:"+System.getProperty("data.server.interface"));
		logger.info("DATA_SERVER_PORT:"+System.getProperty("data.server.port"));
		logger.info("P_DATA_SERVER_INTERFACE:"+System.getProperty("provider.data.server.interface"));

		try {
			if (Contexts.hasMarkedValue(context,
					"dnt|caddb|binary|idx")) {
				outIDXPath = Contexts.getMarkedPaths(context,
						"dnt|caddb|binary|idx")[0];
			}
			Contexts.putInValue(context, outIDXPath,
					Sorcer.getScratchURL(new File(scratchDir,
							assignDBInfo.get(0).trim() + ".IDX")), "dnt|caddb|binary|idx");

			if (Contexts.hasMarkedValue(context,
					"dnt|caddb|binary|d01")) {
				outD01Path = Contexts.getMarkedPaths(context,
						"dnt|caddb|binary|d01")[0];
			}
			Contexts.putInValue(context, outD01Path,
					Sorcer.getScratchURL(new File(scratchDir,
							assignDBInfo.get(0).trim() + ".D01")), "dnt|caddb|binary|d01");
			
			if (Contexts.hasMarkedValue(context,
					"dnt|astros|text|output")) {
				outFilePath = Contexts.getMarkedPaths(context,
						"dnt|astros|text|output")[0];
			}
			if (astrosOutFileName != null) {
				Contexts.putInValue(context,
						outFilePath,
						getScratchURL(new File(astrosOutFileName)),
						"dnt|astros|text|output");
			}
			if (Contexts.hasMarkedValue(context,"dnt|caddb|String|password")) {
				outdbpwPath = Contexts.getMarkedPaths(context,
						"dnt|caddb|String|password")[0];
			}
			Contexts.putInValue(context, outdbpwPath, assignDBInfo.get(1), "dnt|caddb|String|password");

			if (Contexts.hasMarkedValue(context,
					"dnt|provider|object|scratchDir")) {
				outScratcDirPath = Contexts.getMarkedPaths(context,
						"dnt|provider|object|scratchDir")[0];
			}
			logger.info("adding scratchDir with DT = dnt|provider|object|scratchDir");
			Contexts.putInValue(context, outScratcDirPath, scratchDir, "dnt|provider|object|scratchDir");

			if (outObject != null) {
				logger.info("Adding Data Type to Context " + outDataType);
				if (Contexts.hasMarkedValue(context, outDataType)) {
					outPath = Contexts.getMarkedPaths(context,
							outDataType)[0];
				}
				Contexts.putInValue(context, outPath, outObject);
			}
			// check for punched bdf files
			File gdesvarPCH = new File(scratchDir + File.separator
					+ "GDESVAR.PCH");
			File modelPCH = new File(scratchDir + File.separator + "MODEL.PCH");
			if (gdesvarPCH.exists()) {
				Contexts.putInValue(context,
						"out/value/ASTROS/PUNCHED/DESELM/BDF",
						getScratchURL(gdesvarPCH),
						"dnt|astros|text|input.bdf");
			}
			if (modelPCH.exists()) {
				Contexts.putInValue(context,
						"out/value/ASTROS/PUNCHED/MODEL/BDF",
						getScratchURL(modelPCH), "dnt|astros|text|input.bdf");
			}
			// check for if a structural model was created
			File structuralVTK = new File(scratchDir + File.separator
					+ "StructuralModel.vtk");
			File aeroVTK = new File(scratchDir + File.separator
					+ "SteadyAeroModel.vtk");
			File aeroCPVTK = new File(scratchDir + File.separator
					+ "SteadyCPAeroModel.vtk");
			File unSteadyAeroVTK = new File(scratchDir + File.separator
					+ "UnsteadyAeroModel.vtk");
			File unSteadyCPAeroVTK = new File(scratchDir + File.separator
					+ "UnsteadyCPAeroModel.vtk");
			if (structuralVTK.exists()) {
				Contexts.putInValue(context, outStructuralVTK,
						getScratchURL(structuralVTK),
						"dnt|paraview|txt|inputStructuralVTK");
			}
			if (aeroVTK.exists()) {
				Contexts.putInValue(context, outSaeroVTK,
						getScratchURL(aeroVTK),
						"dnt|paraview|txt|inputSteadyAeroVTK");
			}
			if (aeroCPVTK.exists()) {
				Contexts.putInValue(context, outSaeroCPVTK,
						getScratchURL(aeroCPVTK),
						"dnt|paraview|txt|inputSteadyAeroCPVTK");
			}
			if (unSteadyAeroVTK.exists()) {
				Contexts.putInValue(context, outUnsteadyAeroVTK,
						getScratchURL(unSteadyAeroVTK),
						"dnt|paraview|txt|inputUnsteadyAeroVTK");
			}
			if (unSteadyCPAeroVTK.exists()) {
				Contexts.putInValue(context, outUnsteadyAeroCPVTK,
						getScratchURL(unSteadyCPAeroVTK),
						"dnt|paraview|txt|inputUnsteadyAeroCPVTK");
			}

			File modelGeoENS = new File(scratchDir + File.separator
					+ "model_geo.ens");
			File modelCaseENS = new File(scratchDir + File.separator
					+ "model_ens.case");
			if (modelGeoENS.exists()) {
				Contexts.putInValue(context,
						outModelGeoENS,
						getScratchURL(modelGeoENS),
						"dnt|ensight6|txt|case");
			}
			if (modelCaseENS.exists()) {
				Contexts.putInValue(context,
						outModelCaseENS,
						getScratchURL(modelCaseENS),
						"dnt|ensight6|txt|geom");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return context;
	}

	protected File[] makeInputLocal(Object[] inputArray, File localDir) throws IOException, ContextNodeException {
		return makeInputLocal(inputArray, localDir, true);
	}
}
