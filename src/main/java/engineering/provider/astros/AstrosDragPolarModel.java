/*
 * Builds an "Induced Drag Polar" parametric model from a task context, a table of sweep values, a
 * query index and a TRIM card id. getParametricModel runs the constructor for its property
 * loading, then defineParametricModel creates the input and output vars and
 * configureParametricModel wires them. Each design var gets a file filter on the input file
 * holding the matching TRIM card. Each output var gets the evaluator of a copied task, whose
 * context getDragPolarContext rewrites to hold one IDRAG computation query, plus a filter chain
 * reading one cell of the query result table.
 */
package engineering.provider.astros;

import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBQuery;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.model.var.FidelityInfo;
import sorcer.core.context.model.var.ParametricModel;
import sorcer.core.context.model.var.VarModel;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.requestor.SorcerRequestor;
import sorcer.service.ConfigurationException;
import sorcer.service.Context;
import sorcer.service.ContextException;
import sorcer.service.EvaluationException;
import sorcer.service.Strategy;
import sorcer.service.Task;
import sorcer.util.GenericUtil;
import sorcer.util.Log;
import sorcer.util.ObjectCloner;
import sorcer.util.Sorcer;
import sorcer.vfe.Filter;
import sorcer.vfe.ServiceEvaluator;
import sorcer.vfe.Var;
import sorcer.vfe.Variability;
import sorcer.vfe.filter.ArrayFilter;
import sorcer.vfe.filter.BasicFileFilter;
import sorcer.vfe.filter.ExertionFilter;
import sorcer.vfe.filter.FileFilter;
import sorcer.vfe.filter.ObjectFieldFilter;
import sorcer.vfe.filter.ObjectTableFilter;
import sorcer.vfe.filter.PatternFilter;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.VarList;
import sorcer.vo.operator;

public class AstrosDragPolarModel extends SorcerRequestor implements SorcerConstants, CADDBConstants {
	
	/**
	 * Each descriptor is a property value used as a marker, so Contexts marked-value lookups can
	 * find the matching context entries by association.
	 */
	private static final String mainInputDT = Sorcer.getProperty("engineering.astros.mainInputTxt");
	private static final String bdfInputDT = Sorcer.getProperty("engineering.astros.bdfInputTxt");
	private static final String solInputDT = Sorcer.getProperty("engineering.astros.solInputTxt");
	private static final String mapolInputDT = Sorcer.getProperty("engineering.astros.mapolInputTxt");
	private static final String assignDBInputDT= Sorcer.getProperty("engineering.astros.assignDBInputTxt");
	private static final String debugInputDT = Sorcer.getProperty("engineering.astros.debugInputTxt");
	private static final String funcpakInputDT= Sorcer.getProperty("engineering.astros.funcpakInputTxt");
	/**
	 * Reads the same property as caddbQuery, so both name the same marker; configDIAstrosExact
	 * relies on this when it finds the query that getDragPolarContext stores under this
	 * descriptor.
	 */
	private static final String caddbQueryDT = Sorcer.getProperty("engineering.caddb.query");
	private static final String astrosstripLDT = Sorcer.getProperty("engineering.astros.lpus");

	protected static final String caddbQuery = Sorcer.getProperty("engineering.caddb.query");
	protected static final String caddbIdxDT = Sorcer.getProperty("engineering.caddb.idx");
	protected static final String caddbD01DT = Sorcer.getProperty("engineering.caddb.d01");
	protected static final String caddbPW = Sorcer.getProperty("engineering.caddb.password");
	private static final String astrosOutTxtDT = Sorcer.getProperty("engineering.astros.outputTxt");
	
	/**
	 * When the system property is unset, the literal default string becomes the marker used to
	 * find and remove the scratch entries.
	 */
	protected static final String scratchDirDT = System.getProperty("engineering.provider.scratchdir", "dnt|provider|object|scratchDir");
	protected static final String scratchDirURL = System.getProperty("engineering.provider.scratchurl", "dnt|provider|object|scratchUrl");
	
	private static Logger logger = Log.getTestLog();

	/**
	 * The requestor run hook does nothing; models are built through the static getParametricModel
	 * instead.
	 */
	@Override
	protected void run(String... args) throws Exception {
		
	}

