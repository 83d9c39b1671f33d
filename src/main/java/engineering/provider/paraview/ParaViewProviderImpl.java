/*
 * Renders engineering plot queries with ParaView and returns image URLs in the service context.
 * executeParaView reads PlotQuery objects from the context and walks every case of every query.
 * For each case whose data type, plot type and shape match one of two combinations, it fills a
 * Python template with that case's values and writes the result into a per-request scratch
 * directory. It then runs ParaView on that script through a generated shell script. Once all cases
 * are done, ImageMagick convert joins the collected per-case PNGs into one image. The template
 * directories hang off iGridHome, which the static initializer sets once; every other setting
 * comes from provider properties.
 */
package engineering.provider.paraview;

import com.sun.jini.start.LifeCycle;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.plotting.PlotQuery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.provider.ProviderDelegate;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.service.ExertionException;
import sorcer.util.GenericUtil;

/**
 * Request-scoped values live in local variables of executeParaView and in the scratch directory,
 * so the only instance state is the delegate handed to init.
 */
public class ParaViewProviderImpl extends ServiceProvider implements ParaViewRemoteInterface, SorcerConstants, EngineeringConstants, EngineeringDataFormats {

    private static Logger logger  = Logger.getLogger(ParaViewProviderImpl.class.getName());

    /**
     * Read from the IGRID_HOME environment variable when the class loads; it prefixes the relative
     * template directories taken from the provider properties.
     */
    private static String iGridHome;

    private static String commandExe;

    /**
     * Assigned only in init; nothing else in the class reads it.
     */
    ProviderDelegate delegate;

    static {

        logger.info("executing static{} in paraview provider...") ;


        try {

            // A failure here is rethrown as a RuntimeException from the static initializer, so
            // class initialization fails and the provider cannot be constructed at all.
            iGridHome = GenericUtil.getEnvVar("IGRID_HOME");

        } catch ( Exception e) {

            logger.info(e.toString()) ;
            logger.warning( e.toString()) ;
            e.printStackTrace();

            throw new RuntimeException( e) ;
        }
        logger.info("iGridHome = " + iGridHome);

    }

    /**
     * Passes the property file to ServiceProvider, which serves the getProperty lookups used
     * throughout.
     */
    public ParaViewProviderImpl(String propFile) throws Exception {

        super(propFile);

    }

    /**
     * Constructor used by the service starter; arguments and the lifecycle object go straight to
     * ServiceProvider.
     */
    public ParaViewProviderImpl(String[] args, LifeCycle lifeCycle) throws Exception {

        super(args, lifeCycle);

    }

    @Override
    public void init(ProviderDelegate delegate) {
        this.delegate = delegate;
    }


    /**
     * Leaves ServiceProvider to its own default construction; properties read later depend on what
     * that sets up.
     */
    public ParaViewProviderImpl() throws Exception {


    }


