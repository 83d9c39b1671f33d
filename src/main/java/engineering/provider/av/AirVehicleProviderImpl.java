/*
 * Exposes many engineering analysis services through one remote provider by forwarding each call
 * to a separate embedded provider object. A static initializer runs once when the class loads. It
 * finds a properties file under the IGRID_HOME environment variable, reads one boolean flag per
 * service for the current operating system, and builds only the delegates whose flags are true.
 * Each public service method checks its flag, throws RemoteException when the service is off, and
 * otherwise passes the Context to its delegate and returns the delegate's result. Flags and
 * delegates are static, so all instances in a JVM share them, and doLog writes each step to both
 * the logger and a text file.
 */
package engineering.provider.av;

import com.sun.jini.start.LifeCycle;

import engineering.provider.aero2s.Aero2sProviderImpl;
import engineering.provider.astros.AstrosProviderImpl;
import engineering.provider.awave.AwaveProviderImpl;
import engineering.provider.friction.FrictionProviderImpl;
import engineering.provider.hybridperf.HybridPerfProviderImpl;
import engineering.provider.mstcgeom.MstcGeomProviderImpl;
import engineering.provider.mstcperf.MstcPerfProviderImpl;
import engineering.provider.nastran.NastranProviderImpl;
import engineering.provider.self.SelfProviderImpl;
import engineering.provider.tornado.TornadoProviderImpl;
import engineering.provider.weights.WeightsProviderImpl;
import engineering.provider.wingdes.WingDesProviderImpl;
import engineering.provider.wingnoise.WingNoiseProviderImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Logger;

import sorcer.core.provider.ServiceProvider;
import sorcer.service.Context;
import sorcer.util.GenericUtil;

/**
 * Air vehicle provider that delegates each service call to an embedded
 * provider, created at class load when enabled for the current platform
 * in the provider properties file.
 */
public class AirVehicleProviderImpl extends ServiceProvider implements AirVehicleRemoteInterface {


    /**
     * Assigned at the top of the static block; it must be set before the first doLog call, because
     * doLog dereferences it.
     */
    private static Logger logger = null;

    /**
     * Value of the IGRID_HOME environment variable, the root for both the configuration directory
     * and the doc.root.dir system property.
     */
    private static String iGridHome = null;
    private static String appsHome = null;

    /**
     * avConfigs is the directory that must hold provider.properties; it is built from IGRID_HOME
     * through the modules, engineering, apps, av and provider directories.
     */
    private static String avHome = null;
    private static String avConfigs = null;

    /**
     * A delegate stays null unless its start flag was true at class load; for wingNoiseDelegate
     * either noise flag is enough. The service methods rely on their flag checks so they never
     * call a null delegate.
     */
    private static MstcGeomProviderImpl mstcGeomDelegate = null;
    private static TornadoProviderImpl tornadoDelegate = null;
    private static FrictionProviderImpl frictionDelegate = null;
    private static NastranProviderImpl nastranDelegate = null;
    private static AstrosProviderImpl astrosDelegate = null;
    private static Aero2sProviderImpl aero2sDelegate = null;
    private static AwaveProviderImpl awaveDelegate = null;
    private static WingDesProviderImpl wingdesDelegate = null;
    private static SelfProviderImpl selfDelegate = null;
    private static MstcPerfProviderImpl mstcPerfDelegate = null;
    private static WeightsProviderImpl weightsDelegate = null;
    private static WingNoiseProviderImpl wingNoiseDelegate = null;
    private static HybridPerfProviderImpl hybridPerfDelegate = null;

    /**
     * Read once from provider.properties at class load. They decide both which delegates are built
     * and which service methods forward rather than throw.
     */
    private static boolean startWeights = false;
    private static boolean startMstcgeom = false;
    private static boolean startTornado = false;
    private static boolean startFriction = false;
    private static boolean startNastran = false;
    private static boolean startAstros = false;
    private static boolean startAero2s = false;
    private static boolean startAwave = false;
    private static boolean startWingDes = false;
    private static boolean startSelf = false;
    private static boolean startMstcPerf = false;
    private static boolean startWingNoise = false;
    private static boolean startHybridPerf = false;
    /**
     * Has no initializer, so it starts false, and it has no delegate of its own: vehicle noise
     * calls go to wingNoiseDelegate.
     */
    private static boolean startVehicleNoise;