	/**
	 * Requires the system property naming a properties file. If it is missing, the
	 * RuntimeException is not caught by the ConfigurationException handler, so construction fails.
	 * A ConfigurationException from loadProperties is only printed, and the object is still
	 * created.
	 */
	public AstrosDragPolarModel() {
		try {
			String fileName = System.getProperty("sorcer.provider.dragPolarModel.properties");
			if ( fileName == null)
				throw new RuntimeException("No properties file available!");
			System.out.println("loading properties from file named: "+fileName);
			loadProperties(fileName);
			System.out.println("properties loaded are: "+props);
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Defines parametric model with drag polar configuration
	 */
	public static ParametricModel getParametricModel(Context dragPolarContext, 
			int caddbQindex, Integer trimID, Table dpT) throws Exception {
		ParametricModel omodel = null;
		// The instance is not kept; the call matters only for the constructor's property loading,
		// and it throws if no properties file is named.
		new AstrosDragPolarModel();
		logger.info(">>>>>>>>>>>>>> Beginning defining & configuring model");
		try {			
			// Definition must come first, because configuration looks up vars by the names that
			// definition created. Any exception is printed and rethrown unchanged.
			omodel = AstrosDragPolarModel.defineParametricModel(dpT);
			omodel = AstrosDragPolarModel.configureParametricModel(omodel, dpT, 
					caddbQindex, dragPolarContext, trimID);
			logger.info(">>>>>>>>>>>>>> Done defining & configuring model");
			return omodel;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
		
	/**
	 * Creates a file filter for the sweep variable on the TRIM card
	 * with the given trimID
	 */
	
	private static FileFilter createAstrosSweepDVFilter(
			Context dragPolarContext, Integer trimID, String sweepVarName) throws ContextException {
		// fieldwidth stays 0 for both pattern kinds built below.
		URL trimIDURL = null;
		PatternFilter.FormattedPattern sweepVarP = null;
		int fieldwidth = 0;
		
		try {
			//look for the TRIM card in the main input first, then in the bdf input
			if(Contexts.hasMarkedValue(dragPolarContext, mainInputDT)) {
				trimIDURL = findTrimVarURL(Contexts.getMarkedValues(dragPolarContext, mainInputDT), trimID);
			}			
			// The bdf input is searched only when the main input had no matching TRIM card, so a
			// match in the main input wins.
			if(Contexts.hasMarkedValue(dragPolarContext, bdfInputDT) &&
					(trimIDURL==null)) {
				trimIDURL = findTrimVarURL(Contexts.getMarkedValues(dragPolarContext, bdfInputDT), trimID);
			}
			// This plain Exception is caught below and wrapped in a ContextException, as is any
			// failure while building the pattern.
			if(trimIDURL==null)
				throw new Exception("trimID = " + trimID + " not found in any of the .bdf files of context");
					
			// Names are compared case-insensitively. "mach" selects field 2 and "qdp" field 3 of a
			// KEYWORD7 pattern. Any other name is itself used as the keyword in a KEYWORD6 pattern
			// spanning nlines2 = 2 lines; for example, a column named "QDP" gets fid 3.
			if(sweepVarName.equalsIgnoreCase("mach")||sweepVarName.equalsIgnoreCase("qdp")){
				int fid = 2;
					//create BasicPattern for Var sweeps on qdp and mach
					if(sweepVarName.equalsIgnoreCase("qdp"))
						fid=3;
					sweepVarP = new BasicFileFilter.BasicPattern(
					sweepVarName + "BP", BasicFileFilter.Format.KEYWORD7, "Double", "TRIM", trimID.toString(),fid,
						fieldwidth, true, true);
			}else {
				int nlines2 = 2;
				//create BasicPattern for Var sweeps on the other variables
				sweepVarP = new BasicFileFilter.BasicPattern(
					sweepVarName + "BP", BasicFileFilter.Format.KEYWORD6, "Double", "TRIM", trimID.toString(),sweepVarName,
						nlines2, fieldwidth);
			}
			// Values are formatted with width 8 and three decimals, so 0.85 becomes "   0.850",
			// matching an eight-character card field.
			sweepVarP.setFormatSpecifier("%8.3f");
			logger.info("trimid URL = " + trimIDURL);
			// The filter is named after the var plus "FF" and targets the file whose TRIM card
			// matched.
			return new BasicFileFilter(sweepVarName + "FF", 
					trimIDURL, sweepVarP);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ContextException(e);
		}
	}
	
	/**
	 * Visits the entries in order. An entry may be a ContextNode carrying a URL, a URL, or a
	 * String parsed as a URL. Returns the URL of the first file with a TRIM line whose second
	 * field equals trimID. An entry of any other type leaves trimURL as it was for the previous
	 * entry.
	 */
	protected static URL findTrimVarURL(Object[] inputArray, Integer trimID) throws IOException, ContextNodeException {
		URL trimURL = null;
		//Finds bdf input data (cnData) as URL
		for(int i=0;i < inputArray.length;i++) {
			if(inputArray[i] instanceof ContextNode) {
				Object cnData = ((ContextNode)inputArray[i]).getData();
				if (cnData instanceof URL) {
					trimURL = (URL)cnData;
					logger.info("cnData instanceof URL = " + cnData);
				}
			}
			if(inputArray[i] instanceof URL) {
				trimURL = (URL)inputArray[i];
			}		
			if(inputArray[i] instanceof String) {
				trimURL = new URL((String)inputArray[i]);
			}
			//finds trimvar in bdf input data
			Vector<String> fC =GenericUtil.getFileContents(trimURL);
			for(int l=0;l<fC.size();l++) {
				if(fC.get(l).trim().startsWith("TRIM")) {
					//only handles , seperated or space adjacent between trimvalues
					//TRIM,100,   0,  -1,QDPWT = 26.3, 0.1000 , 0.900 ,   1.00,     
					//TRIM    26     0.      0.    TLN 1.5  0.    0.    1.0       
					String[] rec1=null;
					// A comma anywhere on the line selects comma splitting; otherwise runs of
					// spaces split the line. For example, "TRIM,100,   0" gives rec1[1] = "100",
					// and "TRIM    26     0." gives rec1[1] = "26".
					if(fC.get(l).trim().contains(","))
						rec1 = fC.get(l).trim().split(",");
					else
						rec1 = fC.get(l).trim().split(" +"); 
					// the card's id is its first field
					if(rec1.length > 1 && rec1[1].trim().equalsIgnoreCase(trimID.toString().trim()))
						return trimURL;
				}
			}
		}
		// Null means no entry held the card; the caller then tries the bdf input or throws.
		return null;
	}


	
	/**
	 * Configures all Wrt Design Variables by trimID
	 */
	private static VarModel configAstrosDV(VarModel rmodel, 
			Table dpT, Context dragPolarContext, Integer trimID) throws MalformedURLException, ContextException {
		// Each table column names a design var. getVar finds it because defineParametricModel
		// built the vars from the same columns of the same table.
		List<String> varNames = dpT.getColumnIdentifiers();
		for (int i=0;i < varNames.size(); i++){
			logger.info("creating filter for var = "+varNames.get(i));
			// A failure for one var throws out of the loop, leaving earlier vars configured and
			// later ones without a filter.
			FileFilter sweepVarFilter = createAstrosSweepDVFilter(dragPolarContext, trimID,  varNames.get(i));
			logger.info("DV filter Targer = "+ sweepVarFilter.getTarget());
			// The TRIM-card file filter becomes the var's persister.
			rmodel.getVar(varNames.get(i)).setPersister(sweepVarFilter);

		}
			
		return (rmodel);
	}
	
	private static ParametricModel defineParametricModel(
			Table dvT) throws EvaluationException {
		
			// Input vars come from the table columns; the outputs below use these as their model
			// inputs.
			VarList designVarList = getVarList(dvT);
			// Every output name here must match a getVar name in configDIAstrosExact (for example
			// "qdpR", "machR"), or configuration will not find it. The drag, lift and alphaFree
			// outputs also declare differentiation with respect to names built by looping i from 1
			// to 40 over the pattern stripL$i$, together with q. LT and CLT name LTAstrosExacte
			// and its gradient, but configDIAstrosExact later sets the same evaluator on every
			// output var.
			ParametricModel omodel = operator.parametricModel(
				"Induced Drag Polar",
				designVarList,
				operator.outputVar("oaFlag", operator.realization(
					operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),	
				operator.outputVar("niter", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),	
				operator.outputVar("trimID", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),		
				operator.outputVar("refC", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),	
				operator.outputVar("refB", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),	
				operator.outputVar("refS", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),	
				operator.outputVar("aspectRatio", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),	
				operator.outputVar("efficiency", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),											
				operator.outputVar("qdpR", operator.realization(
				operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),				
				operator.outputVar("machR", operator.realization(
				operator.evaluation("LinearPotentialExact","DIAstrosExacte"))),				
				operator.outputVar("DI", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte",
							operator.differentiation(
									operator.wrt(sorcer.co.operator.names(sorcer.co.operator.loop("i", 1, 40), "stripL$i$"),"q"), 
									operator.gradient("DIAstrosExacteg1"))))),
				operator.outputVar("CDI", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte",
							operator.differentiation(
									operator.wrt(sorcer.co.operator.names(sorcer.co.operator.loop("i", 1, 40), "stripL$i$"),"q"), 
									operator.gradient("DIAstrosExacteg1"))))),
				operator.outputVar("DI_RIGID", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte",
							operator.differentiation(
									operator.wrt(sorcer.co.operator.names(sorcer.co.operator.loop("i", 1, 40), "stripL$i$"),"q"), 
									operator.gradient("DIAstrosExacteg1"))))),								
				operator.outputVar("CDI_RIGID", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte",
							operator.differentiation(
									operator.wrt(sorcer.co.operator.names(sorcer.co.operator.loop("i", 1, 40), "stripL$i$"),"q"), 
									operator.gradient("DIAstrosExacteg1"))))),
				operator.outputVar("DI_EMPERICAL", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte",
							operator.differentiation(
									operator.wrt(sorcer.co.operator.names(sorcer.co.operator.loop("i", 1, 40), "stripL$i$"),"q"), 
									operator.gradient("DIAstrosExacteg1"))))),
				operator.outputVar("CDI_EMPERICAL", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte",
							operator.differentiation(
									operator.wrt(sorcer.co.operator.names(sorcer.co.operator.loop("i", 1, 40), "stripL$i$"),"q"), 
									operator.gradient("DIAstrosExacteg1"))))),					
				operator.outputVar("LT", operator.realization(
						operator.evaluation("LinearPotentialExact","LTAstrosExacte",
						operator.differentiation(
								operator.wrt(sorcer.co.operator.names(sorcer.co.operator.loop("i", 1, 40), "stripL$i$"),"q"), 
								operator.gradient("LTAstrosExacteg1"))))),
				operator.outputVar("CLT", operator.realization(
						operator.evaluation("LinearPotentialExact","LTAstrosExacte",
						operator.differentiation(
								operator.wrt(sorcer.co.operator.names(sorcer.co.operator.loop("i", 1, 40), "stripL$i$"),"q"), 
								operator.gradient("LTAstrosExacteg1"))))),	
				operator.outputVar("alphaFree", operator.realization(
						operator.evaluation("LinearPotentialExact","DIAstrosExacte",
						operator.differentiation(
								operator.wrt(sorcer.co.operator.names(sorcer.co.operator.loop("i", 1, 40), "stripL$i$"),"q"), 
								operator.gradient("DIAstrosExacteg1")))))
									
				);	
			System.out.println(" Drag parametric model: " + omodel);
			return (omodel);
	}
		
	/**
	 * Returns the design variables, bounded by the lower and upper
	 * values of their table columns
	 */
	private static VarList getVarList(Table dvT) {
		// One INPUT var with DESIGN kind per column, bounded by that column's smallest and largest
		// values and started at their midpoint. For values 0.6, 0.8 and 0.95 this gives bounds 0.6
		// and 0.95 and an initial value of 0.775.
		List<String> varNames = dvT.getColumnIdentifiers();
		VarList designVarList = new VarList();
		for (int i=0;i < varNames.size(); i++){
			Double[] lowup = getUpperLowerV(i, dvT);
		    Double intV = (lowup[1]+lowup[0])/2;		
		    Var<Double> v;
		   	v=new Var<Double>(varNames.get(i),intV, lowup[0],lowup[1]);
		    v.setType(Variability.Type.INPUT);
		    v.addKind(Variability.Type.DESIGN);
		    designVarList.add(v);			
		}		
		return(designVarList);		
	}
	
	/**
	 * Finds the minimum and maximum values of DV on table
	 */
	private static Double[] getUpperLowerV(int i, Table dvT) {
		// Both extremes start from row 0, so row 0 of column i must hold a Double or the cast
		// throws. The loop then revisits row 0 harmlessly. For rows 0.8, 0.6 and 0.95 it yields lv
		// = 0.6 and uv = 0.95, returned as [lower, upper].
		Double fv = (Double)dvT.getValueAt(0,i);
		Double uv = fv;
		Double lv = fv;
		for (int j=0;j < dvT.getRowCount();j++){
			Double cv =  dvT.getValueAtAsDouble(j, i);
			if(cv < lv) lv = cv;
			if(cv > uv) uv = cv;	
		}
		Double uplw[] = new Double[2];
		uplw[0] = lv;
		uplw[1] = uv;		
		return(uplw);
	}

	/**
	 * Configuration of Drag Polar Configuration
	 * The design variables get their file filters by sweep
	 * variable name, then the outputs are configured.
	 * Each configuration is explicitly configured per design variable
	 * as each variable has its own specialized file filter for access.
	 */
	private static ParametricModel configureParametricModel(
			ParametricModel omodel, Table dpT, Integer caddbQindex, 
			Context dragPolarContext, Integer trimID) throws Exception {
		System.out.println("Configuring the astros design variables");
		logger.info("Configuring the astros design variables");
		// configAstrosDV returns the same model it was given, typed as VarModel, hence the cast
		// back. Design vars are wired before outputs.
		omodel= (ParametricModel)configAstrosDV(omodel, dpT, dragPolarContext, trimID); 	
		System.out.println("Configuring stripLiLinearPotentialExact");
		logger.info("Configuring stripLiLinearPotentialExact");
		omodel = configDIAstrosExact(omodel, dragPolarContext, caddbQindex);
		return (omodel);			
	}
	
	
	/**
	 * Configures the output vars with the DIAstrosExacte evaluator
	 * and the filters reading their values from the query result table.
	 */
	private static ParametricModel configDIAstrosExact(
			ParametricModel omodel, Context dragPolarContext, Integer caddbQindx) 
			throws ContextException {	
			// The context must belong to a Task, or this cast throws a ClassCastException.
			Task astrosTask = (Task) dragPolarContext.getExertion();		
			//create separate instance of task - also push access on task 
			//this assumes no conflict on input values with other domains
			Task astrosTaskCP = null;
			try {
				// If cloning throws, the error is only printed; astrosTaskCP then stays null, and
				// the getContext call below fails with a NullPointerException.
				astrosTaskCP = (Task)ObjectCloner.cloneAnnotatedWithNewIDs(astrosTask);
				astrosTaskCP.getControlContext().setAccessType(Strategy.Access.PUSH);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			Context contextCp = astrosTaskCP.getContext();
			// The copy's context is rewritten to carry the IDRAG computation query in place of the
			// original queries, with output entries removed.
			contextCp = getDragPolarContext(contextCp, caddbQindx);
			VarList indpV=omodel.getInputVars();		
			// One evaluator, renamed DIAstrosExacte and given the model's input vars as arguments,
			// is shared by every output var configured below.
			ServiceEvaluator<?> astrosEvaluator = astrosTaskCP.getEvaluator();
			astrosEvaluator.setName("DIAstrosExacte");
			astrosEvaluator.addArgs(indpV);
			
			// getDragPolarContext stored the new query array at the first original query path,
			// under a descriptor equal to caddbQuery, so this finds it. If no path is marked,
			// indexing [0] throws.
			String cdQPath = Contexts.getMarkedPaths(contextCp, caddbQuery)[0];
			// Every output filter chains four shared stages in order: the copied task's value at
			// the query path, element 0 of that array, its queryResultTable field, and then a cell
			// at row 0 under a given column header.
			ExertionFilter exertFilter = new ExertionFilter(astrosTaskCP.getName(), cdQPath);
			//selects the first element of the query array
			ArrayFilter caddbAF = new ArrayFilter(0);
		
			// The same field-filter instance, like exertFilter and caddbAF, is reused in every
			// chain below.
			ObjectFieldFilter qrTableObjF = new ObjectFieldFilter("queryResultTable");
			ObjectTableFilter objTableFilterA = new ObjectTableFilter(0, "OAFLAG");	//row-0, column=header
			// Each chain differs only in its final column header, which must match the result
			// table's header text exactly, including spaces and spelling.
			Filter oaflagF = new Filter("oaflagF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterA);
			ObjectTableFilter objTableFilterB = new ObjectTableFilter(0, "NITER");	//row-0, column=header
			Filter niterF = new Filter("niterF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterB);
			ObjectTableFilter objTableFilterC = new ObjectTableFilter(0, "TRIMID");	//row-0, column=header
			Filter trimIDF = new Filter("trimIDF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterC);
			ObjectTableFilter objTableFilterD = new ObjectTableFilter(0, "Q");	//row-0, column=header
			Filter qdpF= new Filter("qdpF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterD);
			ObjectTableFilter objTableFilterE = new ObjectTableFilter(0, "Mach");	//row-0, column=header
			Filter machF= new Filter("machF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterE);
			
			ObjectTableFilter objTableFilterF = new ObjectTableFilter(0, "REFC");	//row-0, column=header
			Filter refCF= new Filter("refCF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterF);
			ObjectTableFilter objTableFilterG = new ObjectTableFilter(0, "REFB");	//row-0, column=header
			Filter refBF= new Filter("refBF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterG);
			ObjectTableFilter objTableFilterH = new ObjectTableFilter(0, "REFS");	//row-0, column=header
			Filter refSF= new Filter("refSF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterH);
			
			ObjectTableFilter objTableFilterI = new ObjectTableFilter(0, "AR");	//row-0, column=header
			Filter arF= new Filter("arF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterI);
			ObjectTableFilter objTableFilterJ = new ObjectTableFilter(0, "EFFC");	//row-0, column=header
			Filter effcF= new Filter("effcF",
					exertFilter, caddbAF, qrTableObjF, objTableFilterJ);
			
			
			
			// The aeroelastic headers feed the plain DI and CDI outputs.
			ObjectTableFilter objTableFilter3 = new ObjectTableFilter(0,  "System Induced Drag Aeroelastic");	//row-0, column=header
			Filter inducedDragF = new Filter("inducedDragF",
					exertFilter, caddbAF, qrTableObjF, objTableFilter3);
		
			ObjectTableFilter objTableFilter3a = new ObjectTableFilter(0,  "System Induced Drag Coeff Aeroelastic");	//row-0, column=header
			Filter inducedCDragF = new Filter("inducedCDragF",
					exertFilter, caddbAF, qrTableObjF, objTableFilter3a);		
			
			
			
			// The rigid headers feed the DI_RIGID and CDI_RIGID outputs.
			ObjectTableFilter objTableFilter4R = new ObjectTableFilter(0,  "System Induced Drag Rigid");	//row-0, column=header
			Filter inducedDragRigF = new Filter("inducedDragRigF",
					exertFilter, caddbAF, qrTableObjF, objTableFilter4R);
			
			ObjectTableFilter objTableFilter4Rc = new ObjectTableFilter(0,  "System Induced Drag Coeff Rigid");	//row-0, column=header
			Filter inducedCDragRigF = new Filter("inducedCDragRigF",
					exertFilter, caddbAF, qrTableObjF, objTableFilter4Rc);
			
			// The spelling "Emperical" must match the result table's column headers and the
			// EMPERICAL query attribute.
			ObjectTableFilter objTableFilter4E = new ObjectTableFilter(0,  "System Induced Drag Emperical");	//row-0, column=header
			Filter inducedDragEmpirF = new Filter("inducedDragEmpirF",
					exertFilter, caddbAF, qrTableObjF, objTableFilter4E);
			
			ObjectTableFilter objTableFilter4Ec = new ObjectTableFilter(0,  "System Induced Drag Coeff Emperical");	//row-0, column=header
			Filter inducedCDragEmpirF = new Filter("inducedCDragEmpirF",
					exertFilter, caddbAF, qrTableObjF, objTableFilter4Ec);
			
			// The filter names "total lift" and "cL" differ in style from the others but are used
			// only as names.
			ObjectTableFilter objTableFilter4LT = new ObjectTableFilter(0,  "System Lift");	//row-0, column=header
			Filter liftTotalF = new Filter("total lift",
					exertFilter, caddbAF, qrTableObjF, objTableFilter4LT);		
			
			ObjectTableFilter objTableFilter4CLT = new ObjectTableFilter(0,  "System Lift Coeff");	//row-0, column=header
			Filter cLTotalF = new Filter("cL",
					exertFilter, caddbAF, qrTableObjF, objTableFilter4CLT);
			
			ObjectTableFilter objTableFilter4AlphaFree = new ObjectTableFilter(0,  "ALPHA FREE");	//row-0, column=header
			Filter alphaFreeF = new Filter("alphaFree", exertFilter, caddbAF, qrTableObjF, objTableFilter4AlphaFree);
	
			// Each output var gets the shared evaluator and its own filter, so one evaluation of
			// the task can serve all outputs, each reading a different column.
			Var oaFlagV = omodel.getVar("oaFlag"); oaFlagV.setEvaluator(astrosEvaluator);
			oaFlagV.setFilter(oaflagF);			
			Var niterV = omodel.getVar("niter"); niterV.setEvaluator(astrosEvaluator);
			niterV.setFilter(niterF);
			Var trimIDV = omodel.getVar("trimID"); trimIDV.setEvaluator(astrosEvaluator);
			trimIDV.setFilter(trimIDF);
			
			Var qdpV = omodel.getVar("qdpR"); qdpV.setEvaluator(astrosEvaluator);
			qdpV.setFilter(qdpF);
			Var machV = omodel.getVar("machR"); machV.setEvaluator(astrosEvaluator);
			machV.setFilter(machF);		
			Var refCV = omodel.getVar("refC"); refCV.setEvaluator(astrosEvaluator);
			refCV.setFilter(refCF);	
			Var refBV = omodel.getVar("refB"); refBV.setEvaluator(astrosEvaluator);
			refBV.setFilter(refBF);
			Var refSV = omodel.getVar("refS"); refSV.setEvaluator(astrosEvaluator);
			refSV.setFilter(refSF);
			
			Var arV= omodel.getVar("aspectRatio"); arV.setEvaluator(astrosEvaluator);
			arV.setFilter(arF);		
			Var effcV= omodel.getVar("efficiency"); effcV.setEvaluator(astrosEvaluator);
			effcV.setFilter(effcF);		
			
			
			
			// The six drag outputs pair with the aeroelastic, rigid and empirical headers, each in
			// a dimensional and a coefficient form.
			Var idragV = omodel.getVar("DI"); idragV.setEvaluator(astrosEvaluator);
			idragV.setFilter(inducedDragF);		
			Var idragCV = omodel.getVar("CDI"); idragCV.setEvaluator(astrosEvaluator);
			idragCV.setFilter(inducedCDragF);		
			Var idragRV = omodel.getVar("DI_RIGID"); idragRV.setEvaluator(astrosEvaluator);
			idragRV.setFilter(inducedDragRigF);		
			Var idragCRV = omodel.getVar("CDI_RIGID"); idragCRV.setEvaluator(astrosEvaluator);
			idragCRV.setFilter(inducedCDragRigF);		
			Var idragEV = omodel.getVar("DI_EMPERICAL"); idragEV.setEvaluator(astrosEvaluator);
			idragEV.setFilter(inducedDragEmpirF);		
			Var idragCEV = omodel.getVar("CDI_EMPERICAL"); idragCEV.setEvaluator(astrosEvaluator);
			idragCEV.setFilter(inducedCDragEmpirF);	

			Var liftV = omodel.getVar("LT"); liftV.setEvaluator(astrosEvaluator);
			liftV.setFilter(liftTotalF);	
			Var clV = omodel.getVar("CLT"); clV.setEvaluator(astrosEvaluator);
			clV.setFilter(cLTotalF);	

			// The last output wired; every output var defined in defineParametricModel now has an
			// evaluator and a filter.
			Var alphaFree = omodel.getVar("alphaFree"); alphaFree.setEvaluator(astrosEvaluator);
			alphaFree.setFilter(alphaFreeF);	
			return(omodel);	
			
	
	}
	
	
	/**
	 * Replaces the CADDB query of the context with an IDRAG computation
	 * query built from the selected IDRAG POLAR query, and removes
	 * the output entries from the context.
	 */
	private static Context getDragPolarContext(Context context, Integer caddbQindex) throws ContextException {
		
		// Holds the single query put back into the context, stored as an array under the query
		// marker.
		List<CADDBQuery> caddbqobjs = new ArrayList<CADDBQuery>();
	
		//Default values used for Model generation
		List<Integer> caero6id = null;
		Integer bcid = null;
		Integer subcase = null;
		// Defaults for the optional query attributes. EFFICIENCY falls back to 0.9 with a warning;
		// the three flags fall back to false without one.
		Double effic = 0.9;
		Boolean emperical = false;
		Boolean trefftzRig = false;
		Boolean trefftzFlex =false;
		
		// Filled from the first query path and reused as the place to store the new query.
		String caddbQpath = "";
		Integer tid=0;
		Integer niter=0;
		
		try {
			//have to remove all context values from context for fulfilment of Task output
				if(Contexts.hasMarkedValue(context, caddbQuery)) {
					logger.info("dragpolarcontextCp" + context + " caddbQuery=" + caddbQuery);
					logger.info("contains caddbQobjects" + Contexts.hasMarkedValue(context, caddbQuery));
					// The first marked value must be a CADDBQuery array. An out-of-range
					// caddbQindex throws here and is wrapped below.
					CADDBQuery[] cdQs = (CADDBQuery[])Contexts.getMarkedValues(context, caddbQuery)[0];
				if(cdQs[caddbQindex].getEntityName().equals("IDRAG POLAR")) {
					CADDBQuery cdqL = cdQs[caddbQindex];
					logger.info("caddbQindex = " + caddbQindex + " cdQs[i]" + cdqL);
					// CAERO6, BCID, SUBCASE and TRIMID are required. The RuntimeExceptions thrown
					// for them are caught by the handler at the end and rethrown as
					// ContextException.
					if(!cdqL.containsCondAttrValue("CAERO6")) {
						throw new RuntimeException("Error: Cannot not process IDRAG POLAR Query - No CAERO6 Attribute defined " +
								"on IDRAG POLAR Query Named: "+ cdqL.getQueryName());
					}
					caero6id = cdqL.getCondAttrValue("CAERO6");				
					if(!cdqL.containsCondAttrValue("BCID")) {
						throw new RuntimeException("Error: Cannot not process IDRAG POLAR Query - No BCID Attribute defined " +
								"on IDRAG POLAR Query Named: "+ cdqL.getQueryName());
					}
					// Only the first value of BCID, SUBCASE and the optional attributes is used;
					// CAERO6 keeps its full list.
					bcid = (Integer)cdqL.getCondAttrValue("BCID").get(0);
					if(!cdqL.containsCondAttrValue("SUBCASE")) {
						throw new RuntimeException("Error: Cannot not process IDRAG POLAR Query - No SUBCASE Attribute defined " +
								"on IDRAG POLAR Query Named: "+ cdqL.getQueryName());
					}
					subcase = (Integer)cdqL.getCondAttrValue("SUBCASE").get(0);
					if(cdqL.containsCondAttrValue("EFFICIENCY")) {
						effic = (Double)cdqL.getCondAttrValue("EFFICIENCY").get(0);
					}else {
						logger.warning("No EFFICIENCY defined " +
								"on IDRAG POLAR Query Named: "+ cdqL.getQueryName() + " Using default value = " + effic);
					}
					if(cdqL.containsCondAttrValue("EMPERICAL")) {
						emperical = (Boolean)cdqL.getCondAttrValue("EMPERICAL").get(0);
					}
					if(cdqL.containsCondAttrValue("TREFFTZ RIGID")) {
						trefftzRig = (Boolean)cdqL.getCondAttrValue("TREFFTZ RIGID").get(0);
					}
					if(cdqL.containsCondAttrValue("TREFFTZ AEROELASTIC")) {
						trefftzFlex = (Boolean)cdqL.getCondAttrValue("TREFFTZ AEROELASTIC").get(0);
					}
					if(!cdqL.containsCondAttrValue("TRIMID")) {
						throw new RuntimeException("Error: Cannot not process IDRAG POLAR Query - No TRIMID Attribute defined " +
								"on IDRAG POLAR Query Named: "+ cdqL.getQueryName());
					}
					tid = (Integer)cdqL.getCondAttrValue("TRIMID").get(0);
					// NITER falls back to 0 with a warning.
					if(cdqL.containsCondAttrValue("NITER")) {
						niter = (Integer)cdqL.getCondAttrValue("NITER").get(0);
					}	else {
						logger.warning("No NITER defined " +
								"on IDRAG POLAR Query Named: "+ cdqL.getQueryName() + " Using default value = " + niter);
					}
				}
				// Every marked query path is removed, but the first is remembered so the new query
				// takes its place.
				String[] cdQPath =  Contexts.getMarkedPaths(context, caddbQuery);					
				caddbQpath = cdQPath[0];
				for(int i=0; i< cdQPath.length; i++)
					context.removePath(cdQPath[i]);
			//Remove output values from the Context
			if(Contexts.hasMarkedValue(context, caddbIdxDT)) {
				String outIDXPath = Contexts.getMarkedPaths(context, caddbIdxDT)[0];
				context.removePath(outIDXPath);
			}	
	
			if(Contexts.hasMarkedValue(context, caddbD01DT)) {
				String outD01Path = Contexts.getMarkedPaths(context, caddbD01DT)[0];
				context.removePath(outD01Path);
			}
			
			if(Contexts.hasMarkedValue(context, astrosOutTxtDT)) {
				String outFilePath = Contexts.getMarkedPaths(context, astrosOutTxtDT)[0];
				context.removePath(outFilePath);
			}
			
			if(Contexts.hasMarkedValue(context, caddbPW)) {
				String outdbpwPath = Contexts.getMarkedPaths(context, caddbPW)[0];
				context.removePath(outdbpwPath);
			}

			if(Contexts.hasMarkedValue(context, scratchDirDT)) {
				String outScratchDirPath = Contexts.getMarkedPaths(context, scratchDirDT)[0];
				context.removePath(outScratchDirPath);
			}
			if(Contexts.hasMarkedValue(context, scratchDirURL)) {
				String outScratchURLPath = Contexts.getMarkedPaths(context, scratchDirURL)[0];
				context.removePath(outScratchURLPath);
			}
			}
				
			//Place the IDRAG computation query in Context			
			
			List<String> caddbprj = new ArrayList<String>();	
			caddbprj.add("ACID");				
			
			// The projection lists only ACID, and the query name is IDRAG_COMPUTATION.
			CADDBQuery cdbq = new CADDBQuery("IDRAG   ", caddbprj, "IDRAG_COMPUTATION");
			//SET caero6, bcid, subcase	
			for(int j=0; j< caero6id.size(); j++)
				cdbq.recond("CAERO6", "EQ  ", caero6id.get(j).toString(), "INT ");
			//var AND list
			cdbq.resetc("AND", "BCID", "EQ  ", bcid.toString(), "INT ");
			// Values go in as strings with type tags: effic 0.9 becomes "0.9" under RDP, and a
			// false flag becomes "false" under BOL.
			cdbq.resetc("AND", "SUBCASE", "EQ  ", subcase.toString(), "INT ");
			cdbq.resetc("AND", "EFFICIENCY", "EQ  ", effic.toString(), "RDP ");
			cdbq.resetc("AND", "EMPERICAL", "EQ  ", emperical.toString(), "BOL");
			cdbq.resetc("AND", "TREFFTZ RIGID", "EQ  ", trefftzRig.toString(), "BOL");
			cdbq.resetc("AND", "TREFFTZ AEROELASTIC", "EQ  ", trefftzFlex.toString(), "BOL");
			cdbq.resetc("AND", "NITER", "EQ  ", niter.toString(), "INT ");
			
			caddbqobjs.add(cdbq);
			
			// The list always holds exactly this one query, so the stored array has length 1.
			CADDBQuery[] caddbqa = new CADDBQuery[caddbqobjs.size() ];
			caddbqobjs.toArray(caddbqa);
		
			// Stored under caddbQueryDT at the remembered path, where configDIAstrosExact looks it
			// up by the caddbQuery marker.
			Contexts.putInValue(context, caddbQpath, caddbqa, caddbQueryDT);
		
			
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new ContextException(e);
		}
		// The same context object that was passed in, now changed, is returned.
		logger.info("drag polar model Context = " + context);
		return(context);
	}

	
}