    /**
     * Runs every ParaView plot requested by the PlotQuery values marked in the context. Results
     * are added to that same context, which is then returned. Any exception inside the main block
     * is logged, the monitor and timing are closed, and the failure is rethrown as a
     * RemoteException that carries only the exception's text.
     */
    @Override
    public  sorcer.service.Context executeParaView( sorcer.service.Context context) throws RemoteException {

        long startTime = System.currentTimeMillis();
        // The id returned here goes into the scratch directory name, and it is passed back to
        // doThreadMonitor on both the success path and the failure path.
        String serviceIdString = doThreadMonitor( null) ;

        List<String> mainDataFileNames = new ArrayList<String>();
        List<String> caseNames = new ArrayList<String>();
        List<String> caseTitles = new ArrayList<String>();
        List<String> attributeNames = new ArrayList<String>();
        List<String> attributeUnits = new ArrayList<String>();
        List<PlotType> plotType = new ArrayList<PlotType>();
        List<PlotShape> plotShape = new ArrayList<PlotShape>();
        List<String> scaleFactor = new ArrayList<String>();
        List<PlotEntityType> plotEntityType = new ArrayList<PlotEntityType>();
        List<PlotDataType> plotDataType = new ArrayList<PlotDataType>();
        List<PlotDataFormat> plotDataFormat = new ArrayList<PlotDataFormat>();
        List<String> colNumberOfAttribute = new ArrayList<String>();
        List<String> rowNumberOfAttribute = new ArrayList<String>();
        List<String> plotView = new ArrayList<String>();
        List<URL> nativeCommandsFile = null;
        List<URL> mainDataFile = new ArrayList<URL>();
        File mainInput = null;
        File pythonScriptFile = null;
        VectorComponent vc = VectorComponent.K;

        logger.info(">>>>>>>>>>>>> In Execute ParaView <<<<<<<<<<<<<<<<<<<<") ;

        String stateFileDirR = this.getProperty("provider.paraview.statefiledir") ;
        String pyScriptFileDirR = this.getProperty("provider.paraview.pyscriptfiledir") ;

        // The property values are appended straight to iGridHome with no separator added, so they
        // must start with one. For example, "/opt/igrid" + "/pyscripts" gives
        // "/opt/igrid/pyscripts".
        String pyScriptFileDir = iGridHome+pyScriptFileDirR;
        String stateFileDir = iGridHome+stateFileDirR;
        // Boolean's string constructor yields true only for "true" in any letter case; a missing
        // property or any other text gives false.
        Boolean useStateFile = new Boolean(this.getProperty("provider.paraview.usestatefile")) ;
        logger.info("State File Template Dir: "+stateFileDir);
        logger.info("python script File Template Dir: "+pyScriptFileDir);

        logger.info( stdOutSep() +"\nInput Context:\n" + context  + "\n"+stdOutSep()) ;

        try {

            //use a scratch directory name that starts with "paraview_<serviceID>_"
            logger.info("Obtaining scratch directory ... ");
            // The prefix "paraview_<id>_" keeps the scratch directories of concurrent requests
            // apart.
            File scratchDir = this.getScratchDir(context, "paraview_"+serviceIdString +"_");

            logger.info(String.format("Scratch directory = [%s]\n", scratchDir.getAbsolutePath()));

            //create local copies of the main input data files

            logger.info("Retrieving input from Context makeing local copies of it ...");
            // Only the first downloaded file is kept, even when several values carry this marker.
            if (Contexts.hasMarkedValue(context, paraviewVTKInputDT))
                mainInput = makeInputLocal( Contexts.getMarkedValues(context, paraviewVTKInputDT), scratchDir)[0];

            PlotQuery[] pqa = null;
            // The value may be a single PlotQuery or an array of them. A single query is wrapped
            // in a one-element array so that the loop below handles both forms the same way.
            if (Contexts.hasMarkedValue(context, "dnt|engineering|obj|plotquery")){

                Object pqO = Contexts.getMarkedValues(context, "dnt|engineering|obj|plotquery")[0];
                if (pqO instanceof PlotQuery[]) pqa = (PlotQuery[]) pqO;
                else if (pqO instanceof  PlotQuery){
                    pqa = new PlotQuery[1];
                    pqa[0]=(PlotQuery)pqO;
                }
                // Collects, in processing order, the PNG name of every case that got a script;
                // this order sets the layout of the final concatenated image.
                List<String>pngOutFileName = new ArrayList<String>();

                String paraviewPQoutPNGFileName = this.getProperty("provider.paraview.PQoutPNGfileName", "paraViewQueryPlotResult.png");

                for (int j=0;j<pqa.length;j++) {

                    logger.info("PlotQuery: "+pqa[j].describe());

                    // Each getter returns a list indexed by case number, and the loop below reads
                    // all of them with the same index i. Every list must therefore hold at least
                    // caseNames.size() entries.
                    mainDataFileNames = pqa[j].getMainDataFileName();
                    caseNames = pqa[j].getCaseNames();
                    caseTitles = pqa[j].getCaseTitles();
                    attributeNames = pqa[j].getAttributeNames();
                    attributeUnits = pqa[j].getAttributeUnits();
                    plotType = pqa[j].getPlotType();
                    plotShape = pqa[j].getPlotShape();
                    scaleFactor = pqa[j].getScaleFactor();
                    plotEntityType = pqa[j].getPlotEntityType();
                    plotDataType = pqa[j].getPlotDataType();
                    plotDataFormat = pqa[j].getPlotDataFormat();
                    colNumberOfAttribute = pqa[j].getColNumberOfAttribute();
                    rowNumberOfAttribute = pqa[j].getRowNumberOfAttribute();
                    plotView = pqa[j].getPlotView();
                    nativeCommandsFile = pqa[j].getNativeCommandsFile();

                    for (int i=0;i<caseNames.size();i++) {

                        // Complex-vector cases are skipped entirely, so they produce no script and
                        // no image.
                        if (!plotDataType.get(i).equals(PlotDataType.COMPLEXVECTOR)) {
                            logger.info("processing query :" + j + " case: " + i + " mainFileName: " + mainDataFileNames.get(i) + " caseName:" + caseNames.get(i) +
                                    " caseTitle: " + caseTitles.get(i) + " attributeName:" + attributeNames.get(i));

                            // For example, query 0, case 1 with title "x_BC_7_SC_2_y" gives
                            // "query_0_case_1_x_BC_7_SC_2_y.png". The BC/SC tags inside titles
                            // drive the grid layout in getPNGConcatenateRunScript.
                            String pngOutFileNamei = "query_" + j + "_case_" + i + "_" + caseTitles.get(i) + ".png";

                            // Reset for each case, so a script left over from an earlier case is
                            // never rerun when the current case matches no template.
                            pythonScriptFile = null;

                            // Real vector data, drawn as contours on the deformed shape, uses the
                            // deformed-contour template.
                            if (plotDataType.get(i).equals(PlotDataType.RVECTOR) && plotType.get(i).equals(PlotType.CONTOUR) &&
                                    plotShape.get(i).equals(PlotShape.DEFORMED)) {
                                pythonScriptFile = new File(pyScriptFileDir, "sorcer_dispDeformedContour_pv_3p14p1.py");
                                pythonScriptFile = updatePythonScriptFile(mainDataFileNames.get(i), pythonScriptFile, attributeNames.get(i), colNumberOfAttribute.get(i), rowNumberOfAttribute.get(i),
                                        attributeUnits.get(i), caseNames.get(i), caseTitles.get(i), scaleFactor.get(i), plotView.get(i), scratchDir, pngOutFileNamei, j,i);

                            }
                            // Real scalar data, drawn as a checkerboard on the undeformed shape,
                            // uses the scalar-contour template. The two tests need different data
                            // types, so at most one of them matches.
                            if (plotDataType.get(i).equals(PlotDataType.RSCALAR) && plotType.get(i).equals(PlotType.CHECKERBOARD)
                                    && plotShape.get(i).equals(PlotShape.NOTDEFORMED)) {
                                pythonScriptFile = new File(pyScriptFileDir, "sorcer_scalarContour_pv_3p14p1.py");
                                pythonScriptFile = updatePythonScriptFile(mainDataFileNames.get(i), pythonScriptFile, attributeNames.get(i), colNumberOfAttribute.get(i), rowNumberOfAttribute.get(i),
                                    attributeUnits.get(i), caseNames.get(i), caseTitles.get(i), scaleFactor.get(i), plotView.get(i), scratchDir, pngOutFileNamei, j,i);

                            }
                            // A null script means either that no template matched or that
                            // updatePythonScriptFile hit an IOException. Either way the case is
                            // left out of the image list.
                            if (pythonScriptFile == null) continue;
                            pngOutFileName.add(pngOutFileNamei);

                            // ParaView runs here unless the property equals "slurm" in any letter
                            // case. In that mode this method runs nothing for the case, although
                            // the PNG name has already been collected.
                            if ( !this.getProperty("provider.aparaview.executevia","systemCall").equalsIgnoreCase("slurm")) {
                                Vector<String> scriptInputRecords = getParaViewRunScript(pythonScriptFile, scratchDir);
                                context = executeParaViewViaScript(context, scratchDir, scriptInputRecords, pngOutFileNamei, j,i);

                            }

                        }

                    }

                }
                // Runs once after all queries, over every collected name. If no case produced a
                // script, reading the first name throws, and the request fails through the catch
                // block below.
                Vector<String> scriptInputRecords = getPNGConcatenateRunScript(pngOutFileName, paraviewPQoutPNGFileName, scratchDir);
                context= executePNGConcatenateScript(context, scratchDir, scriptInputRecords, paraviewPQoutPNGFileName);

            }

        } catch (Exception e) {

            logger.severe(e.toString());
            e.printStackTrace();

            // Monitor and timing are closed before rethrowing, so failed requests are recorded the
            // same way as successful ones.
            doThreadMonitor( serviceIdString);
            doTimeKeeping( (System.currentTimeMillis() - startTime)/1000 );

            throw new RemoteException(e.toString());

        }

        doThreadMonitor( serviceIdString);
        doTimeKeeping( (System.currentTimeMillis() - startTime)/1000 );
        logger.info("Paraview Provider return context: "+context);
        return context;
    }


