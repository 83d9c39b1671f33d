/*
 * Runs database queries for a service provider and turns flagged results into plot files.
 * executeCADDBQuery stages the database files in a scratch directory and runs a
 * CADDBQueryServiceDelegate either in this JVM through the native library or in a separate JVM
 * started by a generated bash script, passing the delegate back and forth as serialized files.
 * executeCADDBQueryPlots then fetches grid and element tables with a nested query, appends data to
 * VTK geometry files, writes variable files through exportEnsight6Format, rewrites the case file
 * and hands the plot queries to the static paraViewDelegate. Context paths ending in isLocal/ and
 * isPresent/ carry state between per-attribute calls and are removed after each plot pass.
 */
package engineering.provider.caddb;

import com.sun.jini.start.LifeCycle;
import com.sun.jna.Library;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.plotting.PlotQuery;
import engineering.provider.paraview.ParaViewInterface;
import engineering.provider.paraview.ParaViewProviderImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import sorcer.util.ObjectCloner;
import sorcer.util.Sorcer;
import sorcer.vfe.util.Table;

/**
 * Static fields (versionInfo, the plotting paths, paraViewDelegate, the call counters) are shared
 * by every instance in the JVM. The running-query counter, shellEnvSourceFile, jnaLib and
 * jvmForSystemCall belong to each instance and are set by providerInitCheck during construction.
 */
