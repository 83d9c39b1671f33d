package engineering.provider.astros;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.util.GenericUtil;
import sorcer.vfe.util.Table;

public class AstrosProviderImpl
        extends ServiceProvider
        implements AstrosRemoteInterface, AstrosBoundaryConditionRemote,
        SorcerConstants, Serializable, CADDBConstants, EngineeringConstants, EngineeringDataFormats {

    protected static Logger logger;

    public void updateEnsight6CaseFile(sorcer.service.Context context, List<String> ensight6FileNames,
                                       Table allGridInfoTable, File scratchDir) {
        String constantPerCase = "constant per case:";
        String scalarPerNode = "scalar per node:";
        String vectorPerNode = "vector per node:";
        String tensorSymmPerNode = "tensor symm per node:";
        String complexScalarPerNode = "complex scalar per node:";
        String complexVectorPerNode = "complex vector per node:";
        String scalarPerMeasuredNode = "scalar per measured node:";
        String vectorPerMeasuredNode = "vector per measured node:";
        String scalarPerElement = "scalar per element:";
        String vectorPerElement = "vector per element:";
        String tensorSymmPerElement = "tensor symm per element:";
        String complexScalarPerElement = "complex scalar per element:";
        String complexVectorPerElement = "complex vector per element:";

        File ensight6CaseFile = null;
        boolean downLoadCopy = true;
        try {
            if (Contexts.hasMarkedValue(context, "dnt|ensight6|txt|case")) {
                ensight6CaseFile = makeInputLocal(
                        Contexts.getMarkedValues(context,
                                "dnt|ensight6|txt|case"), scratchDir, downLoadCopy)[0];
            } else {
                ensight6CaseFile = new File(scratchDir,
                        getProperty("provider.astros.ensight6CaseFile"));
            }
            if (Contexts.hasMarkedValue(context, "dnt|ensight6|txt|geom")) {
                File ensight6GeomFile;
                ensight6GeomFile = makeInputLocal(
                        Contexts.getMarkedValues(context,
                                "dnt|ensight6|txt|geom"), scratchDir, downLoadCopy)[0];
            }

            Vector<String> ens6CaseFileVec = null;
            ens6CaseFileVec = GenericUtil.getFileContents(ensight6CaseFile);
            logger.info("index of VARIABLE = " + ens6CaseFileVec.indexOf("VARIABLE"));
            if (ens6CaseFileVec.indexOf("VARIABLE") < 0) {
                ens6CaseFileVec.add("");
                ens6CaseFileVec.add("VARIABLE");
            }
            HashSet<String> namePrefix = new HashSet<String>();
            HashSet<String> nameSuffix = new HashSet<String>();
            for (int i = 0; i < ensight6FileNames.size(); i++) {
                logger.info("ensight6FileName i = " + ensight6FileNames.get(i));
                String[] ns = ensight6FileNames.get(i).split("\\.");
                namePrefix.add(ns[0]);
                nameSuffix.add(ns[1]);

            }
            // grid counts per grid type
            Integer nStrG = (Integer) allGridInfoTable.getValue(0, "NSTR");
            Integer nSaeroG = (Integer) allGridInfoTable.getValue(0, "NSARO");
            Integer nSaeroCPG = (Integer) allGridInfoTable.getValue(0, "NSAROCP");
            Integer nUsaeroG = (Integer) allGridInfoTable.getValue(0, "NUSAR");
            Integer nUsaeroCPG = (Integer) allGridInfoTable.getValue(0, "NUSARCP");
            logger.info("ALLGRID Table " + allGridInfoTable.describe());
            Iterator<String> prefixIterator = namePrefix.iterator();
            HashSet<String> cmplxfns = new HashSet<String>();
            List<Map> timeNfileSections = new ArrayList<Map>();
            Integer fsN = 1;
            Integer tsN = 1;
            int k = 0;
            while (prefixIterator.hasNext()) {
                String npfx = prefixIterator.next();
                logger.info("Processing prefix = " + npfx);
                if (ensight6FileNames.contains(npfx + ".OGRIDDSP") ||
                        ensight6FileNames.contains(npfx + ".OAGRDDSP")) {
                    // create the E6 ASCII nodal displacement file;
                    // complex responses also get transient response displacements

                    String ndispFileName = generateE6NodalDispFile(ensight6FileNames,
                            npfx, nStrG, nSaeroG, nSaeroCPG,
                            nUsaeroG, nUsaeroCPG, scratchDir);
                    if (ensight6FileNames.contains(npfx + ".OGRIDDSP"))
                        ensight6FileNames.remove(npfx + ".OGRIDDSP");
                    if (ensight6FileNames.contains(npfx + ".OAGRDDSP"))
                        ensight6FileNames.remove(npfx + ".OAGRDDSP");
                    String varName = ndispFileName.split("NODE")[0];
                    if (ndispFileName.contains(PlotDataType.RVECTOR.toString()))
                        ens6CaseFileVec.add(vectorPerNode + "                   " + varName + "disp    " + ndispFileName);
                    if (ndispFileName.contains(PlotDataType.COMPLEXVECTOR.toString())) {
                        int fnp1 = ndispFileName.indexOf("_R.DISP");
                        int fnp2 = ndispFileName.indexOf("_I.DISP");
                        String rootName = null;
                        if (fnp1 > 0)
                            rootName = ndispFileName.substring(0, fnp1);
                        if (fnp2 > 0)
                            rootName = ndispFileName.substring(0, fnp2);
                        if (!cmplxfns.contains(rootName)) {
                            ens6CaseFileVec.add(complexVectorPerNode + "           " + varName + "disp         " +
                                    rootName + "_R.DISP  " + rootName + "_I.DISP  " + "UNDEFINED");
                            cmplxfns.add(rootName);
                        } else {
                            logger.info("generating Transient Response for rootName = " + rootName);

                            Map<String, String> transRespTimeNfNs =
                                    computeComplexTransientResponse(rootName, scratchDir);
                            timeNfileSections.add(transRespTimeNfNs);
                            String tnrtnfb = ((String) transRespTimeNfNs.keySet().toArray()[0]).split("\\.")[0];
                            ens6CaseFileVec.add(vectorPerNode + "  " + tsN + "                " +
                                    varName + "disp         " + tnrtnfb + ".*");
                            fsN++;
                            tsN++;
                        }

                    }

                }
                if (ensight6FileNames.contains(npfx + ".OAGRDLOD") ||
                        ensight6FileNames.contains(npfx + ".OAGLOD2")) {
                    String fn = null;
                    if (ensight6FileNames.contains(npfx + ".OAGRDLOD"))
                        fn = npfx + ".OAGRDLOD";
                    if (ensight6FileNames.contains(npfx + ".OAGLOD2"))
                        fn = npfx + ".OAGLOD2";
                    String varName = fn.split("ELEMENT")[0];
                    if (fn.contains(PlotDataType.RVECTOR.toString()))
                        ens6CaseFileVec.add(vectorPerElement + "                " + varName + "   " + fn);
                    if (fn.contains(PlotDataType.RSCALAR.toString()))
                        ens6CaseFileVec.add(scalarPerElement + "                " + varName + "   " + fn);
                    ensight6FileNames.remove(fn);
                }

                k++;
            }



            for (int i = 0; i < ensight6FileNames.size(); i++) {
                String fn = ensight6FileNames.get(i).trim();
                if (fn.contains("ELEMENT")) {
                    String[] sfn = fn.split("\\.");
                    String[] sf2 = sfn[0].split("ELEMENT");
                    String[] sf3 = sf2[1].split("_");
                    String varName = sf2[0] + sf3[sf3.length - 1] + "_" + sfn[1];
                    if (fn.contains(PlotDataType.RVECTOR.toString()))
                        ens6CaseFileVec.add(vectorPerElement + "                " + varName + "   " + fn);
                    if (fn.contains(PlotDataType.RSCALAR.toString()))
                        ens6CaseFileVec.add(scalarPerElement + "                " + varName + "   " + fn);
                }
                ensight6FileNames.remove(fn);
            }

            // Now write the Transient Response Information to the File

            for (int i = 1; i <= timeNfileSections.size(); i++) {
                if (i == 1) {
                    ens6CaseFileVec.add(" ");
                    ens6CaseFileVec.add(" ");
                    ens6CaseFileVec.add("TIME");
                }
                Map<String, String> trnsi = timeNfileSections.get(i - 1);
                Integer nsteps = trnsi.size();
                String fnsn = null;
                StringBuffer sb = new StringBuffer();
                int j = 0;
                for (Map.Entry<String, String> entry : trnsi.entrySet()) {
                    logger.info("key = " + entry.getKey() + " value = " + entry.getValue());
                    if (j == 0)
                        fnsn = entry.getKey().split("\\.")[1];
                    sb.append("  " + entry.getValue());
                    j++;
                }
                ens6CaseFileVec.add("time set: " + i);
                ens6CaseFileVec.add("number of steps: " + nsteps);
                ens6CaseFileVec.add("filename start number: " + fnsn);
                ens6CaseFileVec.add("filename increment: 1");
                ens6CaseFileVec.add("time values: " + sb.toString());
            }

            GenericUtil.setFileContents(ensight6CaseFile, ens6CaseFileVec);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private Map<String, String> computeComplexTransientResponse(String rootName, File scratchDir) {
        String ifn = rootName + "_I.DISP";
        String rfn = rootName + "_R.DISP";
        Map<String, String> trnsFN = new LinkedHashMap<String, String>();
        Vector<Double> realPrtEV = new Vector<Double>();
        Vector<Double> imagPrtEV = new Vector<Double>();
        File idispData = new File(scratchDir, ifn);
        File rdispData = new File(scratchDir, rfn);
        try {
            InputStream iStream = new FileInputStream(idispData);
            InputStream rStream = new FileInputStream(rdispData);


            LineNumberReader ireader = new LineNumberReader(
                    new BufferedReader(new InputStreamReader(iStream)));
            LineNumberReader rreader = new LineNumberReader(
                    new BufferedReader(new InputStreamReader(rStream)));
            String irecord, rrecord;
            ireader.readLine();  // get rid of the first line (header)
            rreader.readLine();
            while ((irecord = ireader.readLine()) != null) {
                rrecord = rreader.readLine();
                List<String> ifields = getFields(irecord);
                List<String> rfields = getFields(rrecord);
                for (int j = 0; j < ifields.size(); j++) {
                    realPrtEV.add(new Double(rfields.get(j)));
                    imagPrtEV.add(new Double(ifields.get(j)));
                }
            }
            // generate Transient Response
            Integer ntsteps = 15;
            Double time = new Double(0.0);
            Double freq = new Double(19.0);  // frequency is hardcoded
            Double phi, ctr;
            Vector<Double> cmplxTransDisp;
            boolean append = true;
            Double deltaT = 1.0 / freq / (ntsteps - 1);
            logger.info("deltaT = " + deltaT);
            for (int i = 0; i < ntsteps; i++) {
                cmplxTransDisp = new Vector<Double>();
                String trfn = rootName + "_TRNS_DISP_STEP." + i;
                File trfnF = new File(scratchDir, trfn);
                logger.info("creating file for transient response " + trfn);
                FileWriter fw = new FileWriter(trfnF, append);
                trnsFN.put(trfn, time.toString());
                Formatter outFileFM = new Formatter(fw);
                outFileFM.format("Transient Response for time " + time + "%n");
                phi = 2 * Math.PI * time * freq;
                for (int j = 0; j < realPrtEV.size(); j++) {
                    ctr = realPrtEV.get(j).doubleValue() * Math.cos(phi) -
                            imagPrtEV.get(j).doubleValue() * Math.sin(phi);
                    cmplxTransDisp.add(ctr);

                }
                int numFieldsPerRecord = 6;
                int nw = 0;
                String fieldFormat = "%12.5e";
                for (int k = 0; k < cmplxTransDisp.size(); k++) {
                    outFileFM.format(fieldFormat, cmplxTransDisp.get(k));
                    if (++nw == numFieldsPerRecord) {
                        outFileFM.format("%n");
                        nw = 0;
                    }
                }
                outFileFM.flush();
                outFileFM.close();
                time = new Double(time + deltaT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trnsFN;
    }

    private String generateE6NodalDispFile(List<String> ensight6FileNames, String npfx,
                                           Integer nStrG, Integer nSaeroG, Integer nSaeroCPG,
                                           Integer nUsaeroG, Integer nUsaeroCPG, File scratchDir) {
        Vector<Double> gridDisp = new Vector<Double>();
        String fn = npfx + ".DISP";
        String npfxOGDSP = npfx + ".OGRIDDSP";
        String npfxOAGDSP = npfx + ".OAGRDDSP";
        File dispData = new File(scratchDir, fn);
        logger.info("writing DISP file name " + fn + " nStrG = " + nStrG +
                " nSaeroG = " + nSaeroG + " nSaeroCPG = " + nSaeroCPG +
                " nUsaeroG = " + nUsaeroG + " nUsaeroCPG = " + nUsaeroCPG);
        try {

            if (ensight6FileNames.contains(npfxOGDSP)) {
                File ogd = new File(scratchDir, npfxOGDSP);
                InputStream iStream = new FileInputStream(ogd);


                LineNumberReader reader = new LineNumberReader(
                        new BufferedReader(new InputStreamReader(iStream)));
                String record;
                reader.readLine();  // get rid of the first line (header)
                while ((record = reader.readLine()) != null) {
                    List<String> fields = getFields(record);
                    for (int j = 0; j < fields.size(); j++)
                        gridDisp.add(new Double(fields.get(j)));
                }
            } else {
                logger.info("writing nStrG pnts " + nStrG + " to file " + fn);
                // no O*DSP file exists ...set Disp. to 0
                for (int j = 0; j < nStrG; j++) {
                    for (int k = 0; k < 3; k++) {
                        gridDisp.add(0.0);
                    }
                }
            }
            // SAero grid displacements are set to zero
            logger.info("writing nSaeroG pnts " + nSaeroG + " to file " + fn);
            for (int j = 0; j < nSaeroG; j++) {
                for (int k = 0; k < 3; k++) {
                    gridDisp.add(0.0);
                }
            }
            // write the SAERO CP Grid Disp
            if (ensight6FileNames.contains(npfxOAGDSP)) {
                File ogd = new File(scratchDir, npfxOAGDSP);
                if (ogd.getName().startsWith("SAERO")) {

                    InputStream iStream = new FileInputStream(ogd);


                    LineNumberReader reader = new LineNumberReader(
                            new BufferedReader(new InputStreamReader(iStream)));
                    String record;
                    reader.readLine();  // get rid of the first line (header)
                    while ((record = reader.readLine()) != null) {
                        List<String> fields = getFields(record);
                        for (int j = 0; j < fields.size(); j++)
                            gridDisp.add(new Double(fields.get(j)));
                    }
                } else {
                    logger.info("writing nSaeroCPG pnts " + nSaeroCPG + " to file " + fn);
                    for (int j = 0; j < nSaeroCPG; j++) {
                        for (int k = 0; k < 3; k++) {
                            gridDisp.add(0.0);
                        }
                    }
                }
            } else {
                logger.info("writing nSaeroCPG pnts " + nSaeroCPG + " to file " + fn);
                for (int j = 0; j < nSaeroCPG; j++) {
                    for (int k = 0; k < 3; k++) {
                        gridDisp.add(0.0);
                    }
                }
            }
            // Now write the RIGID Usaero Grids Disp
            logger.info("writing nUsaeroG pnts " + nUsaeroG + " to file " + fn);
            for (int j = 0; j < nUsaeroG; j++) {
                for (int k = 0; k < 3; k++) {
                    gridDisp.add(0.0);
                }
            }
            // USAERO CP grid displacements, read from file for FLUTTER/MODES cases
            if (ensight6FileNames.contains(npfxOAGDSP)) {
                File ogd = new File(scratchDir, npfxOAGDSP);
                if (ogd.getName().startsWith("FLUTTER") ||
                        ogd.getName().startsWith("MODES")) {
                    InputStream iStream = new FileInputStream(ogd);


                    LineNumberReader reader = new LineNumberReader(
                            new BufferedReader(new InputStreamReader(iStream)));
                    String record;
                    reader.readLine();  // get rid of the first line (header)
                    while ((record = reader.readLine()) != null) {
                        List<String> fields = getFields(record);
                        for (int j = 0; j < fields.size(); j++)
                            gridDisp.add(new Double(fields.get(j)));
                    }
                } else {
                    logger.info("writing nUsaeroCPG pnts " + nUsaeroCPG + " to file " + fn);
                    for (int j = 0; j < nUsaeroCPG; j++) {
                        for (int k = 0; k < 3; k++) {
                            gridDisp.add(0.0);
                        }
                    }
                }
            } else {
                logger.info("writing nUsaeroCPG pnts " + nUsaeroCPG + " to file " + fn);
                for (int j = 0; j < nUsaeroCPG; j++) {
                    for (int k = 0; k < 3; k++) {
                        gridDisp.add(0.0);
                    }
                }

            }

            // write the displacements of all grids, 6 fields per line

            boolean append = true;
            FileWriter fw = new FileWriter(dispData, append);
            Formatter outFileFM = new Formatter(fw);
            outFileFM.format("DISPLACEMENTS FOR CASE " + npfx + "%n");
            int numFieldsPerRecord = 6;
            int nw = 0;
            logger.info("writing File " + dispData + " nDisp = " + gridDisp.size());
            String fieldFormat = "%12.5e";
            for (int i = 0; i < gridDisp.size(); i++) {
                outFileFM.format(fieldFormat, gridDisp.get(i));
                if (++nw == numFieldsPerRecord) {
                    outFileFM.format("%n");
                    nw = 0;
                }
            }
            outFileFM.flush();
            outFileFM.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fn;
    }

    public static List getFields(String record) {
        List<String> fields = new ArrayList<String>();
        Pattern ppcviMgsb12;
        Matcher pmcviMgsb12;
        if (record.contains(",")) {
            return Arrays.asList(record.split(","));
        } else {

            // fixed-width fields of 12 characters, as written with %12.5e;
            // there are no separators between the fields
            ppcviMgsb12 = Pattern.compile("([\\w\\s\\W]{12})");
            pmcviMgsb12 = ppcviMgsb12.matcher(record);
            while (pmcviMgsb12.find()) {
                fields.add(pmcviMgsb12.group(1).trim());
            }

            return fields;
        }
    } // end getFields

    public static Table makeEXTIDRowIndex(Table resultTable) {
        List<String> colNames = resultTable.getColumnIdentifiers();
        // use the first column matching a known external element id name,
        // trying the names from index 1 on
        for (int i = 1; i < NAMESforExternalEID.length; i++) {
            for (String colNamei : colNames) {
                logger.info("colName i = " + colNamei);
                if (colNamei.contains(NAMESforExternalEID[i])) {
                    resultTable.setRowIdentifiers(colNamei);
                    return resultTable;
                }
            }
        }
        return resultTable;
    }

    public static String getElemNameFromTable(Table resultTable) {
        String elemName = null;
        List<String> colNames = resultTable.getColumnIdentifiers();
        for (String colNamei : colNames) {
            logger.info("colName i = " + colNamei);
            if (colNamei.contains("ETYPE") ||
                    colNamei.equals("TYPE")) {
                elemName = (String) resultTable.getValue(0, colNamei);
            }
        }
        return elemName;
    }

    public static String getGIDNameFromTable(Table resultTable) {
        String gidName = null;
        List<String> colNames = resultTable.getColumnIdentifiers();
        for (String colNamei : colNames) {
            logger.info("colName i = " + colNamei);
            if (colNamei.equals("GRIDID") ||
                    colNamei.equals("EXTID") ||
                    colNamei.equals("INTID")) {

                gidName = colNamei;
            }
        }
        return gidName;
    }

    // Get ALLELM CADDB Table ===============================================================
    private Table getALLELM(sorcer.service.Context context) {
        Table elmAllTable = null;
        List<CADDBQuery> caddbql = new ArrayList<CADDBQuery>();
        List<String> caddbprjad = new ArrayList<String>();

        caddbprjad.add("ELMTYPE");
        caddbprjad.add("INTID");
        caddbprjad.add("EXTID");
        CADDBQuery cdbqd = new CADDBQuery("ALLELM", caddbprjad,
                "Sorted External Elem Types and Ids");
        caddbql.add(cdbqd);
        String cdbQPath = null;
        sorcer.service.Context contextQ;
        try {
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                cdbQPath = Contexts.getMarkedPaths(context,
                        "dnt|caddb|object|CADDBQuery.Array")[0];
            }
            contextQ = getCADDBQContext(context, cdbQPath);
            CADDBQuery[] caddbqa = new CADDBQuery[caddbql.size()];
            caddbql.toArray(caddbqa);
            logger.info(caddbqa[0].describe());
            Contexts.putInValue(contextQ, cdbQPath,
                    caddbqa, "dnt|caddb|object|CADDBQuery.Array");
            contextQ = executeCADDBQuery(contextQ);
            if (Contexts.hasMarkedValue(contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbqa = (CADDBQuery[]) Contexts.getMarkedValues(contextQ,
                        "dnt|caddb|object|CADDBQuery.Array")[0];
                elmAllTable = caddbqa[0].getQueryResultTable();
                logger.info("elmAllTable:" + elmAllTable.describe());
            }
        } catch (ContextException e) {
            e.printStackTrace();
        }
        return elmAllTable;
    }  // end getALLELM

}