    /**
     * Runs the generated convert script in the scratch directory in the foreground and deletes the
     * script file afterward. A non-zero exit becomes a RemoteException that points to the log URL.
     * The combined image is recorded under the same context path that each case run also writes
     * its image to.
     */
    private sorcer.service.Context executePNGConcatenateScript(sorcer.service.Context context, File scratchDir, Vector<String> scriptInputRecords, String paraviewPQoutPNGFileName) throws Exception {
        logger.info(" \n \n >>>>>>>>>>>>>> Executing System Call to Concantemate Files via script: \n"+context) ;
        Vector<String> shCmd = new Vector<>();
        shCmd.addElement(this.getProperty("provider.paraview.shellcmd","bash"));
        File scriptFile = new File(scratchDir, "ConcatenteBatchExecution.sh");
        File paraviewoutfile = new File(scratchDir, paraviewPQoutPNGFileName);
        File paraviewoutlogfile = new File(scratchDir, scriptFile.getName()+"Log.txt");
        File paraviewoutscriptfile = new File(scratchDir, scriptFile.getName()+".script");

        //run the script file and save the output to the log file ...
        boolean runInBackground=false;
        boolean debug=false;
        boolean removeScriptFile=true;
        int exitStatus = GenericUtil.runShellScript(scriptFile,
                scriptInputRecords,
                paraviewoutlogfile, 0L,
                runInBackground, debug, removeScriptFile);


        logger.info("\nfinished executing script via systemCall...exitValue = "+exitStatus);
        if (exitStatus != 0) {
            throw new RemoteException("*** error: command exited with non-zero status:\n"+
                    "\tcheck log file at "+ getScratchURL(paraviewoutlogfile)+"\n"+
                    "\tscratchDir = "+scratchDir + "\n"+
                    "\texitValue = "+exitStatus
            );
        }

        // The context gets the combined image only if convert actually wrote the file.
        if (paraviewoutfile.exists()) {
            URL outfileURL = getScratchURL(paraviewoutfile);
            updateContext(context, "out/value/PARAVIEW/OUTPUT/OUTFILE", paraviewOutputDT, outfileURL);
        }

        logger.info(" \n \n >>>>>>>>>>>>>> Method executeConcatenate Complete - Returning context: "+context) ;

        return context;
    }

