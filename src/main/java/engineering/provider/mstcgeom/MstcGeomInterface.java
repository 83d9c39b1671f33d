/*
 * Shared constants for the mstcgeom service, plus its one remote method. Constants ending in DT,
 * DataType or format-like names are data-type markers that tag context values. Path constants are
 * where the provider puts output URLs. Fields set from Sorcer.getProperty are read once, when the
 * interface is first initialized, so changing the properties later has no effect on them. The
 * provider collects each generated output file and stores its scratch URL under a matching path
 * and marker.
 */
package engineering.provider.mstcgeom;

import engineering.core.EngineeringDataFormats;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;
import sorcer.util.Sorcer;

/**
 * <p>
 * This interface specifies the service (<code>public Context
 * doMstcGeomService(Context)</code>) that invokes the mstcgeom code. Service
 * methods must take and return Contexts, inputs and output data are accessed
 * from the context via objects or filepaths.
 * 
 * 
 */
public interface MstcGeomInterface extends SorcerConstants, EngineeringDataFormats {

	/**
	 * A literal marker, unlike most neighbours, so it does not depend on the property
	 * configuration.
	 */
	public String engineeringastrosdesign = "dnt|astros|text|input.main";

	/**
	 * This and the next three ASTROS fields read the same property key, so flutter, freq, trim and
	 * trimdes outputs all carry an identical data-type marker.
	 */
	public String engineeringastrosflutter = Sorcer.getProperty(
			"engineering.astros.mainInputTxt");

	public String engineeringastrosfreq = Sorcer.getProperty(
			"engineering.astros.mainInputTxt");

	public String engineeringastrostrim = Sorcer.getProperty(
			"engineering.astros.mainInputTxt");

	public String engineeringastrostrimdes = Sorcer.getProperty(
			"engineering.astros.mainInputTxt");

	/**
	 * One Nastran marker per analysis variant; each pairs with one .bdf file the provider
	 * collects.
	 */
	public String engineeringnastrantextdesign = Sorcer
			.getProperty("engineering.nastran.text.design");

	public String engineeringnastrantextflutdes = Sorcer
			.getProperty("engineering.nastran.text.flutdes");

	public String engineeringnastrantextflutter = Sorcer
			.getProperty("engineering.nastran.text.flutter");

	public String engineeringnastrantextfluttrimdes = Sorcer
			.getProperty("engineering.nastran.text.fluttrimdes");

	public String engineeringnastrantextfreq = Sorcer
			.getProperty("engineering.nastran.text.freq");

	public String engineeringnastrantextnoproptrim = Sorcer
			.getProperty("engineering.nastran.text.noproptrim");

	public String engineeringnastrantexttrim = Sorcer
			.getProperty("engineering.nastran.text.trim");

	public String engineeringnastrantexttrimdes = Sorcer
			.getProperty("engineering.nastran.text.trimdes");

	public String engineeringnastrantexttrimstressdes = Sorcer
			.getProperty("engineering.nastran.text.trimstressdes");

	public String engineeringnastrantextfluttrimstressdes = Sorcer
			.getProperty("engineering.nastran.text.fluttrimstressdes");

	public String engineeringFrictionMainInputTxt = Sorcer
			.getProperty("engineering.friction.mainInputTxt");

	public String engineeringSelfInputFile = Sorcer.getProperty(
			"engineering.self.input.file");

	public String engineeringSelfInputObj = Sorcer.getProperty(
			"engineering.self.input.obj");

	/**
	 * Marks an input URL in the request context; the provider downloads it only when no input
	 * object marked with inputDataType is present.
	 */
	public String inputFileUrlDataType = "dnt|mstcgeom|text|input";

	/**
	 * Marks a MstcGeomInputGeneratorInterface object in the request context; the provider checks
	 * for it first and asks it to write the input file.
	 */
	public String inputDataType = Sorcer
			.getProperty("engineering.mstcgeom.input.obj");

	/**
	 * Tags the URL of the system-call log, which the provider always stores at out/value/LOG once
	 * the run finishes with status 0.
	 */
	public String logFileDataType = Sorcer
			.getProperty("engineering.mstcgeom.log");

	public String engineeringTornadoInputFile = Sorcer
			.getProperty("engineering.tornado.input.file");

	public String engineeringMstcGeomOutputFigureUrlDataType = Sorcer
			.getProperty("engineering.mstcgeom.output.figurl");

	public String engineeringMachAltSumFileDT = Sorcer
			.getProperty("engineering.mstcgeom.outputmachalt");
	
	public String engineeringAero2sInputDT = Sorcer
	.getProperty("engineering.aero2s.mainInputTxt");
	
	/**
	 * Another literal marker rather than a configured property.
	 */
	public String engineeringAwaveInputDT = "dnt|awave|text|input";
	
	public String engineeringWingDesInputDT = Sorcer
	.getProperty("engineering.wingdes.mainInputTxt");
	
	public String engineeringMstcgeomObjsDT = Sorcer
	.getProperty("engineering.mstcgeom.objects");
	
	public String engineeringMstcgeomRunLogDataType = Sorcer
	.getProperty("engineering.mstcgeom.runLogTxt");



	/*
	 * Context Paths
	 */

	public String tornadoContextPath = "out/value/mstcgeom/tornado";

	/**
	 * Paths under out/value/mstcgeom receive scratch URLs of generated files and are filled only
	 * for files that exist after the run.
	 */
	public String selfContextPath = "out/value/mstcgeom/self";

	/**
	 * Unlike the other out paths, this one holds a SelfInput object built from the self input
	 * file, not a URL.
	 */
	public String selfInputObjectContextPath = "out/value/mstcgeom/self/object";

	public String frictionContextPath = "out/value/mstcgeom/friction";
	
	public String astrosTrimDesContextPath = "out/value/mstcgeom/astros/trimdes";

	public String astrosTrimContextPath = "out/value/mstcgeom/astros/trim";

	public String nastranFreqContextPath = "out/value/mstcgeom/nastran/freq";

	public String nastranTrimContextPath = "out/value/mstcgeom/nastran/trim";

	public String nastranTrimDesContextPath = "out/value/mstcgeom/nastran/trimdes";

	public String nastranFlutTrimStressDesContextPath = "out/value/mstcgeom/nastran/fluttrimstressdes";

	public String nastranTrimStressDesContextPath = "out/value/mstcgeom/nastran/trimstressdes";

	public String nastranFlutterContextPath = "out/value/mstcgeom/nastran/flutter";

	public String mstcGeomFigureUrlContextPath = "out/value/mstcgeom/output/figure";
	
	public String aero2sContextPath = "out/value/mstcgeom/aero2s";
	
	public String awaveContextPath = "out/value/mstcgeom/awave";
	
	public String wingDesContextPath = "out/value/mstcgeom/wingdes";

	public String machAltSumContextPath = "out/value/mstcgeom/machaltsum";

	public String mstcGeomObjFileContextPath = "out/value/mstcgeom/output/matlabobj";

	public String mstcGeomRunLogFileContextPath = "out/value/mstcgeom/output/runlog";

	/**
	 * The provider reads its timeout by the marker dnt|engineering|timeout|sec, not by this path.
	 */
	public String mstcGeomTimeoutContextPath = "in/value/mstcgeom/timeout";

	/* Remote method */

	public Context<?> doMstcGeomService(Context<?> context)
			throws RemoteException;

}