public class CADDBProviderImpl
        extends ServiceProvider
        implements CADDBRemoteInterface, CADDBConstants, EngineeringConstants, EngineeringDataFormats, SorcerConstants {
	
  /** Logger used for printing statements within this class. */
  protected static Logger logger = Logger.getLogger(CADDBProviderImpl.class.getName());
  
  /**
   * Maps a version name to its executable and database settings. providerInitCheck stores the
   * single key "v11" on each supported platform. executeCADDBQuery looks the requested version
   * name up here, so a name that comes from the context or from the default property has to match
   * a key stored here.
   */
  private static Map< String, CADDBVersionInfo> versionInfo = new HashMap< String, CADDBVersionInfo>();
  
  // paths used to locate the paraview provider configuration.
  private static String iGridHome = null;
  private static String plotHome = null;
  private static String paraViewHome = null;
  private static String paraViewConfigs = null;
  /**
   * Created once by the static initializer from the properties file under IGRID_HOME.
   * executeCADDBQueryPlots sends every non-empty batch of plot queries to it.
   */
  private static ParaViewProviderImpl paraViewDelegate = null;

  /**
   * Counts executeCADDBQuery calls. incrementCadThread turns the new value into the per-call uid
   * that names the scratch files; for example, the third call writes cadIn_3.ser and reads
   * cadOut_3.ser.
   */
  protected static int numCallsCadDbQuery = 0;
  protected static int numCallsCadDbQueryPlot = 0;
  /**
   * Gives the 100-entry length of the attrLength and attrType arrays handed to the query delegate.
   * maxLengthofErrorMessage likewise sizes the 1000-byte errmsg buffer.
   */
  protected static int maxNumberofAttributes = 100;
  protected static int maxLengthofErrorMessage = 1000;
  private static int numberOfServicesRunning = 0;
  private static ArrayList< String> serviceIdList = new ArrayList< String>();
  private static double avgExecTime = 0;
  private static double totalCallTime = 0;

  ProviderDelegate delegate;
	
  /**
   * Unlike the other two constructors, this one lets a failure in super or in providerInitCheck
   * propagate to the caller, instead of logging it and calling destroy().
   */
  public CADDBProviderImpl( String propFile)
         throws Exception {
    super(propFile);
    providerInitCheck();
  }


  /**
   * A failed providerInitCheck is logged and followed by destroy(), and the constructor still
   * returns normally. The caller therefore receives an instance that has already been asked to
   * shut down.
   */
  public CADDBProviderImpl( String[] args, LifeCycle lifeCycle)
         throws Exception {
    super( args, lifeCycle);

    try {
      providerInitCheck();
    } catch ( Exception e) {
      e.printStackTrace();
      logger.severe( "***error in constructor: " + e.toString());
      destroy();
      logger.severe( "***tried to destroy()");
    }
  }
  
  @Override
  public void init( ProviderDelegate delegate) {
    this.delegate = delegate;  
  }

  /**
   * Runs the same checks as the lifecycle constructor, but through the superclass's no-argument
   * constructor, and handles failures the same way: log, then destroy().
   */
  public CADDBProviderImpl()
         throws Exception {
    try {
      providerInitCheck();
    } catch ( Exception e) {
      e.printStackTrace();
      logger.severe( "***error in constructor: " + e.toString());
      destroy();
      logger.severe( "***tried to destroy()");
    }
  }

  private void doLog( String msg) {
    logger.info( msg);
  }


  /**
   * Builds a version- and platform-specific key by inserting the version after the second
   * dot-separated segment of prop and appending the platform. Example: prop "provider.astros.exe",
   * version "11" and platform "linux64" split into three segments, which give
   * "provider.astros11.exe" and then the key "provider.astros11.exe.linux64".
   */
  private String getAstrosVerAndPlatProp( String version, String prop, String defaultProp, String platform) {
    // get our version and platform specific props.
    String[] sa = prop.split( "\\.");
    String versionProp = "";
    for (int i = 0; i < sa.length; i++) {
      versionProp = versionProp + sa[i];
      if (i == 1) {
        versionProp = versionProp + version;
      }
      if (i < sa.length - 1) {
        versionProp = versionProp + ".";
      }
    }
    String verAndPlatFormKey = versionProp + "." + platform;
    doLog( "astros ver and plat specific prop key = " + verAndPlatFormKey);
    // The value, or defaultProp when the key is absent, is trimmed and its backslashes become
    // forward slashes. Windows paths from the properties can then be used both in File objects and
    // inside the generated bash script.
    String value = getProperty( verAndPlatFormKey, defaultProp).trim().replace( "\\", "/");
    doLog( "astros ver and plat specific prop key = " + verAndPlatFormKey + "\nastros ver and plat specific prop value = " + value);
    return value;
  }
  
  /**
   * Reads the seven per-version settings through getAstrosVerAndPlatProp, each with its own
   * default (for example "./astros.bin" as the command and "ASTRO.IDX" as the index file). It
   * wraps them in a CADDBVersionInfo and checks the executable inside the bin directory before
   * returning it.
   */
  private CADDBVersionInfo getCADDBVersionInfo( String name, String versionPropertyText, String platform) throws IOException {
    doLog( "starting getCADDBVersionInfo()..." + 
            "\n\tname = " + name + 
            "\n\tversionPropertyText = " + versionPropertyText + 
            "\n\tplatform = " + platform);
    String vSysDBUsrParams = getAstrosVerAndPlatProp( versionPropertyText, "provider.astros.sysDBUsrParams", " ", platform);
    String vExeCommand = getAstrosVerAndPlatProp( versionPropertyText, "provider.astros.execommand", "./astros.bin", platform);
    String vBinDir = getAstrosVerAndPlatProp( versionPropertyText, "provider.astros.bindir", null, platform);
    String vExecutable = getAstrosVerAndPlatProp( versionPropertyText, "provider.astros.exe", "astros.bin", platform);
    String vDBIndexFile = getAstrosVerAndPlatProp( versionPropertyText, "provider.astros.idx", "ASTRO.IDX", platform);
    String vDBEntityFile = getAstrosVerAndPlatProp( versionPropertyText, "provider.astros.d01", "ASTRO.D01", platform);
    String vJNALibName = getAstrosVerAndPlatProp( versionPropertyText, "provider.astros.jna.lib", null, platform);

    CADDBVersionInfo av = new CADDBVersionInfo( 
            name, vExeCommand, vBinDir, vSysDBUsrParams, vExecutable, vDBIndexFile, vDBEntityFile, vJNALibName);
    doLog( av.toString());
    doLog( "going to check exec...");
    GenericUtil.checkFileExistsAndIsReadable( new File( new File( vBinDir), vExecutable), this);
    doLog( "DONE checking exec.");
    return av;
  }

  /**
   * Shell file that the generated script sources before the query command. Only the mac64 and
   * win64 branches of providerInitCheck set it; on linux it stays null and nothing extra is
   * sourced.
   */
  private String shellEnvSourceFile = null;
  
  /**
   * Absolute path of the native library for this platform. Its parent directory becomes
   * java.library.path of the child JVM and is also the library directory given to the query
   * delegate.
   */
  private String jnaLib = null;
  /**
   * Command used to start the child JVM. Plain "java" is resolved through the script's PATH unless
   * the win64 branch replaces it from provider.astros.caddbexe.win64.jvm.
   */
  private String jvmForSystemCall = "java";

  /**
   * Checks initialization properties and makes sure things work as expected.
   */
  private void providerInitCheck() throws IOException {
    doLog( "executing providerInitCheck() in caddb provider...");
    
    String platform = null;
    String versionPropertyText = null;
    String name = null;
    // Each supported platform registers the same version name "v11" with version text "11". The
    // property keys read therefore differ only in their platform suffix, e.g.
    // provider.astros11.exe.linux64 versus provider.astros11.exe.win64.
    if ( GenericUtil.isLinux()) {
      doLog( "detected linux operating system, using linux props...");
      platform = "linux64";
      versionPropertyText = "11";
      name = "v11";
      versionInfo.put( name, getCADDBVersionInfo( name, versionPropertyText, platform));
      jnaLib = getProperty("provider.astros11.jna.lib.linux64").trim();
      GenericUtil.checkFileExistsAndIsReadable( new File( jnaLib), this);
    } else if ( GenericUtil.isMac()) {
      doLog( "detected mac operating system, using mac execs...");
      platform = "mac64";
      versionPropertyText = "11";
      name = "v11";
      versionInfo.put( name, getCADDBVersionInfo( name, versionPropertyText, platform));
      jnaLib = getProperty("provider.astros11.jna.lib.mac64").trim();
      GenericUtil.checkFileExistsAndIsReadable( new File( jnaLib), this);
      shellEnvSourceFile = getProperty("provider.astros11.shellenv.mac64").trim();
      GenericUtil.checkFileExistsAndIsReadable( new File( shellEnvSourceFile), this);
    } else if ( GenericUtil.isWindows32()) {
      // currently not supported.
      doLog( "detected win32 operating system, using win32 execs...");
      // Throwing here aborts construction. The array and no-argument constructors catch it, log it
      // and call destroy(), while the properties-file constructor passes it on to its caller.
      throw new RuntimeException( "***error: provider not implemented for win32 platform.");
    } else if ( GenericUtil.isWindows64()) {
      doLog( "detected win64 operating system, using win64 execs...");
      jvmForSystemCall = getProperty("provider.astros.caddbexe.win64.jvm").trim().replace( "\\", "/");
      platform = "win64";
      versionPropertyText = "11";
      name = "v11";
      versionInfo.put( name, getCADDBVersionInfo( name, versionPropertyText, platform));
      shellEnvSourceFile = getProperty("provider.astros11.shellenv.win64").trim().replace( "\\", "/");
      GenericUtil.checkFileExistsAndIsReadable( new File( shellEnvSourceFile), this);
      jnaLib = getProperty("provider.astros11.jna.lib.win64").trim().replace( "\\", "/");
      GenericUtil.checkFileExistsAndIsReadable( new File( jnaLib), this);
      // CYGWIN_HOME must be set on win64. When getEnvVar throws, the whole JVM exits with status
      // 1, not just this provider.
      try {
        doLog( "cygwinHome = " + GenericUtil.getEnvVar( "CYGWIN_HOME"));
      } catch ( Exception e) {
        System.out.println("The environment variable CYGWIN_HOME was not set.");
        System.exit(1);
      }
      doLog( "DONE with win64 setup.");
    } else {
      // An unrecognised OS only prints a message and calls destroy(). No exception is thrown and
      // versionInfo gains no entry from this instance.
      String errorText = "***error: java property \"os.name\" is unknown; os.name = " + System.getProperty("os.name");
      System.out.println( errorText);
      destroy();
    }

    doLog( "DONE executing providerInitCheck() in astros provider.");
  }

  /**
   * Number of executeCADDBQuery calls currently running on this instance. It is read and written
   * only inside the synchronized increment, decrement and get methods, so all three use the
   * instance lock.
   */
  private int numCADDBQueryThreadsExecuting = 0;
  static {
    // Runs once at class load, before any constructor. It derives the plotting paths from
    // IGRID_HOME and builds paraViewDelegate, so every instance shares one plotting delegate.
    try {
      logger = Logger.getLogger( CADDBProviderImpl.class.getName());
      logger.info( "starting av static{}...");
      // locate the paraview provider properties under IGRID_HOME and create the paraview delegate.
      iGridHome = GenericUtil.getEnvVar("IGRID_HOME");
      // With IGRID_HOME = /opt/ig and a / separator, plotHome is
      // /opt/ig/modules/engineering/plotting/ and paraViewProps is
      // /opt/ig/modules/engineering/plotting/paraview/provider/configs/jeri-paraview-prv.properties.
      // paraViewHome gets a doubled separator because plotHome already ends with one.
      plotHome = iGridHome + File.separator + "modules"+File.separator+"engineering"+File.separator+"plotting"+File.separator;
      paraViewHome = plotHome + File.separator+"paraview";
      paraViewConfigs = paraViewHome + File.separator+"provider"+File.separator+"configs";
      String paraViewProps  = plotHome +"paraview"+File.separator+"provider"+File.separator+"configs"+File.separator+ "jeri-paraview-prv.properties";
      // A missing properties file throws RemoteException, which the catch below rethrows as
      // RuntimeException. Thrown from a static initializer, this fails class initialization, so no
      // instance can then be created.
      checkPropsFile( paraViewProps);
      paraViewDelegate = new ParaViewProviderImpl(paraViewProps);
      logger.info ( "done creating ParaViewDelegate.");
    } catch ( Exception e) {
      logger.severe( "exception in av static{}; e = " + e);
      e.printStackTrace();
      throw  new RuntimeException( e);
    }

  }

  
  /**
   * Increments both counters under the instance lock. It returns the new call count as the uid
   * that executeCADDBQuery puts into its scratch file names.
   */
  private synchronized String incrementCadThread() {
    numCADDBQueryThreadsExecuting++;
    numCallsCadDbQuery++;
    System.out.println("increasing, numCADDBQueryThreadsExecuting = " + numCADDBQueryThreadsExecuting);
    return Integer.toString( numCallsCadDbQuery);
  }
  
  /**
   * Called after the query phase of executeCADDBQuery, whether that phase succeeded or its failure
   * was reported into the context, and before the plot phase starts.
   */
  private synchronized void decrementCadThread() {
    numCADDBQueryThreadsExecuting--;
    System.out.println("decreasing, numCADDBQueryThreadsExecuting = " + numCADDBQueryThreadsExecuting);
  }
  
  private synchronized int getCadThreads() {
    return numCADDBQueryThreadsExecuting;
  }

  

  // CADDB Provider: execute method
  @Override
  public sorcer.service.Context executeCADDBQuery( sorcer.service.Context context) {
    logger.info( ">>>>>>>>>>>> in CADDBQuery Service <<<<<<<<<<<<<<<<");
    // Path where a newly created scratch directory is stored, marked
    // dnt|provider|object|scratchDir. Nested and later calls on the same context find it by that
    // marker and reuse the directory.
    String outScratchDirPath = "out/value/CADDB/OUTPUT/SCRATCHDIR";
    long startTime = System.currentTimeMillis();
    // uid keeps the serialized input, output, log and script files of concurrent calls apart
    // inside a shared scratch directory.
    String uid = incrementCadThread();
logger.info("nCallsCADDB = " + numCallsCadDbQuery);
    // Version used unless the context marks one with dnt|astros|text|version. The default comes
    // from provider.astros.defaultVersion and falls back to "v12.5".
    String astrosVersion = getProperty( "provider.astros.defaultVersion", "v12.5").trim();
    
    File caddbIndexFile = null;
    File caddbD01File = null;
    String runtimeDBUsrParams = " ";
    List<String> assignDBInfo = null;
    String indbpw = null;
    File scratchDir = null;
    boolean downLoadCopy = true;
    byte[] attrType = new byte[maxNumberofAttributes];
    byte[] errmsg = new byte[maxLengthofErrorMessage];
    int[] attrLength = new int[maxNumberofAttributes];
    String localJnaLibName = null;
    try {
      
      // A scratch directory already present in the context means an earlier call staged the inputs
      // there; getCADDBQContext copies it into nested contexts. downLoadCopy is then turned off,
      // and makeInputLocal only computes local paths instead of downloading again.
      if (Contexts.hasMarkedValue(context, "dnt|provider|object|scratchDir")) {
        scratchDir = (File)Contexts.getMarkedValues(context, "dnt|provider|object|scratchDir")[0];
        downLoadCopy = false; 
      }
      else {
        scratchDir = getScratchDir();
        Contexts.putInValue(context, outScratchDirPath, scratchDir, "dnt|provider|object|scratchDir");
      }
    } catch ( ContextException e1) {
      e1.printStackTrace();
    }
    // The database user parameters carry the scratch directory in the form VOL=<path>.
    runtimeDBUsrParams = "VOL=" + scratchDir;

    logger.info( "Input Context:"+context);
    logger.info("Getting the input and makeing local copies of it in scratchDir " + scratchDir);
    try {
      if ( Contexts.hasMarkedValue( context, "dnt|astros|text|version")) {
        astrosVersion = ( String) context.getMarkedValues( "dnt|astros|text|version").get(0);
      }        
    } catch ( ContextException e) {
      e.printStackTrace();
    }
    logger.info( "*************************************************astrosVersion = " + astrosVersion);
    logger.info( "*************************************************versionInfo = " + versionInfo);
    // this is where we "set" the astros version that we are running in.
    CADDBVersionInfo avi = versionInfo.get( astrosVersion);
    logger.info( "Using ASTROS Version: " + avi.getVersionName());
    String jnaLibBaseName = avi.getJnaBaseLibName();

    String jnaLibUniqueID = scratchDir.getName();
    String jnaLibLocalBaseName = jnaLibBaseName + jnaLibUniqueID;

    try {

      // Each marked input (index file, data file) becomes a File in scratchDir; only the first
      // marked value of each kind is used.
      if ( Contexts.hasMarkedValue( context, "dnt|caddb|binary|idx")) {
        caddbIndexFile = makeInputLocal( 
                Contexts.getMarkedValues( context, "dnt|caddb|binary|idx"), scratchDir, downLoadCopy)[0];
      }
      if ( Contexts.hasMarkedValue( context, "dnt|caddb|binary|d01")) {
        caddbD01File = makeInputLocal( 
                Contexts.getMarkedValues( context, "dnt|caddb|binary|d01"), scratchDir, downLoadCopy)[0];
      }
      // The password is optional. When none is marked, getAssignDBInfo keeps its 8-space
      // placeholder.
      if ( Contexts.hasMarkedValue( context, "dnt|caddb|String|password")) {
        indbpw = ( String) context.getMarkedValues( "dnt|caddb|String|password").get(0);
      }

      logger.info("caddbIndexFile = " + caddbIndexFile);
      logger.info("indbpw = " + ( indbpw == null ? null : "********"));
      // assignDBInfo starts as null, so getAssignDBInfo builds the two-entry [name, password]
      // list, each padded to eight characters, from the index file name and the password.
      assignDBInfo = getAssignDBInfo( assignDBInfo, caddbIndexFile, indbpw);
      logger.info("AssignDBInfo[0] (should be dbName) = " + assignDBInfo.get(0));
      logger.info("AssignDBInfo[1] (should be dbPassword) = " + ( assignDBInfo.get(1) == null ? null : "********"));

      String dbnm = assignDBInfo.get(0);
      String dbpw = assignDBInfo.get(1);

      String jnaLibDir = jnaLibLocation;
      String jnaLibFilename = this.jnaLibNamePrefix+jnaLibBaseName+"."+this.jnaLibFileExtension;
      // The library loaded is jnaLib, the platform path set by providerInitCheck. Its parent
      // directory is passed as the library directory and its absolute path as the library itself.
      File jnaLibFile = new File(jnaLib);
      logger.info("Loading JNA Library Named: " + jnaLibFile.getAbsolutePath());
        // The delegate carries the whole request: the context, the library location, the padded
        // name and password, the error and attribute buffers, the VOL parameter, and the marker
        // under which it finds the query array. It is either serialized for a child JVM or run in
        // this JVM below.
        CADDBQueryServiceDelegate cadDel = new CADDBQueryServiceDelegate( context,
              jnaLibFile.getParentFile().getAbsolutePath(), null, jnaLibFile.getAbsolutePath(),
              dbnm, dbpw, errmsg, runtimeDBUsrParams, attrLength,
              attrType, "dnt|caddb|object|CADDBQuery.Array");


      // provider.astros.caddbexecvia selects the runner and is compared case-insensitively.
      // "systemCall" (the default) and "slurm" run the delegate in a separate JVM through a
      // generated script; any other value runs it in this JVM through runJnaCaddbLogic.
      String providerAstrosCaddbexecviaProp = getProperty( "provider.astros.caddbexecvia", "systemCall");
      boolean doSystemCall = providerAstrosCaddbexecviaProp.equalsIgnoreCase( "systemCall");
      boolean doSlurm = providerAstrosCaddbexecviaProp.equalsIgnoreCase( "slurm");
      logger.info( "executeCADDBQuery(): doSystemCall = " + doSystemCall);
      if ( doSystemCall || doSlurm){
        
        try {
          // All exchange files share the uid suffix. cadIn_<uid>.ser is the serialized request and
          // tmp_<uid>.ser its staging name; cadOut_<uid>.ser is the reply written by the child
          // JVM, and cadLog_<uid>.txt holds its captured console output.
          File cadDelFile = new File( scratchDir, "cadIn_" + uid + ".ser");
          File cadDelLogFile = new File( scratchDir, "cadLog_" + uid + ".txt");
          File tmpFile = new File( scratchDir, "tmp_" + uid + ".ser");
          File cadDelFileOut = new File( scratchDir, "cadOut_" + uid + ".ser");

          logger.info( "executeCADDBQuery(): writing object to file = " + cadDelFile.getAbsolutePath());

          // write the serialized delegate to a temp file, then rename it.
          cadDel.toFile( tmpFile);
          // The request is written to tmp_ first and then renamed, so cadIn_ gets its final name
          // only after serialization has finished. The script's wait loop keys on that name. A
          // failed rename aborts the call.
          if ( !tmpFile.renameTo( cadDelFile)) {
            throw new IOException( "could not rename " + tmpFile + " to " + cadDelFile);
          }
          // Polls every 100 ms until the renamed file is readable, with no upper limit. Each pass
          // rewrites networkLatencyInProvider.txt as a trace that the wait happened.
          boolean fileExists = cadDelFile.canRead();
          while ( !fileExists) {
            GenericUtil.setFileContents( new File( scratchDir, "networkLatencyInProvider.txt"), new String[]{"you bet, can't trust anything."});
            Thread.sleep( 100);
            logger.info( "waiting for files to write: " + cadDelFile.getAbsolutePath());
            System.out.println( "waiting for files to write: " + cadDelFile.getAbsolutePath());
            fileExists = cadDelFile.canRead();
          }

          logger.info("jvmForSystemCall = " + jvmForSystemCall);
          logger.info("jnaLib = " + jnaLib);
          File jnaLibDirectory = new File( jnaLib).getParentFile();
          // Builds the child-JVM command. java.library.path points at the native library's
          // directory, and the main class is CADDBQueryServiceDelegate with the input and output
          // file paths as arguments. &> sends both stdout and stderr to cadLog_<uid>.txt; this is
          // a bash redirection, matching the #!/bin/bash script below. Every path is quoted by
          // shellQuote and uses forward slashes.
          String commandLine = 
                  jvmForSystemCall + 
                  " -Djava.library.path=" + shellQuote( jnaLibDirectory.getAbsolutePath().replace( "\\", "/")) +
                  " engineering.provider.caddb.CADDBQueryServiceDelegate" + 
                  " " + shellQuote( cadDelFile.getAbsolutePath().trim().replace( "\\", "/")) + 
                  " " + shellQuote( cadDelFileOut.getAbsolutePath().trim().replace( "\\", "/")) + 
                  " &> " + shellQuote( cadDelLogFile.getAbsolutePath().trim().replace( "\\", "/"));



          logger.info( "executeCADDBQuery(): commandLine = " + commandLine);
          // The script logs host, user and directory details and changes into the scratch
          // directory. It then exports IGRID_HOME, sources its configs/shellEnv and the platform
          // shell file if one was configured, waits for the input file and runs the command.
          Vector<String> scriptVect = new Vector<String>();
          scriptVect.add("#!/bin/bash");
          scriptVect.add("echo \"greetings from CADDBQueryServiceDelegate\"");
          scriptVect.add("echo \"the date is:\" `date`");
          scriptVect.add("echo \"uname -a = \" `uname -a`");
          scriptVect.add("echo \"whoami = \" `whoami`");
          scriptVect.add("echo \"current directory = \"${PWD}\"\"");
          scriptVect.add("cd " + shellQuote( scratchDir.getAbsolutePath().trim().replace( "\\", "/")));
          scriptVect.add("echo \"executing in ${PWD}\"");
          scriptVect.add("echo \"directory listing:\"");
          scriptVect.add("ls -la");
          scriptVect.add("echo " + shellQuote( "going to execute: " + commandLine));
          scriptVect.add("export IGRID_HOME="+GenericUtil.getEnvVar( "IGRID_HOME").trim().replace( "\\", "/"));
          scriptVect.add("source $IGRID_HOME/configs/shellEnv");
          // source the platform shell env, if any, before running the command.
          if ( shellEnvSourceFile != null) {
            scriptVect.addElement( "source " + shellEnvSourceFile);
          }

          // wait until the serialized input file is visible to the script.
          scriptVect.add("while [ ! -s " + shellQuote( cadDelFile.getAbsolutePath().trim().replace( "\\", "/")) + " ]; do");
          scriptVect.add("\techo " + shellQuote( "***warning: file should be here, but isn't: " + cadDelFile.getAbsolutePath().trim().replace( "\\", "/") + "; going to sleep and try again..."));
          scriptVect.add("\techo " + shellQuote( "***warning: file should be here, but isn't: " + cadDelFile.getAbsolutePath().trim().replace( "\\", "/") + "; going to sleep and try again...") + " > networkLatencyCadScript.txt");
          scriptVect.add("\tsleep 0.1");
          scriptVect.add("done");

          // Runs only after the generated loop above has seen cadIn_<uid>.ser as non-empty (-s).
          // Each 0.1 s retry echoes a warning and overwrites networkLatencyCadScript.txt.
          scriptVect.add(commandLine);
          scriptVect.add("echo \"caddb script done, exiting...\"");
          // caddbDone_<uid>.txt in the scratch directory marks that the script reached its end.
          scriptVect.add("echo \"caddb script done, exiting...\" > caddbDone_" + uid + ".txt");
          // The script ends with exit 0 whatever the query command returned, so a failed child JVM
          // does not show in the exit value checked below. It shows instead as a missing cadOut
          // file in the later poll, with details in cadLog.
          scriptVect.add("exit 0");

          File scriptFile = new File( scratchDir, "fileBasedScript" + uid + ".sh");
          File logFile = new File( scratchDir, "logFile_" + uid + ".txt");
          logger.info( "executeCADDBQuery(): running scriptFile = " + scriptFile.getAbsolutePath());
          // With "slurm", the script is submitted through runShellScriptViaSlurm3 under the job
          // name cadDbQuery. Any nonzero return becomes an exception, which the catch below
          // rethrows as RemoteException.
          if ( doSlurm) {
            logger.info( "executeCADDBQuery(): using slurm...");
            int exitValue = GenericUtil.runShellScriptViaSlurm3( "cadDbQuery", scriptFile, scriptVect, null, 0);
            if ( exitValue != 0) {
              String msg = "***error: problem submitting slurm run for cadDbQuery:" +
                      "\n\tscriptFile = " + scriptFile.getAbsolutePath() +
                      "\n\texitValue = " + exitValue +
                      "\n\tscratchDir = " + scratchDir;
              logger.info( msg);
              logger.warning( msg);
              throw new Exception( msg);
            }
            logger.info( "executeCADDBQuery(): using slurm...DONE.");
          } else {
            // The system-call branch runs the script through runShellScript with a timeout value
            // of 0 and sends the script output to logFile_<uid>.txt. A nonzero exit value is also
            // written to exception.txt in the scratch directory before the exception is thrown.
            long timeoutInMillis = 0;
            logger.info( "executeCADDBQuery(): using system call, timeout = " + timeoutInMillis / 1000 + " [s]...");
            int exitValue = GenericUtil.runShellScript( scriptFile, scriptVect, logFile, timeoutInMillis, false, true, true);
            logger.info( "executeCADDBQuery(): exitValue = " + exitValue);
            if ( exitValue != 0) {
              String msg = "***error: problem submitting sys call run for cadDbQuery:" +
                      "\n\tscriptFile = " + scriptFile.getAbsolutePath() +
                      "\n\texitValue = " + exitValue +
                      "\n\tscratchDir = " + scratchDir;
              logger.info( msg);
              logger.warning( msg);
              GenericUtil.setFileContents( new File( scratchDir, "exception.txt"), msg);
              throw new Exception( msg);
            }            
          }

          logger.info( "executeCADDBQuery(): reading serialized object from file = " 
                  + cadDelFileOut.getAbsolutePath());
          // Polls for cadOut_<uid>.ser every 100 ms. tries is compared before it is incremented,
          // so the 32nd failed pass, after about 3.2 s of sleeping, throws RemoteException.
          int tries = 0;
          fileExists = cadDelFileOut.canRead();
          while ( !fileExists) {
            logger.info("executeCADDBQuery(): waiting/polling for " + cadDelFileOut.getAbsolutePath());
            fileExists = cadDelFileOut.canRead();
            Thread.sleep( 100);
            if ( tries++ > 30) {
              throw new RemoteException(  "executeCADDBQuery(): " 
                      + cadDelFileOut.getAbsolutePath() + " wasn't written, nuts.");
            }
          }
          // The child JVM writes back the whole delegate. Its context, which holds the filled
          // query array, replaces the caller's context from here on.
          CADDBQueryServiceDelegate del = (CADDBQueryServiceDelegate) GenericUtil.readObjectFromFile( cadDelFileOut);
          // now, the del object has the output in it...
          context =  del.getContext();
            logger.info( "executeCADDBQuery(): returning context = " + context);

        } catch ( Exception e) {
          logger.info( "executeCADDBQuery(): exception, try 1");
          logger.info( e.toString());
          StackTraceElement[] ste = e.getStackTrace();
          for ( StackTraceElement stei : ste) {
            logger.info( "executeCADDBQuery(): exception, stei:" + stei);
          }
          e.printStackTrace();
          // Any failure on the separate-JVM path becomes a RemoteException carrying only
          // e.toString(). The outer catch then records it in the context.
          throw new RemoteException( e.toString());
        }
      } else {
        // using jna.
        logger.info( "executeCADDBQuery(): using jna for caddbquery...");
        // In-process path: the delegate logs through this class's logger and runs the native query
        // logic directly in this JVM.
        cadDel.addLogger( logger);
        cadDel.runJnaCaddbLogic();
        logger.info( "executeCADDBQuery(): DONE using jna for caddbquery.");
      }
    } catch ( Exception ioe) {
      logger.info( "try 2");
      StackTraceElement[] ste = ioe.getStackTrace();
      for ( StackTraceElement stei : ste) {
        logger.info( "stei:" + stei);
      }
      logger.info( ioe.toString());
      ioe.printStackTrace();
      context.reportException( "executeCADDBQuery failed", ioe);
    }

    logger.info("CADDB Return Context = " + context);
    // Only the query phase counts as running. The plot phase below, which can start a nested
    // executeCADDBQuery from getGRIDnELEMinfo, falls outside it.
    decrementCadThread();
      logger.info("caddbquery execution time = " + ((System.currentTimeMillis() - startTime)/1000) + " [s]");
    // generate the plots requested by the queries and run paraview on them
    try{
      // Plotting always follows the query on the returned context. A RemoteException from it is
      // reported into the same context, which is still returned.
      context = executeCADDBQueryPlots(context);
    }
    catch (RemoteException e){
      e.printStackTrace();
      context.reportException( "executeCADDBQueryPlots failed", e);
    }
    return context;
  }
  
  
  /**
   * Handles every query in the marked array whose plot flag is set. Grid and element tables are
   * fetched at most once per call, and file names are appended to one shared list per attribute.
   * After the loop the case file is rewritten, the plot queries go to paraViewDelegate and the
   * temporary /CADDB/ paths are removed.
   */
  @Override
  public sorcer.service.Context executeCADDBQueryPlots(sorcer.service.Context context) throws RemoteException {
    logger.info( ">>>>>>>>>>>> in CADDBQueryPlots Service <<<<<<<<<<<<<<<<");
    
    numCallsCadDbQueryPlot++;
    logger.info("nCallsCADDBQueryPlots = " + numCallsCadDbQueryPlot);
    File scratchDir = null;
    try {
      // Reuses the query phase's scratch directory when the context marks one. Otherwise a new one
      // is made, but unlike in executeCADDBQuery it is not stored back into the context.
      if (Contexts.hasMarkedValue(context, "dnt|provider|object|scratchDir")) {
        scratchDir = (File)Contexts.getMarkedValues(context, "dnt|provider|object|scratchDir")[0];
      }
      else {
        scratchDir = getScratchDir();
      }
    } catch ( ContextException e1) {
      e1.printStackTrace();
    }
    
    CADDBQuery[] caddbQ = null;
    try {
      
      // Only the first marked query array is used; it holds the queries with the result tables
      // filled in by the query phase.
      if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
        caddbQ = (CADDBQuery[])context.getMarkedValues("dnt|caddb|object|CADDBQuery.Array").get(0);
      }
    }
    catch ( ContextException e) {
      e.printStackTrace();
    }
    
    // Shared list of output file names. getEnsight6FileName appends one or two names per
    // attribute, and the export methods write to the last entries, so the append must come before
    // processPlotRequest for the same attribute.
    List<String> ensight6VarFileNames = new ArrayList<String>();
    
    Table[] gridNelemInfoTables = null;
    boolean gotGridnElemInfo = false;
    sorcer.service.Context contextParaView = new ServiceContext( "ParaView Context", "ParaView Context");
    List<PlotQuery> pql  = new ArrayList<PlotQuery>();
    for (int i=0; i < caddbQ.length; i++) {
      logger.info( "plotting for caddbq entity named: " + caddbQ[i].getEntityName() + " is:" + caddbQ[i].isPlot);
      //Check if this caddbquery has the plot flag set to true
      if (caddbQ[i].isPlot()){
        // The plot query is collected before its attributes are processed. updateParaviewContext
        // later sets its per-attribute file name, case name and title.
        pql.add( caddbQ[i].getPlotQuery());
        //Get the grid and element information once
        if (!gotGridnElemInfo) {
          // The nested query runs lazily on the first plotted query, so a call with no plot flags
          // never runs it. The result holds the BGPDT, ALLGRID and ALLELM tables at indices 0, 1
          // and 2.
          gridNelemInfoTables = getGRIDnELEMinfo(context);
          gotGridnElemInfo = true;
        }
        try {
          //for each of the attribute to be plotted (even if they are stored in arrays, array indices are treated as different attributes
          for (int j=0; j < caddbQ[i].getPlotAttributes().length; j++){
            // Each array index of an attribute counts as a separate entry in getPlotAttributes, so
            // j runs over every plotted column. An exception in one query skips that query's
            // remaining attributes but not the other queries.
            ensight6VarFileNames = getEnsight6FileName( caddbQ[i], j, ensight6VarFileNames);
            processPlotRequest (caddbQ[i], caddbQ[i].getQueryResultTable(), context, gridNelemInfoTables, scratchDir, j, ensight6VarFileNames, contextParaView);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    //Update the Ensight6 case file
    if (ensight6VarFileNames.size() > 0) {
      // The case file needs the ALLGRID table at index 1 for its grid counts. gridNelemInfoTables
      // is set whenever a name was added, because names are only added inside the plotted branch.
      updateEnsight6CaseFile( context, ensight6VarFileNames, gridNelemInfoTables[1], scratchDir);
    }
    try {
      PlotQuery[] pqa = new PlotQuery[pql.size()];
      pql.toArray( pqa);
      logger.info(" paraview context " + contextParaView +" pql length = " + pqa.length );
      // The plot queries go to the delegate under in/value/PARAVIEW/INPUT/PLOTQUERY. They travel
      // in a separate context, next to the geometry URL set that updateParaviewContext placed
      // there.
      if ( pqa.length > 0){
        Contexts.putInValue( contextParaView, "in/value/PARAVIEW/INPUT/PLOTQUERY", pqa, "dnt|engineering|obj|plotquery");
        paraViewDelegate.executeParaView(contextParaView);
      }
    } catch ( ContextException e) {
      e.printStackTrace();
    }
    
    //clean context for any temp stuff
    cleanContext( context);
    return context;
  }

  /**
   * Removes the isLocal/ case counters written by processPlotRequest and the isPresent/ flags
   * written by exportVTKFormat. Without this, a later plot pass on the same context would skip
   * downloading the geometry and leave out the POINT_DATA or CELL_DATA headers.
   */
  private void cleanContext( sorcer.service.Context context) {
    try {
      // clean the context for temp stuff like booleans which were used i.e. in loops and such.
      if ( context.containsPath( "/CADDB/StucturalVTKFile/isLocal/")) {
        context.removePath( "/CADDB/StucturalVTKFile/isLocal/");
      }
      if ( context.containsPath( "/CADDB/SteadyAeroVTKFile/isLocal/")) {
        context.removePath( "/CADDB/SteadyAeroVTKFile/isLocal/");
      }
      if ( context.containsPath( "/CADDB/SteadyAeroCPVTKFile/isLocal/")) {
        context.removePath( "/CADDB/SteadyAeroCPVTKFile/isLocal/");
      }
      if ( context.containsPath( "/CADDB/UnsteadyAeroVTKFile/isLocal/")) {
        context.removePath( "/CADDB/UnsteadyAeroVTKFile/isLocal/");
      }
      if ( context.containsPath( "/CADDB/UnsteadyAeroCPVTKFile/isLocal/")) {
        context.removePath( "/CADDB/UnsteadyAeroCPVTKFile/isLocal/");
      }
      if ( context.containsPath( "/CADDB/StructuralVTKPointData/isPresent/")) {
        context.removePath( "/CADDB/StructuralVTKPointData/isPresent/");
      }
      if ( context.containsPath( "/CADDB/StructuralVTKCellData/isPresent/")) {
        context.removePath( "/CADDB/StructuralVTKCellData/isPresent/");
      }
      if ( context.containsPath( "/CADDB/SteadyAeroVTKPointData/isPresent/")) {
        context.removePath( "/CADDB/SteadyAeroVTKPointData/isPresent/");
      }
      if ( context.containsPath( "/CADDB/SteadyAeroVTKCellData/isPresent/")) {
        context.removePath( "/CADDB/SteadyAeroVTKCellData/isPresent/");
      }
      if ( context.containsPath( "/CADDB/SteadyAeroCPVTKPointData/isPresent/")) {
        context.removePath( "/CADDB/SteadyAeroCPVTKPointData/isPresent/");
      }
      if ( context.containsPath( "/CADDB/UnsteadyAeroVTKPointData/isPresent/")) {
        context.removePath( "/CADDB/UnsteadyAeroVTKPointData/isPresent/");
      }
      if ( context.containsPath( "/CADDB/UnsteadyAeroCPVTKPointData/isPresent/")) {
        context.removePath( "/CADDB/UnsteadyAeroCPVTKPointData/isPresent/");
      }
    } catch ( ContextException e) {
      e.printStackTrace();
    }
  }

  /**
   * Rewrites the case file from the accumulated names. Nodal displacement names are merged per
   * prefix into one .DISP file; aero load files and the remaining element files get variable
   * lines; complex vector pairs get transient steps, which a TIME section lists. Every name
   * handled is removed from ensight6FileNames, so the caller's list loses those names too.
   */
  public void updateEnsight6CaseFile( sorcer.service.Context context, List<String> ensight6FileNames, 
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
    
    //Read the ensight6Case file from the Context
    File ensight6CaseFile = null;
    String ensight6CasePath = "out/value/ENSIGHT6/CASEFILE";

    boolean downLoadCopy = true;
    try {
      // The case file comes from the context when it is marked, downloaded into scratchDir.
      // Otherwise it is scratchDir plus the name in provider.astros.ensight6CaseFile.
      if ( Contexts.hasMarkedValue( context, "dnt|ensight6|txt|case")) {
        ensight6CaseFile = makeInputLocal( 
          Contexts.getMarkedValues( context, "dnt|ensight6|txt|case"), scratchDir, downLoadCopy)[0];
        
      }
      else {
        ensight6CaseFile = new File(scratchDir, getProperty("provider.astros.ensight6CaseFile"));
      }
      // A marked geometry file is downloaded as well. Its context path then becomes the path under
      // which the case file URL is stored.
      if ( Contexts.hasMarkedValue( context, "dnt|ensight6|txt|geom")) {
        File ensight6GeomFile = makeInputLocal( 
          Contexts.getMarkedValues( context, "dnt|ensight6|txt|geom"), scratchDir, downLoadCopy)[0];
        ensight6CasePath = Contexts.getMarkedPaths(context, "dnt|ensight6|txt|geom")[0];
      }
      updateContext( context, ensight6CasePath, "dnt|ensight6|txt|case", getScratchURL( new File( scratchDir + File.separator + ensight6CaseFile.getName())));
      
      Vector<String> ens6CaseFileVec = null;
      ens6CaseFileVec = GenericUtil.getFileContents( ensight6CaseFile);
      logger.info ( "index of VARIABLE = " +  ens6CaseFileVec.indexOf("VARIABLE"));
      // When no line is exactly VARIABLE, a blank line and a VARIABLE header are appended, so the
      // file has a VARIABLE section before the lines appended below.
      if ( ens6CaseFileVec.indexOf("VARIABLE") < 0 ){
        ens6CaseFileVec.add( "");
        ens6CaseFileVec.add( "VARIABLE");
      }
      // Set up the Ensight6 file names
      HashSet<String> namePrefix = new HashSet<String>();
      HashSet<String> nameSuffix = new HashSet<String>();

      // Splits each name at its dots: the part before the first dot is the prefix that groups a
      // displacement set, and the second part is the entity name. A HashSet drops duplicates, so a
      // prefix shared by OGRIDDSP and OAGRDDSP names is visited once.
      for (int i=0; i < ensight6FileNames.size(); i++){
        logger.info ("ensight6FileName i = " + ensight6FileNames.get(i));
        String[] ns = ensight6FileNames.get(i).split("\\.");
        namePrefix.add (ns[0]);
        nameSuffix.add (ns[1]);
      }
      // The grid counts from row 0 of the ALLGRID table set how many zero triples
      // generateE6NodalDispFile writes for each mesh that has no data.
      Integer nStrG = (Integer)allGridInfoTable.getValue( 0, "NSTR");
      Integer nSaeroG = (Integer)allGridInfoTable.getValue( 0, "NSARO");
      Integer nSaeroCPG = (Integer)allGridInfoTable.getValue( 0, "NSAROCP");
      Integer nUsaeroG = (Integer)allGridInfoTable.getValue( 0, "NUSAR");
      Integer nUsaeroCPG = (Integer)allGridInfoTable.getValue( 0, "NUSARCP");
      logger.info( "ALLGRID Table " + allGridInfoTable.describe());
      
      
      Iterator<String> prefixIterator = namePrefix.iterator();
      HashSet<String> cmplxfns = new HashSet<String>();
      List<Map> timeNfileSections = new ArrayList<Map>();
      Integer fsN = 1;
      Integer tsN = 1;
      int k = 0;
      // k numbers the context output paths. Prefixes come out of a HashSet in no fixed order, so
      // which prefix gets which k, and which half of a complex pair is met first, depends on the
      // names.
      while ( prefixIterator.hasNext()){
        String npfx = prefixIterator.next();
        logger.info( "Processing prefix = " + npfx + " with value of k = " + k);
          // the Node Disp vectors and the other coupling data is stored under different file names,
          // check for that here
        if ( ensight6FileNames.contains( npfx + ".OGRIDDSP") ||
              ensight6FileNames.contains( npfx + ".OAGRDDSP") ){
          // Both displacement entities of a prefix are merged into one .DISP file. The returned
          // single-entry map gives its name and the six min/max comment lines added under the
          // variable line. The merged source names are then removed, so the leftover loop below
          // skips them.
          Map ndispFileNameNminMax = generateE6NodalDispFile ( ensight6FileNames, npfx, nStrG, nSaeroG, nSaeroCPG, nUsaeroG, nUsaeroCPG, scratchDir);
          String ndispFileName = (String)(ndispFileNameNminMax.keySet().toArray()[0]);
          String ndispMinMax = (String)(ndispFileNameNminMax.values().toArray()[0]);
          if ( ensight6FileNames.contains( npfx + ".OGRIDDSP") ) { ensight6FileNames.remove( npfx + ".OGRIDDSP"); }
          if ( ensight6FileNames.contains( npfx + ".OAGRDDSP") ) { ensight6FileNames.remove( npfx + ".OAGRDDSP"); }
          // varName is the text before NODE; for prefix D_BC_2_SC_3_NODE_RVECTOR_DISP it is
          // D_BC_2_SC_3_. The case line appends "disp" to it.
          String varName = ndispFileName.split( "NODE")[0];
          if ( ndispFileName.contains( PlotDataType.RVECTOR.toString() )) {
            ens6CaseFileVec.add( "vector per node:                   " + varName + "disp    " + ndispFileName );
            ens6CaseFileVec.add( ndispMinMax);
            String outpath = "out/value/ENSIGHT6/NODE/VECTOR/" + k;
            updateContext( context, outpath, "dnt|ensight6|txt|variable.vectorpernode", getScratchURL( new File( scratchDir + File.separator + ndispFileName)));
          }            
          // Complex names end in _R.DISP or _I.DISP, and rootName is the text before that suffix.
          if ( ndispFileName.contains( PlotDataType.COMPLEXVECTOR.toString())){
            int fnp1 = ndispFileName.indexOf("_R.DISP");
            int fnp2 = ndispFileName.indexOf("_I.DISP");
            String rootName = null;
            if ( fnp1 > 0 ) { rootName = ndispFileName.substring( 0, fnp1); }
            if ( fnp2 > 0 ) { rootName = ndispFileName.substring( 0, fnp2); }
            // The first half of a pair to be seen writes one complex vector line naming both the
            // _R and the _I file. When the second half arrives, both .DISP files exist, so the
            // transient response, which reads both, is built then and gets its own time-set line
            // numbered by tsN.
            if ( ! cmplxfns.contains(rootName )) {
              ens6CaseFileVec.add( "complex vector per node:           " + varName + "disp         " + 
                      rootName + "_R.DISP  " + rootName + "_I.DISP  " + "UNDEFINED" );
              ens6CaseFileVec.add( ndispMinMax);
              String outpath = "out/value/ENSIGHT6/NODE/COMPLEXVECTOR/REAL/" + k;
              updateContext( context, outpath, "dnt|ensight6|txt|variable.cmplxvectorpernode", getScratchURL( new File( scratchDir + File.separator + rootName + "_R.DISP")));
              String outpath2 = "out/value/ENSIGHT6/NODE/COMPLEXVECTOR/IMAGINARY/" + k;
              updateContext( context, outpath2, "dnt|ensight6|txt|variable.cmplxvectorpernode", getScratchURL( new File( scratchDir + File.separator + rootName + "_I.DISP")));
              cmplxfns.add( rootName);
            } else {
              logger.info( "generating Transient Response for rootName = " + rootName);
              Map<String,String> transRespTimeNfNs = computeComplexTransientResponse ( rootName, scratchDir);
              timeNfileSections.add( transRespTimeNfNs);
              for (String key : transRespTimeNfNs.keySet()) {
                String outpath = "out/value/ENSIGHT6/NODE/TRANSIENT/" + key + "/" + k;
                updateContext( context, outpath, "dnt|ensight6|txt|variable.vectorpernodeTRNS", getScratchURL( new File( scratchDir + File.separator + key)));
                          }
              // The first key without its step number gives the wildcard for all steps:
              // root_TRNS_DISP_STEP.0 becomes root_TRNS_DISP_STEP, and the case line uses
              // root_TRNS_DISP_STEP.*.
              String tnrtnfb = ((String)transRespTimeNfNs.keySet().toArray()[0]).split("\\.")[0];
              ens6CaseFileVec.add( "vector per node:  " + tsN + "                " + varName + "transient_disp         " + tnrtnfb + ".*" );
              ens6CaseFileVec.add( ndispMinMax);
              fsN++;
              tsN++;
            }
          }
            
          
        }
        // The prefix's aero load files are written as element variables. When both an OAGRDLOD and
        // an OAGLOD2 name exist, the second check wins, and only OAGLOD2 is listed and removed.
        if ( ensight6FileNames.contains( npfx + ".OAGRDLOD") ||
            ensight6FileNames.contains( npfx + ".OAGLOD2")  ){
          String fn = null;
          if ( ensight6FileNames.contains( npfx + ".OAGRDLOD")) { fn = npfx + ".OAGRDLOD"; }
          if ( ensight6FileNames.contains( npfx + ".OAGLOD2")) { fn = npfx + ".OAGLOD2"; }
          String varName = fn.split( "ELEMENT")[0];
          if ( fn.contains( PlotDataType.RVECTOR.toString() )) {
            ens6CaseFileVec.add( "vector per element:                " + varName + "   " +  fn);
            String outpath = "out/value/ENSIGHT6/ELEMENT/VECTOR/" + k;
            updateContext( context, outpath, "dnt|ensight6|txt|variable.vectorperelement", getScratchURL( new File( scratchDir + File.separator + fn)));
          }
          if ( fn.contains( PlotDataType.RSCALAR.toString() )) {
            ens6CaseFileVec.add( "scalar per element:                " + varName + "   " +  fn);
            String outpath = "out/value/ENSIGHT6/ELEMENT/SCALAR/" + k;
            updateContext( context, outpath, "dnt|ensight6|txt|variable.scalarperelement", getScratchURL( new File( scratchDir + File.separator + fn)));

          }
          ensight6FileNames.remove( fn);
        }         
        k++;
      }
      // Names still left, neither merged displacements nor aero loads, are listed here if they
      // contain ELEMENT. fnR collects them for removal after the loop, so the indexed walk is not
      // disturbed.
      List<String> fnR = new ArrayList<String>();
      for (int i=0;i < ensight6FileNames.size(); i++){
        String fn = ensight6FileNames.get(i).trim();
        logger.info( "processing left over ensight6File "+fn);
        // Write out the output for the remaining disciplines (i.e non-node variables)
        if ( fn.contains("ELEMENT")){
          // varName joins the text before ELEMENT, the last underscore part after it, and the
          // entity name. For D_BC_1_SC_1_ELEMENT_RSCALAR_VONMISES.OLOCAL, sf2 is [D_BC_1_SC_1_,
          // _RSCALAR_VONMISES] and sf3 ends in VONMISES, giving D_BC_1_SC_1_VONMISES_OLOCAL.
          String[] sfn = fn.split( "\\.");
          String[] sf2 = sfn[0].split( "ELEMENT");
          String[] sf3 = sf2[1].split( "_");
          // add the disc name
          String varName = sf2[0]+sf3[sf3.length-1]+"_"+sfn[1];
          if ( fn.contains(  PlotDataType.RVECTOR.toString() )) {
            ens6CaseFileVec.add( "vector per element:                " + varName + "   " +  fn);
            String outpath = "out/value/ENSIGHT6/ELEMENT/VECTOR/" + k;
            updateContext( context, outpath, "dnt|ensight6|txt|variable.vectorperelement", getScratchURL( new File( scratchDir + File.separator + fn)));
            fnR.add( fn);
          }
          if ( fn.contains( PlotDataType.RSCALAR.toString() )) {
            logger.info( "writing scalar per element");
            ens6CaseFileVec.add( "scalar per element:                " + varName + "   " +  fn);
            String outpath = "out/value/ENSIGHT6/ELEMENT/SCALAR/" + k;
            updateContext( context, outpath, "dnt|ensight6|txt|variable.scalarperelement", getScratchURL( new File( scratchDir + File.separator + fn)));
            fnR.add( fn);
          }
                    
        }
        k++;
      }
      for (int i = 0; i < fnR.size(); i++){
        ensight6FileNames.remove(fnR.get( i));
      }
      // Adds one time set per transient response, numbered from 1 in creation order, which matches
      // the tsN numbers on the transient vector lines. The TIME header is written once, before the
      // first set.
      for (int i=1; i <= timeNfileSections.size(); i++){
        if (i == 1){
          ens6CaseFileVec.add( " ");
          ens6CaseFileVec.add( " ");
          ens6CaseFileVec.add( "TIME");
        }
        Map<String,String> trnsi = timeNfileSections.get(i-1);
        Integer nsteps = trnsi.size();
        String fnsn = null;
        StringBuffer sb = new StringBuffer();
        int j = 0;
        for (Map.Entry<String, String> entry : trnsi.entrySet()) {
          logger.info("key = " + entry.getKey() + " value = " + entry.getValue());
          // The filename start number is the suffix of the first key, which is 0 for the steps
          // made by computeComplexTransientResponse. The time values follow the map's insertion
          // order.
          if (j==0) {fnsn = entry.getKey().split("\\.")[1];}
          sb.append("  " + entry.getValue());
          j++ ;
        }
        ens6CaseFileVec.add( "time set: " + i );
        ens6CaseFileVec.add( "number of steps: " + nsteps);
        ens6CaseFileVec.add( "filename start number: " +fnsn );
        ens6CaseFileVec.add( "filename increment: 1");
        ens6CaseFileVec.add( "time values: " + sb.toString());
      }
      // Overwrites the case file with the full updated line list. Exceptions in this method are
      // only printed, so an error before this write leaves the file unchanged.
      GenericUtil.setFileContents( ensight6CaseFile, ens6CaseFileVec);
       
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  // Writes the nodal displacement file for a case prefix and returns its name mapped to the min/max comment lines.
  private Map generateE6NodalDispFile ( List<String> ensight6FileNames, String npfx, 
                                        Integer nStrG, Integer nSaeroG, Integer nSaeroCPG, 
                                        Integer nUsaeroG, Integer nUsaeroCPG, File scratchDir) {
    // Values are collected in mesh order, three per grid point. Order: structural (OGRIDDSP data
    // or nStrG zero triples), steady aero zeros, steady aero CP (OAGRDDSP data when the prefix
    // starts with SAERO, else zeros). Then unsteady aero zeros, and unsteady aero CP (OAGRDDSP
    // data when the prefix starts with FLUTTER or MODES, else zeros).
    Vector<Double> gridDisp = new Vector<Double>();
    Map<String,String> fNameMinMax = new HashMap<String,String>();
    String fn = npfx + ".DISP";
    String npfxOGDSP = npfx + ".OGRIDDSP";
    String npfxOAGDSP = npfx + ".OAGRDDSP";
    File dispData = new File(scratchDir, fn);
    logger.info("writing DISP file name "+fn+ " nStrG = " + nStrG + " nSaeroG = " + nSaeroG + 
                  " nSaeroCPG = " + nSaeroCPG + " nUsaeroG = " + nUsaeroG + " nUsaeroCPG = " + nUsaeroCPG);
    
    try {
      if ( ensight6FileNames.contains( npfxOGDSP)){
        File ogd = new File( scratchDir, npfxOGDSP);
        InputStream iStream = new FileInputStream( ogd);
        LineNumberReader reader = new LineNumberReader( new BufferedReader( new InputStreamReader( iStream)));
        // The first line of each data file is a header and is skipped. Every later line is split
        // by getFields, and each field is parsed as a Double.
        reader.readLine();
        String record;
        while ( ( record = reader.readLine()) != null) {
          List<String> fields = getFields( record);
          for (int j = 0; j < fields.size(); j++) {
            gridDisp.add( new Double( fields.get(j)));
          }
        }
      } else {
        logger.info("writing nStrG pnts " + nStrG + " to file " + fn);
        for (int j = 0; j < nStrG; j++) {
          for (int k = 0; k < 3; k++) {
            gridDisp.add( 0.);
          }
        }
      }
      logger.info("writing nSaeroG pnts " + nSaeroG + " to file "+ fn);
      for (int j = 0; j < nSaeroG; j++) {
        for (int k = 0; k < 3; k++) {
          gridDisp.add( 0.);
        }
      }
      if ( ensight6FileNames.contains( npfxOAGDSP)){
        File ogd = new File( scratchDir, npfxOAGDSP);
        // The file name is npfx + .OAGRDDSP, and npfx begins with the discipline part built by
        // getEnsight6FileName, so this test picks the mesh by discipline.
        if (ogd.getName().startsWith ("SAERO")) {
          InputStream iStream = new FileInputStream( ogd);
          LineNumberReader reader = new LineNumberReader( new BufferedReader( new InputStreamReader( iStream)));
          reader.readLine();
          String record;
          while ( ( record = reader.readLine()) != null) {
            List<String> fields = getFields( record);
            for (int j = 0; j < fields.size(); j++) {
              gridDisp.add( new Double( fields.get(j)));
            }
          }
        } else {
          logger.info("writing nSaeroCPG pnts " + nSaeroCPG + " to file " + fn);
          for (int j = 0; j < nSaeroCPG; j++) {
            for (int k = 0; k < 3; k++) {
              gridDisp.add( 0.);
             }
          }
        }
      }else {
        logger.info("writing nSaeroCPG pnts " + nSaeroCPG + " to file " + fn);
        for (int j = 0; j < nSaeroCPG; j++) {
          for (int k = 0; k < 3; k++) {
            gridDisp.add( 0.);
          }
        }
      }
      logger.info("writing nUsaeroG pnts " + nUsaeroG + " to file "+ fn);
      for (int j = 0; j < nUsaeroG; j++) {
        for (int k = 0; k < 3; k++) {
          gridDisp.add( 0.);
        }
      }
      if ( ensight6FileNames.contains( npfxOAGDSP) ){
        File ogd = new File( scratchDir, npfxOAGDSP);
        if (ogd.getName().startsWith ("FLUTTER") || ogd.getName().startsWith("MODES")) {
        
          InputStream iStream = new FileInputStream( ogd);
          LineNumberReader reader = new LineNumberReader( new BufferedReader( new InputStreamReader( iStream)));
          reader.readLine();
          String record;
          while ( ( record = reader.readLine()) != null) {
            List<String> fields = getFields( record);
            for (int j = 0; j < fields.size(); j++) {
              gridDisp.add( new Double( fields.get(j)));
            }
          }
        } else {
          logger.info("writing nUsaeroCPG pnts " + nUsaeroCPG + " to file " + fn);
          for (int j = 0; j < nUsaeroCPG; j++) {
            for (int k = 0; k < 3; k++) {
              gridDisp.add( 0.);
             }
          }
        }
      }else {
          logger.info("writing nUsaeroCPG pnts " + nUsaeroCPG + " to file " + fn);
          for (int j = 0; j < nUsaeroCPG; j++) {
            for (int k = 0; k < 3; k++) {
              gridDisp.add( 0.);
            }
          }
      }

      // The file is opened for appending. A .DISP file left by an earlier pass in the same scratch
      // directory therefore gets a second header and data block after its old content.
      boolean append = true;
      FileWriter fw = new FileWriter( dispData, append);
      Formatter outFileFM = new Formatter( fw);
      outFileFM.format( "DISPLACEMENTS FOR CASE "+ npfx+ "%n");
      int numFieldsPerRecord = 6;
      int nw = 0;
      logger.info("writing File " + dispData + " nDisp = " + gridDisp.size());
      String fieldFormat = ("%12.5e");
      // Min and max start from the first triple, so at least three values are needed. With fewer,
      // get throws, the exception is printed and an empty map is returned.
      Double uxmin = gridDisp.get(0);
      Double uxmax = gridDisp.get(0);
      Double uymin = gridDisp.get(1);
      Double uymax = gridDisp.get(1);
      Double uzmin = gridDisp.get(2);
      Double uzmax = gridDisp.get(2);
      int ndof = 3;
      for (int i = 0; i < gridDisp.size(); i++ ){
        Double cval = gridDisp.get( i);
        // (size - i) % 3 picks the component: with size a multiple of three, 0 means x, 2 means y
        // and 1 means z. For six values, i = 0, 1, 2 give 6, 5, 4, i.e. remainders 0, 2, 1, so x,
        // y, z; i = 3 starts the next point at x.
        if (( gridDisp.size() - i) % ndof == 0 ){
          if ( cval < uxmin) {uxmin = cval; }
          if ( cval > uxmax) {uxmax = cval; }
        }
        if (( gridDisp.size() - i) % ndof == 2){
          if ( cval < uymin) {uymin = cval; }
          if ( cval > uymax) {uymax = cval; }
        }
        if (( gridDisp.size() - i) % ndof == 1){
          if ( cval < uzmin) {uzmin = cval; }
          if ( cval > uzmax) {uzmax = cval; }
        }
        outFileFM.format( fieldFormat, cval);
        // Six %12.5e fields per line, each 12 characters wide, which is the fixed width getFields
        // uses when it reads such files back.
        if ( ++nw == numFieldsPerRecord){
          outFileFM.format( "%n");
          nw = 0;
        }
      }
      outFileFM.flush();
      outFileFM.close();
      StringBuffer sb = new StringBuffer();
      sb.append( "# uxmin = " + uxmin.toString() + "\n");
      sb.append( "# uxmax = " + uxmax.toString() + "\n");
      sb.append( "# uymin = " + uymin.toString() + "\n");
      sb.append( "# uymax = " + uymax.toString() + "\n");
      sb.append( "# uzmin = " + uzmin.toString() + "\n");
      sb.append( "# uzmax = " + uzmax.toString() + "\n");
      fNameMinMax.put( fn, sb.toString());
      logger.info("uxmax = " + uxmax +", uxmin = " + uxmin);
      logger.info("uymax = " + uymax +", uymin = " + uymin);
      logger.info("uzmax = " + uzmax +", uzmin = " + uzmin);
    }catch (Exception e){
      e.printStackTrace();
    }
    return fNameMinMax;
  }

  /**
   * Builds 15 time steps spanning one period of the hardwired frequency from rootName's _R and _I
   * displacement files, writing one file per step. It returns an insertion-ordered map from step
   * file name to that step's time.
   */
  private Map<String,String> computeComplexTransientResponse (String rootName, File scratchDir) {
    String ifn = rootName + "_I.DISP";
    String rfn = rootName + "_R.DISP";

    Map<String,String> trnsFN = new LinkedHashMap<String,String>();
    Vector<Double> realPrtEV = new Vector<Double>();
    Vector<Double> imagPrtEV = new Vector<Double>();
    File idispData = new File( scratchDir, ifn);
    File rdispData = new File( scratchDir, rfn);
    try {
      InputStream iStream = new FileInputStream( idispData);
      InputStream rStream = new FileInputStream( rdispData);
      LineNumberReader ireader = new LineNumberReader( new BufferedReader( new InputStreamReader( iStream)));
      LineNumberReader rreader = new LineNumberReader( new BufferedReader( new InputStreamReader( rStream)));
      // Both files' headers are skipped and records are read in lockstep, so the two files must
      // have the same layout. Reading stops when the imaginary file ends.
      ireader.readLine();
      rreader.readLine();
      String irecord;
      while ( ( irecord = ireader.readLine()) != null) {
        String rrecord = rreader.readLine();
        List<String> ifields = getFields( irecord);
        List<String> rfields = getFields( rrecord);
        for (int j=0; j < ifields.size(); j++) {
          realPrtEV.add( new Double(rfields.get(j)));
          imagPrtEV.add( new Double(ifields.get(j)));
        }
      }
      // hardwired parameters
      Integer ntsteps = 15;
      Double time = 0d;
      Double freq = 19d;
      boolean append = true;
      // With 15 steps and frequency 19, deltaT = (1/19)/14 ≈ 0.0037594. The times therefore run
      // from 0 to about one period, 1/19, and the first and last steps have about the same phase.
      Double deltaT = (1/freq)/(ntsteps-1);
      logger.info("deltaT = " + deltaT);
      for (int i = 0; i < ntsteps; i++) {
        Vector<Double> cmplxTransDisp = new Vector<Double>();
        String trfn = rootName + "_TRNS_DISP_STEP." +  i;
        File trfnF = new File( scratchDir, trfn);
        logger.info( "creating file for transient response " + trfn);
        FileWriter fw = new FileWriter( trfnF, append);
        trnsFN.put( trfn, time.toString()); 
        Formatter outFileFM = new Formatter( fw);
        outFileFM.format( "Transient Response for time " + time + "%n");
        // phi = 2·pi·time·freq, so step 7, at time 7·deltaT = 1/38, has phi = pi.
        Double phi = 2*Math.PI*time*freq;
        for (int j = 0; j < realPrtEV.size(); j++) {
          // The value is the real part of (Re + i·Im)·e^(i·phi), which is Re·cos(phi) −
          // Im·sin(phi). At phi = pi it is −Re; at phi = pi/2 it is −Im.
          Double ctr = realPrtEV.get( j)*Math.cos( phi) - imagPrtEV.get(j)*Math.sin( phi);
          cmplxTransDisp.add( ctr); 
        }
        int numFieldsPerRecord = 6;
        int nw = 0;
        String fieldFormat = ("%12.5e");
        for (int k = 0; k < cmplxTransDisp.size(); k++){
          outFileFM.format( fieldFormat, cmplxTransDisp.get( k));
          if ( ++nw == numFieldsPerRecord){
            outFileFM.format( "%n");
            nw = 0;
          }
        }
        outFileFM.flush();
        outFileFM.close();
        time = time + deltaT;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return trnsFN;
  }

  /**
   * Splits a data record. A record containing a comma is split at commas, with no trimming.
   * Otherwise it is cut into consecutive 12-character fields, each trimmed, which matches the
   * %12.5e output written elsewhere in this class.
   */
  public static List getFields(String record) {
    List<String> fields = new ArrayList<String>();
    if (record.contains(",")) return Arrays.asList(record.split(","));
    else {
      // [\w\s\W] matches any character, so each match is exactly 12 characters long. A trailing
      // piece shorter than 12 is dropped; a 30-character record gives two fields and loses its
      // last 6 characters.
      Pattern pattern = Pattern.compile("([\\w\\s\\W]{" + 12 + "})");
      Matcher matcher = pattern.matcher(record);
      while (matcher.find()) {
        fields.add(matcher.group(1).trim());
      }
    }
    return fields;
  }

  /**
   * Only the VTK and ENSIGHT6 plot formats are handled; other formats leave the files untouched.
   * Each geometry kind marked in the context is localized into scratchDir, its context entry is
   * repointed to the scratch URL, and a per-kind counter under /CADDB/.../isLocal/ records the
   * case ID. Both exports then run for attribute jAttr.
   */
  private void processPlotRequest(CADDBQuery caddbQuery, Table resultTable, 
          sorcer.service.Context context, Table[] gridNelemInfoTables, File scratchDir, int jAttr,
          List<String> ensight6FileNames, sorcer.service.Context contextParaView)
          throws ContextException, IOException, ContextNodeException {
    
    boolean downLoadCopy = true;
    
    File vtkStructuralGeometryFile = null;
    File vtkSteadyAerodynamicGeometryFile = null;
    File vtkSteadyAerodynamicCPGeometryFile = null;
    File vtkUnsteadyAerodynamicGeometryFile = null;
    File vtkUnsteadyAerodynamicCPGeometryFile = null;
    Integer caseID = 1;
    if (caddbQuery.getPlotDataFormat().equals( EngineeringConstants.PlotDataFormat.VTK) ||
          caddbQuery.getPlotDataFormat().equals( EngineeringConstants.PlotDataFormat.ENSIGHT6)){
      // The clone keeps the result rows as returned. exportVTKFormat may insert rows into
      // resultTable or add a VONMISES column, and the Ensight6 export then starts from the
      // unchanged copy.
      Table resTableOrig = (Table)ObjectCloner.cloneAnnotatedWithNewIDs( resultTable);
      if (Contexts.hasMarkedValue( context, "dnt|paraview|txt|inputStructuralVTK")){
        // On the first call for a kind the path is absent, caseID stays 1 and the geometry is
        // downloaded. Later calls find the stored ID, add 1 and skip the download, because the
        // local file already holds the data appended so far; three successive calls give IDs 1, 2,
        // 3. Once downLoadCopy is false, it stays false for the kinds checked after it in this
        // call.
        if ( context.containsPath( "/CADDB/StucturalVTKFile/isLocal/")) {
          caseID = (Integer)context.get("/CADDB/StucturalVTKFile/isLocal/")+1;
          downLoadCopy = false;
        }
        vtkStructuralGeometryFile = makeInputLocal(
                Contexts.getMarkedValues( context, "dnt|paraview|txt|inputStructuralVTK"), 
                scratchDir, downLoadCopy)[0];
        URL vtkStrLocalURL = getScratchURL( new File( scratchDir, vtkStructuralGeometryFile.getName()));
        updateContext( context, 
                Contexts.getMarkedPaths( context, "dnt|paraview|txt|inputStructuralVTK")[0], "dnt|paraview|txt|inputStructuralVTK", vtkStrLocalURL);
        context.putInValue( "/CADDB/StucturalVTKFile/isLocal/",caseID);
      }
      if (Contexts.hasMarkedValue( context, "dnt|paraview|txt|inputSteadyAeroVTK")){
        if ( context.containsPath( "/CADDB/SteadyAeroVTKFile/isLocal/")) {
          caseID = (Integer)context.get("/CADDB/SteadyAeroVTKFile/isLocal/")+1;
          downLoadCopy = false;
        }
        vtkSteadyAerodynamicGeometryFile = makeInputLocal(
                Contexts.getMarkedValues( context, "dnt|paraview|txt|inputSteadyAeroVTK"), 
                scratchDir, downLoadCopy)[0];
        URL vtkSteadyAeroLocalURL  = getScratchURL( new File( scratchDir, vtkSteadyAerodynamicGeometryFile.getName()));
        updateContext( context, Contexts.getMarkedPaths( context, "dnt|paraview|txt|inputSteadyAeroVTK")[0], "dnt|paraview|txt|inputSteadyAeroVTK", vtkSteadyAeroLocalURL);
        context.putInValue( "/CADDB/SteadyAeroVTKFile/isLocal/",caseID);
      }
      if (Contexts.hasMarkedValue( context, "dnt|paraview|txt|inputSteadyAeroCPVTK")){
        if ( context.containsPath( "/CADDB/SteadyAeroCPVTKFile/isLocal/")) {
          caseID = (Integer)context.get("/CADDB/SteadyAeroCPVTKFile/isLocal/")+1;
          downLoadCopy = false;
        }
        vtkSteadyAerodynamicCPGeometryFile = makeInputLocal(
                Contexts.getMarkedValues( context, "dnt|paraview|txt|inputSteadyAeroCPVTK"), 
                scratchDir, downLoadCopy)[0];
        URL vtkSteadyAeroCPLocalURL = getScratchURL( new File( scratchDir, vtkSteadyAerodynamicCPGeometryFile.getName()));
        updateContext( context, 
                Contexts.getMarkedPaths( context, "dnt|paraview|txt|inputSteadyAeroCPVTK")[0], "dnt|paraview|txt|inputSteadyAeroCPVTK", vtkSteadyAeroCPLocalURL);
        context.putInValue( "/CADDB/SteadyAeroCPVTKFile/isLocal/",caseID);
      }
      if (Contexts.hasMarkedValue( context, "dnt|paraview|txt|inputUnsteadyAeroVTK")){
        if ( context.containsPath( "/CADDB/UnsteadyAeroVTKFile/isLocal/")) {
          caseID = (Integer)context.get("/CADDB/UnsteadyAeroVTKFile/isLocal/")+1;
          downLoadCopy = false;
        }
        vtkUnsteadyAerodynamicGeometryFile = makeInputLocal(
                Contexts.getMarkedValues( context, "dnt|paraview|txt|inputUnsteadyAeroVTK"), 
                scratchDir, downLoadCopy)[0];
        URL vtkUnsteadyAeroLocalURL  = getScratchURL( new File( scratchDir, vtkUnsteadyAerodynamicGeometryFile.getName()));
        updateContext( context, 
                Contexts.getMarkedPaths( context, "dnt|paraview|txt|inputUnsteadyAeroVTK")[0], "dnt|paraview|txt|inputUnsteadyAeroVTK", vtkUnsteadyAeroLocalURL);
        context.putInValue( "/CADDB/UnsteadyAeroVTKFile/isLocal/",caseID);
      }
      if (Contexts.hasMarkedValue( context, "dnt|paraview|txt|inputUnsteadyAeroCPVTK")){
        if ( context.containsPath( "/CADDB/UnsteadyAeroCPVTKFile/isLocal/")) {
          caseID = (Integer)context.get("/CADDB/UnsteadyAeroCPVTKFile/isLocal/")+1;
          downLoadCopy = false;
        }
        vtkUnsteadyAerodynamicCPGeometryFile = makeInputLocal(
                Contexts.getMarkedValues( context, "dnt|paraview|txt|inputUnsteadyAeroCPVTK"), 
                scratchDir, downLoadCopy)[0];
        URL vtkUnsteadyAeroCPLocalURL  = getScratchURL( new File( scratchDir, vtkUnsteadyAerodynamicCPGeometryFile.getName()));
        updateContext( context, 
                Contexts.getMarkedPaths( context, "dnt|paraview|txt|inputUnsteadyAeroCPVTK")[0], "dnt|paraview|txt|inputUnsteadyAeroCPVTK", vtkUnsteadyAeroCPLocalURL);
        context.putInValue( "/CADDB/UnsteadyAeroCPVTKFile/isLocal/",caseID);
      }  
      // Tables 0 and 2 of gridNelemInfoTables are BGPDT and ALLELM. The geometry File arguments
      // are null for kinds that are not marked in the context.
      exportVTKFormat (caddbQuery,resultTable, gridNelemInfoTables[0], gridNelemInfoTables[2],
              context, vtkStructuralGeometryFile, vtkSteadyAerodynamicGeometryFile, vtkSteadyAerodynamicCPGeometryFile, vtkUnsteadyAerodynamicGeometryFile, vtkUnsteadyAerodynamicCPGeometryFile,caseID,contextParaView, ensight6FileNames, jAttr); 
      logger.info( "done exporting VTKFormat 1");
      exportEnsight6Format (caddbQuery,resTableOrig, gridNelemInfoTables[0], gridNelemInfoTables[2], 
                            context, ensight6FileNames, scratchDir, jAttr);
       
    }  
  }
  /**
   * Appends node or element data for attribute jthAttr to the geometry file chosen by the query's
   * plot geometry and registers the case in contextParaView. Node data is handled only as RVECTOR;
   * element data is handled as RSCALAR on the structural or steady aero geometry. Flags under
   * /CADDB/.../isPresent/ tell later calls that the POINT_DATA or CELL_DATA header is already in
   * the file.
   */
  public static void exportVTKFormat (CADDBQuery caddbQuery, Table resultTable, Table bgpdtTable, Table elemAllTable,
                                      sorcer.service.Context context, File vtkStructuralGeometryFile,
                                      File vtkSteadyAerodynamicGeometryFile, 
                                      File vtkSteadyAerodynamicCPGeometryFile,
                                      File vtkUnsteadyAerodynamicGeometryFile, 
                                      File vtkUnsteadyAerodynamicCPGeometryFile, Integer caseID,
                                      sorcer.service.Context contextParaView, List<String> ensight6FileNames, 
                                      int jthAttr)
          throws ContextException, MalformedURLException {
    PlotQuery plotQuery = caddbQuery.getPlotQuery();
    // plotID = caseID - jthAttr. processPlotRequest raises caseID once per attribute, so the
    // attributes of one query share a plot ID: caseIDs 1, 2, 3 for jthAttr 0, 1, 2 all give plot
    // 1.
    Integer plotID = caseID-jthAttr;
    String[] plotAttributes = caddbQuery.getPlotAttributes();
    
    // Go ahead and deal with the Tables.  Check for needed Nodal or Element data
    // and add empty rows or 0's to missing locations.
    String caseDescription = ensight6FileNames.get( ensight6FileNames.size() - 1).split("\\.")[0];
      // caseDescription is the last file name in the list, up to its first dot;
      // getEnsight6FileName has just added that name for this attribute.
      logger.info( "exporting vtk format for caddbquery:"+caddbQuery.describe());
      if (  plotQuery.getPlotEntityType().get( jthAttr).equals( EngineeringConstants.PlotEntityType.NODE) ){
         // First case: a OGRIDDSP Request.  In this case add missing IDs with zero's
          if (caddbQuery.getEntityName().equals("OGRIDDSP")) {
            //adds missing entries and fills them with default values
            try {
              // Grid rows missing from an OGRIDDSP result are inserted with zeros, so the vector
              // count matches the BGPDT point count. A failure here is only printed.
              fillMissingGridData( resultTable, bgpdtTable);
            } catch ( Exception e) {
              e.printStackTrace();
            }
            
          }


        if (caddbQuery.getPlotOnGeometry().equals( CADDBConstants.PlotOnGeometry.STRUCTURAL)){
          boolean pointDataPresent = false;
          // pointDataPresent is true when an earlier call already wrote POINT_DATA for this
          // geometry. In that case only a new VECTORS block is appended.
          if ( context.containsPath( "/CADDB/StructuralVTKPointData/isPresent/")) {  pointDataPresent = true; }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RVECTOR)){
            String caseToPlot = "Struct_Disp_xyz_Case_"+plotID;
            // Only attribute 0 writes data. Later attributes of the same query only register the
            // same file and case name in contextParaView.
            if ( jthAttr == 0 ) {
              writeVectorNodeDataOnStructure( vtkStructuralGeometryFile, resultTable, pointDataPresent, caseToPlot);}
            updateParaviewContext( contextParaView, caseToPlot, caseDescription, plotQuery, ParaViewInterface.PlotFormatType.STRUCTURAL_VECTOR_CONTOUR_DEFORMED.toString(), vtkStructuralGeometryFile, jthAttr);
          }
          context.putInValue( "/CADDB/StructuralVTKPointData/isPresent/",true);
        }

        if (caddbQuery.getPlotOnGeometry().equals( CADDBConstants.PlotOnGeometry.STEADYAERODYNAMIC)){
          boolean pointDataPresent = false;
          if ( context.containsPath( "/CADDB/SteadyAeroVTKPointData/isPresent/")) {  pointDataPresent = true; }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RVECTOR)){
            String caseToPlot = "SAero_Disp_xyz_Case_"+plotID;
            if ( jthAttr == 0 ) {
              writeVectorNodeDataOnStructure( vtkSteadyAerodynamicGeometryFile, resultTable, pointDataPresent, caseToPlot);}
            updateParaviewContext( contextParaView, caseToPlot, caseDescription, plotQuery, ParaViewInterface.PlotFormatType.STRUCTURAL_VECTOR_CONTOUR_DEFORMED.toString(), vtkSteadyAerodynamicGeometryFile, jthAttr);
          }          
          context.putInValue( "/CADDB/SteadyAeroVTKPointData/isPresent/",true);
        }
        if (caddbQuery.getPlotOnGeometry().equals( CADDBConstants.PlotOnGeometry.STEADYAERODYNAMIC_CP)){
          boolean pointDataPresent = false;
          if ( context.containsPath( "/CADDB/SteadyAeroCPVTKPointData/isPresent/")) {  pointDataPresent = true; }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RVECTOR)){
            String caseToPlot = "SAeroCP_Disp_xyz_Case_"+plotID;
            if (jthAttr == 0) { 
              writeVectorNodeDataOnStructure( vtkSteadyAerodynamicCPGeometryFile, resultTable, pointDataPresent, caseToPlot);}
            updateParaviewContext( contextParaView, caseToPlot, caseDescription, plotQuery, ParaViewInterface.PlotFormatType.STRUCTURAL_VECTOR_CONTOUR_DEFORMED.toString(), vtkSteadyAerodynamicCPGeometryFile, jthAttr);
          }
          context.putInValue( "/CADDB/SteadyAeroCPVTKPointData/isPresent/",true);
        }
        if (caddbQuery.getPlotOnGeometry().equals( CADDBConstants.PlotOnGeometry.UNSTEADYAERODYNAMIC)){
          boolean pointDataPresent = false;
          if ( context.containsPath( "/CADDB/UnsteadyAeroVTKPointData/isPresent/")) {  pointDataPresent = true; }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RVECTOR)){
            String caseToPlot = "USAero_Disp_xyz_Case_"+plotID;
            if ( jthAttr == 0 ) { 
              writeVectorNodeDataOnStructure( vtkUnsteadyAerodynamicGeometryFile, resultTable, pointDataPresent, caseToPlot);}
            updateParaviewContext( contextParaView, caseToPlot, caseDescription, plotQuery, ParaViewInterface.PlotFormatType.STRUCTURAL_VECTOR_CONTOUR_DEFORMED.toString(), vtkUnsteadyAerodynamicGeometryFile, jthAttr);
          }
          context.putInValue( "/CADDB/UnsteadyAeroVTKPointData/isPresent/",true);
        }
        if (caddbQuery.getPlotOnGeometry().equals( CADDBConstants.PlotOnGeometry.UNSTEADYAERODYNAMIC_CP)){
          boolean pointDataPresent = false;
          String caseToPlot = "USAeroCP_Disp_xyz_Case_"+plotID;
          if ( context.containsPath( "/CADDB/UnsteadyAeroCPVTKPointData/isPresent/")) {  pointDataPresent = true; }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RVECTOR)){            
            if ( jthAttr == 0 ) { writeVectorNodeDataOnStructure( vtkUnsteadyAerodynamicCPGeometryFile, resultTable, pointDataPresent, caseToPlot);}
            updateParaviewContext( contextParaView, caseToPlot, caseDescription, plotQuery, ParaViewInterface.PlotFormatType.STRUCTURAL_VECTOR_CONTOUR_DEFORMED.toString(), vtkUnsteadyAerodynamicCPGeometryFile, jthAttr);
          }
          context.putInValue( "/CADDB/UnsteadyAeroCPVTKPointData/isPresent/",true);
        }
      } else if (  plotQuery.getPlotEntityType().get( jthAttr).equals( EngineeringConstants.PlotEntityType.ELEMENT)){
        //Get the plotKey
        StringBuffer sb = new StringBuffer();
        // The element case name joins every plot attribute with _ and adds _case_ and the plot ID;
        // [SXX, SYY] with plot ID 2 gives SXX_SYY_case_2.
        for (int i = 0; i < (plotAttributes.length-1); i++){
          sb.append( plotAttributes[i]+"_");
        }
        sb.append( plotAttributes[plotAttributes.length-1]);
        sb.append("_case_"+plotID);
        String caseToPlot = sb.toString();
        //Compute the von Mises stresses when they are requested
        if (caddbQuery.getPlotAttributes()[0].equals( "VONMISES")) {
          // VONMISES is computed as a new column when it is the first plot attribute, before
          // missing elements are filled in.
          resultTable = computeVonMises( resultTable);
        }
        if (caddbQuery.getPlotOnGeometry().equals( CADDBConstants.PlotOnGeometry.STRUCTURAL)){
          // Every ALLELM element missing from the result is inserted with 0.0 (fillEtypeOnly
          // false), so the table gets a row for each element not already present.
          fillMissingElementData( caddbQuery, resultTable, elemAllTable, false, 0.0);
          boolean cellDataPresent = false;
          if ( context.containsPath( "/CADDB/StructuralVTKCellData/isPresent/")) {  cellDataPresent = true; }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RSCALAR)){
            logger.info("Element Case to Plot: " + caseToPlot);
            // Unlike the other branches, structural element data is written for every attribute
            // index, not only for jthAttr 0.
            writeScalarElementDataOnStructure (vtkStructuralGeometryFile, resultTable, cellDataPresent, plotAttributes, caseToPlot);
            updateParaviewContext( contextParaView, caseToPlot, caseDescription, plotQuery, ParaViewInterface.PlotFormatType.STRUCTURAL_SCALAR_CONTOUR_NOTDEFORMED.toString(), vtkStructuralGeometryFile, jthAttr);
          }
          context.putInValue( "/CADDB/StructuralVTKCellData/isPresent/",true);
        }
        if (caddbQuery.getPlotOnGeometry().equals( CADDBConstants.PlotOnGeometry.STEADYAERODYNAMIC)){
          fillMissingElementData( caddbQuery, resultTable, elemAllTable, false, 0.0);
          boolean cellDataPresent = false;
          if ( context.containsPath( "/CADDB/SteadyAeroVTKCellData/isPresent/")) {  cellDataPresent = true; }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RSCALAR)){
            if ( jthAttr == 0 ) { 
              writeScalarElementDataOnAeroSurface (vtkSteadyAerodynamicGeometryFile, resultTable, cellDataPresent, caseToPlot);}
            updateParaviewContext( contextParaView, caseToPlot, caseDescription, plotQuery, ParaViewInterface.PlotFormatType.AERODYNAMIC_SCALAR_CONTOUR_NOTDEFORMED.toString(), vtkSteadyAerodynamicGeometryFile, jthAttr);
          }
          context.putInValue( "/CADDB/SteadyAeroVTKCellData/isPresent/",true);
        }
      }
  }

  /**
   * Adds geometryFile's scratch URL to the set stored under in/value/PARAVIEW/INPUT/MAIN; the set
   * is created on first use and lists each URL once. It then writes the file name, case name and
   * title into slot jthAttr of the plot query's lists, which must already have at least jthAttr +
   * 1 entries.
   */
  private static void updateParaviewContext(sorcer.service.Context contextParaView, 
          String caseToPlot, String caseDescription, PlotQuery plotQuery, String plotFormatType, 
          File geometryFile, int jthAttr) throws MalformedURLException, ContextException {
      //Note: The plotQuery CaseNames must be in sync with the Geometry Case Names
    // inputVTK is a Set<URL>
    if ( ! Contexts.hasMarkedValue( contextParaView, "dnt|paraview|txt|inputVTK")) {
      Set<URL> urls = new HashSet();
      urls.add(Sorcer.getScratchURL( geometryFile));
      Contexts.putInValue( contextParaView, "in/value/PARAVIEW/INPUT/MAIN", urls, "dnt|paraview|txt|inputVTK");
    } else {
      Set<URL> urls = (Set)Contexts.getMarkedValue( contextParaView, "dnt|paraview|txt|inputVTK");
      urls.add(Sorcer.getScratchURL( geometryFile));
    }
    logger.info("PlotQuery Object before update = " + plotQuery.describe() + " geometry file = " + geometryFile);
    
    plotQuery.getMainDataFileName().set( jthAttr, geometryFile.getName()); 
    plotQuery.getCaseNames().set( jthAttr, caseToPlot);
    plotQuery.getCaseTitles().set( jthAttr, caseDescription);
    logger.info( "PlotQuery Object after update = " + plotQuery.describe());
  }

  /**
   * Walks the BGPDT rows, which the nested query sorts by ascending EXTID, against the result rows
   * in order. Where row i's GRIDID differs, or the result is shorter, a row with that EXTID and
   * six-zero arrays in every other column is inserted at i. Example: BGPDT [10, 20, 30] and result
   * [10, 30]; at i = 1, 20 ≠ 30, so 20 is inserted, giving [10, 20, 30]. The result must be sorted
   * the same way and hold no IDs outside BGPDT.
   */
  public static Table fillMissingGridData (Table resultTable, Table bgpdtTable) throws Exception {
    //Check for missing Grid external IDs, add missing rows, and fill
    // them with zero displacements 
    Double[] zeros = new Double[] {0.0,0.0,0.0,0.0,0.0,0.0};
    int colCountZ = resultTable.getColumnCount()-1;
    logger.info("bgpdt row count = " + bgpdtTable.getRowCount() + " resultTable name = " + resultTable.getName());
    for (int i = 0; i < bgpdtTable.getRowCount(); i++){
        if (i < resultTable.getRowCount()) {
          if( !bgpdtTable.getValue( i, "EXTID").equals( resultTable.getValue(i,"GRIDID"))) {
            List<Object> rowi = new ArrayList<Object>();
            rowi.add(bgpdtTable.getValue( i, "EXTID"));
            for (int j = 0; j < colCountZ; j++) {
              rowi.add( zeros);
            }
            resultTable.insertRow( i, rowi);
          }
        } else {
          List<Object> rowi = new ArrayList<Object>();
          rowi.add(bgpdtTable.getValue( i, "EXTID"));
          for (int j = 0; j < colCountZ; j++) {
              rowi.add( zeros);
          }
          resultTable.insertRow( i, rowi);
        }
    }
    return resultTable;
  }  

  public static Table fillMissingElementData (CADDBQuery caddbQuery, Table resultTable, Table elmAllTable, boolean fillEtypeOnly, Double value) {
    // Adds the elements missing from the result table, filled with the given value.
    // With fillEtypeOnly only elements of the result's element type are added.
    String eoEntityName = caddbQuery.getEntityName();
    // Membership is tested against this clone, so rows inserted below do not count as present for
    // later ALLELM rows.
    Table resTableOrig = (Table)ObjectCloner.cloneAnnotatedWithNewIDs( resultTable);
    String elemName = null;
    if (eoEntityName.startsWith( "EO")){
      // EO entity names map to an element type through elemTypeToEoEntity; other entities take the
      // type from the table's ETYPE or TYPE column. Without a type, the table is returned
      // unchanged. Otherwise the name is padded to 8 characters for comparison with ELMTYPE
      // values.
      elemName = elemTypeToEoEntity.get(eoEntityName.trim()).toString();
    }
    else {
      elemName = getElemNameFromTable( resultTable);
    }
    if ( elemName == null) {return resultTable;}
    elemName = padString ( elemName,8);
    int nrowadded = 0;
    for (int i=0; i<elmAllTable.getRowCount(); i++){
      // An element counts as present when the original result has a row whose ETYPE and EID equal
      // this ALLELM row's ELMTYPE and EXTID.
      boolean eTypeNid = resTableOrig.hasValueSuchThat( "ETYPE", elmAllTable.getValue( i, "ELMTYPE").toString(), 
        "EID", elmAllTable.getValue(i, "EXTID").toString());
      // With fillEtypeOnly, elements of every other type are treated as present, so only the
      // result's own element type is filled.
      if (fillEtypeOnly && ! elmAllTable.getValue( i, "ELMTYPE").toString().equals( elemName)) { eTypeNid = true; }
      if ( !eTypeNid){
        nrowadded++;
        List<Object> rowi = new ArrayList<Object>();
        rowi.add(elmAllTable.getValue( i, "EXTID"));
        for (int j = 1; j < resultTable.getColumnCount(); j++) {
          if (resultTable.getColumnName( j).contains( "ETYPE")) {rowi.add( elmAllTable.getValue(i,"ELMTYPE").toString());}
          else {rowi.add( value);}
        }
        // The new row goes at the ALLELM index when that index is within the table (up to one past
        // its end); otherwise it goes at the end.
        if (i <= resultTable.getRowCount()){
          resultTable.insertRow( i, rowi);
        } else {resultTable.addRow( rowi);}        
      }
    }
    logger.info("nrowadded = " + nrowadded + " final Table # rows " + resultTable.getRowCount());
    return resultTable;
  }

  /**
   * Appends a VECTORS block named resultTitle (or Struct_Disp_xyz), with one line of three %15.6e
   * values per row. The POINT_DATA header with the row count is written only when isAppendResult
   * is false.
   */
  public static void writeVectorNodeDataOnStructure (File vtkStructuralGeometryFile, 
          Table resultTable, boolean isAppendResult, String resultTitle ) {
    //Append the POINT_DATA to the structural grid
    Integer ngridpnts = resultTable.getRowCount();
    boolean append = true;
    FileWriter fw;
    try {
      fw = new FileWriter( vtkStructuralGeometryFile, append);
      Formatter vtkStrFM = new Formatter( fw);
      if (!isAppendResult) {vtkStrFM.format( "POINT_DATA %8d%n", ngridpnts);}
      if (resultTitle == null) {vtkStrFM.format( "VECTORS Struct_Disp_xyz float%n");
      }else {vtkStrFM.format( "VECTORS "+resultTitle+" float%n");}
      String gidName = getGIDNameFromTable( resultTable);
      boolean rdispIsVector = true;
      // When row 0's RDISP is a single Double, every row is written as (0, 0, value), which puts
      // the scalar in the z component.
      if ( resultTable.getValue( 0, "RDISP") instanceof Double) { rdispIsVector = false;}
      for (int i=0; i < ngridpnts; i++){
        Integer gridiID = (Integer)resultTable.getValue( i, gidName);
        if (rdispIsVector){
          Double[] rdisp = (Double[])resultTable.getValue( i, "RDISP");
          vtkStrFM.format( "%15.6e %15.6e %15.6e%n", rdisp[ 0], rdisp[ 1], rdisp[ 2]);
        } else {
          Double rdisp = (Double)resultTable.getValue( i, "RDISP");
          vtkStrFM.format( "%15.6e %15.6e %15.6e%n", 0.0, 0.0, rdisp);
        }
      }
      vtkStrFM.flush();
      vtkStrFM.close();
    } catch ( IOException e) {
      e.printStackTrace();
    }            
  }  
  /**
   * Appends a SCALARS block named caseToPlot with one row per element; each line holds the values
   * of all plotAttributes columns, separated by two spaces. CELL_DATA with the row count is
   * written only when cellDataPresent is false.
   */
  public static void writeScalarElementDataOnStructure (File vtkStructuralGeometryFile, 
          Table resultTable, boolean cellDataPresent, String[] plotAttributes,String caseToPlot ) {
    //Append the CELL_DATA to the structural grid
    Integer nelements = resultTable.getRowCount();
    boolean append = true;
    FileWriter fw;
    try {
      fw = new FileWriter( vtkStructuralGeometryFile, append);
      Formatter vtkStrFM = new Formatter( fw);
      if (!cellDataPresent) {vtkStrFM.format( "CELL_DATA %8d%n", nelements);}
      StringBuffer sb = new StringBuffer();
      sb.append("SCALARS ");
      sb.append(caseToPlot);
      Integer nscalars = plotAttributes.length;
      // The component count follows "float" with %3d; one attribute gives "SCALARS X float  1".
      vtkStrFM.format( sb.toString() + " float"+ "%3d%n", nscalars);
      vtkStrFM.format( "LOOKUP_TABLE default %n");
      for (int i=0; i < nelements; i++){
        for (int j = 0; j<(plotAttributes.length-1); j++){
          vtkStrFM.format( "%15.6e  ", resultTable.getValueAt(i,plotAttributes[j]));
        }
        vtkStrFM.format( "%15.6e%n", resultTable.getValueAt(i,plotAttributes[plotAttributes. length-1]));
      }
      vtkStrFM.flush();
      vtkStrFM.close();
    } catch ( IOException e) {
      e.printStackTrace();
    }            
    
  }

  /**
   * Appends a three-component SCALARS block: for row i, column 2 of the APPLIED, RIGID and
   * FLEXIBLE subsets of the result. The LOADTYPE values are matched as padded 8-character strings.
   */
  public static void writeScalarElementDataOnAeroSurface (
          File vtkAerodynamicGeometryFile, Table resultTable, boolean isAppendResult, 
          String resultTitle ) {
    //Append the CELL_DATA to the aerodynamic grid
    Table oagrdlodApp = resultTable.getValuesSuchThat( "LOADTYPE", "APPLIED ");
    logger.info("oagrdloadAppTable APPLIED " + oagrdlodApp.describe());
    logger.info( "Applied Col length = " + oagrdlodApp.getColumnCount());
    Table oagrdlodRig = resultTable.getValuesSuchThat( "LOADTYPE", "RIGID   ");
    logger.info( "Rigid Col length = " + oagrdlodRig.getColumnCount());
    Table oagrdlodFlex = resultTable.getValuesSuchThat("LOADTYPE", "FLEXIBLE");
    logger.info( "Flex Col length = " + oagrdlodFlex.getColumnCount());
    // The block length comes from the FLEXIBLE subset, so the APPLIED and RIGID subsets must have
    // at least as many rows, aligned row by row with it.
    Integer nelements = oagrdlodFlex.getRowCount();
    boolean append = true;
    FileWriter fw;
    try {
      fw = new FileWriter( vtkAerodynamicGeometryFile, append);
      Formatter vtkAeroFM = new Formatter( fw);
      
      if (!isAppendResult) {vtkAeroFM.format( "CELL_DATA %8d%n", nelements);}
      if (resultTitle == null) {vtkAeroFM.format( "SCALARS Trimmed_Press_APP_RIG_FLX float 3%n");
      } else {vtkAeroFM.format( "SCALARS "+resultTitle+" float"+ " 3 %n");}
      vtkAeroFM.format( "LOOKUP_TABLE default %n");
      for (int i = 0; i < nelements; i++) {
          vtkAeroFM.format( "%15.6e %15.6e %15.6e%n", oagrdlodApp.getValueAt( i, 2), oagrdlodRig.getValueAt( i, 2), oagrdlodFlex.getValueAt( i, 2));
      }
      vtkAeroFM.flush();
      vtkAeroFM.close();
    } catch ( IOException e) {
      e.printStackTrace();
    }    
  }

  /**
   * Scans every column name; the last one that contains ETYPE or equals TYPE wins. Its row-0 value
   * is returned, or null when no column matches.
   */
  public static String getElemNameFromTable( Table resultTable) {
    String elemName = null;
    List<String> colNames = resultTable.getColumnIdentifiers();
    for (String colNamei: colNames) {
      logger.info("colName i = " + colNamei);
      if ((colNamei.contains("ETYPE")||(colNamei.equals("TYPE")))) {
        elemName = (String)resultTable.getValue( 0,colNamei);
        logger.info("elemName = " + elemName);
      }
    }
    return elemName;
  }

  /**
   * Returns the last of GRIDID, EXTID or INTID found among the columns, or null when none is
   * present.
   */
  public static String getGIDNameFromTable( Table resultTable) {
    String gidName = null;
    List<String> colNames = resultTable.getColumnIdentifiers();
    for (String colNamei: colNames) {
      logger.info("colName i = " + colNamei);
      if ((colNamei.equals("GRIDID"))||(colNamei.equals("EXTID"))||(colNamei.equals("INTID"))) {
        gidName = colNamei;
      }
    }
    return gidName;
  }

  /**
   * Appends a VONMISES column computed row by row. A 4-column table is read as 2D (s11, s22, s12
   * in columns 1 to 3); a 7-column table as 3D (s11, s22, s33, s12, s23, s31 in columns 1 to 6).
   * The stress variables live outside the loop, so with any other column count every row reuses
   * their starting zeros.
   */
  public static Table computeVonMises( Table resultTable) {
    Double s11 = 0.0;
    Double s22 = 0.0;
    Double s33 = 0.0;
    Double s12 = 0.0;
    Double s23 = 0.0;
    Double s31 = 0.0;
    List<Double> vmC = new ArrayList<Double>();
    Double vmi;
    for (int i=0; i < resultTable.getRowCount(); i++){
      //2D
      if (resultTable.getColumnCount() == 4) {
        s11 = resultTable.getValueAtAsDouble( i, 1);
        s22 = resultTable.getValueAtAsDouble( i, 2);
        s12 = resultTable.getValueAtAsDouble( i, 3);
      }
      //3D
      if (resultTable.getColumnCount() == 7) {
        s11  = resultTable.getValueAtAsDouble( i, 1);
        s22 = resultTable.getValueAtAsDouble( i, 2) ;
        s33 = resultTable.getValueAtAsDouble( i, 3);
        s12 = resultTable.getValueAtAsDouble( i, 4);
        s23 = resultTable.getValueAtAsDouble( i, 5);
        s31 = resultTable.getValueAtAsDouble( i, 6);
      }
      // vm = sqrt(0.5·((s11−s22)² + (s22−s33)² + (s11−s33)² + 6·(s12² + s23² + s31²))). 2D
      // example: s11 = 100, s22 = 0, s12 = 0 gives sqrt(0.5·(10000 + 0 + 10000)) = 100.
      vmi = Math.sqrt( 0.5*( Math.pow( (s11-s22), 2) + 
                      Math.pow( (s22-s33), 2) +
                      Math.pow( (s11-s33), 2) +
                      6*(Math.pow (s12, 2) +
                         Math.pow (s23, 2) +
                         Math.pow (s31, 2))) );
      vmC.add( vmi);
    }
    resultTable.addColumn( "VONMISES", vmC);
    return resultTable;
  }

 /**
  * Writes the variable file for attribute jthAttr to the last name(s) that getEnsight6FileName
  * added to ensight6FileNames. Every file starts with a description line made of the table's
  * column names joined by _. Any exception is only printed.
  */
 public static void exportEnsight6Format (CADDBQuery caddbQuery, Table resultTable, Table bgpdtTable, Table elemAllTable,
                                      sorcer.service.Context context, List<String> ensight6FileNames, 
                                      File scratchDir, int jthAttr) {
    PlotQuery plotQuery = caddbQuery.getPlotQuery();
    //ensight file is the last entry in the List
    int lastEntryIndx = ensight6FileNames.size()-1;
    List<String> colNames = resultTable.getColumnNames();
    StringBuffer respDesc = new StringBuffer();
    for ( int i = 0; i<colNames.size(); i++){
      if ( i == 0 ) { respDesc.append( colNames.get( i));}
      else { respDesc.append( "_"+colNames.get( i));}
      
    }
    try {
        String plotAttributeName = caddbQuery.getPlotAttributes()[jthAttr];
        logger.info( "plotEntityType = " + caddbQuery.getPlotQuery().getPlotEntityType().get( jthAttr));
        logger.info( "cddbQuery EntityName = " + caddbQuery.getEntityName());
        logger.info( "EnsightFile names  = " + ensight6FileNames);
        logger.info("cddbQuery plotAttribute Name: "+plotAttributeName);
        
        if ( plotQuery.getPlotEntityType().get( jthAttr).equals( EngineeringConstants.PlotEntityType.NODE) ){
          //filling missing data for OGRIDDSP and OAGRDDSP if necessary
          if (caddbQuery.getEntityName().equals("OGRIDDSP")) {
            // OGRIDDSP results get missing grid rows filled with zeros. OAGRDDSP scalars become
            // arrays, so that the array-index writer below can read indices 0 to 2.
            fillMissingGridData( resultTable, bgpdtTable);
            logger.info("disp table length = " + resultTable.getRowCount());
          }
          // the aero disp table holds scalars, convert them to array columns
          if (caddbQuery.getEntityName().equals("OAGRDDSP")) {
            scalarToArrayColData ( resultTable);
          }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RSCALAR)){
          }
          // RVECTOR node data writes components 0, 1 and 2 of column 1 to the newest name.
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RVECTOR)){
            ArrayList<Integer> colIds = new ArrayList<Integer>();
			      colIds.add(1);
            ArrayList<Integer> arrayIndices = new ArrayList<Integer>();
			      arrayIndices.add( 0);
            arrayIndices.add( 1);
            arrayIndices.add( 2);
            File nodeVectorFile = new File( scratchDir, ensight6FileNames.get( lastEntryIndx));
            writeEnsight6NodalVariableFile (nodeVectorFile, resultTable, respDesc, colIds, arrayIndices);  
          }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RTENSOR)){
          }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.COMPLEXSCALAR)){
          }
          // getEnsight6FileName adds the _R name before the _I name. Column 1 (real) therefore
          // goes to the second-to-last name and column 2 (imaginary) to the last.
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.COMPLEXVECTOR)){
            ArrayList<Integer> colIdsR = new ArrayList<Integer>();
			      colIdsR.add(1);
            ArrayList<Integer> arrayIndicesR = new ArrayList<Integer>();
			      arrayIndicesR.add( 0);
            arrayIndicesR.add( 1);
            arrayIndicesR.add( 2);
            File nodeVectorFileR = new File( scratchDir, ensight6FileNames.get( lastEntryIndx-1));
            writeEnsight6NodalVariableFile (nodeVectorFileR, resultTable, respDesc, colIdsR, arrayIndicesR);  
            ArrayList<Integer> colIdsI = new ArrayList<Integer>();
			      colIdsI.add(2);
            ArrayList<Integer> arrayIndicesI = new ArrayList<Integer>();
			      arrayIndicesI.add( 0);
            arrayIndicesI.add( 1);
            arrayIndicesI.add( 2);
            File nodeVectorFileI = new File( scratchDir, ensight6FileNames.get( lastEntryIndx));
            writeEnsight6NodalVariableFile (nodeVectorFileI, resultTable, respDesc, colIdsI, arrayIndicesI);  
          }
        } else if (  plotQuery.getPlotEntityType().get( jthAttr).equals( EngineeringConstants.PlotEntityType.ELEMENT) ){
          // partID starts from ensightModelIds for the plot geometry. The structural branch below
          // replaces it with a per-element-type ID.
          logger.info("processing ELEMENT Information");
          //Get the pertinent Ensight info.
          Integer partID = ensightModelIds.get(caddbQuery.getPlotOnGeometry());
          String etype = null;
          ArrayList<Integer> colIds = new ArrayList<Integer>();
          ArrayList<Integer> arrayIndices  = new ArrayList<Integer>();
          if (caddbQuery.getEntityName().equals("OAGRDLOD") || caddbQuery.getEntityName().equals("OAGLOD2")) {
            // OAG load tables are reshaped to INTID, APPLIED, RIGID, FLEXIBLE with element type
            // quad4. colIds 1 to 3 and array index 0 are used for the vector case.
            resultTable = oagToArrayColData ( resultTable);
					  etype = CADDBConstants.EnsightElemTypeName.quad4.toString();
					  logger.info ( "OAGRDLOD TABLE in new format " + resultTable.describe());
				    colIds.add(1);
						colIds.add(2);
						colIds.add(3);
  					
						arrayIndices.add( 0);
          }
          if (caddbQuery.getPlotAttributes()[0].equals( "VONMISES")) {
            resultTable = computeVonMises( resultTable);
          }
          if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RSCALAR)){
            //the case were we have a OAG load request
            if (caddbQuery.getEntityName().equals("OAGRDLOD") || caddbQuery.getEntityName().equals("OAGLOD2")) {
              colIds.clear();
              // For RSCALAR loads, only the column named by the plot attribute is written; APPLIED
              // gives column index 1 of the reshaped table.
              colIds.add(resultTable.columnIndexOf(plotAttributeName));
					    File elementScalarFile = new File( scratchDir, ensight6FileNames.get( lastEntryIndx));
						  writeEnsight6ElementVariableFile ( elementScalarFile, resultTable, respDesc, partID, etype, colIds, arrayIndices); 
            //Other case where we need to get the actual entity name (namely an Structural Element Model)            
            } else if ( caddbQuery.getPlotOnGeometry().equals( CADDBConstants.PlotOnGeometry.STRUCTURAL)){
              colIds.clear();
              CADDBConstants.ElementNames feElemName = null;
              String entityName = caddbQuery.getEntityName();
              // Missing elements are filled with -1.0 for CONST entities, 1.0 for OLOCAL entities
              // and 0.0 otherwise, and only for the result's own element type.
              Double fillValue = 0.0;
              if ( entityName.startsWith( "CONST") ){
                fillValue = -1.0;
              } 
              if ( entityName.startsWith( "OLOCAL") ){
                fillValue = 1.0;
              }
              fillMissingElementData( caddbQuery, resultTable, elemAllTable, true, fillValue);
              if (entityName.startsWith( "EO")){
                //just get the EO Entity     
                feElemName = elemTypeToEoEntity.get( entityName.trim());
              } else {
                //Get the type of element from the table
                feElemName = elemStrNameToElemName.get(getElemNameFromTable( resultTable).trim());
                logger.info( "feElemName = " + feElemName);
              }
              // The element name selects both the part ID, from ensightStructuralModelIds, and the
              // element type text, from elemNamesToEnsightElemNames. Only the first plot
              // attribute's column is written.
              logger.info ( "entityName:" + entityName + " feElemName:" + feElemName);
              //Map the fe model element names to an ensight partid
              logger.info("Ensight6FileName:" +ensight6FileNames.get( lastEntryIndx));
              //Assuming there is only one attribute
              partID = ensightStructuralModelIds.get( feElemName);
              etype = elemNamesToEnsightElemNames.get( feElemName).toString();
              String[] attributesToPlot = caddbQuery.getPlotAttributes();
              colIds.add(resultTable.columnIndexOf(attributesToPlot[0]));
              File elementScalarFile = new File( scratchDir, ensight6FileNames.get( lastEntryIndx));
					    logger.info ("writing out Ensight Structural Element info to file:" + elementScalarFile + ", partID:" + partID + ", etype:"+etype);
              if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RSCALAR)){
                writeEnsight6ElementVariableFile ( elementScalarFile, resultTable, respDesc, partID, etype, colIds, arrayIndices); 
                
              }    
            }
          } else if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RVECTOR)){
              File elementVectorFile = new File( scratchDir, ensight6FileNames.get( lastEntryIndx));
              writeEnsight6ElementVariableFile ( elementVectorFile, resultTable, respDesc, partID, etype, colIds, arrayIndices); 
          } else if ( plotQuery.getPlotDataType().get( jthAttr).equals( EngineeringConstants.PlotDataType.RTENSOR)){
          }
        }
    } catch ( Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Overwrites the file with the description line and closes it. The table then writes the chosen
   * columns and array indices into the same file, six %12.5e fields per record.
   */
  private static void writeEnsight6NodalVariableFile (File nodalDataFile, Table resultTable,  StringBuffer respDesc, ArrayList<Integer> colIds, ArrayList<Integer> arrayIndices ) throws IOException {
    Integer numFieldsPerRecord = 6;
    String fieldFormat = "%12.5e";
    logger.info("Writing Nodal data to file = " + nodalDataFile);
    FileWriter fw = new FileWriter(nodalDataFile, false);
    Formatter nodeScalarFM = new Formatter(fw);
    nodeScalarFM.format(respDesc.toString()+"%n");
    nodeScalarFM.flush();
    nodeScalarFM.close();
    resultTable.writeFormattedToFile(numFieldsPerRecord, "%12.5e",colIds, arrayIndices, nodalDataFile);
 }  
  
 /**
  * Same as the nodal writer, except that the header has three lines: the description, "part
  * <partID>" and the element type name.
  */
 private static void writeEnsight6ElementVariableFile (File elementDataFile, Table resultTable,  StringBuffer respDesc, Integer partID, String etype, ArrayList<Integer> colIds, ArrayList<Integer> arrayIndices ) throws IOException {
    Integer numFieldsPerRecord = 6;
    String fieldFormat = "%12.5e";
    logger.info("Writing Element data to file = " + elementDataFile);
    FileWriter fw = new FileWriter(elementDataFile, false);
    Formatter elementScalarFM = new Formatter(fw);
    elementScalarFM.format(respDesc.toString()+"%n");
    elementScalarFM.format ("part "+partID.toString()+"%n");
    elementScalarFM.format (etype + "%n");
    elementScalarFM.flush();
    elementScalarFM.close();
    resultTable.writeFormattedToFile(numFieldsPerRecord, "%12.5e",colIds, arrayIndices, elementDataFile);
 }  

  // set the third element of an array to the scalar found in col 1 (and col 2, if present)
  public static Table scalarToArrayColData ( Table resultTable) {
    // Replaces the scalar in column 1 of each row with a six-element array holding the value at
    // index 2 (z); 0.25 becomes [0, 0, 0.25, 0, 0, 0]. With exactly three columns, column 2 is
    // converted the same way.
    int ncol = resultTable.getColumnCount();
    for (int i=0; i < resultTable.getRowCount(); i++){
      Double[] rdispA = new Double[]{ 0d, 0d, 0d, 0d, 0d, 0d};
      rdispA[2] = (Double)resultTable.getValueAt( i, 1);
      resultTable.setValueAt( rdispA, i, 1);
      if (ncol == 3) {
        Double[] idispA = new Double[]{ 0d, 0d, 0d, 0d, 0d, 0d};
        idispA[2] = (Double)resultTable.getValueAt( i, 2);
        resultTable.setValueAt( idispA, i, 2);
      }
      
    }
    return resultTable;
  }

  /**
   * Builds a new table with INTID, APPLIED, RIGID and FLEXIBLE columns from the LOADTYPE subsets,
   * one row per element. The input table is not changed.
   */
  public static Table oagToArrayColData ( Table resultTable) {
    
    Table oagrdlodApp = resultTable.getValuesSuchThat( "LOADTYPE", "APPLIED ");
    logger.info( "Applied Col length = " + oagrdlodApp.getColumnCount());
    Table oagrdlodRig = resultTable.getValuesSuchThat( "LOADTYPE", "RIGID   ");
    logger.info( "Rigid Col length = " + oagrdlodRig.getColumnCount());
    Table oagrdlodFlex = resultTable.getValuesSuchThat("LOADTYPE", "FLEXIBLE");
    logger.info( "Flex Col length = " + oagrdlodFlex.getColumnCount());
    List<String> colName = new ArrayList<String>();
    colName.add("INTID");
    colName.add("APPLIED");
    colName.add("RIGID");
    colName.add("FLEXIBLE");
    Table resTable = new Table( ); 
    resTable.setColumnIdentifiers( colName);
    int rowCount = 0;
    // The row count comes from the first non-empty subset in APPLIED, RIGID, FLEXIBLE order. The
    // subsets are expected to list the same elements in the same order.
    if (oagrdlodApp.getRowCount() > 0) {
      rowCount = oagrdlodApp.getRowCount();
    }
    else if (oagrdlodRig.getRowCount() > 0) {
      rowCount = oagrdlodRig.getRowCount();
    }
    else if (oagrdlodFlex.getRowCount() > 0) {
      rowCount = oagrdlodFlex.getRowCount();
    }
    Double applied = 0d;
    Double rigid = 0d;
    Double flex = 0d;
    Object intid = 0;
    for (int i=0; i < rowCount; i++){
      // An empty subset contributes 0 to its column. INTID comes from column 0 of the last
      // non-empty subset read for the row.
      if (oagrdlodApp.getRowCount() > 0) { applied = oagrdlodApp.getValueAtAsDouble( i, 2); intid = oagrdlodApp.getValueAt( i, 0);}
      if (oagrdlodRig.getRowCount() > 0) { rigid = oagrdlodRig.getValueAtAsDouble( i, 2); intid = oagrdlodRig.getValueAt( i, 0);}
      if (oagrdlodFlex.getRowCount() > 0) { flex = oagrdlodFlex.getValueAtAsDouble( i, 2);intid = oagrdlodFlex.getValueAt( i, 0);}
      Object[] rowi = {intid, applied, rigid, flex};
			resTable.addRow( rowi);
    }
    return resTable;
  }

  // Builds the version info map for the v12.5 and v11 ASTROS versions from the provider properties.
  protected Map<String, CADDBVersionInfo> getVersionInfo() {
    // Returns a new map with "v12.5" and "v11" entries read from fixed property keys. Unlike
    // getCADDBVersionInfo it uses no platform suffix and checks no files, and it does not touch
    // the static versionInfo.
    Map<String, CADDBVersionInfo> avi = new HashMap<String, CADDBVersionInfo>();

    // this is the name of the version you are using, must match your context request.
    String v12p5Name = "v12.5";

    String v12p5SysDBUsrParams = getProperty( "provider.astros12p5.sysDBUsrParams", " ");
    String v12p5ExeCommand = getProperty( "provider.astros.execommand", "./astros.bin");
    String v12p5BinDir = getProperty("provider.astros12p5.bindir");
    String v12p5Executable = getProperty("provider.astros.exe");
    String v12p5DBIndexFile = getProperty("provider.astros12p5.idx");
    String v12p5DBEntityFile = getProperty("provider.astros12p5.d01");
    String v12p5JNALibName = getProperty("provider.astros12p5.jna.baselibname");

    // marshal the data into an CADDBVersionInfo so we have all the inf we need, tagged by the versioin name.
    CADDBVersionInfo avi12 = new CADDBVersionInfo( v12p5Name, v12p5ExeCommand, 
      v12p5BinDir, v12p5SysDBUsrParams, v12p5Executable, 
      v12p5DBIndexFile, v12p5DBEntityFile, v12p5JNALibName);

    // put 12p5 data into the map, available by the key getVersionName() = v12.5
    avi.put(v12p5Name, avi12);
    logger.info( avi.get(v12p5Name).toString());


    // this is the name of the version you are using, must match your context request.
    String v11Name = "v11";

    String v11SysDBUsrParams = getProperty( "provider.astros11.sysDBUsrParams", " ");
    String v11ExeCommand = getProperty( "provider.astros.execommand", "./astros.bin");
    String v11BinDir = getProperty("provider.astros11.bindir");
    String v11Executable = getProperty("provider.astros.exe", "astros.bin");
    String v11DBIndexFile = getProperty("provider.astros11.idx", "ASTRO.IDX");
    String v11DBEntityFile = getProperty("provider.astros11.d01", "ASTRO.D01");
    String v11JNALibName = getProperty("provider.astros11.jna.baselibname");

    // marshal the data into an CADDBVersionInfo so we have all the inf we need, tagged by the versioin name.
    CADDBVersionInfo avi11 = new CADDBVersionInfo( v11Name, v11ExeCommand,
      v11BinDir, v11SysDBUsrParams, v11Executable,
      v11DBIndexFile, v11DBEntityFile, v11JNALibName);

    // put v11 data into the map, available by the key getVersionName() = v11
    avi.put(v11Name, avi11);
    logger.info( avi.get(v11Name).toString());

    return avi;
  }

  /**
   * Gives each input its local File in localDir; an input may be a ContextNode holding a URL, a
   * URL, or a String parsed as a URL. The file name is the last / segment of the URL path, so path
   * /a/b/MODEL.IDX gives localDir/MODEL.IDX, and the file is downloaded only when downLoadCopy is
   * true. A segment equal to null (in any case) or an input of another type leaves its slot null.
   */
  protected File[] makeInputLocal (Object[] inputArray, 
                                   File localDir, boolean downLoadCopy)
                                   throws IOException, ContextNodeException {
    File[] files  = new File[inputArray.length];
    String baseName = null;
    String localFileName = null;
    
    for (int i=0; i < inputArray.length; i++) {
      File localFile = null;
      if (inputArray[i] instanceof ContextNode){
        //this may be a URL
        Object cnData = ((ContextNode)inputArray[i]).getData();
        if ( cnData  instanceof URL) {
          logger.info( "cnData instanceof URL = " + cnData);
          //parse the file name and download it from the URL if requested
          baseName = ((URL)cnData).getFile();
          String[] fn = baseName.split( "/");
          localFile = new File( localDir+File.separator+fn[fn.length-1]);
          logger.info( "localFile baseName =  " + fn[fn.length-1]);
          if ( ! fn[fn.length-1].toString().equalsIgnoreCase("null") ) {
            if (downLoadCopy) {((ContextNode)inputArray[i]).download( localFile);}
            files[i] = localFile;
          }
        }
         
      }
      if (inputArray[i] instanceof URL) {
        //parse the file name and download it from the URL if requested
        baseName = ((URL)inputArray[i]).getFile();
        String[] fn = baseName.split( "/");
        localFile = new File( localDir+File.separator+fn[fn.length-1]);
        logger.info( "localFile baseName =  " + fn[fn.length-1]);
        if ( ! fn[fn.length-1].toString().equalsIgnoreCase("null") ) {
          if (downLoadCopy) { GenericUtil.download( ((URL)inputArray[i]), localFile);}
          files[i] = localFile;          
        }
      }
      if (inputArray[i] instanceof java.lang.String) {
        //parse the file name and download it from the URL if requested
        URL furl = new URL ((String)inputArray[i]);
        baseName = furl.getFile();
        String[] fn = baseName.split( "/");
        localFile = new File( localDir+File.separator+fn[fn.length-1]);
        logger.info( "localFile baseName =  " + fn[fn.length-1]);
        if ( ! fn[fn.length-1].toString().equalsIgnoreCase("null") ) {
          if (downLoadCopy) { GenericUtil.download( furl, localFile);}
          files[i] = localFile;
        }
      }
    }
    return files;
  }

  /**
   * Opens the URL with input and output enabled and caching off, and returns the connection's
   * input stream.
   */
  public InputStream openStream( URL myURL) throws
        IOException,
        MalformedURLException {
    URLConnection myConnect = myURL.openConnection();
    myConnect.setDoInput( true);
    myConnect.setDoOutput( true);
    myConnect.setUseCaches( false);
    return myConnect.getInputStream();
  }

  /**
   * Fills a two-entry [name, password] list, each padded to 8 characters; a null list starts as
   * two 8-space entries. The name is the index file name up to its first dot, so MODEL.IDX gives
   * "MODEL   ". Entries without a matching input keep their old value.
   */
  protected List<String> getAssignDBInfo (List<String> assignDBInfo, 
                                          File caddbIndexFile, String indbpw) {
    if (assignDBInfo== null) {
      assignDBInfo = new ArrayList<String>( Arrays.asList( padString( "", 8), padString( "", 8)));
    }
    if (caddbIndexFile != null ) {
      String name = caddbIndexFile.getName();
      String[] fn = name.split( "\\.", 2);
      String dbname = padString( fn[0], 8);
      assignDBInfo.set( 0, dbname);
    }
    if (indbpw != null) {
      indbpw = padString(indbpw, 8);
      assignDBInfo.set( 1, indbpw);
    }
    return assignDBInfo;
  }

  /**
   * Reads only the first line. When it starts with ASSIGN, it is split on runs of spaces, and
   * tokens 2, 3 and 4 are returned as the padded name, the padded password and the fifth token, so
   * such a line needs at least five tokens. Otherwise the list is empty.
   */
  public List<String> getAssignDB( File assignDBInput) throws
      FileNotFoundException {
    List<String> assignDB = new ArrayList<String>();
    BufferedReader in = new BufferedReader( new FileReader( assignDBInput));
    String line = null;
    try {
      line = in.readLine().trim();
      in.close();
    } catch ( IOException e) {
      e.printStackTrace();
    }

    if ( line != null && line.startsWith( "ASSIGN")) {
      String[] assignDBrecord = line.trim().split( " +");
      logger.info( "ASSIGN Record found");
      logger.info( "assignDB = " + assignDBrecord[0] + "," + assignDBrecord[1] + "," + assignDBrecord[2] + "," + "********" + "," + assignDBrecord[4]);
      String dbnm = assignDBrecord[2];
      String dbpw = assignDBrecord[3];
      dbnm = padString( dbnm, 8);
      dbpw = padString( dbpw, 8);
      assignDB.add( dbnm);
      assignDB.add( dbpw);
      assignDB.add( assignDBrecord[4]);
    }
    return assignDB;
  }

  /**
   * Runs three extra queries through a nested executeCADDBQuery on a fresh context: BGPDT external
   * grid IDs sorted ascending, ALLGRID mesh counts, and ALLELM element types with internal and
   * external IDs. Results come back at indices 0, 1 and 2; on failure the entries stay null.
   */
  private Table[] getGRIDnELEMinfo(sorcer.service.Context context) {
    Table[] bgpdtNallGridTable = new Table [3];
    List<CADDBQuery> caddbql = new ArrayList<CADDBQuery>();
    List<String> caddbprjad = new ArrayList<String>();
    
    //Note: the EXTID here is sorted in an ascending fashion, required to fill in missing EIDs later
    caddbprjad.add("EXTID");
    CADDBQuery cdbqd = new CADDBQuery( "BGPDT", caddbprjad, "Sorted External Grid Ids");
    List<String> sortAttrList1 = new ArrayList <String>();
    sortAttrList1.add("EXTID");
    List<String> sortTypeList1 = new ArrayList <String>();
    sortTypeList1.add("ASC");
    cdbqd.setSort( "ExtidAscending",sortTypeList1,sortAttrList1);
    
    caddbql.add(cdbqd);
    // Get all the info on the grid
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
    CADDBQuery cdbqd1 = new CADDBQuery("ALLGRID",caddbprjad1,"All Model Grid Info");
    caddbql.add(cdbqd1);
    //Also need on the structural Element Types
    List<String> caddbprjad2 = new ArrayList<String>();
    caddbprjad2.add("ELMTYPE");
    caddbprjad2.add("INTID");
    caddbprjad2.add("EXTID");
    CADDBQuery cdbqd2 = new CADDBQuery("ALLELM",caddbprjad2,"Sorted External Elem Types and Ids"); 
    caddbql.add(cdbqd2);
    //Now execute the CADDB Context
    String cdbQPath = null;
    try {
      if (Contexts.hasMarkedValue( context, "dnt|caddb|object|CADDBQuery.Array")) {
        cdbQPath = Contexts.getMarkedPaths( context, "dnt|caddb|object|CADDBQuery.Array")[0];
      }
      // The nested context copies this context's database inputs and scratch directory, so the
      // nested call skips downloads and runs in the same directory. The three new queries then
      // replace the query array at the same path.
      sorcer.service.Context contextQ = getCADDBQContext (context, cdbQPath);
      
      CADDBQuery[] caddbqa = new CADDBQuery[caddbql.size()];      
      caddbql.toArray( caddbqa);
      logger.info( caddbqa[0].describe());
      logger.info( caddbqa[1].describe());
      logger.info( caddbqa[2].describe());
      Contexts.putInValue( contextQ, cdbQPath, caddbqa, "dnt|caddb|object|CADDBQuery.Array");
      //bgpdtTable = 0;allgrid 1; allelem 2;
      // Now execute the call to Execute CADDBQuery
      contextQ = executeCADDBQuery (contextQ);
      // The nested executeCADDBQuery also runs its own plot phase on contextQ before returning.
      if (Contexts.hasMarkedValue( contextQ, "dnt|caddb|object|CADDBQuery.Array")) {
        caddbqa = ( CADDBQuery[])Contexts.getMarkedValues( contextQ, "dnt|caddb|object|CADDBQuery.Array")[0];
        bgpdtNallGridTable[0] = caddbqa[0].getQueryResultTable();
        bgpdtNallGridTable[1] = caddbqa[1].getQueryResultTable();
        bgpdtNallGridTable[2] = caddbqa[2].getQueryResultTable();
      }
    } catch ( ContextException e) {
      e.printStackTrace();
    }
    return bgpdtNallGridTable; 
  }

  // Builds a query context carrying the database inputs, the query array and the scratch dir of the given context.
  public static sorcer.service.Context getCADDBQContext( sorcer.service.Context context, String cdbQPath) {
    // Copies the index, data, password, query array and scratch directory entries into a new
    // context under their original paths and markers; only the query array goes to cdbQPath
    // instead. Entries absent from the source are skipped. A ContextException stops the copying,
    // keeping what was copied so far.
    sorcer.service.Context contextQ = new ServiceContext( "CADDBQueryDelegateContext", "CADDBQueryContext");
    try {
      if (Contexts.hasMarkedValue( context, "dnt|caddb|binary|idx")) {
        String[] idxPath = Contexts.getMarkedPaths( context, "dnt|caddb|binary|idx");
        Contexts.putInValue( contextQ, idxPath[0], Contexts.getMarkedValues( context, "dnt|caddb|binary|idx")[0], "dnt|caddb|binary|idx");
      }
      if (Contexts.hasMarkedValue( context, "dnt|caddb|binary|d01")) {
        String[] d01Path = Contexts.getMarkedPaths( context, "dnt|caddb|binary|d01");
        Contexts.putInValue( contextQ, d01Path[0], Contexts.getMarkedValues( context, "dnt|caddb|binary|d01")[0], "dnt|caddb|binary|d01");
      }
      if (Contexts.hasMarkedValue( context, "dnt|caddb|String|password")) {
        String[] pwdPath = Contexts.getMarkedPaths( context, "dnt|caddb|String|password");
        Contexts.putInValue( contextQ, pwdPath[0], context.getMarkedValues( "dnt|caddb|String|password").get(0), "dnt|caddb|String|password");
      }
      if (Contexts.hasMarkedValue( context, "dnt|caddb|object|CADDBQuery.Array")) {
        Contexts.putInValue( contextQ, cdbQPath, Contexts.getMarkedValues( context, "dnt|caddb|object|CADDBQuery.Array")[0], "dnt|caddb|object|CADDBQuery.Array");
      }
      if (Contexts.hasMarkedValue( context, "dnt|provider|object|scratchDir")) {
        String[] scratchDirPath = Contexts.getMarkedPaths( context, "dnt|provider|object|scratchDir");
        Contexts.putInValue( contextQ, scratchDirPath[0], Contexts.getMarkedValues( context, "dnt|provider|object|scratchDir")[0], "dnt|provider|object|scratchDir");
      }
    } catch ( ContextException e) {
      e.printStackTrace();
    }
    return contextQ;
  }

  /**
   * Builds the base name discipline_[Niter_n|Niter_Last]_BC_b_SC_s[_Mode_m] from the query's
   * conditions. It then appends one name per attribute, or two for complex types. Example: DISC
   * giving D, BCID 2, SUBCASE 3, NODE, RVECTOR, attribute DISP and entity OGRIDDSP give
   * D_BC_2_SC_3_NODE_RVECTOR_DISP.OGRIDDSP.
   */
  private List<String> getEnsight6FileName( CADDBQuery caddbQ, 
          int jAttr, List<String> ensight6FileNames) {
    // Without a DISC condition, the discipline name stored at key 1 of disciplineTypeNum is used.
    // bcid and subcase default to 1.
    String disc = disciplineTypeNum.get(1);
    Integer niter = 0;
    Integer bcid =  1;
    Integer subcase = 1;
    Integer modeN =1;
    boolean hasNiter = false;
    boolean hasModeN = false;
    if (caddbQ.getCondAttrValue( "DISC").size()>0) {
      disc = disciplineTypeNum.get((Integer)caddbQ.getCondAttrValue( "DISC").get(0));
    }
    if (caddbQ.getCondAttrValue( "NITER").size()>0) {
      niter = (Integer)caddbQ.getCondAttrValue( "NITER").get(0);
      hasNiter = true;
    }
    if (caddbQ.getCondAttrValue( "BCID").size()>0) {
      bcid = (Integer)caddbQ.getCondAttrValue( "BCID").get(0);
    }
    if (caddbQ.getCondAttrValue( "SUBCASE").size()>0) {
      subcase = (Integer)caddbQ.getCondAttrValue( "SUBCASE").get(0);
    }
    // For MODES, the subcase value is the mode number, so it moves to modeN and the subcase
    // becomes 1. An explicit MODE or MODENO then overrides it, and MODENO also renames FLUTTER to
    // MODES.
    if (disc.equals( "MODES")) { modeN = subcase; subcase = 1; hasModeN = true;}
    if (caddbQ.getCondAttrValue( "MODE").size()>0) {
      modeN = (Integer)caddbQ.getCondAttrValue( "MODE").get(0);
      hasModeN = true;
    }
    if (caddbQ.getCondAttrValue( "MODENO").size()>0) {
      modeN = (Integer)caddbQ.getCondAttrValue( "MODENO").get(0);
      if (disc.equals( "FLUTTER")) {disc = "MODES";}
      hasModeN = true;
    }
    EngineeringConstants.PlotEntityType pet = caddbQ.getPlotQuery().getPlotEntityType().get(jAttr);
    EngineeringConstants.PlotDataType pdt = caddbQ.getPlotQuery().getPlotDataType().get( jAttr);
    String pa = caddbQ.getPlotAttributes()[jAttr];
    String entityName = caddbQ.getEntityName().trim();
    
    StringBuffer fn = new StringBuffer();
    fn.append( disc);
    if (hasNiter) {
        if (niter < 0) {    // a negative niter selects the last iteration
          fn.append( "_Niter_Last");
        } else {
          fn.append( "_Niter_"+niter);
        }
    }
    fn.append( "_BC_"+bcid);
    fn.append( "_SC_"+subcase);
    if (hasModeN) {fn.append( "_Mode_"+modeN);}
    logger.info("entityName = " + entityName + " plotDataType = "+pdt);
    // Complex types get an _R name and then an _I name. exportEnsight6Format and
    // updateEnsight6CaseFile rely on both this order and these suffixes.
    if (pdt.toString().contains( "COMPLEX")){
      StringBuffer fni = new StringBuffer();
      fni.append( fn.toString());
      fn.append( "_"+pet+"_"+pdt+"_R." + entityName);
      fni.append( "_"+pet+"_"+pdt+"_I." + entityName);
      ensight6FileNames.add(fn.toString());
      ensight6FileNames.add(fni.toString());
    } else if ( (entityName.contains( "OAGRDLOD") || entityName.contains("OAGLOD2")) && 
              pdt.equals( EngineeringConstants.PlotDataType.RSCALAR)){
      StringBuffer fnj = new StringBuffer();
      fnj.append(fn.toString());
      StringBuffer fnk = new StringBuffer();
      fnk.append(fn.toString());
      // Aero load scalars put the attribute before the entity and data types, as in
      // ..._APPLIED_ELEMENT_RSCALAR.OAGRDLOD; the other names put it after them.
      fn.append( "_"+pa+"_"+pet+"_"+pdt+"."+entityName);
      ensight6FileNames.add(fn.toString());
      logger.info("Ensight File Name created: >" + fn + "<");
    }	
		else {
			fn.append( "_"+pet+"_"+pdt+"_"+pa+"."+entityName);
      //Add this to the list of Ensight6File Names
      ensight6FileNames.add(fn.toString());
      logger.info("Ensight File Name created: >" + fn + "<");
    }
    return ensight6FileNames;
  }

  /**
   * Wraps s in single quotes for bash and replaces each embedded quote with '\'' (close, escaped
   * quote, reopen); it's becomes 'it'\''s'.
   */
  private static String shellQuote( String s) {
    return "'" + s.replace( "'", "'\\''") + "'";
  }

  /**
   * Right-pads with spaces to finalLength and returns longer strings unchanged; ("abc", 8) gives
   * "abc" followed by five spaces.
   */
  private static String padString ( String instring, int finalLength) {
    int lofis = instring.length();
    for (int i = 0; i < (finalLength - lofis); i++) {
      instring = instring + " ";
    }
    return instring;
  }

  /**
   * Stores outObject under outPath with marker outDataType and returns the same context. A null
   * path becomes xxx and a null object changes nothing. When the marker already exists and outPath
   * is present, the value goes to the marker's first existing path instead.
   */
  private sorcer.service.Context updateContext( sorcer.service.Context context, String outPath,
          String outDataType, Object outObject) {
    if (outPath == null) {
      outPath = "xxx";
    }
    logger.info( "Adding Data Type to Context " + outDataType);
    if ( outObject != null) {
      logger.info( "Adding Data Type to Context " + outDataType);
      try {
        if (Contexts.hasMarkedValue( context, outDataType)) {
          //if there is a marked value then get that value as the outPath
          if (context.containsPath(outPath)) {
            outPath = Contexts.getMarkedPaths( context, outDataType)[0];
          }
        }
        Contexts.putInValue(context, outPath, outObject, outDataType);
      } catch ( ContextException e) {
        e.printStackTrace();
      }
    }
    return context;
  }
  
  /**
   * Checks that the given properties file exists.
   *
   * @throws RemoteException if the properties file does not exist.
   */
  private static void checkPropsFile( String propsFile) throws RemoteException {
    logger.info("checking propsFile = " + propsFile);
    File props = new File( propsFile);
    if ( !props.exists()) {
      logger.severe( "***error: problem with " + propsFile);
      System.out.println( "***error: problem with " + propsFile);
      throw new RemoteException( "***error: provider properties file does not exist: " + propsFile);
    }
  }

  /*****************************************************************************
   * **********************************remote methods*************************************
   ****************************************************************************/

  public boolean isValidTask() throws RemoteException,
                                      ExertionException {

    // Accepts every task unconditionally.
    return true;
  }
  
  private String stdOutSep() { return "========================================================================";  }

  public static void main(String[] args) throws Exception {}


  /**
   * JNA binding to the native query library; each method maps to the native function with the same
   * name. Strings are passed with their lengths in separate IntByReference arguments. Arrays and
   * by-reference arguments carry values back from the native side, and errmsg with errmsgLen
   * carries the error text buffer.
   */
  public interface AstrosLibrary extends Library {
    /**
     * Takes the database, entity and projection text with by-reference counters for integer, real,
     * double and character words and for the number of entries.
     */
    int estimateqmem_( String dbName, IntByReference dbNameLen, String password, IntByReference passwordLen, 
                                      String entityName, IntByReference entityNameLen, String projection, IntByReference projectionLen, 
                                      IntByReference intWords, IntByReference realWords, IntByReference doubleWords, IntByReference charWords, 
                                      IntByReference nentries, byte[] errmsg, IntByReference errmsgLen, 
                                      String dbUsrParams, IntByReference dbUsrParamsLen);

    
    /**
     * Matrix counterpart of estimateqmem_, with real and double word counts plus nrow and ncol by
     * reference.
     */
    int estmatqmem_( String dbName, IntByReference dbNameLen, String password, IntByReference passwordLen, 
                     String entityName, IntByReference entityNameLen, 
                     IntByReference realWords, IntByReference doubleWords, IntByReference nrow, IntByReference ncol, byte[] errmsg, 
                     IntByReference errmsgLen,
                     String dbUsrParams, IntByReference dbUsrParamsLen);

    /**
     * Passes nattr sort attributes, with their sort types, as length-counted strings.
     */
    int relationsort_( String dbName, IntByReference dbNameLen, String password, IntByReference passwordLen, 
                                      String entityName, IntByReference entityNameLen, 
                                      IntByReference nattr, String sortTypes, IntByReference sortTypesLen,
                                      String sortAttrs, IntByReference sortAttrsLen, byte[] errmsg, IntByReference errmsgLen, 
                                      String dbUsrParams, IntByReference dbUsrParamsLen);
    
    
    int recondonly_( String dbName, IntByReference dbNameLen, String password, IntByReference passwordLen, 
                     String scratch, IntByReference scratchLen, String unit, String msg, 
                     IntByReference memA, DoubleByReference memB, String label, IntByReference labelLen, 
                     String text1, String text2, IntByReference memC, 
                     double[] valuesA, double[] valuesB, int[] indicesA, byte[] bytesA, 
                     IntByReference countA, IntByReference countB, IntByReference countC, 
                     int[] indicesB, byte[] bytesB, byte[] bytesC, IntByReference countD,
                     String text3, IntByReference text3Len);


    /**
     * Sends conditions as parallel text lists (attributes, relational operators, booleans, value
     * types) plus typed value arrays. It has return arrays for double, float, int and string
     * values, plus attrLength and attrType, which executeCADDBQuery sizes at 100 entries.
     */
    int recsetc_( String dbName, IntByReference dbNameLen, String password, IntByReference passwordLen,
                      String entityName, IntByReference entityNameLen, String condAttrs, IntByReference condAttrsLen, 
                      String condRelOpers, IntByReference condRelOpersLen, String condBools, IntByReference condBoolsLen, 
                      int[] condIntValues, float[] condRealValues, double[] condDoubleValues, 
                      String condStringValues, IntByReference condStringValuesLen, String condValueTypes, IntByReference condValueTypesLen, 
                      String projection, IntByReference projectionLen, 
                      double[] dretvalues, float[] fretvalues, 
                      int[] iretvalues, byte[] sretvalues, 
                      IntByReference sretvaluesLen, IntByReference nattrout, IntByReference nentriesgot, 
                      int[] attrLength, byte[] attrType, byte[] errmsg, IntByReference errmsgLen,
                      String dbUsrParams, IntByReference dbUsrParamsLen, 
                      IntByReference recond);


    /**
     * Selects matrix columns and rows through colids and rowids with their counts, and takes an
     * output file name and format strings for a printed form. Values return through dretvalues and
     * fretvalues, with the row and column counts in nrowRet and ncolRet.
     */
    int querymat_( String dbName, IntByReference dbNameLen, String password, IntByReference passwordLen,
                    String entityName, IntByReference entityNameLen, 
                    int[] colids, IntByReference ncolids, int[] rowids, IntByReference nrowids, IntByReference matrixIprint,
                    String matOutFileName, IntByReference matOutFileNameLen, String headerFormat, IntByReference headerFormatLen, 
                    String colHeaderFormat, IntByReference colHeaderFormatLen, String colFormat, IntByReference colFormatLen,
                    IntByReference startAtFirstNonZeroRow, IntByReference addDummyRecord, int[] firstNonZeroRows, 
                    double[] dretvalues, float[] fretvalues, IntByReference nrowRet, IntByReference ncolRet,
                    byte[] errmsg, IntByReference errmsgLen, String dbUsrParams, IntByReference dbUsrParamsLen);


    /**
     * Takes the database name and password and an niter by-reference argument, along with the
     * error buffer and the user parameters.
     */
    int gethingem_( String dbName, IntByReference dbNameLen, String password, IntByReference passwordLen, 
                                      IntByReference niter, byte[] errmsg, IntByReference errmsgLen, 
                                      String dbUsrParams, IntByReference dbUsrParamsLen);
  }
}