    static {

        // Any exception in this block is wrapped in RuntimeException and rethrown, so class
        // initialization fails with ExceptionInInitializerError and the provider class cannot be
        // used at all rather than running half configured.
        try {

            // Java runs static field initializers and this block in textual order, so the null
            // assignments above run first and do not overwrite the logger set here.
            logger = Logger.getLogger(AirVehicleProviderImpl.class.getName());

            doLog("starting av static{}...");

            iGridHome = GenericUtil.getEnvVar("IGRID_HOME");

            appsHome = iGridHome + File.separator + "modules" + File.separator +
                    "engineering" + File.separator + "apps" + File.separator;

            avHome = appsHome + File.separator + "av";

            avConfigs = avHome + File.separator + "provider" + File.separator + "configs";

            // see which remote applications to use

            File avPropsFile = new File(avConfigs, "provider.properties");

            Properties avProps = new Properties();

            // Try-with-resources closes the stream even if load fails; a missing file raises
            // FileNotFoundException, which the catch below turns into a class load failure.
            try (FileInputStream avPropsIn = new FileInputStream(avPropsFile)) {
                avProps.load(avPropsIn);
            }

            doLog("avProps = " + avProps);

            // property suffix for the current platform

            String propSuffix = null;

            // The three checks are independent ifs, so if more than one platform test matched, the
            // last match would decide the suffix.
            if (GenericUtil.isWindows()) {

                propSuffix = "start.win";
            }

            if (GenericUtil.isLinux()) {

                propSuffix = "start.linux";
            }

            if (GenericUtil.isMac()) {

                propSuffix = "start.mac";
            }

            // An unrecognised operating system stops class loading here; no flags are read and no
            // delegates are built.
            if (propSuffix == null) {

                throw new RuntimeException("***error: could not determine platform.");
            }


            doLog("propSuffix = " + propSuffix);


            // new Boolean(String) gives true only when the value equals "true" ignoring case, and
            // a missing key falls back to "false". For example, on Linux
            // provider.weights.start.linux=True gives true, while "yes" or "1" gives false. The
            // result is unboxed into the primitive field.
            startWeights = new Boolean(avProps.getProperty("provider.weights." + propSuffix, "false"));


            startMstcgeom = new Boolean(avProps.getProperty("provider.mstcgeom." + propSuffix, "false"));

            startTornado = new Boolean(avProps.getProperty("provider.tornado." + propSuffix, "false"));

            startFriction = new Boolean(avProps.getProperty("provider.friction." + propSuffix, "false"));

            startNastran = new Boolean(avProps.getProperty("provider.nastran." + propSuffix, "false"));

            startAstros = new Boolean(avProps.getProperty("provider.astros." + propSuffix, "false"));

            startAero2s = new Boolean(avProps.getProperty("provider.aero2s." + propSuffix, "false"));

            startAwave = new Boolean(avProps.getProperty("provider.awave." + propSuffix, "false"));

            startWingDes = new Boolean(avProps.getProperty("provider.wingdes." + propSuffix, "false"));

            startSelf = new Boolean(avProps.getProperty("provider.self." + propSuffix, "false"));

            startMstcPerf = new Boolean(avProps.getProperty("provider.mstcperf." + propSuffix, "false"));

            startWingNoise = new Boolean(avProps.getProperty("provider.wingnoise." + propSuffix, "false"));

            // The vehicle noise flag has its own key, but it only gates doVehicleNoiseService and
            // the creation of the shared wing noise delegate.
            startVehicleNoise = new Boolean(avProps.getProperty("provider.vehiclenoise." + propSuffix, "false"));

            startHybridPerf = new Boolean(avProps.getProperty("provider.hybridperf." + propSuffix, "false"));


            // create the provider delegates ...


            if (startWeights) {

                doLog("creating weightsDelegate...");
                // Each delegate is given the relative path of its own properties file.
                // Constructors run synchronously inside class initialization, so a slow delegate
                // delays loading this class and a failing one aborts it.
                weightsDelegate = new WeightsProviderImpl("weights/provider.properties");
                doLog("done creating weightsDelegate.");
            }


            if (startMstcgeom) {

                doLog("creating mstcGeomDelegate...");
                mstcGeomDelegate = new MstcGeomProviderImpl("mstcgeom/provider.properties");
                doLog("done mstcGeomDelegate.");
            }

            if (startTornado) {

                doLog("creating tornadoDelegate...");
                tornadoDelegate = new TornadoProviderImpl("tornado/provider.properties");
                doLog("done creating tornadoDelegate.");
            }

            if (startFriction) {

                doLog("creating frictionDelegate...");
                frictionDelegate = new FrictionProviderImpl("friction/jeri-friction-prv.properties");
                doLog("done creating frictionDelegate.");
            }

            if (startNastran) {


                doLog("creating nastranDelegate...");
                nastranDelegate = new NastranProviderImpl("nastranRMK/jeri-nastran-prv.properties");
                doLog("done creating nastranDelegate.");
            }


            if (startAstros) {


                doLog("creating astrosDelegate...");
                astrosDelegate = new AstrosProviderImpl("astros/jeri-astros-prv.properties");
                doLog("done creating astrosDelegate.");
            }

            if (startAero2s) {


                doLog("creating aero2sDelegate...");
                aero2sDelegate = new Aero2sProviderImpl("aero2s/aero2s-prv.properties");
                doLog("done creating aero2sDelegate.");
            }

            if (startAwave) {


                doLog("creating awaveDelegate...");
                awaveDelegate = new AwaveProviderImpl("awave/jeri-awave-prv.properties");
                doLog("done creating awaveDelegate.");
            }

            if (startWingDes) {


                doLog("creating wingdesDelegate...");
                wingdesDelegate = new WingDesProviderImpl("wingdes/jeri-wingdes-prv.properties");
                doLog("done creating wingdesDelegate.");
            }

            if (startSelf) {


                doLog("creating selfDelegate...");
                selfDelegate = new SelfProviderImpl("self/provider.properties");
                doLog("done creating selfDelegate.");
            }

            if (startMstcPerf) {


                doLog("creating mstcPerfDelegate...");
                mstcPerfDelegate = new MstcPerfProviderImpl("mstcperf/provider.properties");
                doLog("done creating mstcPerfDelegate.");
            }

            // Built when either noise flag is set, because both doWingNoiseService and
            // doVehicleNoiseService forward to this delegate. If only the vehicle noise flag is
            // true, the delegate exists but doWingNoiseService still throws, since it checks
            // startWingNoise.
            if (startWingNoise || startVehicleNoise) {

                doLog("creating wingNoiseDelegate...");
                wingNoiseDelegate = new WingNoiseProviderImpl("wingnoise/provider.properties");
                doLog("done creating wingNoiseDelegate.");
            }

            if (startHybridPerf) {

                doLog("creating hybridperfDelegate...");
                hybridPerfDelegate = new HybridPerfProviderImpl("hybridperf/provider.properties");
                doLog("done creating hybridperfDelegate.");
            }


            // Both properties are set only after every enabled delegate has been constructed, so
            // the delegate constructors above do not see the values this block sets. doc.root.dir
            // is IGRID_HOME/data, and scratch.dir is a relative path.
            System.setProperty("doc.root.dir", iGridHome + File.separator + "data");

            System.setProperty("scratch.dir", "av" + File.separator + "provider" + File.separator + "scratch");

            doLog("exiting av static{}...");
        } catch (Exception e) {

            // Logged and printed before rethrowing, because the error that reaches the caller
            // wraps this exception once more.
            logger.severe("exception in av static{}; e = " + e);

            e.printStackTrace();

            throw new RuntimeException(e);
        }


    }