    /**
     * Builds the shell lines that join all case images. If the first name carries both "_BC_" and
     * "_SC_" tags, the images form a grid: each row joined side by side, the rows stacked top to
     * bottom. Otherwise they form a single row, for example: convert  +append  'a.png'  'b.png'
     * out.png.
     */
    private Vector<String> getPNGConcatenateRunScript(List<String> pngOutFileName, String combinedPNGFileName,
                                                      File scratchDir) {
        Vector<String> scriptInputRecords = new Vector<String>();
        scriptInputRecords.addElement("#") ;
        scriptInputRecords.addElement("#") ;
        // Changing into the scratch directory lets the image names below be plain file names,
        // because that is where ParaView wrote them.
        scriptInputRecords.addElement("cd " + shellQuote(scratchDir.getAbsolutePath())) ;

        // Only the first name is tested, and the grid branch then parses every name, so all names
        // must carry both tags.
        if (pngOutFileName.get(0).contains("_BC_") && pngOutFileName.get(0).contains("_SC_")) {
            LinkedHashMap bcscH = getBCSCInfo(pngOutFileName);
            StringBuffer sbbcsc = getConvertAppendLines(bcscH, pngOutFileName);
            scriptInputRecords.addElement("convert  "+sbbcsc.toString()+" -append " + combinedPNGFileName);
        } else {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < pngOutFileName.size(); i++) {
                sb.append(" " + shellQuote(pngOutFileName.get(i)) + " ");
            }

            scriptInputRecords.addElement("convert  +append " + sb.toString() + " " + combinedPNGFileName);

        }

