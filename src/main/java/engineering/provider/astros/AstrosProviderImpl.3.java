package engineering.provider.astros;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBQuery;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.TableUtils;

public class AstrosProviderImpl extends ServiceProvider implements
        AstrosRemoteInterface, AstrosBoundaryConditionRemote,
        SorcerConstants, Serializable, CADDBConstants,
        EngineeringConstants, EngineeringDataFormats {

    protected static Logger logger;

	public static Table computeVonMises(Table resultTable) {

        Double s11 = 0.0;
        Double s22 = 0.0;
        Double s33 = 0.0;
        Double s12 = 0.0;
        Double s23 = 0.0;
        Double s31 = 0.0;
        List<Double> vmC = new ArrayList<Double>();

        for (int i = 0; i < resultTable.getRowCount(); i++) {
            if (resultTable.getColumnCount() == 4) {
                s11 = resultTable.getValueAtAsDouble(i, 1);
                s22 = resultTable.getValueAtAsDouble(i, 2);
                s12 = resultTable.getValueAtAsDouble(i, 3);
            }
            if (resultTable.getColumnCount() == 7) {
                s11 = resultTable.getValueAtAsDouble(i, 1);
                s22 = resultTable.getValueAtAsDouble(i, 2);
                s33 = resultTable.getValueAtAsDouble(i, 3);
                s12 = resultTable.getValueAtAsDouble(i, 4);
                s23 = resultTable.getValueAtAsDouble(i, 5);
                s31 = resultTable.getValueAtAsDouble(i, 6);
            }
            Double vmi = Math.sqrt(Math.pow((s11 - s22), 2.0) + Math.pow((s22 - s33), 2.0) + Math.pow((s11 - s33), 2.0) + 6 * (Math.pow(s12, 2) + Math.pow(s23, 2) + Math.pow(s31, 2)));
            vmC.add(vmi);
        }

        resultTable.addColumn("VONMISES", vmC);
        return resultTable;
    }

    private Table[] getGRIDnELEMinfo(sorcer.service.Context context) {
        Table[] bgpdtNallGridTable = new Table[3];
        List<CADDBQuery> caddbql = new ArrayList<CADDBQuery>();
        List<String> caddbprjad = new ArrayList<String>();
        caddbprjad.add("EXTID");
        CADDBQuery cdbqd = new CADDBQuery("BGPDT", caddbprjad, "Sorted External Grid Ids");
        List<String> sortAttrList1 = new ArrayList<>();
        sortAttrList1.add("EXTID");
        List<String> sortTypeList1 = new ArrayList<>();
        sortTypeList1.add("ASC");
        cdbqd.setSort("ExtidAscending", sortTypeList1, sortAttrList1);
        caddbql.add(cdbqd);
        List<String> caddbprjad1 = new ArrayList<String>();
        caddbprjad1.add("NSTR");
        caddbprjad1.add("MXSTRID");
        caddbprjad1.add("NSARO");
        caddbprjad1.add("NSARO1");
        caddbprjad1.add("NSAROCP");
        caddbprjad1.add("NSAROCP1");
        caddbprjad1.add("NUSAR");
        caddbprjad1.add("NUSAR1");
        caddbprjad1.add("NUSARCP");
        caddbprjad1.add("NUSARCP1");
        CADDBQuery cdbqd1 = new CADDBQuery("ALLGRID", caddbprjad1, "All Model Grid Info");
        caddbql.add(cdbqd1);
        List<String> caddbprjad2 = new ArrayList<String>();
        caddbprjad2.add("ELMTYPE");
        caddbprjad2.add("INTID");
        caddbprjad2.add("EXTID");
        CADDBQuery cdbqd2 = new CADDBQuery("ALLELM", caddbprjad2, "Sorted External Elem Types and Ids");
        caddbql.add(cdbqd2);

        String cdbQPath = null;

        try {
        	if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
        		cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
        	}
           sorcer.service.Context contextQ = getCADDBQContext(context, cdbQPath);
  
            //Now put the individual queries in the delegate context
            CADDBQuery caddbqa[] = new CADDBQuery[caddbql.size()];
            caddbql.toArray(caddbqa);
            logger.info(caddbqa[0].describe());
            logger.info(caddbqa[1].describe());
            logger.info(caddbqa[2].describe());
            Contexts.putInValue(contextQ, cdbQPath, caddbqa, "dnt|caddb|object|CADDBQuery.Array");
            //Now need to get updated queries and results from queries that have now been executed
            contextQ = executeCADDBQuery(contextQ);
            if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
            	caddbqa = (CADDBQuery[]) (CADDBQuery[]) Contexts.getMarkedValues(contextQ, "dnt|caddb|object|CADDBQuery.Array")[0];
                bgpdtNallGridTable[0] =  caddbqa[0].getQueryResultTable(); //BGPDT ids table
                bgpdtNallGridTable[1] =  caddbqa[1].getQueryResultTable(); //ALLGRID table
                bgpdtNallGridTable[2] =  caddbqa[2].getQueryResultTable(); //ALLELM table
            }

        } catch (ContextException ce) {
			ce.printStackTrace();
		} 
        
        return bgpdtNallGridTable;
    }

	public static Table fillMissingGridData(Table resultTable,	Table bgpdtTable) throws Exception {
		Double[] zeros = new Double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

		int colCountZ = resultTable.getColumnCount() - 1;

        logger.info("bgpdt row count = " + bgpdtTable.getRowCount() + " resultTable name = " + resultTable.getName());
		for (int i = 0; i < bgpdtTable.getRowCount(); i++) {
			if (i < resultTable.getRowCount()) {
				if (!bgpdtTable.getValue(i, "EXTID").equals(resultTable.getValue(i, "GRIDID"))) {
					List<Object> rowi  = new ArrayList<Object>();
					rowi.add(bgpdtTable.getValue(i, "EXTID"));
					for (int j = 0; j < colCountZ; j++) { rowi.add(zeros); }
					resultTable.insertRow(i, rowi);
				}
			} else {
				List<Object> rowi  = new ArrayList<Object>();
				rowi.add(bgpdtTable.getValue(i, "EXTID"));
				for (int j = 0; j < colCountZ; j++) { rowi.add(zeros); }
				resultTable.insertRow(i, rowi);
			}
		}


		return resultTable;
	}

	public static Table scalarToArrayColData(Table resultTable) {
		int ncol = resultTable.getColumnCount();
		for (int i = 0; i < resultTable.getRowCount(); i++) {
			Double[] rdispA = new Double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
			rdispA[2] = (Double) resultTable.getValueAt(i, 1);
			resultTable.setValueAt(rdispA, i, 1);
			if (ncol == 3) {
				Double[] idispA = new Double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
				idispA[2] = (Double) resultTable.getValueAt(i, 2);
				resultTable.setValueAt(idispA, i, 2);
			}
		}
		return resultTable;
	}

	public static Table oagToArrayColData(Table resultTable) {
        Table oagrdlodApp = resultTable.getValuesSuchThat("LOADTYPE", "APPLIED ");
        logger.info("Applied Col length = " + oagrdlodApp.getColumnCount());
        Table oagrdlodRig = resultTable.getValuesSuchThat("LOADTYPE", "RIGID   ");
        logger.info("Rigid Col length = " + oagrdlodRig.getColumnCount());
        Table oagrdlodFlex = resultTable.getValuesSuchThat("LOADTYPE", "FLEXIBLE");
        logger.info("Flex Col length = " + oagrdlodFlex.getColumnCount());
        List<String> colName = new ArrayList<String>();
        colName.add("INTID");
        colName.add("APPLIED");
        colName.add("RIGID");
        colName.add("FLEXIBLE");

        Table resTable = new Table();
        resTable.setColumnIdentifiers(colName);
        int rowCount = 0;
        if (oagrdlodApp.getRowCount() > 0)
            rowCount = oagrdlodApp.getRowCount();
        else if (oagrdlodRig.getRowCount() > 0)
            rowCount = oagrdlodRig.getRowCount();
        else if (oagrdlodFlex.getRowCount() > 0)
            rowCount = oagrdlodFlex.getRowCount();

        Double applied = 0.0;
        Double rigid = 0.0;
        Double flex = 0.0;
        Object intid = 0;
        for (int i = 0; i < rowCount; i++) {
            if (oagrdlodApp.getRowCount() > 0) {
                applied = oagrdlodApp.getValueAtAsDouble(i, 2);
                intid = oagrdlodApp.getValueAt(i, 0);
            }
            if (oagrdlodRig.getRowCount() > 0) {
                rigid = oagrdlodRig.getValueAtAsDouble(i, 2);
                intid = oagrdlodRig.getValueAt(i, 0);
            }
            if (oagrdlodFlex.getRowCount() > 0) {
                flex = oagrdlodFlex.getValueAtAsDouble(i, 2);
                intid = oagrdlodFlex.getValueAt(i, 0);
            }
            Object rowi[] = new Object[]{intid, applied, rigid, flex};
            resTable.addRow(rowi);
        }

        return resTable;
    }

	public static void writeVectorNodeDataOnStructure(File vtkStructuralGeometryFile, Table resultTable,
                                                      boolean isAppendResult, String resultTitle) {
        Integer ngridpnts = resultTable.getRowCount();
        boolean append = true;
        try {
            FileWriter fw = new FileWriter(vtkStructuralGeometryFile, append);
            Formatter vtkStrFM = new Formatter(fw);

            if (!isAppendResult)
                vtkStrFM.format("POINT_DATA %8d%n", ngridpnts);

            if (resultTitle == null)
                vtkStrFM.format("VECTORS Struct_Disp_xyz float%n");
            else
                vtkStrFM.format("VECTORS " + resultTitle + " float%n");
            String gidName = getGIDNameFromTable(resultTable);
            boolean rdispIsVector = true;
            if (resultTable.getValue(0, "RDISP") instanceof Double)
                rdispIsVector = false;
            for (int i = 0; i < ngridpnts; i++) {
                Integer gridiID = (Integer) resultTable.getValue(i, gidName);
                if (rdispIsVector) {
                    Double[] rdisp = (Double[]) resultTable.getValue(i, "RDISP");
                    vtkStrFM.format("%15.6e %15.6e %15.6e%n", rdisp[0], rdisp[1], rdisp[2]);
                }
                else {
                    Double rdisp = (Double) resultTable.getValue(i, "RDISP");
                    vtkStrFM.format("%15.6e %15.6e %15.6e%n", (Double) 0.0, (Double) 0.0, rdisp);
                }
            }
            vtkStrFM.flush();
            vtkStrFM.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    //Open aerodynamic geometry vtk file
    //Add elements data
    public static void writeScalarElementDataOnAeroSurface(File vtkAerodynamicGeometryFile, Table resultTable,
                                                           boolean isAppendResult, String resultTitle) {
        Table oagrdlodApp = resultTable.getValuesSuchThat("LOADTYPE", "APPLIED ");
        logger.info("Applied Col length = " + oagrdlodApp.getColumnCount());
        Table oagrdlodRig = resultTable.getValuesSuchThat("LOADTYPE", "RIGID   ");
        logger.info("Rigid Col length = " + oagrdlodRig.getColumnCount());
        Table oagrdlodFlex = resultTable.getValuesSuchThat("LOADTYPE", "FLEXIBLE");
        logger.info("Flex Col length = " + oagrdlodFlex.getColumnCount());
        Integer nelements = oagrdlodFlex.getRowCount();
        boolean append = true;
        try {
            FileWriter fw = new FileWriter(vtkAerodynamicGeometryFile, append);
            Formatter vtkAeroFM = new Formatter(fw);

            if (!isAppendResult)
                vtkAeroFM.format("CELL_DATA %8d%n", nelements);

            if (resultTitle == null)
                vtkAeroFM.format("SCALARS Trimmed_Press_APP_RIG_FLX float 3%n");
            else
                vtkAeroFM.format("SCALARS " + resultTitle + " float 3 %n");
            vtkAeroFM.format("LOOKUP_TABLE default %n");
            getElemNameFromTable(resultTable);
            for (int i = 0; i < nelements; i++) {
                vtkAeroFM.format("%15.6e %15.6e %15.6e%n", oagrdlodApp.getValueAt(i, 2),
                        oagrdlodRig.getValueAt(i, 2), oagrdlodFlex.getValueAt(i, 2));
            }
            vtkAeroFM.flush();
            vtkAeroFM.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

	public static sorcer.service.Context getCADDBQContext(sorcer.service.Context context, String cdbQPath) {
		sorcer.service.Context contextQ = new ServiceContext("CADDBQueryDelegateContext",
                                              "CADDBQueryContext");
		try {
	        if (Contexts.hasMarkedValue(context, "dnt|caddb|binary|idx")) {
	    		String[] idxPath = Contexts.getMarkedPaths(context, "dnt|caddb|binary|idx");
	    		Contexts.putInValue(contextQ, idxPath[0],
                                    Contexts.getMarkedValues(context, "dnt|caddb|binary|idx")[0],
                                    "dnt|caddb|binary|idx");
	    	}
	        if (Contexts.hasMarkedValue(context, "dnt|caddb|binary|d01")) {
	        	String[] d01Path = Contexts.getMarkedPaths(context, "dnt|caddb|binary|d01");
	        	Contexts.putInValue(contextQ, d01Path[0],
                                    Contexts.getMarkedValues(context, "dnt|caddb|binary|d01")[0],
                                    "dnt|caddb|binary|d01");
	        }
	        if (Contexts.hasMarkedValue(context, "dnt|caddb|String|password")) {
	        	String[] pwdPath = Contexts.getMarkedPaths(context, "dnt|caddb|String|password");
	        	Contexts.putInValue(contextQ, pwdPath[0],
                                    context.getMarkedValues("dnt|caddb|String|password").get(0),
                                    "dnt|caddb|String|password");
	        }
	        if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
				Contexts.putInValue(contextQ, cdbQPath, Contexts.getMarkedValues(context, "dnt|caddb|object|CADDBQuery.Array")[0],
                                    "dnt|caddb|object|CADDBQuery.Array");
	        }
			if (Contexts.hasMarkedValue(context, "dnt|provider|object|scratchDir")) {
				String[] scratchDirPath = Contexts.getMarkedPaths(context, "dnt|provider|object|scratchDir");
				Contexts.putInValue(contextQ, scratchDirPath[0], Contexts.getMarkedValues(context, "dnt|provider|object|scratchDir")[0],
                                    "dnt|provider|object|scratchDir");
			}

		} catch (ContextException ce) {
			ce.printStackTrace();
		}
		return contextQ;
	}

	private sorcer.service.Context plotLPUS(sorcer.service.Context context, File scratchDir) throws ContextException, MalformedURLException {
		if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
			CADDBQuery[] caddbQ = (CADDBQuery[]) (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
			CADDBQuery caddbQET = CADDBQuery.getCADDBQforEntity(caddbQ, "LPUS    ")[0];
			Table qrt = caddbQET.getQueryResultTable();
			Table lpusTable = new Table();
			List<String> colName = new ArrayList<String>();
			colName.add("LPUSTable");
			colName.add("LPUS PLOT URL");
			lpusTable.setColumnIdentifiers(colName);
			String[] pltColNames = {"APPLPUS", "RIGLPUS", "FLEXLPUS"};
			File dppngf = new File(scratchDir, "LiftPerUnitSpan.png");
			URL dppURL = getScratchURL(dppngf);
			TableUtils.writeXYPlotToFile(qrt, "YI", pltColNames, "Force per unit span versus Yi", dppngf);
			Object rowi[] = new Object[]{qrt, dppURL};
			lpusTable.addRow(rowi);
			caddbQET.setQueryResultTable(lpusTable);
		}
		return context;
	}
}
