package engineering.provider.astros;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBProviderImpl;
import engineering.provider.caddb.CADDBQuery;
import java.io.File;
import java.io.Serializable;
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
import sorcer.util.GenericUtil;
import sorcer.util.Sorcer;
import sorcer.vfe.util.RegularGridTable;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.TableUtils;

public class AstrosProviderImpl extends ServiceProvider implements AstrosRemoteInterface, AstrosBoundaryConditionRemote, SorcerConstants, Serializable,
    CADDBConstants, EngineeringConstants, EngineeringDataFormats {
    protected static Logger logger;

    private static String iGridHome;
    private static String appsHome;
    private static String caddbHome;
    private static String caddbConfigs;
    private static CADDBProviderImpl caddbDelegate;

    protected static int numCallsExecAstros;

    protected static int numCallsCadDbQuery;

    protected static int numCallsCadDbQueryPlot;

    protected static int maxNumberofAttributes;

    protected static int maxLengthofErrorMessage;

    private static double avgExecTime;

    private static double totalCallTime;

    private static Map<String, AstrosVersionInfo> versionInfo;

    private sorcer.service.Context computeMoments(sorcer.service.Context context) {
        logger.info("In Service ComputeMoments");
        CADDBQuery[] caddbQ = null;
        String astrosVersion = null;
        Table momentsTable = null;
        Integer gridID = 0;
        Double xAbout = 0.;
        Double yAbout = 0.;
        Double zAbout = 0.;
        List<String> momentsColNames = Arrays.asList(new String[] { "OAFLAG", "NITER", "BCID", "SUBCASE", "TRIMID", "Q", "Mach", "CAERO6",
            "XMomentApplied", "YMomentApplied", "ZMomentApplied", "XMomentRigid", "YMomentRigid", "ZMomentRigid", "XMomentFlex", "YMomemntFlex",
            "ZMomentFlex", "GRIDID About", "XAbout", "YAbout", "ZAbout", "FZ Shear N Moment Diagram Data", "FZ Shear Diagram Plot",
            "FZ Moment Diagram Data", "FY Shear N Moment Diagram Data", "FY Shear Diagram Plot", "FY Moment Diagram Plot"

        });

        momentsTable = new Table(momentsColNames, 0);
        try {

            if (Contexts.hasMarkedValue(context, "dnt|astros|text|version")) {
                astrosVersion = (String) context.getMarkedValues("dnt|astros|text|version").get(0);
            }
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbQ = (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            }
            // if scratch directory present in context use it
            File scratchDir;
            if (Contexts.hasMarkedValue(context, "dnt|provider|object|scratchDir")) {
                scratchDir = (File) Contexts.getMarkedValues(context, "dnt|provider|object|scratchDir")[0];
            } else {
                scratchDir = getScratchDir();
            }
            // Table with the moments
            // create the Y and Z Shear and Bending Moments and their plot files

            logger.info("# of CADDB Query Objects = " + caddbQ.length);
            for (int j = 0; j < caddbQ.length; j++) {
                // do the ones from the receptacle for Moments
                if (caddbQ[j].getEntityName().equalsIgnoreCase("MOMENTS ")) {
                    // get the Grid Coordinates for the Grid the moments are taken about
                    if (caddbQ[j].getRecAttNames().indexOf("GRIDID") >= 0) {
                        Table gridCoords = getGRIDCoords(context, caddbQ[j]);
                        gridID = (Integer) gridCoords.getValueAt(0, 0);
                        xAbout = (Double) gridCoords.getValueAt(0, 1);
                        yAbout = (Double) gridCoords.getValueAt(0, 2);
                        zAbout = (Double) gridCoords.getValueAt(0, 3);
                    }
                    Map<String, Object> oagrdMap = getOAGRDLOD(context, caddbQ[j]);

                    String oaflg = (String) oagrdMap.get("OAFLAG");
                    Integer niter = (Integer) oagrdMap.get("NITER");
                    Integer bcid = (Integer) oagrdMap.get("BCID");
                    Integer subcase = (Integer) oagrdMap.get("SUBCASE");
                    Integer trimID = (Integer) oagrdMap.get("TRIMID");
                    Double mach = (Double) oagrdMap.get("MACH");
                    Double qdp = (Double) oagrdMap.get("QDP");
                    Double alphaflx = (Double) oagrdMap.get("ALPHAFLX");
                    Double nz = (Double) oagrdMap.get("NZ");
                    Table caero6 = (Table) oagrdMap.get("CAERO6");
                    Table oagrdlodApp = (Table) oagrdMap.get("APPLIED LOAD");
                    Table oagrdlodRig = (Table) oagrdMap.get("RIGID LOAD");
                    Table oagrdlodFlex = (Table) oagrdMap.get("FLEX LOAD");
                    Integer ncbox = 0;
                    Integer nsbox = 0;
                    Integer box1id = 0;
                    List<String> caero6IDs = new ArrayList<String>();
                    for (int k = 0; k < caero6.getRowCount(); k++) {
                        List<Object> momentRow = new ArrayList<Object>();
                        // use the caero entry box1 id to find the entry in the load tables
                        box1id = (Integer) caero6.getValueAt(k, 0);
                        caero6IDs.add(box1id.toString());
                        ncbox = (Integer) caero6.getValueAt(k, 1);
                        nsbox = (Integer) caero6.getValueAt(k, 2);
                        Double xMApplied = 0.;
                        Double yMApplied = 0.;
                        Double zMApplied = 0.;
                        Double xMRigid = 0.;
                        Double yMRigid = 0.;
                        Double zMRigid = 0.;
                        Double xMFlex = 0.;
                        Double yMFlex = 0.;
                        Double zMFlex = 0.;
                        Double lpusiAppFz[] = new Double[nsbox];
                        Double lpusiRigFz[] = new Double[nsbox];
                        Double lpusiFlxFz[] = new Double[nsbox];
                        Double centYi[] = new Double[nsbox];
                        Double lpusiAppFy[] = new Double[nsbox];
                        Double lpusiRigFy[] = new Double[nsbox];
                        Double lpusiFlxFy[] = new Double[nsbox];
                        Double centZi[] = new Double[nsbox];
                        for (int i = 0; i < nsbox; i++) {
                            lpusiAppFz[i] = 0.;
                            lpusiRigFz[i] = 0.;
                            lpusiFlxFz[i] = 0.;
                            lpusiAppFy[i] = 0.;
                            lpusiRigFy[i] = 0.;
                            lpusiFlxFy[i] = 0.;
                            for (int jj = 0; jj < ncbox; jj++) {
                                // for each strip cut compute total moments about the given grid
                                // 1. Compute phi (dihedral angle)
                                Integer yp1BoxID = box1id + ncbox;
                                if (i == nsbox - 1) {
                                    yp1BoxID = box1id - ncbox;
                                }
                                Double xAt = (Double) oagrdlodApp.getValue(box1id.toString(), "XCENT");
                                Double yAt = (Double) oagrdlodApp.getValue(box1id.toString(), "YCENT");
                                Double yp1 = (Double) oagrdlodApp.getValue(yp1BoxID.toString(), "YCENT");
                                Double zAt = (Double) oagrdlodApp.getValue(box1id.toString(), "ZCENT");
                                Double zp1 = (Double) oagrdlodApp.getValue(yp1BoxID.toString(), "ZCENT");
                                Double appliedF = (Double) oagrdlodApp.getValue(box1id.toString(), "FORCE");
                                Double rigidF = (Double) oagrdlodRig.getValue(box1id.toString(), "FORCE");
                                Double flexF = (Double) oagrdlodFlex.getValue(box1id.toString(), "FORCE");
                                Double phi = computeDihedralAngle(yAt, yp1, zAt, zp1, i, nsbox);
                                // project on to the Y & Z axes
                                Double applFz = appliedF * Math.cos(phi);
                                Double applFy = appliedF * Math.sin(phi);
                                Double rigFz = rigidF * Math.cos(phi);
                                Double rigFy = rigidF * Math.sin(phi);
                                Double flxFz = flexF * Math.cos(phi);
                                Double flxFy = flexF * Math.sin(phi);
                                Double xArm = xAt - xAbout;
                                Double yArm = yAt - yAbout;
                                Double zArm = zAt - zAbout;
                                xMApplied += zArm * applFy + yArm * applFz;
                                yMApplied += xArm * applFz;
                                zMApplied += xArm * applFy;
                                xMRigid += zArm * rigFy + yArm * rigFz;
                                yMRigid += xArm * rigFz;
                                zMRigid += xArm * rigFy;
                                xMFlex += zArm * flxFy + yArm * flxFz;
                                yMFlex += xArm * flxFz;
                                zMFlex += xArm * flxFy;
                                lpusiAppFz[i] += applFz;
                                lpusiRigFz[i] += rigFz;
                                lpusiFlxFz[i] += flxFz;
                                centYi[i] = yAt;
                                lpusiAppFy[i] += applFy;
                                lpusiRigFy[i] += rigFy;
                                lpusiFlxFy[i] += flxFy;
                                centZi[i] = zAt;
                                box1id++;
                            } // AIC Box Loop 
                        } // Span Strips Loop
                        // For Each CAERO6 Data Compute Shear and Moment Over the Span and plot them

                        Table sNmTableFz = computeShearNBendingMoment(lpusiAppFz, lpusiRigFz, lpusiFlxFz, centYi, yAbout);

                        // Write the Plot Files to the scratch directory
                        File shearPlotFileFZ = new File(scratchDir, "shearPlotFZ_" + trimID.toString() + "_" + caero6.getValueAt(k, 0) + ".png");
                        File momentPlotFileFZ = new File(scratchDir, "momentPlotFZ_" + trimID.toString() + "_" + caero6.getValueAt(k, 0) + ".png");
                        String spT = " For: CAERO6 Entry = " + ((Integer) caero6.getValueAt(k, 0)).toString() + "\n Mach = " + String.format("%5.3f", mach)
                            + ", QDP = " + String.format("%8.3f", qdp) + ", Flexible Trimmed Alpha = " + String.format("%8.3f", alphaflx)
                            + ", Load Factor nz = " + String.format("%8.3f", nz);

                        TableUtils.writeXYAreaPlotToFile(sNmTableFz, "SPAN DIST", new String[] { "SHEAR FLEXIBLE", "SHEAR RIGID", "SHEAR APPLIED" },
                            "FZ SHEAR vs SPAN " + spT, shearPlotFileFZ);
                        TableUtils.writeXYPlotToFile(sNmTableFz, "SPAN DIST", new String[] { "MOMENT FLEXIBLE", "MOMENT RIGID", "MOMENT APPLIED" },
                            "FZ MOMENT vs SPAN " + spT, momentPlotFileFZ);
                        Table sNmTableFy = computeShearNBendingMoment(lpusiAppFy, lpusiRigFy, lpusiFlxFy, centZi, zAbout);

                        // Write the Plot Files to the scratch directory
                        File shearPlotFileFY = new File(scratchDir, "shearPlotFY_" + trimID.toString() + "_" + caero6.getValueAt(k, 0) + ".png");
                        File momentPlotFileFY = new File(scratchDir, "momentPlotFY_" + trimID.toString() + "_" + caero6.getValueAt(k, 0) + ".png");
                        TableUtils.writeXYAreaPlotToFile(sNmTableFy, "SPAN DIST", new String[] { "SHEAR FLEXIBLE", "SHEAR RIGID", "SHEAR APPLIED" },
                            "FY SHEAR vs SPAN" + spT, shearPlotFileFY);
                        TableUtils.writeXYPlotToFile(sNmTableFy, "SPAN DIST", new String[] { "MOMENT FLEXIBLE", "MOMENT RIGID", "MOMENT APPLIED" },
                            "FY MOMENT vs SPAN" + spT, momentPlotFileFY);

                        logger.info(sNmTableFz.describe() + sNmTableFy);
                        // Finally Add the Row to the Moments Table
                        momentRow.add(oaflg);
                        momentRow.add(niter);
                        momentRow.add(bcid);
                        momentRow.add(subcase);
                        momentRow.add(trimID);
                        momentRow.add(qdp);
                        momentRow.add(mach);
                        momentRow.add(caero6IDs.get(k));
                        momentRow.add(xMApplied);
                        momentRow.add(yMApplied);
                        momentRow.add(zMApplied);
                        momentRow.add(xMRigid);
                        momentRow.add(yMRigid);
                        momentRow.add(zMRigid);
                        momentRow.add(xMFlex);
                        momentRow.add(yMFlex);
                        momentRow.add(zMFlex);
                        momentRow.add(gridID);
                        momentRow.add(xAbout);
                        momentRow.add(yAbout);
                        momentRow.add(zAbout);
                        momentRow.add(sNmTableFz);
                        momentRow.add(Sorcer.getScratchURL(shearPlotFileFZ));
                        momentRow.add(Sorcer.getScratchURL(momentPlotFileFZ));
                        momentRow.add(sNmTableFy);
                        momentRow.add(Sorcer.getScratchURL(shearPlotFileFY));
                        momentRow.add(Sorcer.getScratchURL(momentPlotFileFY));

                        momentsTable.addRow(momentRow);
                        caddbQ[j].setQueryResultTable(momentsTable);

                    }
                }
            } // caddbQ for Moments

        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return context;
    }

    // phi = atan(delZ / delY), with +/- pi/2 for vertical strips
    private Double computeDihedralAngle(Double yAt, Double yp1, Double zAt, Double zp1, int i, Integer nsbox) {
        // note: everything in Z and Y
        Double delZ = zp1 - zAt;
        Double delY = yp1 - yAt;
        if (i == nsbox - 1) {
            // last strip: the neighbour lies inboard, so the deltas are reversed
            delZ = zAt - zp1;
            delY = yAt - yp1;
        }
        if (delY.equals(0.0) && delZ < 0.) {
            return -Math.PI / 2.;
        } else if (delY.equals(0.0) && delZ > 0.) {
            return Math.PI / 2.;
        }
        Double phi = Math.atan(delZ / delY);
        return phi;

    }

    // Accumulates shear and bending moment from the tip strip towards the root.
    // Shear at a position is the sum of the strip loads outboard of it.
    private Table computeShearNBendingMoment(Double lpusiApp[], Double lpusiRig[], Double lpusiFlx[], Double centSpani[], Double spanRoot) {
        List<String> shearNMomentTColNames = Arrays.asList(new String[] { "SPAN DIST", "SHEAR FLEXIBLE", "MOMENT FLEXIBLE", "SHEAR RIGID",
            "MOMENT RIGID", "SHEAR APPLIED", "MOMENT APPLIED" });

        Table shearNMomentT = new RegularGridTable(shearNMomentTColNames, centSpani.length);
        Double shearAppli = 0.;
        Double momentAppli = 0.;
        Double shearRigidi = 0.;
        Double momentRigidi = 0.;
        Double shearFlxi = 0.;
        Double momentFlxi = 0.;
        // Buffer the rows because they are computed in reverse order
        List<Object>[] rowData = new List[centSpani.length];
        // start at the last index and work to zero
        for (int i = centSpani.length - 1; i >= 0; i--) {
            shearAppli += lpusiApp[i];
            shearRigidi += lpusiRig[i];
            shearFlxi += lpusiFlx[i];
            // Moment will be computed based on the current Spanwise location
            // and the Span Location Just Before it
            if (i > 0) {
                momentAppli += (lpusiApp[i] * (centSpani[i] - centSpani[i - 1]));
                momentRigidi += (lpusiRig[i] * (centSpani[i] - centSpani[i - 1]));
                momentFlxi += (lpusiFlx[i] * (centSpani[i] - centSpani[i - 1]));
            } else {
                // innermost strip: arm measured to the root
                momentAppli += (lpusiApp[i] * (spanRoot - centSpani[i]));
                momentRigidi += (lpusiRig[i] * (spanRoot - centSpani[i]));
                momentFlxi += (lpusiFlx[i] * (spanRoot - centSpani[i]));
            }
            // reversing row order by placing into rowData[i]
            List<Object> rowi = new ArrayList<Object>();
            rowi.add(centSpani[i]);
            rowi.add(shearFlxi);
            rowi.add(momentFlxi);
            rowi.add(shearRigidi);
            rowi.add(momentRigidi);
            rowi.add(shearAppli);
            rowi.add(momentAppli);
            rowData[i] = rowi;
        }
        // now add in root to tip order
        for (int i = 0; i < (centSpani.length - 1); i++) {
            shearNMomentT.addRow(rowData[i]);
        }
        return shearNMomentT;
    }

    private Table getGRIDCoords(sorcer.service.Context context, CADDBQuery caddbQ) {
        String cdbQPath = null;
        Table bgpdtTable = null;
        try {
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
            }
            sorcer.service.Context contextQ = getCADDBQContext(context, cdbQPath);

            // get the bgpdt data for coordinates for the grid id
            // need GRIDID from q record 
            Integer gridID = (Integer) caddbQ.getCondAttrValue("GRIDID").get(0);
            List<String> caddbprja = new ArrayList<String>();
            caddbprja.add("EXTID");
            caddbprja.add("X");
            caddbprja.add("Y");
            caddbprja.add("Z");
            CADDBQuery cdbq0 = new CADDBQuery("BGPDT", caddbprja, "GRID COORDS");
            cdbq0.recond("EXTID", "EQ  ", gridID.toString(), "INT ");

            // add the BGPDT Query to the Context
            List<CADDBQuery> caddbqobjs = new ArrayList<CADDBQuery>();
            caddbqobjs.add(cdbq0);
            CADDBQuery[] caddbqa = new CADDBQuery[caddbqobjs.size()];
            caddbqobjs.toArray(caddbqa);
            Contexts.putInValue(contextQ, cdbQPath, caddbqa, "dnt|caddb|object|CADDBQuery.Array");
            logger.info("Calling executeCADDBQuery for BGPDT etc.." + cdbq0.describe());
            // execute the CAD DB Query
            contextQ = executeCADDBQuery(contextQ);
            if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbqa = (CADDBQuery[]) Contexts.getMarkedValues(contextQ, "dnt|caddb|object|CADDBQuery.Array")[0];
                bgpdtTable = caddbqa[0].getQueryResultTable();
            }
        } catch (ContextException e) {
            e.printStackTrace();
        }
        return bgpdtTable;
    }

    public static boolean caddbQueryContains(String entityQuery, sorcer.service.Context context) throws ContextException {
        CADDBQuery[] caddbQ = (CADDBQuery[]) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
        boolean containsEntityQuery = false;
        for (int i = 0; i < caddbQ.length; i++) {
            logger.info("caddbQEntityName>" + caddbQ[i].getEntityName() + "< entityQuery>" + entityQuery + "<");
            if (caddbQ[i].getEntityName().equals(entityQuery)) {
                containsEntityQuery = true;
            }
        }
        return containsEntityQuery;

    }

    // initialize the CADDB delegate
    static {
        logger = Logger.getLogger(AstrosProviderImpl.class.getName());
        try {
            logger = Logger.getLogger(AstrosProviderImpl.class.getName());
            logger.info("starting av static{}...");
            iGridHome = GenericUtil.getEnvVar("IGRID_HOME");
            appsHome = iGridHome + File.separator + "modules" + File.separator + "engineering" + File.separator + "apps" + File.separator;
            caddbHome = appsHome + File.separator + "caddb";
            caddbConfigs = caddbHome + File.separator + "provider" + File.separator + "configs";
            String caddbProps = appsHome + "caddb" + File.separator + "provider" + File.separator + "configs" + File.separator
                + "jeri-caddb-prv.properties";
            checkPropsFile(caddbProps);
            caddbDelegate = new CADDBProviderImpl(caddbProps);
            logger.info("done creating tornadoDelegate.");
        } catch (Exception e) {
            logger.severe("exception in av static{}; e = " + e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        numCallsExecAstros = 0;
        numCallsCadDbQuery = 0;
        numCallsCadDbQueryPlot = 0;
        maxNumberofAttributes = 100;
        maxLengthofErrorMessage = 1000;

        avgExecTime = 0.;
        totalCallTime = 0.;

        versionInfo = new HashMap<String, AstrosVersionInfo>();

    }

    private int numCADDBQueryThreadsExecuting;

    // Counters for concurrently executing CADDB queries

    private synchronized String incrementCadThread() {
        numCADDBQueryThreadsExecuting++;
        numCallsCadDbQuery++;
        System.out.println("increasing, numCADDBQueryThreadsExecuting = " + numCADDBQueryThreadsExecuting);
        return Integer.toString(numCallsCadDbQuery);
    }

    private synchronized void decrementCadThread() {
        numCADDBQueryThreadsExecuting--;
        System.out.println("decreasing, numCADDBQueryThreadsExecuting = " + numCADDBQueryThreadsExecuting);

    }

    private synchronized int getCadThreads() {
        return numCADDBQueryThreadsExecuting;

    }

    // pass through to the CADDB delegate
    public sorcer.service.Context executeCADDBQuery(sorcer.service.Context context) {
        return caddbDelegate.executeCADDBQuery(context);
    }

    // splits a string into numEle fixed-length elements
    protected String[] getStringArray(String inString, int eleLength, int numEle) {
        String[] outSA = new String[numEle];

        int sIndex = 0;
        for (int j = 0; j < numEle; j++) {
            outSA[j] = inString.substring(sIndex, sIndex + eleLength);
            sIndex += eleLength;
        }

        return outSA;
    }


}