        return scriptInputRecords;
    }

    /**
     * Builds one horizontal row for each BC id in first-seen order and each SC number from 1 to
     * that id's maximum. A row holds the files whose names contain "_BC_<id>_SC_<n>_". The
     * trailing underscore keeps SC 1 from matching SC 11. Every row after the first is wrapped in
     * escaped parentheses so convert builds it as a separate image, and the caller's -append then
     * stacks the rows.
     */
    private StringBuffer getConvertAppendLines(LinkedHashMap<String, Integer> bcscH, List<String> pngOutFileName) {

        StringBuffer sb0 = new StringBuffer();

        Set<String> keys = bcscH.keySet();
        boolean firstBC=true;

        for (String bcid :keys) {
            Integer numSIDs=bcscH.get(bcid);
            // Each SC number from 1 up to the maximum gets a row, so a number that is absent from
            // the names produces a row with no file names.
            for (int i=1; i<=numSIDs; i++) {
                List<String> bcscfn=new ArrayList<String>();
                for (int j = 0; j < pngOutFileName.size(); j++) {
                    if (pngOutFileName.get(j).contains("_BC_"+bcid+"_SC_"+i+"_")) {
                        bcscfn.add(pngOutFileName.get(j));
                    }

                }
                StringBuffer sb = new StringBuffer();
                // firstBC turns false after the very first row, not once per BC id, so only the
                // grid's first row lacks parentheses.
                if (!firstBC) sb.append("\\( ");
                for (int ii = 0; ii < bcscfn.size(); ii++) {
                    sb.append(" " + shellQuote(bcscfn.get(ii)) + " ");
                }
                sb.append(" +append ");
                if (!firstBC) sb.append(" \\)  ");
                sb0.append(sb.toString());

                firstBC=false;

            }
        }
        logger.info("returning ConvertAppendLines:>"+sb0.toString()+"<");
        return sb0;
    }

    /**
     * Maps each BC id to the highest SC number seen for it, keeping the order in which ids first
     * appear. For example, "query_0_case_1_x_BC_7_SC_2_y.png" gives id "7" and SC 2. A name
     * without both tags throws ArrayIndexOutOfBoundsException. A name whose SC number is not
     * followed by "_", such as "..._SC_2.png", throws NumberFormatException.
     */
    private LinkedHashMap getBCSCInfo(List<String> pngOutFileName) {

        LinkedHashMap<String,Integer> bcsc = new LinkedHashMap<String,Integer>();
        Iterator<String> iterator = pngOutFileName.iterator();
        while (iterator.hasNext()) {
            String cn = iterator.next();

            String bcid= cn.split("_BC_")[1].split("_")[0];
            Integer scid = new Integer(cn.split("_SC_")[1].split("_")[0]);
            if (bcsc.containsKey(bcid)){
                Integer scidc = bcsc.get(bcid);
                if (scidc.intValue()<scid.intValue()){
                    bcsc.put(bcid, scid);
                }
            } else {
                bcsc.put(bcid, scid);
            }
        }


        return bcsc;
    }

    /**
     * Fills a Python template with one case's values and writes the result into the scratch
     * directory as "query_<q>_case_<c>_<template name>". On an IOException it prints the trace and
     * returns null, which makes the caller skip the case.
     */
    private File updatePythonScriptFile(String mainInputFileName, File pythonScriptFile, String attributeToPlot,
                                        String colNum, String rowNum, String units, String caseToPlot, String caseDescription, String scaleFactor, String plotView, File scratchDir, String outPNGFileName, int queryID, int caseID) {

        String vectorMode="Component" ;
        String vectorComponentS = "0";

        // "Magnitude" switches the vector mode and uses component "3"; any other value is passed
        // through unchanged as the component index.
        if (colNum.equalsIgnoreCase("Magnitude")) {
            vectorMode="Magnitude" ;
            vectorComponentS = "3";
        } else vectorComponentS = colNum;

        File mainInput = new File(scratchDir,mainInputFileName);

        logger.info("mainInputFile: "+mainInput.getName()+" scratchDir "+scratchDir+" absoluteFile "+mainInput.getAbsolutePath());

        Pattern inputFileNamePattern = Pattern.compile("Sorcer_DataFile");
        Pattern dataArrayNamePattern = Pattern.compile("Sorcer_DataArrayName");
        Pattern vectorModePattern = Pattern.compile("Sorcer_VectorMode");
        Pattern vectorComponentPattern = Pattern.compile("Sorcer_Vec_Component");
        Pattern unitsPattern = Pattern.compile("Sorcer_units");
        Pattern attributeNamePattern = Pattern.compile("Sorcer_AttributeName");
        Pattern caseDescriptionPattern = Pattern.compile("Sorcer_CaseDescription");
        Pattern outputFileNamePattern = Pattern.compile("Sorcer_PNGFileName");
        Pattern warpScaleFactorPattern = Pattern.compile("Sorcer_ScaleFactor");
        // This match includes the leading "#", so the "#" is replaced together with the
        // placeholder name.
        Pattern plotViewPattern = Pattern.compile("#Sorcer_View");
        Pattern scalarTableColToPlotPattern = Pattern.compile("Sorcer_Table_Column");


        String dataFilePath = mainInput.getAbsoluteFile().toString();

        File updPyScriptFile=null;

        try {

            Vector<String> pyScriptFileV = GenericUtil.getFileContents(pythonScriptFile);

            // The replacements run in sequence over the output of the previous one, so a value
            // that itself contains a later placeholder name would be replaced again. Every value
            // except the fixed vectorMode goes through pythonEscape first.
            Vector<String> rtnVec=updateStringInFile(pyScriptFileV,inputFileNamePattern,pythonEscape(dataFilePath));
            rtnVec=updateStringInFile(rtnVec,dataArrayNamePattern,pythonEscape(caseToPlot));
            rtnVec=updateStringInFile(rtnVec,vectorModePattern,vectorMode);
            rtnVec=updateStringInFile(rtnVec,vectorComponentPattern,pythonEscape(vectorComponentS));
            rtnVec=updateStringInFile(rtnVec,unitsPattern,pythonEscape(units));
            rtnVec=updateStringInFile(rtnVec,attributeNamePattern,pythonEscape(attributeToPlot));
            rtnVec=updateStringInFile(rtnVec,caseDescriptionPattern,pythonEscape(caseDescription));
            rtnVec=updateStringInFile(rtnVec,outputFileNamePattern,pythonEscape(outPNGFileName));
            rtnVec=updateStringInFile(rtnVec,warpScaleFactorPattern,pythonEscape(scaleFactor));
            rtnVec=updateStringInFile(rtnVec,plotViewPattern,pythonEscape(plotView));
            // The same column value fills both the vector-component placeholder and the
            // table-column placeholder.
            rtnVec=updateStringInFile(rtnVec,scalarTableColToPlotPattern,pythonEscape(vectorComponentS));

            for (int i=0;i<rtnVec.size();i++)logger.info("rnt2Vec i = "+rtnVec.get(i));
            updPyScriptFile = new File(scratchDir, "query_"+queryID+"_case_"+caseID+"_"+pythonScriptFile.getName());
            GenericUtil.setFileContents(updPyScriptFile, rtnVec);

        } catch (IOException e) {
            e.printStackTrace();
        }


        return updPyScriptFile;

    }


    /**
     * Replaces the VTK file path and attribute name placeholders in a state-file template and
     * writes the result into the scratch directory under the template's own name. The values are
     * inserted without escaping, and on an IOException null is returned.
     */
    private File updateStateFile(File mainInput, File stateFile, String attributeToPlot, File scratchDir) {

        // Only the input's file name is kept, re-rooted in the scratch directory, which is where
        // makeInputLocal puts downloaded files.
        mainInput = new File(scratchDir,mainInput.getName());

        logger.info("mainInputFile: "+mainInput.getName()+" scratchDir "+scratchDir+" absoluteFile "+mainInput.getAbsolutePath());

        Pattern fPattern = Pattern.compile("sorcerVTKFile");
        Pattern attrPattern = Pattern.compile("sorcerPlotAttributeName");
        Pattern vminPattern = Pattern.compile("sorcerVminValue");
        Pattern vmaxPattern = Pattern.compile("sorcerVmaxValue");


        String vtkFilePath = mainInput.getAbsoluteFile().toString();
        File updStateFile=null;
        try {

            Vector<String> stateFileV = GenericUtil.getFileContents(stateFile);

            Vector updFileV = updateStringInFile(stateFileV,fPattern,vtkFilePath);
            updFileV = updateStringInFile(updFileV,attrPattern,attributeToPlot);

            updStateFile = new File(scratchDir, stateFile.getName());
            GenericUtil.setFileContents(updStateFile, updFileV);

        } catch (IOException e) {
            e.printStackTrace();
        }


        return updStateFile;

    }

    /**
     * Returns a new vector of lines in which every match on a matching line is replaced; other
     * lines are copied unchanged. quoteReplacement makes "$" and "\" in the value literal, so
     * "C:\d$1" is inserted exactly as written rather than read as a group reference.
     */
    private Vector<String> updateStringInFile(Vector<String> fileV, Pattern pattern, String replaceWithString) {
        logger.info("FileV length = "+fileV.size());
        logger.info("pattern to replace >"+pattern.toString()+" replacing with >"+replaceWithString);
        Vector<String> updFileV=new Vector<String>();
        for (int i=0;i<fileV.size();i++) {

            Matcher matcher = pattern.matcher(fileV.get(i));
            if (matcher.find()) {

                logger.info("found record and replacing string " + matcher.group(0));

                String recupd = matcher.replaceAll(Matcher.quoteReplacement(replaceWithString));

                logger.info("updated record = " + recupd);
                updFileV.add(recupd);

            } else updFileV.add(fileV.get(i));
        }
        return updFileV;
    }

    /**
     * Wraps the value in single quotes so the shell expands nothing. Each embedded quote closes
     * the quoting, adds an escaped quote and reopens it, so it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // the templates hold each value inside a double-quoted Python string
    private static String pythonEscape(String value) {
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again. For example, a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }


    /**
     * Submits the run script through the Slurm helper in GenericUtil, logging to slurmRunLog.txt
     * in the scratch directory. A non-zero exit throws. The output file name comes from a
     * property, and its URL is added to the context only if the file exists.
     */
    private  sorcer.service.Context executeParaViewViaSlurm( sorcer.service.Context context, File scratchDir, Vector<String> scriptInputRecords) throws Exception {

        File shellScriptFile = GenericUtil.getShellScriptFile("paraviewRun", scratchDir.getAbsolutePath()+"/");

        //setup the log file
        File logFile = new File(scratchDir, "slurmRunLog.txt");

        //run the slurm command
        int exitValue = GenericUtil.runShellScriptViaSlurm3("ParaView",
                shellScriptFile, scriptInputRecords, logFile,0L);

        if (exitValue != 0) {
            String msg = "***error: problem submitting slurm run for astrosRun:\n" +
                    "\tscriptFile = "+shellScriptFile.getAbsolutePath()+"\n"+
                    "\texitValue = "+exitValue;
            logger.severe(msg);
            throw new Exception(msg);
        }

        String paraviewoutfileName = this.getProperty("provider.paraview.outfileName");
        File paraviewoutfile = new File(scratchDir, paraviewoutfileName);
        if (paraviewoutfile.exists()) {
            URL outfileURL = getScratchURL(paraviewoutfile);
            updateContext(context, "out/value/PARAVIEW/OUTPUT/OUTFILE", paraviewOutputDT, outfileURL);
        }

        logger.info(" \n \n >>>>>>>>>>>>>> Method executeParaView Complete - Returning context: "+context) ;

        return context;
    }


    /**
     * The ParaView command is built by joining the directory and command properties with no
     * separator. The script is fed on standard input by its bare name, which resolves because of
     * the preceding cd into the scratch directory.
     */
    private Vector<String> getParaViewRunScript(File paraViewPythonScript, File scratchDir) {

        String paraViewHomeDir = this.getProperty("provider.paraview.InteractiveExedir");
        String cmd = this.getProperty("provider.paraview.InteractiveExecommand");
        String fqexcCmd = paraViewHomeDir + cmd;

        Vector<String> scriptInputRecords = new Vector<String>();
        scriptInputRecords.addElement("#") ;
        scriptInputRecords.addElement("#") ;
        scriptInputRecords.addElement("cd " + shellQuote(scratchDir.getAbsolutePath())) ;

        scriptInputRecords.addElement(fqexcCmd+" <" + paraViewPythonScript.getName()) ;

        return scriptInputRecords;
    }



    /**
     * Each case reuses the same script and log names in the scratch directory. Cases run one after
     * another in the foreground, so each run overwrites the previous case's log, and the LOG and
     * RUNSCRIPT context entries end up pointing at those same fixed names.
     */
    private  sorcer.service.Context executeParaViewViaScript( sorcer.service.Context context, File scratchDir, Vector<String> scriptInputRecords, String casePNGFileName, int j, int i) throws Exception {
        logger.info(" \n \n >>>>>>>>>>>>>> Executing ParaView via script: \n"+context) ;
        Vector<String> shCmd = new Vector<String>();
        shCmd.addElement(this.getProperty("provider.paraview.shellcmd","bash"));
        File scriptFile = new File(scratchDir, "ParaViewBatchExecution.sh");
        File paraviewoutfile = new File(scratchDir, casePNGFileName);
        File paraviewoutlogfile = new File(scratchDir, scriptFile.getName()+"Log.txt");
        File paraviewoutscriptfile = new File(scratchDir, scriptFile.getName()+".script");

        //run the script file and save the output to the log file ...
        boolean runInBackground=false;
        boolean debug=false;
        boolean removeScriptFile=true;
        int exitStatus = GenericUtil.runShellScript(scriptFile,
                scriptInputRecords,
                paraviewoutlogfile, 0L,
                runInBackground, debug, removeScriptFile);


        logger.info("\nfinished executing script via systemCall...exitValue = "+exitStatus);
        if (exitStatus != 0) {
            throw new RemoteException("*** error: command exited with non-zero status:\n"+
                    "\tcheck log file at "+ getScratchURL(paraviewoutlogfile)+"\n"+
                    "\tscratchDir = "+scratchDir + "\n"+
                    "\texitValue = "+exitStatus
            );
        }

        // The per-case path includes the query and case numbers, so the entries do not collide.
        // This URL is recorded whether or not the image was actually written.
        updateContext(context, "out/value/PARAVIEW/OUTPUT/OUTFILE_query_"+j+"_case_"+i, paraviewOutputDT, getScratchURL(new File(paraviewoutfile.getAbsolutePath())));
        updateContext(context, "out/value/PARAVIEW/OUTPUT/LOG", paraviewOutputLogDT, getScratchURL(new File(paraviewoutlogfile.getAbsolutePath())));
        updateContext(context, "out/value/PARAVIEW/OUTPUT/RUNSCRIPT", paraviewOutputRunScriptDT, getScratchURL(new File(paraviewoutscriptfile.getAbsolutePath())));


        if (paraviewoutfile.exists()) {
            URL outfileURL = getScratchURL(paraviewoutfile);
            updateContext(context, "out/value/PARAVIEW/OUTPUT/OUTFILE", paraviewOutputDT, outfileURL);
        }

        logger.info(" \n \n >>>>>>>>>>>>>> Method executeParaView Complete - Returning context: "+context) ;

        return context;
    }


    /**
     * Splits at the first dot anywhere in the absolute path, not just in the file name, so
     * "/a.b/c.vtk" becomes "/a.out".
     */
    private String createOutFileName(File mainInput) {
        String inFileName = mainInput.getAbsolutePath();
        String fn[] = inFileName.split("\\.",2);

        return fn[0]+".out";
    }

    /**
     * Writes the value under the given path with the given type marker. A null value leaves the
     * context untouched, and a ContextException is logged without being rethrown.
     */
    private sorcer.service.Context updateContext(sorcer.service.Context context, String outPath, String outDataType,
                                          Object outObject) {

        logger.info("Adding Data Type to Context "+outDataType);

        if (outObject!=null) {
            logger.info("Adding Data Type to Context "+outDataType);
            try {
                Contexts.putInValue(context, outPath, outObject, outDataType);
            } catch (ContextException e) {
                logger.warning(e.toString());
                e.printStackTrace();
            }
        }

        return context;
    }



    /**
     * Always records the URL of mainInputDataFile as the output file. If the context already marks
     * a path with outDataType, the value goes to the first such path instead of outPath. Failures
     * are logged, not rethrown.
     */
    private sorcer.service.Context updateContext(sorcer.service.Context context, String mainInputDataFile, List<String> assignDBInfo, File scratchDir, String outPath, String outDataType,
                                          Object outObject) {

        try {
            Contexts.putInValue(context, "out/value/PARAVIEW/OUTPUT/OUTFILE", getScratchURL(new File(mainInputDataFile)), paraviewOutputDT);
            if (outObject!=null) {
                logger.info("Adding Data Type to Context "+outDataType);
                if (Contexts.hasMarkedValue(context,outDataType)) {
                    outPath = Contexts.getMarkedPaths(context, outDataType)[0];
                }
                Contexts.putInValue(context, outPath, outObject);
            }
        } catch (Exception e) {
            logger.warning(e.toString());
            e.printStackTrace();
        }

        return context;
    }

    private File[] makeInputLocal(Object[] inputArray,  File localDir) throws IOException, ContextNodeException {
        File[] files=new File[inputArray.length];
        String baseName=null;

        for (int i=0;i<inputArray.length;i++) {
            if (inputArray[i] instanceof ContextNode){
                Object cnData =((ContextNode)inputArray[i]).getData();
                if (cnData instanceof URL) {
                    logger.info("cnData instanceof URL = "+cnData);
                    baseName = ((URL) cnData).getFile();

                    String[] fn = baseName.split("/");
                    File localFile = new File(localDir + File.separator + fn[fn.length - 1]);
                    logger.info("localFile baseName =  " + fn[fn.length - 1]);
                    if (!fn[fn.length - 1].equalsIgnoreCase("null")) {
                        ((ContextNode) inputArray[i]).download(localFile);
                        files[i] = localFile;
                    }
                }
            }
            if (inputArray[i] instanceof URL) {
                baseName = ((URL)inputArray[i]).getFile();

                String[] fn= baseName.split("/");
                File localFile = new File(localDir + File.separator + fn[fn.length-1]);
                logger.info("localFile baseName =  "+fn[fn.length-1]);
                if (!fn[fn.length-1].equalsIgnoreCase("null")) {
                    GenericUtil.download((URL) inputArray[i], localFile);
                    files[i] = localFile;
                }
            }

            if (inputArray[i] instanceof java.util.Set){
                Iterator iter=((java.util.Set)inputArray[i]).iterator();
                // Every URL in the set is downloaded, but the slot keeps only the last one
                // downloaded in iteration order.
                while (iter.hasNext()) {
                    Object itemi=iter.next();
                    if (itemi instanceof URL) {
                        baseName = ((URL) itemi).getFile();

                        String[] fn = baseName.split("/");
                        File localFile = new File(localDir + File.separator + fn[fn.length - 1]);
                        logger.info("localFile baseName =  " + fn[fn.length - 1]);
                        if (!fn[fn.length - 1].equalsIgnoreCase("null")) {
                            GenericUtil.download((URL) itemi, localFile);
                            files[i] = localFile;
                        }
                    }
                }

            }

            if (inputArray[i] instanceof String) {
                // A string that is not a valid URL throws MalformedURLException, which, being an
                // IOException, propagates to the caller.
                URL furl= new URL((String)inputArray[i]);
                baseName = furl.getFile();

                String[] fn = baseName.split("/");
                File localFile = new File(localDir + File.separator + fn[fn.length - 1]);
                logger.info("localFile baseName =  " + fn[fn.length - 1]);
                if (!fn[fn.length - 1].equalsIgnoreCase("null")) {

                    GenericUtil.download(furl, localFile);
                    files[i] = localFile;
                }

            }

        }
        return files;
    }



    /**
     * Opens the connection for both input and output with caching disabled, and returns only its
     * input stream.
     */
    public InputStream openStream(URL myURL) throws  IOException, MalformedURLException, ContextNodeException {
        URLConnection myConnect = myURL.openConnection();
        myConnect.setDoInput(true);
        myConnect.setDoOutput(true);
        myConnect.setUseCaches(false);
        return myConnect.getInputStream();
    }


    /**
     * Writes a Python script to pyScriptFile.txt that loads a ParaView state file and saves each
     * render view as tmp_<i>.png. It then calls convert to stack those images vertically with a
     * 1-pixel border. The file is returned even if writing it failed.
     */
    public File getPythonScript(String stateFileName, String outputPlotFileName, File scratchDir) {

        Vector<String> pyScript = new Vector<String>();
        pyScript.add("import os, commands");
        pyScript.add("from paraview.simple import *");
        pyScript.add("servermanager.LoadState(\""+stateFileName+"\")");
        pyScript.add("for i in range(len(GetRenderViews())) :");
        pyScript.add("    RenderView = GetRenderViews()[i]");
        pyScript.add("    WriteImage(\"tmp_\"+str(i)+\".png\",view=RenderView)");
        // Uses the Python 2 commands module, so the script only runs under a Python 2 ParaView
        // interpreter.
        pyScript.add("commands.getoutput(\"convert -border 1x1 -append tmp_*.png "+outputPlotFileName+"\")");
        pyScript.add("quit()");


        File pyScriptFile = new File(scratchDir, "pyScriptFile.txt");
        try {
            GenericUtil.setFileContents(pyScriptFile, pyScript);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return pyScriptFile;

    }

    /**
     * Accepts every task without checking it.
     */
    public boolean isValidTask() throws RemoteException, ExertionException {
        return true;
    }



    private String stdOutSep(){
        return "========================================================================";
    }

    public  static void main(String[] args) throws Exception {

    }

}
