package engineering.provider.astros;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBQuery;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.vfe.util.Table;

public class AstrosProviderImpl extends ServiceProvider implements AstrosRemoteInterface, AstrosBoundaryConditionRemote, SorcerConstants, Serializable, CADDBConstants,
        EngineeringConstants, EngineeringDataFormats {

    protected static Logger logger;

    @Override
    public sorcer.service.Context computeInducedDrag(sorcer.service.Context context) throws RemoteException {

        String astrosVersion;
        CADDBQuery[] caddbQ = null;

        Table inducedDrag = null;
        Table inducedDragl = null;

        List<String> iDragColNames = Arrays.asList("OAFLAG","NITER","BCID","SUBCASE","TRIMID","Q","Mach","REFC","REFB","REFS",
                "AR","EFFC","ALPHA FREE",
                "System Induced Drag Aeroelastic", "System Induced Drag Coeff Aeroelastic",
                "Component Induced Drag Aeroelastic", "Component Induced Drag Coeff Aeroelastic",
                "System Induced Drag Rigid", "System Induced Drag Coeff Rigid",
                "Component Induced Drag Rigid", "Component Induced Drag Coeff Rigid",
                "System Induced Drag Emperical", "System Induced Drag Coeff Emperical",
                "Component Induced Drag Emperical", "Component Induced Drag Coeff Emperical",
                "System Lift", "System Lift Coeff",
                "Component Lift", "Component Lift Coeff");

        inducedDrag = new Table(iDragColNames,0);

        try {
            if (Contexts.hasMarkedValue(context, "dnt|astros|text|version"))
                astrosVersion = (String) context.getMarkedValues("dnt|astros|text|version").get(0);
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {

                caddbQ = (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            }
            logger.info("# of CADDB Query Objects = " +caddbQ.length);
            for (int j = 0; j < caddbQ.length; j++) {
                inducedDragl = new Table(iDragColNames, 0);
                if (caddbQ[j].getEntityName().equalsIgnoreCase("IDRAG   ")) {

                    Table oagrdlodApp;
                    Table oagrdlodRigid;

                    Map<String, Object> oagrdMap = getOAGRDLOD(context, caddbQ[j]);

                    List<Object> iDragRow = new ArrayList<Object>();

                    String oaflg = (String) oagrdMap.get("OAFLAG");
                    Integer niter = (Integer) oagrdMap.get("NITER");
                    Integer bcid = (Integer) oagrdMap.get("BCID");
                    Integer subcase = (Integer) oagrdMap.get("SUBCASE");
                    Integer trimID = (Integer) oagrdMap.get("TRIMID");
                    Double mach = (Double) oagrdMap.get("MACH");
                    Double qdp = (Double) oagrdMap.get("QDP");
                    Double alpahflex = (Double) oagrdMap.get("ALPHAFLX");

                    Table caero6 = (Table) oagrdMap.get("CAERO6");
                    Double refC = (Double) oagrdMap.get("REFC");
                    Double refB = (Double) oagrdMap.get("REFB");
                    Double refS = (Double) oagrdMap.get("REFS");
                    oagrdlodApp = (Table) oagrdMap.get("APPLIED LOAD");
                    oagrdlodRigid = (Table) oagrdMap.get("RIGID LOAD");
                    logger.info("AEROS data REFC = " +  refC + " REFB = " + refB + " REFS = " + refS);

                    Double aR = refB*refB/refS;
                    Table trimmedRigidLoads = getRigidTrimmedLoads(oagrdlodApp, oagrdlodRigid);

                    Boolean isSemiSpanLoads = true;

                    Double effic = 0.0;
                    InducedDrag iDragEmperical = null;
                    if (caddbQ[j].isCondAttrValueTrue("EMPERICAL")) {
                        effic = 0.9;
                        if (caddbQ[j].containsCondAttrValue("EFFICIENCY"))
                            effic = (Double) caddbQ[j].getCondAttrValue("EFFICIENCY").get(0);

                        iDragEmperical = new InducedDrag( caero6, qdp, mach, refC,refB,refS ,effic,  oagrdlodApp, isSemiSpanLoads);
                        logger.info("Emperical Induced Drag = " +
                                iDragEmperical.getSystemInducedDrag());
                    }

                    InducedDrag iDragRigid = null;
                    if (caddbQ[j].isCondAttrValueTrue("TREFFTZ RIGID")) {
                        iDragRigid = new InducedDrag(caero6, qdp, mach, refC,refB,refS ,trimmedRigidLoads, isSemiSpanLoads);
                        logger.info("TREFFTZ RIGID Induced Drag = " +
                                iDragRigid.getSystemInducedDrag());
                    }

                    InducedDrag iDragAppl = null;
                    if (caddbQ[j].isCondAttrValueTrue("TREFFTZ AEROELASTIC")) {
                        iDragAppl = new InducedDrag(caero6, qdp, mach, refC,refB,refS , oagrdlodApp, isSemiSpanLoads);
                        logger.info("TREFFTZ AEROELASTIC Induced Drag = " +
                                iDragAppl.getSystemInducedDrag());
                    }

                    iDragRow.add(oaflg);
                    iDragRow.add(niter);
                    iDragRow.add(bcid);
                    iDragRow.add(subcase);

                    iDragRow.add(trimID);
                    iDragRow.add(qdp);
                    iDragRow.add(mach);
                    iDragRow.add(refC);
                    iDragRow.add(refB);
                    iDragRow.add(refS);
                    iDragRow.add(aR);
                    iDragRow.add(effic);
                    iDragRow.add(alpahflex);
                    /// Aeroelastic
                    boolean liftCalculated = false;
                    if (iDragAppl != null) {

                        iDragRow.add(iDragAppl.getSystemInducedDrag());
                        iDragRow.add(iDragAppl.getSystemInducedDragCoeff());
                        iDragRow.add(iDragAppl.getComponentInducedDrag());
                        iDragRow.add(iDragAppl.getComponentInducedDragCoeff());
                        liftCalculated = true;

                    }
                    else {
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                    }
                    // Rigid
                    if (iDragRigid != null) {

                        iDragRow.add(iDragRigid.getSystemInducedDrag());
                        iDragRow.add(iDragRigid.getSystemInducedDragCoeff());
                        iDragRow.add(iDragRigid.getComponentInducedDrag());
                        iDragRow.add(iDragRigid.getComponentInducedDragCoeff());
                        liftCalculated = true;
                    }
                    else {
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                    }
                    // Emperical
                    if (iDragEmperical != null) {
                        iDragRow.add(iDragEmperical.getSystemInducedDrag());
                        iDragRow.add(iDragEmperical.getSystemInducedDragCoeff());
                        iDragRow.add(iDragEmperical.getComponentInducedDrag());
                        iDragRow.add(iDragEmperical.getComponentInducedDragCoeff());
                        liftCalculated = true;

                    } else {
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                    }

                    if (liftCalculated) {
                        iDragRow.add(iDragRigid.getSystemLift());
                        iDragRow.add(iDragRigid.getSystemLiftCoeff());
                        iDragRow.add(iDragRigid.getComponentLift());
                        iDragRow.add(iDragRigid.getComponentLiftCoeff());
                    }
                    else {
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                        iDragRow.add(null);
                    }

                    inducedDragl.addRow(iDragRow);
                    inducedDrag.addRow(iDragRow);
                    caddbQ[j].setQueryResultTable(inducedDragl);

                    logger.finest(
                            "CaddbQj = " + caddbQ[j].getQueryResultTable().describe() + " j " + j);
                }
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }

        try {
            String cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
            context.putOutValue("out/value//INDUCED_DRAG/TABLE", inducedDrag, "dnt|astros|object|AstrosIDragTable");
        } catch (ContextException e) {
            e.printStackTrace();
        }
        logger.info("caddbQ Table " + caddbQ[0].getQueryResultTable());
        return context;
    }
    private Table getRigidTrimmedLoads(Table oagrdlodApp, Table oagrdlodRigid)  {


        Table rigidTrimmedL = new Table();
        List<String> colIdents = oagrdlodRigid.getColumnIdentifiers();
        List<?> rowIdents = oagrdlodRigid.getRowIdentifiers();
        rigidTrimmedL.setColumnIdentifiers(colIdents);
        rigidTrimmedL.setRowIdentifiers(rowIdents);

        int forceIdx = oagrdlodRigid.columnIndexOf("FORCE");
        Double appT = 0.0;
        Double rigT = 0.0;
        for (int i = 0; i < oagrdlodApp.getRowCount(); i++) {
            appT = appT + oagrdlodApp.getValueAtAsDouble(i, "FORCE");
            rigT = rigT + oagrdlodRigid.getValueAtAsDouble(i, "FORCE");
        }
            logger.info("appT = " + appT + " rigT = " + rigT);
        Double frscale = appT / rigT;
        for (int i = 0; i < oagrdlodRigid.getRowCount(); i++) {
            List<Object> cRow = oagrdlodRigid.getRow(i);
            Double rigTrimi = frscale * oagrdlodRigid.getValueAtAsDouble(i, "FORCE");
            cRow.set(forceIdx, rigTrimi);
            rigidTrimmedL.addRow(cRow);
        }
        return rigidTrimmedL;
    }

    /*
     * Query the OAGLOD2 aero loads for the condition given by a CADDB query
     */

    private Map<String, Object> getOAGRDLOD(sorcer.service.Context context, CADDBQuery caddbQ)
            throws ContextException {
        CADDBQuery[] caddbQr = null;
        String oaflg = "Analyze";
        String cdbQPath = null;
        if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array"))
            cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
        Map<String, Object> oagrdlodMap = new HashMap<>();
        List<Integer> caero6IDs = new ArrayList<>();
        Integer niter = 0;
        Integer bcid = 0;
        Integer subcase = 0;
        sorcer.service.Context contextQ = getCADDBQContext(context, cdbQPath);

        if (caddbQ.getRecAttNames().indexOf("NITER") >= 0) {
            niter = (Integer) caddbQ.getCondAttrValue("NITER").get(0);
        }

        if (caddbQ.getRecAttNames().indexOf("BCID") >= 0) {
            bcid = (Integer) caddbQ.getCondAttrValue("BCID").get(0);
        }
        if (caddbQ.getRecAttNames().indexOf("SUBCASE") >= 0) {
            subcase = (Integer) caddbQ.getCondAttrValue("SUBCASE").get(0);
        }
        caero6IDs = caddbQ.getCondAttrValue("CAERO6");
        logger.info("caero6IDs" + caero6IDs);

        List<CADDBQuery> caddbql0 = getOAGRDLODQuery(oaflg, niter, bcid, subcase);
        CADDBQuery[] caddbqa = new CADDBQuery[caddbql0.size()];
        caddbql0.toArray(caddbqa);
        Contexts.putInValue(contextQ, cdbQPath, caddbqa, "dnt|caddb|object|CADDBQuery.Array");
        logger.info(caddbqa[0].describe());

        logger.info("Calling executeCADDBQuery for OAGLOD2 etc.." + caddbqa[0].describe());
        contextQ = executeCADDBQuery(contextQ);
        if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
            caddbQr = (CADDBQuery[]) contextQ.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            Table oagdlod2Table = caddbQr[0].getQueryResultTable();

            Integer trimID = (Integer) oagdlod2Table.getValueAt(0, "TRIMID");
            Double mach = oagdlod2Table.getValueAtAsDouble(0, "MACH");
            Double qdp = oagdlod2Table.getValueAtAsDouble(0, "QDP");
            Double refc = oagdlod2Table.getValueAtAsDouble(0, "REFC");
            Double refb = oagdlod2Table.getValueAtAsDouble(0, "REFB");
            Double refs = oagdlod2Table.getValueAtAsDouble(0, "REFS");
            Double alphaflx = oagdlod2Table.getValueAtAsDouble(0, "ALPHAFLX");
            Double nz = oagdlod2Table.getValueAtAsDouble(0, "NZ");
            Table oagrdlodApp;
            Table oagrdlodRig;
            Table oagrdlodFlex;
            oagrdlodApp = oagdlod2Table.getValuesSuchThat("LOADTYPE", "APPLIED ");
            oagrdlodApp.setRowIdentifiers("EXTID");
            logger.info("oagrdloadAppTable APPLIED " + oagrdlodApp.describe());
            oagrdlodRig = oagdlod2Table.getValuesSuchThat("LOADTYPE", "RIGID   ");
            oagrdlodRig.setRowIdentifiers("EXTID");
            logger.info("oagrdloadAppTable RIGID " + oagrdlodRig.describe());
            oagrdlodFlex = oagdlod2Table.getValuesSuchThat("LOADTYPE", "FLEXIBLE");
            oagrdlodFlex.setRowIdentifiers("EXTID");
            logger.info("oagrdloadAppTable FLEXIBLE " + oagrdlodFlex.describe());
            Table caero6 = getCAERO6DataFromTable(oagdlod2Table, caero6IDs);
            oagrdlodMap.put("OAFLAG", oaflg);
            oagrdlodMap.put("NITER", niter);
            oagrdlodMap.put("BCID", bcid);

            oagrdlodMap.put("SUBCASE", subcase);
            oagrdlodMap.put("TRIMID", trimID);
            oagrdlodMap.put("MACH", mach);
            oagrdlodMap.put("ALPHAFLX", alphaflx);
            oagrdlodMap.put("NZ", nz);
            oagrdlodMap.put("QDP", qdp);
            oagrdlodMap.put("REFC", refc);
            oagrdlodMap.put("REFB", refb);
            oagrdlodMap.put("REFS", refs);
            oagrdlodMap.put("CAERO6", caero6);
            oagrdlodMap.put("APPLIED LOAD", oagrdlodApp);
            oagrdlodMap.put("RIGID LOAD", oagrdlodRig);
            oagrdlodMap.put("FLEX LOAD", oagrdlodFlex);
        }

        return oagrdlodMap;
    }

    private Table getCAERO6DataFromTable(Table oaglod2Table, List<Integer> caero6IDs) throws ContextException {

        Table caero6Table = new Table();

        List<String> colNames = new ArrayList<>();
        colNames.add("ACID");
        colNames.add("NCBOX");
        colNames.add("NSBOX");
        caero6Table.setColumnIdentifiers(colNames);
        caero6Table.setRowIdentifiers("ACID");

        Integer nsbox;
        Integer ncbox;

        for (int i = 0; i < caero6IDs.size(); i++) {
            List<Object> rowi = new ArrayList<>();
            Table oaglodCa6T = oaglod2Table.getValuesSuchThat("CAERO6ID", caero6IDs.get(i));
            nsbox = (Integer) oaglodCa6T.getValue(0, "NSBOX");
            ncbox = (Integer) oaglodCa6T.getValue(0, "NCBOX");
            rowi.add(caero6IDs.get(i));
            rowi.add(ncbox);
            rowi.add(nsbox);
            caero6Table.addRow(rowi);
        }
        return caero6Table;
    }

    private Table getCAERO6Data(sorcer.service.Context context, String cdbQPath, List<Integer> caero6IDs) throws ContextException {

        Table caero6=null;
        List<CADDBQuery> caddbql1=new ArrayList<>();
        List<String> caddbprj4 = new ArrayList<String>();
        caddbprj4.add("ACID");
        caddbprj4.add("NCBOX");
        caddbprj4.add("NSBOX");

        CADDBQuery cdbaecomps = new CADDBQuery(
                "AECOMPS", caddbprj4, "NCNSBOX");
        if(caero6IDs.size()>0) {
            for (int ii = 0; ii < caero6IDs.size(); ii++) {
                if (ii == 0) {
                    cdbaecomps.recond("ACID", "EQ  ", caero6IDs.get(ii).toString(), "INT ");
                } else {
                    cdbaecomps.resetc("OR  ", "ACID", "OR  ", caero6IDs.get(ii).toString(), "INT ");
                }
            }
        }

        cdbaecomps.setRowIdentifiersAttrName("ACID");

        caddbql1.add(cdbaecomps);
        CADDBQuery[] caddbqa1 = new CADDBQuery[caddbql1.size()];

        caddbql1.toArray(caddbqa1);

        Contexts.putInValue(context, cdbQPath, caddbqa1, "dnt|caddb|object|CADDBQuery.Array");

        context = executeCADDBQuery(context);
        if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
            CADDBQuery[] caddbQ1 = (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            caero6 = caddbQ1[0].getQueryResultTable();

        }
        return caero6;

    }

    private Table getAEROSData(sorcer.service.Context context) throws ContextException {

        Table aerosT=null;
        String cdbQPath = null;
        if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array"))
            cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];

        sorcer.service.Context contextQ = getCADDBQContext(context, cdbQPath);

        List<CADDBQuery> caddbql1=new ArrayList<>();

        List<String> caddbprj4 = new ArrayList<String>();
        caddbprj4.add("REFC");
        caddbprj4.add("REFB");
        caddbprj4.add("REFS");

        CADDBQuery cdbaeros = new CADDBQuery(
                "AEROS", caddbprj4,"REF AERO DATA");

        caddbql1.add(cdbaeros);
        CADDBQuery[] caddbqa1 = new CADDBQuery[caddbql1.size()];

        caddbql1.toArray(caddbqa1);

        Contexts.putInValue(contextQ, cdbQPath, caddbqa1, "dnt|caddb|object|CADDBQuery.Array");

        contextQ = executeCADDBQuery(contextQ);

        if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
            CADDBQuery[] caddbQ1 = (CADDBQuery[]) contextQ.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            aerosT = caddbQ1[0].getQueryResultTable();


        }

        return aerosT;
    }

    private List<CADDBQuery> getOAGRDLODQuery(String oaflg,Integer niter,Integer bcid, Integer subcase) {
        List<CADDBQuery> caddbql0= new ArrayList<>();

        List<String> caddbprj3 = new ArrayList<String>();
        caddbprj3.add("EXTID");
        caddbprj3.add("INTID");
        caddbprj3.add("CAERO6ID");
        caddbprj3.add("TRIMID");
        caddbprj3.add("FORCE");
        caddbprj3.add("PRESS");
        caddbprj3.add("MACH");
        caddbprj3.add("NZ");
        caddbprj3.add("ALPHAFLX");
        caddbprj3.add("XCENT");
        caddbprj3.add("YCENT");
        caddbprj3.add("ZCENT");
        caddbprj3.add("QDP");
        caddbprj3.add("REFC");
        caddbprj3.add("REFB");
        caddbprj3.add("REFS");
        caddbprj3.add("LOADTYPE");
        caddbprj3.add("NCBOX");
        caddbprj3.add("NSBOX");

        CADDBQuery cdboagrdloads = new CADDBQuery("OAGLOD2", caddbprj3,"AEROLOADS");

        logger.info("niter = " + niter + " bcid = " + bcid + " subcase = " + subcase);
        ///// niter = 0
        if (niter == 0 && bcid != 0 && subcase != 0 ) {
            logger.info("in niter = 0, bcid > 0, subcase > 0");
            cdboagrdloads.recond("BCID", "EQ  ", bcid.toString(), "INT ");
            cdboagrdloads.resetc("AND", "SUBCASE", "EQ  ", subcase.toString(), "INT ");
        }

        if (niter < 0 && bcid != 0 && subcase != 0 ) {
            oaflg = "Optimize";
            cdboagrdloads.recond("NITER", "MAX ", "0", "INT ");
            cdboagrdloads.resetc("AND", "BCID", "EQ  ", bcid.toString(), "INT ");
            cdboagrdloads.resetc("AND", "SUBCASE", "EQ  ", subcase.toString(), "INT ");
        }

        if (niter > 0 && bcid != 0 && subcase != 0) {
            oaflg = "Optimize";
            cdboagrdloads.recond("NITER", "EQ  ", niter.toString(), "INT ");
            cdboagrdloads.resetc("AND", "BCID", "EQ  ", bcid.toString(), "INT ");
            cdboagrdloads.resetc("AND", "SUBCASE", "EQ  ", subcase.toString(), "INT ");
        }
        caddbql0.add(cdboagrdloads);


        return caddbql0;
    }

}