    /**
     * Static initialization has finished before any constructor runs, so every enabled delegate
     * already exists by the time initSpaceSupport is called.
     */
    public AirVehicleProviderImpl(String[] args, LifeCycle lifeCycle) throws Exception {

        super(args, lifeCycle);
        initSpaceSupport();
    }

    /**
     * Relies on the implicit no-argument ServiceProvider constructor before initSpaceSupport.
     */
    public AirVehicleProviderImpl() throws Exception {

        initSpaceSupport();
    }


    private static void checkPropsFile(String propsFile) throws RemoteException {

        doLog("checking propsFile = " + propsFile);

        File props = new File(propsFile);

        if (!props.exists()) {

            logger.severe("***error: problem with " + propsFile);

            doLog("***error: problem with " + propsFile);

            throw new RemoteException("***error: provider properties file does not exist: " + propsFile);
        }


    }


    // public service methods

    @Override
    public Context doMstcGeomService(Context context) throws RemoteException {


        // Each service method follows the same pattern: log, check the start flag, forward the
        // Context to the delegate and return what the delegate returns. The flag check is what
        // keeps a null delegate from being called.
        doLog("invoking doMstcGeomService...");


        if (!startMstcgeom) {

            doLog("throwing remote exception for doMstcGeomService.");

            // Every disabled service throws the same message; only the preceding log line tells
            // which service was refused.
            throw new RemoteException("***error: service not available.");
        }

        // The caller receives whatever Context the delegate returns, whether that is the same
        // object it passed in or a new one.
        context = mstcGeomDelegate.doMstcGeomService(context);


        doLog("DONE invoking doMstcGeomService.");

        return context;
    }


