package engineering.provider.astros;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBQuery;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.util.GenericUtil;
import sorcer.vfe.FilterException;
import sorcer.vfe.util.Table;

public class AstrosProviderImpl
    extends ServiceProvider
    implements AstrosRemoteInterface, AstrosBoundaryConditionRemote,
        SorcerConstants, Serializable, CADDBConstants, EngineeringConstants,
        EngineeringDataFormats {
    
    protected static Logger logger;
    
    // Optional shell environment file sourced by the run script
    private String shellEnvSourceFile = null;
    
    private String jnaLib = null;
    
    protected Map<String,AstrosVersionInfo> getVersionInfo() {
        Map<String,AstrosVersionInfo> avi = new HashMap<String, AstrosVersionInfo>();
        String v12p5Name="v12.5";
        String v12p5SysDBUsrParams = getProperty("provider.astros12p5.sysDBUsrParams", " ");
        String v12p5ExeCommand = getProperty("provider.astros.execommand", "./astros.bin");
        String v12p5BinDir = getProperty("provider.astros12p5.bindir");
        String v12p5Executable = getProperty("provider.astros.exe");
        String v12p5DBIndexFile = getProperty("provider.astros12p5.idx");
        String v12p5DBEntityFile = getProperty("provider.astros12p5.d01");
        String v12p5JNALibName = getProperty("provider.astros12p5.jna.baselibname");
        AstrosVersionInfo avi12 = new AstrosVersionInfo(v12p5Name, v12p5ExeCommand, v12p5BinDir,
                v12p5SysDBUsrParams, v12p5Executable, v12p5DBIndexFile, v12p5DBEntityFile, v12p5JNALibName);
        avi.put(v12p5Name, avi12);
        logger.info(avi.get(v12p5Name).toString());

        String v11Name="v11";
        String v11SysDBUsrParams = getProperty("provider.astros11.sysDBUsrParams", " ");
        String v11ExeCommand = getProperty("provider.astros.execommand", "./astros.bin");
        String v11BinDir = getProperty("provider.astros11.bindir"); 
        String v11Executable = getProperty("provider.astros.exe", "astros.bin");
        String v11DBIndexFile = getProperty("provider.astros11.idx", "ASTRO.IDX");
        String v11DBEntityFile = getProperty("provider.astros11.d01", "ASTRO.D01");
        String v11JNALibName = getProperty("provider.astros11.jna.baselibname");
        AstrosVersionInfo avi11 = new AstrosVersionInfo(v11Name, v11ExeCommand, v11BinDir,
                v11SysDBUsrParams, v11Executable, v11DBIndexFile, v11DBEntityFile, v11JNALibName);
        avi.put(v11Name, avi11);
        logger.info(avi.get(v11Name).toString());

        return avi;
    }

    
    private sorcer.service.Context executeAstrosViaJNA(sorcer.service.Context context, File mainInput, File solInput, File mapolInput, 
            File debugInput, File assignDBInput, File funcPakInput, File [] bdfInput, 
            List<String> assignDBInfo, File scratchDir, AstrosVersionInfo avi, String astrosoutfileName)
    throws FileNotFoundException, ContextException, IOException, FilterException {
        logger.info(" \n \n >>>>>>>>>>>>>> Executing Astros via JNA: " + context);
        
        String outFileName=null;
        if (Contexts.hasMarkedValue(context, "dnt|astros|text|input.main")
                || Contexts.hasMarkedValue(context, "dnt|astros|text|input.bdf")) {
            // Update file paths as required.
            updateIncludes(new File [] {mainInput, solInput, mapolInput, debugInput, assignDBInput,  funcPakInput},
                    bdfInput, scratchDir);
            logger.info("Running ASTROS with Input File Name = " + mainInput.getAbsolutePath());

            if (astrosoutfileName == null) {
                outFileName = createOutFileName(mainInput);
            }
            else {
                outFileName = astrosoutfileName;
            }
            logger.info("Running ASTROS with Input File Name = " 
                    + mainInput.getAbsolutePath() + " Ouput File Name = " + outFileName);
            
            // Run Astros
            Native.setProtected(true);
            AstrosLibrary astrosLib = (AstrosLibrary) Native.loadLibrary(jnaLib, AstrosLibrary.class);
            // System database user parameters of this version
            String sysDBUsrParams = avi.getSysDBUsrParams();
            logger.info("Astros sysDBUserParams from get Property = " + sysDBUsrParams);
            astrosLib.astrossub_(mainInput.getAbsolutePath(), new IntByReference(mainInput.getAbsolutePath().length()),  
                outFileName, new IntByReference(outFileName.length()), sysDBUsrParams, new IntByReference(sysDBUsrParams.length())); 
            logger.info("ASTROS run complete");

            assignDBInfo = getAssignDBInfo(mainInput, bdfInput, assignDBInput);
        }
        context = updateContext(context, outFileName, assignDBInfo, scratchDir, null, null, null);
        logger.info(" \n \n >>>>>>>>>>>>>> Method executeAstros Complete - Returning context: " + context);
        return context;
    }


    private sorcer.service.Context executeAstrosViaScript(sorcer.service.Context context, 
            Vector<String> scriptInputRecords, List<String> assignDBInfo, 
            File scratchDir, AstrosVersionInfo avi, double astrosSystemCallTimeoutSec, String astrosoutfileName)
    throws Exception {
        logger.info(" \n \n >>>>>>>>>>>>>> Executing Astros via script: " + context);
        
        Vector<String> shCmd = new Vector<String>();
        shCmd.addElement(getProperty("provider.astros.shellcmd", "bash"));
        String scriptName = "AstrosExecution.sh";
              
        logger.info("submitting shell script...");
        long timeout = Math.round(astrosSystemCallTimeoutSec * 1000.);
        GenericUtil.runShellScript(new File(scratchDir, scriptName),
            scriptInputRecords, new File(scratchDir, scriptName + "Log.txt"), timeout);
        logger.info("Script Complete");
        File astrosoutfile = new File(scratchDir, astrosoutfileName);
        context = updateContext(context, astrosoutfile.getAbsolutePath(), 
                assignDBInfo, scratchDir, null, null, null);
        logger.info("\n\n>>>>>>>>>>>>>> Method executeAstros Complete - Returning context: " + context);
        return context;
    }
    
    /**
     * Builds the shell script that runs ASTROS in the scratch directory.
     * 
     * @param avi
     * @param scratchDir
     * @param mainInput
     * @param astrosoutfileName
     * @return the script lines
     */
    private Vector<String> getAstrosRunScript(AstrosVersionInfo avi, File scratchDir, 
            File mainInput, String astrosoutfileName) {
        logger.info("Astros Version info: " + avi);
        String cmd = avi.getExeCommand();
        String bindir = avi.getBinDir();
        String astrosexe = avi.getExeName();
        String astrosidx = avi.getDbIndexFileName();
        String astrosd01 = avi.getDbEntityFileName();

        Vector<String> scriptInputRecords = new Vector<String>();
        scriptInputRecords.addElement("#!/bin/sh");
        scriptInputRecords.addElement("#");
                
        if (shellEnvSourceFile != null) {
            scriptInputRecords.addElement("source " + shellEnvSourceFile);
        }
        
        // normalizing slashes in scriptInputRecords
        scriptInputRecords.addElement("cd " + 
             scratchDir.getAbsolutePath().trim().replace("\\", "/" ));
        
        // Link the executable and copy the database files to the scratch directory
        scriptInputRecords.addElement("ln -s " + bindir + "/" + astrosexe + " " + astrosexe);
        scriptInputRecords.addElement("cp " + bindir + "/" + astrosidx + " " + astrosidx);
        scriptInputRecords.addElement("cp " + bindir + "/" + astrosd01 + " " + astrosd01);
        
        // check up ASTROS_MAX_ITER, if not null - reassign value in astrostrimdes.bdf
        String maxIter = null;
        try {
           maxIter = GenericUtil.getEnvVar("ASTROS_MAX_ITER");
        } catch (Exception e) {}
        if (maxIter != null) {
           scriptInputRecords.addElement("awk '{if ($0~/MAXITER/) {gsub(\"30\", \"" + 
                   maxIter.trim() + "\", $0)}; print $0 }' astrostrimdes.bdf > new.bdf");
           scriptInputRecords.addElement("cp new.bdf astrostrimdes.bdf");
        } 
         
        scriptInputRecords.addElement(cmd + " <" + 
                mainInput.getAbsolutePath().trim().replace("\\", "/") + "> " + astrosoutfileName + ".tmp");
        
        // Move the finished output into place
        scriptInputRecords.addElement("mv " + astrosoutfileName + ".tmp " + astrosoutfileName);

        return scriptInputRecords;
    }
    
    public sorcer.service.Context getAerodynamicForces(sorcer.service.Context context) {
        return context;
    }
    
    @Override
    public sorcer.service.Context computeSpanLift(sorcer.service.Context context)
        throws RemoteException {
        logger.info("In Service ComputeSpanLift");
        CADDBQuery []   caddbQ = null;
        String astrosVersion = null;
        Table spanLiftTable = null;
        Table spanLiftTablel = null;
        final List<String> spanLiftColNames
            = Arrays.asList("OAFLAG", // 0
                    "NITER", // 1
                    "BCID", // 2
                    "SUBCASE", // 3
                    "TRIMID", // 4
                    "Q", // 5
                    "Mach", // 6
                    "CAERO6",
                    "SpanLift Object");
        spanLiftTable = new Table(spanLiftColNames, 0);
        try {
            // get Astros version
            if (Contexts.hasMarkedValue(context, "dnt|astros|text|version")) {
                astrosVersion = (String)context.getMarkedValues("dnt|astros|text|version").get(0);
            }
            // get Query Result (grid data)
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbQ = (CADDBQuery [])
                (CADDBQuery []) context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
            }
            
            logger.info("# of CADDB Query Objects = " + caddbQ.length);
            
            for (int j=0;j<caddbQ.length;j++) { // cycle on the number of Query Objects
                spanLiftTablel = new Table(spanLiftColNames, 0);
                Table aerosTable = getAEROSData(context);
                Double refC  = (Double) (aerosTable.getValue(0, "REFC"));
                Double refB  = (Double) (aerosTable.getValue(0, "REFB"));
                Double refS  = (Double) (aerosTable.getValue(0, "REFS"));
                Double refAR  = (refB * refB / refS);
                if (caddbQ[j].getEntityName().equalsIgnoreCase("SPANLIFT")) {
                    
                    // get OAGRDLOD table from the CADDB Query Object
                    Map<String,Object> oagrdMap = getOAGRDLOD(context, caddbQ[j]);
                    
                    // extract the data from the HashMap
                    String oaflg = (String) oagrdMap.get("OAFLAG");
                    Integer niter = (Integer) oagrdMap.get("NITER");
                    Integer bcid = (Integer) oagrdMap.get("BCID");
                    Integer subcase = (Integer) oagrdMap.get("SUBCASE");
                    Integer trimID = (Integer) oagrdMap.get("TRIMID");
                    Double mach = (Double) oagrdMap.get("MACH");
                    Double qdp = (Double) oagrdMap.get("QDP");
                    Table caero6 = (Table) oagrdMap.get("CAERO6");
                    Table geomSA = (Table) oagrdMap.get("GEOMSA");
                    Table oagrdlodApp = (Table) oagrdMap.get("APPLIED LOAD");
                    Table oagrdlodRig = (Table) oagrdMap.get("RIGID LOAD");
                    Table oagrdlodFlex = (Table) oagrdMap.get("FLEX LOAD");
                    Integer ncbox = 0;
                    Integer nsbox = 0;
                    Integer box1id = 0;
                    
                    List<String> caero6IDs = new ArrayList<String>();
                    for (int k=0;k<caero6.getRowCount();k++) { // cycle over CAERO6s
                        List <Object> spanLiftRow = new ArrayList<Object>();
                        box1id = (Integer) caero6.getValueAt(k, 0);
                        caero6IDs.add(box1id.toString());
                        ncbox = (Integer) caero6.getValueAt(k, 1);
                        nsbox = (Integer) caero6.getValueAt(k, 2);
                        Double [] spanLiftApp = new Double[nsbox];
                        Double [] spanLiftRig = new Double[nsbox];
                        Double [] spanLiftFlex = new Double[nsbox];
                        Double [] yiCent = new Double[nsbox];
                        for (int i=0;i<nsbox;i++) { // cycle over span strips in CAERO6s
                            Integer sbox = box1id + i * ncbox;
                            yiCent[i] = (Double) oagrdlodApp.getValue(sbox.toString(), "YCENT");                            
                            spanLiftApp[i] = computeSecSpanLift(oagrdlodApp, ncbox, sbox);
                            spanLiftRig[i] = computeSecSpanLift(oagrdlodRig, ncbox, sbox);
                            spanLiftFlex[i] = computeSecSpanLift(oagrdlodFlex, ncbox, sbox);
                        }
                        // Generate Swidth
                        Double [] swidthi = genSwidth(yiCent);
                        // Generate SpanLift Object
                        Boolean isSemiSpan = true;
                        String symmOption = "SYMM"; // default -> symmetric aerodynamic
                        SpanLift astrosSpanL = new SpanLift(yiCent, swidthi, spanLiftApp, spanLiftRig, spanLiftFlex, 
                                ncbox, nsbox, qdp, mach, trimID, caero6IDs.get(k), 
                                isSemiSpan, symmOption, refS, "ASTROS");
                        logger.info("astrosSpanL = " + astrosSpanL.describe());
                        spanLiftRow.add(oaflg);
                        spanLiftRow.add(niter);
                        spanLiftRow.add(bcid);
                        spanLiftRow.add(subcase);
                        spanLiftRow.add(trimID);
                        spanLiftRow.add(qdp);
                        spanLiftRow.add(mach);
                        spanLiftRow.add(caero6IDs.get(k));
                        spanLiftRow.add(astrosSpanL);
                        spanLiftTablel.addRow(spanLiftRow);
                        // add row with Q, Mach, and astrosSpanL
                        spanLiftTable.addRow(spanLiftRow);
                        logger.info("spanLiftTable: " + spanLiftTable);
                        // Update the CADDB Query Object
                        caddbQ[j].setQueryResultTable(spanLiftTablel);
                    }
                }
            }// End cycle on CADDB Query Objects
        }
        catch (Exception ioe) {
            ioe.printStackTrace();
        }
        return context;
    }
    
    /*
     * Sums the box forces over the chordwise boxes of one span strip
     */
    private Double computeSecSpanLift(Table boxForce, Integer ncbox, Integer box1id) {
        Double spanLift = 0D;
        String colName = boxForce.getColumnName(1);
        for (int i=0;i<ncbox;i++) { // cycle boxes
            Integer boxid = box1id + i;
            spanLift += (Double) boxForce.getValue(boxid.toString(), colName);
        }
        return spanLift;
    }

    /*
     * Construct Sectional Widths
     */
    private Double [] genSwidth(Double [] yiA) {
        Double [] swidth = new Double[yiA.length];
        Double yiLeft = 0.0d;
        Double [] yiRight = new Double[yiA.length];
        for (int i=0;i<yiA.length;i++) { // cycle over yi in yVector
            // calculation left and right boundaries for sectional widths :
            if (i==0) {
                yiLeft = 0.;
            } else {
                yiLeft = yiRight[i-1];
            }
            yiRight[i] = yiA[i] + (yiA[i]-yiLeft);
            swidth[i] =  (yiRight[i]-yiLeft);
        }
        return swidth;
    }
    
}