    @Override
    public Context doTornadoService(Context context) throws RemoteException {

        doLog("invoking doTornadoService...");

        if (!startTornado) {

            doLog("throwing remote exception for doTornadoService.");

            throw new RemoteException("***error: service not available.");
        }

        context = tornadoDelegate.doTornadoService(context);

        doLog("DONE invoking doTornadoService.");

        return context;
    }

    @Override
    public Context executeFriction(Context<?> context) throws RemoteException {

        doLog("invoking executeFriction...");

        if (!startFriction) {

            doLog("throwing remote exception for executeFriction.");

            throw new RemoteException("***error: service not available.");
        }

        // The generic Context<?> parameter is reassigned from the delegate's result, so the
        // returned type follows the delegate's return type.
        context = frictionDelegate.executeFriction(context);

        doLog("DONE invoking executeFriction.");

        return context;
    }


    @Override
    public Context executeNastran(Context context) throws RemoteException {

        doLog("invoking executeNastran...");

        if (!startNastran) {

            doLog("throwing remote exception for executeNastran.");

            throw new RemoteException("***error: service not available.");
        }

        context = nastranDelegate.executeNastran(context);

        doLog("DONE invoking executeNastran.");

        return context;
    }


    @Override
    public Context executeAstros(Context context) throws RemoteException {

        doLog("invoking executeAstros...");

        if (!startAstros) {

            doLog("throwing remote exception for executeAstros.");

            throw new RemoteException("***error: service not available.");
        }

        context = astrosDelegate.executeAstros(context);

        doLog("DONE invoking executeAstros.");

        return context;
    }


    @Override
    public Context computeSpanLift(Context context) throws RemoteException {

        doLog("invoking computeSpanLift...");

        // Span lift is gated by the Astros flag and served by astrosDelegate, as are flutter
        // damping, induced drag and the CADDB query, so disabling Astros turns off all five of
        // these calls.
        if (!startAstros) {

            doLog("throwing remote exception for computeSpanLift.");

            throw new RemoteException("***error: service not available.");
        }

        context = astrosDelegate.computeSpanLift(context);

        doLog("DONE invoking computeSpanLift.");

        return context;
    }

    @Override
    public Context computeFlutterDamping(Context context) throws RemoteException {

        doLog("invoking computeFlutterDamping...");

        if (!startAstros) {

            doLog("throwing remote exception for computeFlutterDamping.");

            throw new RemoteException("***error: service not available.");
        }

        context = astrosDelegate.computeFlutterDamping(context);

        doLog("DONE invoking computeFlutterDamping.");

        return context;
    }


    @Override
    public Context computeInducedDrag(Context context) throws RemoteException {

        doLog("invoking computeInducedDrag...");

        if (!startAstros) {

            doLog("throwing remote exception for computeInducedDrag.");

            throw new RemoteException("***error: service not available.");
        }

        context = astrosDelegate.computeInducedDrag(context);

        doLog("DONE invoking computeInducedDrag.");

        return context;
    }


    @Override
    public Context<?> executeRaymerWeights(Context<?> context) throws RemoteException {

        doLog("invoking executeRaymerWeights...");

        if (!startWeights) {

            doLog("throwing remote exception for executeRaymerWeights.");

            throw new RemoteException("***error: service not available.");
        }

        // Requires provider.weights for the current platform; otherwise weightsDelegate is null
        // and the check above throws first.
        context = weightsDelegate.executeRaymerWeights(context);


        doLog("DONE invoking executeRaymerWeights.");

        return context;
    }

    public Context executeCADDBQuery(Context context) throws RemoteException {

        doLog("invoking executeCADDBQuery...");

        // Also gated by the Astros flag and answered by astrosDelegate, like the other
        // Astros-backed calls.
        if (!startAstros) {

            doLog("throwing remote exception for executeCADDBQuery.");

            throw new RemoteException("***error: service not available.");
        }

        context = astrosDelegate.executeCADDBQuery(context);


        doLog("DONE invoking executeCADDBQuery.");

        return context;
    }


    @Override
    public Context executeAero2s(Context context) throws RemoteException {

        doLog("invoking executeAero2s...");

        if (!startAero2s) {

            doLog("throwing remote exception for executeAero2s.");

            throw new RemoteException("***error: service not available.");
        }

        context = aero2sDelegate.executeAero2s(context);

        doLog("DONE invoking executeAero2s.");

        return context;
    }


    @Override
    public Context executeAwave(Context context) throws RemoteException {

        doLog("invoking executeAwave...");

        if (!startAwave) {

            doLog("throwing remote exception for executeAwave.");

            throw new RemoteException("***error: service not available.");
        }

        context = awaveDelegate.executeAwave(context);

        doLog("DONE invoking executeAwave.");

        return context;
    }


    @Override
    public Context executeWingDes(Context context) throws RemoteException {

        doLog("invoking executeWingDes...");

        if (!startWingDes) {

            doLog("throwing remote exception for executeWingDes.");

            throw new RemoteException("***error: service not available.");
        }

        context = wingdesDelegate.executeWingDes(context);

        doLog("DONE invoking executeWingDes.");

        return context;
    }


    @Override
    public Context doSelfService(Context context) throws RemoteException {

        doLog("invoking doSelfService...");

        if (!startSelf) {

            doLog("throwing remote exception for doSelfService.");

            throw new RemoteException("***error: service not available.");
        }

        context = selfDelegate.doSelfService(context);

        doLog("DONE invoking doSelfService.");

        return context;
    }


    @Override
    public Context getOptimalRangeAndAltitude(Context context) throws RemoteException {

        doLog("invoking getOptimalRangeAndAltitude...");

        // Range and altitude optimisation is served by the MSTC performance delegate, so it needs
        // the mstcperf flag.
        if (!startMstcPerf) {

            doLog("throwing remote exception for getOptimalRangeAndAltitude.");

            throw new RemoteException("***error: service not available.");
        }

        context = mstcPerfDelegate.getOptimalRangeAndAltitude(context);

        doLog("DONE invoking getOptimalRangeAndAltitude.");

        return context;
    }

    @Override
    public Context<?> doWingNoiseService(Context<?> context) throws RemoteException {

        doLog("invoking doWingNoiseService...");

        // Checks only startWingNoise, even though the delegate may also exist because vehicle
        // noise is enabled.
        if (!startWingNoise) {

            doLog("throwing remote exception for doWingNoiseService.");

            throw new RemoteException("***error: service not available.");
        }

        context = wingNoiseDelegate.doWingNoiseService(context);

        doLog("DONE invoking doWingNoiseService.");

        return context;
    }


    @Override
    public Context<?> doVehicleNoiseService(Context<?> context) throws RemoteException {

        doLog("invoking doVehicleNoiseService...");

        // Checks the vehicle noise flag but calls wingNoiseDelegate, which the static block
        // creates whenever this flag is true.
        if (!startVehicleNoise) {

            doLog("throwing remote exception for doVehicleNoiseService.");

            throw new RemoteException("***error: service not available.");
        }

        context = wingNoiseDelegate.doVehicleNoiseService(context);

        doLog("DONE invoking doVehicleNoiseService.");

        return context;
    }


    @Override
    public Context<?> doEvaluateMission(Context<?> context) throws RemoteException {

        doLog("invoking doEvaluateMission...");

        // Mission evaluation needs the hybridperf flag; hybridPerfDelegate is built only when that
        // flag is set.
        if (!startHybridPerf) {

            doLog("throwing remote exception for doEvaluateMission.");

            throw new RemoteException("***error: service not available.");
        }

        context = hybridPerfDelegate.doEvaluateMission(context);

        doLog("DONE invoking doEvaluateMission.");

        return context;
    }


    // utility methods

    private static void doLog(String msg) {

        // Writes each message first to the logger and then to avLog.txt, which resolves against
        // the JVM's working directory. An IOException is printed and swallowed, so a failed file
        // write never aborts a service call or class initialization.
        try {

            logger.info(msg);

            GenericUtil.appendFileContents(new File("avLog.txt"), new String[]{msg});

        } catch (IOException e) {

            e.printStackTrace();
        }

    }


}
