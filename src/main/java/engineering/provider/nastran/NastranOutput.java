/*
 * Reads a NASTRAN .f06 listing one line at a time and hands the shared reader to a section parser
 * whenever a line matches a known banner string. Each section parser reads its own section from
 * that reader, and the results go into maps keyed by per-section counters ("0", "1", ...). Order
 * in the file matters: the case control echo must come before any trim section, and each
 * eigenvalue summary must come before the flutter summary with the same index. Every flutter
 * summary is charted to PNG files in scratchDir while parsing, so scratchDir must be set first.
 * Accessors then read mass, control-surface and trim tables back out of the maps.
 */
package engineering.provider.nastran;

import engineering.requestor.aeropost.DialDemo2a;
import engineering.utils.Log;

import java.awt.BasicStroke;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.data.general.ValueDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import sorcer.util.Sorcer;
import sorcer.vfe.Filter;
import sorcer.vfe.filter.MapFilter;
import sorcer.vfe.filter.ObjectFieldFilter;
import sorcer.vfe.filter.ObjectTableFilter;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.TableUtils;

/**
 * Serializable holder of parsed results; field names matter because the filter pipelines in main
 * reach fields such as trimResults by name.
 */
public class NastranOutput implements Serializable {

	private static final Logger logger = Log
			.getEngineeringProviderLog();

	/**
	 * A trimmed line starting with this marker yields the solution sequence as its second
	 * whitespace token.
	 */
	static final public String solution = "SOL";

	static final public String caseControl = "C A S E    C O N T R O L    E C H O";

	static final public String beginBulk = "BEGIN BULK";

	static final public String endData = "ENDDATA";

	static final public String gridPointWeightGenerator = "O U T P U T   F R O M   G R I D   P O I N T   W E I G H T   G E N E R A T O R";

	static final public String gpwgReferencePoint = "REFERENCE POINT";

	static final public String EIGENVALUESUMMARY = "E I G E N V A L U E  A N A L Y S I S   S U M M A R Y   (READ MODULE)";

	/**
	 * Matched with contains against a trimmed line, so the leading spaces are part of the pattern
	 * being searched for.
	 */
	static final public String FLUTTERSUMMARY = "                                                       FLUTTER  SUMMARY";

	/**
	 * A line counts as an AESTAT entry only when it contains this text and its second token starts
	 * with it.
	 */
	static final public String aestat = "AESTAT";

	/**
	 * Unlike AESTAT, the second token must equal this text exactly, so a longer token is rejected.
	 */
	static final public String aesurf = "AESURF";

	static final public String aeros = "AEROS";

	static final public String ndStabAndControlDerivs = "N O N - D I M E N S I O N A L   S T A B I L I T Y   A N D   C O N T R O L   D E R I V A T I V E   C O E F F I C I E N T S";

	static final public String aeroElasticTrimVariables = "AEROELASTIC TRIM VARIABLES";

	static final public String controllerStateInterceptOnly = "CONTROLLER STATE: INTERCEPT ONLY";

	static final public String controlSurfacePositionAndHingeMoments = "CONTROL SURFACE POSITION AND HINGE MOMENT RESULTS";

	static final public String controlSurface = "CONTROL SURFACE";

	static final public String referencearea = "REFERENCE AREA";

	static final public String objectiveAndConstraintHistory = "OBJECTIVE AND MAXIMUM CONSTRAINT HISTORY";

	static final public String maximumResponseConstraints = "MAXIMUM RESPONSE CONSTRAINTS MARKED WITH **";

	/**
	 * Second token of the SOL line, for example "144" from "SOL 144"; a later SOL line overwrites
	 * it.
	 */
	private String solutionSequence;

	private int numAestat;

	private int numAesurf;

	// maps the trim subcase index to the results
	public Map<String, TrimData> trimResults = new HashMap<String, TrimData>();

	/**
	 * Keyed by the eigenvalue-summary counter as a string; a flutter summary reads the entry with
	 * its own index to get its root count.
	 */
	Map<String, EigenValueData> eigenResults = new HashMap<String, EigenValueData>();

	/**
	 * Keyed by the flutter-summary counter; the plot writers look up their subcase here.
	 */
	Map<String, FlutterData> flutterResults = new HashMap<String, FlutterData>();

	/**
	 * Stays null until the case control echo is parsed; trim sections read its TRIM map.
	 */
	CaseControl caseControlData;

	Map<String, String> trimIDtoSubCase = new HashMap<String, String>();

	/**
	 * Entries are collected in file order and passed to the stability-derivative and trim-variable
	 * parsers, which receive the entries gathered so far.
	 */
	List<Aestat> aestatList = new ArrayList<Aestat>();

	List<Aesurf> aesurfList = new ArrayList<Aesurf>();

	/**
	 * Keyed by the text after '=' on the REFERENCE POINT line that follows the weight-generator
	 * banner.
	 */
	Map<String, Gpwg> gpwg = new HashMap<String, Gpwg>();

	// scratchDir is where to put plot
	File scratchDir;

	/**
	 * One URL is appended per flutter subcase by writeVGPlotToFile; the two lists below are filled
	 * the same way by the V-Omega and root-locus writers.
	 */
	List<URL> vgpngURL = new ArrayList<URL>();

	List<URL> vomegapngURL = new ArrayList<URL>();

	List<URL> rootlocuspgnURL = new ArrayList<URL>();

	List<URL> stabDerivspngURL = new ArrayList<URL>();

	List<URL> trimParmspngURL = new ArrayList<URL>();

	List<URL> csHingeMompngURL = new ArrayList<URL>();

	/**
	 * Replaced each time an objective/constraint history section is found, so the last one in the
	 * file wins.
	 */
	public OptiObjectiveAndMaxConstraint optiObjMxCon;

	/**
	 * Created from the first matching section; later matching sections add rows to the same
	 * object.
	 */
	public MaxResponseConstraints maxRespCon = null;

	/**
	 * Leaves every map empty and scratchDir null; parsing a file with flutter sections would then
	 * write charts relative to a null parent directory.
	 */
	public NastranOutput() {

	}

	/**
	 * scratchDir is assigned before parsing because flutter sections write their PNGs during
	 * populateFields.
	 */
	public NastranOutput(File f06File, File scrDir) throws IOException {
		scratchDir = scrDir;
		populateFields(f06File);

	}

	public void populateFields(File f06File) throws IOException {

		// try-with-resources closes the stream even when a parser throws.
		try (InputStream iStream = new FileInputStream(f06File)) {

			LineNumberReader reader = new LineNumberReader(new BufferedReader(new InputStreamReader(iStream)));

			populateFields(reader);
		}
	}

	/**
	 * Every check below runs on the same record independently, so one line can trigger several
	 * branches. Section parsers advance the shared reader, so the next readLine continues after
	 * whatever they consumed. The counters start at -1 so that the first increment gives key "0".
	 */
	public void populateFields(LineNumberReader reader) throws NumberFormatException, IOException {

		String record;

		int i = 0;

		Integer trimSC = -1;

		Integer eigenSC = -1;

		Integer flutterSC = -1;

		TrimData trimData = null;

		EigenValueData eigenData = null;

		FlutterData flutterData = null;

		// Now go through the file and pick up the data by sections
		// Not the same as a state machine since each section is read in its
		// entirety at once, so new states aren't an issue.

		while ((record = reader.readLine()) != null) {

			if (record.trim().startsWith(solution)) {
				// A line that is only "SOL" has no second token, so the index throws
				// ArrayIndexOutOfBoundsException.
				solutionSequence = record.trim().split("\\s+")[1];
			}

			if (record.trim().contains(caseControl)) {
				caseControlData = new CaseControl(reader);

			}

			if (record.trim().contains(aestat)) {
				String fields[] = record.trim().split("\\s+");
				if (fields[1].trim().startsWith(aestat)) {
					aestatList.add(new Aestat(record));
				}
			}
			if (record.trim().contains(EIGENVALUESUMMARY)) {

				// lots of eigenvalue cases, each with different ID#

				eigenSC++;
				// The counter is incremented before use, so the first summary is stored under "0",
				// the second under "1".
				eigenData = new EigenValueData(reader);
				eigenResults.put(eigenSC.toString(), eigenData);
			}

			if (record.trim().contains(FLUTTERSUMMARY)) {

				// lots of flutter cases, each with different ID#

				flutterSC++;
				// The n-th flutter summary takes its root count from the n-th eigenvalue summary;
				// if there is no entry with that key, get returns null and getNRoots throws.
				Integer nroots = eigenResults.get(flutterSC.toString())
						.getNRoots();
				flutterData = new FlutterData(reader, nroots);

				// Stored before plotting because the three writers fetch this data from
				// flutterResults by key.
				flutterResults.put(flutterSC.toString(), flutterData);

				JFreeChart vgChart = writeVGPlotToFile(flutterSC.toString());
				JFreeChart vomegaChart = writeVOmegaPlotToFile(flutterSC
						.toString());
				JFreeChart rootLocusChart = writeRootLocusPlotToFile(flutterSC
						.toString());

				// The combined file reuses the charts just built, so the individual PNGs and the
				// combined PNG show the same data.
				writeAllFlutterPlotsToSingleFile(vgChart, vomegaChart,
						rootLocusChart, flutterSC.toString());

			}

			if (record.trim().contains(aesurf)) {
				String fields[] = record.trim().split("\\s+");
				if (fields[1].trim().equals(aesurf)) {
					aesurfList.add(new Aesurf(record));
				}
			}

			// The banner must be followed directly by the REFERENCE POINT line; record is
			// overwritten, so the checks later in this iteration test that line instead of the
			// banner.
			if (record.trim().startsWith(gridPointWeightGenerator)) {

				record = reader.readLine();
				record = record.trim();
				if (record.trim().contains(gpwgReferencePoint)) {
					// For example, "REFERENCE POINT =        0" splits into a key of "0" once
					// trimmed.
					String fields[] = record.trim().split("=");
					logger.info("adding to gpwg with key>" + fields[1].trim()
							+ "<");

					// create new Gpwg data structure
					Gpwg myg = new Gpwg(reader);
					logger.info("\trecord = " + record);
					gpwg.put(fields[1].trim(), myg);
				}

			}

			if (record
					.trim()
					.startsWith(
							ndStabAndControlDerivs)) {

				logger.info("Found Trim & Stability Derivative Results");
				trimSC++;

				String trimID = null;

				// the trim id is the TRIM set of this subcase (cycling
				// through the TRIM cases), TRIM and the pass number
				Map trimIDs = caseControlData.getTRIM();

				// The TRIM keys are cycled in their keySet iteration order, and one full pass over
				// all of them counts as one iteration.
				Object[] tk = trimIDs.keySet().toArray();

				// Integer division gives the pass number; with no TRIM entries the divisor is zero
				// and this throws ArithmeticException.
				Integer iter = (trimSC) / tk.length;

				// With 2 TRIM entries and trimSC = 3: iter = 1 and index 3 - 2 = 1, so the ID is
				// the second key's value, then a space, then CaseControl.TRIM followed by "1".
				trimID = (String) trimIDs.get(tk[trimSC - (iter) * tk.length]) + " " + CaseControl.TRIM + iter.toString();

				trimData = new TrimData(trimID);

				trimData.setConfig(new Configuration(reader));

				trimResults.put(trimSC.toString(), trimData);

			}

			if (record.trim().startsWith(controllerStateInterceptOnly)) {
				logger.info("Found Stability Derivatives");
				// Attaches to the trimData most recently created, so a stability-derivative
				// section before any trim banner dereferences null.
				trimData.setStabilityDerivatives(new StabilityDerivatives(
						reader, aestatList, aesurfList));

			}

			if (record.trim().startsWith(aeroElasticTrimVariables)) {
				logger.info("creating TrimVariable");
				// Attaches to the latest trim subcase in the same way as the stability derivatives
				// above.
				trimData.setTrimVariable(new TrimVariable(reader, aestatList,
						aesurfList));
			}

			if (record.trim().startsWith(objectiveAndConstraintHistory)) {
				logger.info("creating OptiObjectiveAndConstraintSummary");
				optiObjMxCon = new OptiObjectiveAndMaxConstraint(
						reader);
			}

			if (record.trim().contains(maximumResponseConstraints)) {
				if (maxRespCon == null) {
					maxRespCon = new MaxResponseConstraints(
							reader);
				} else {
					// Repeated constraint tables accumulate as rows of the first table.
					maxRespCon.addTableRow(reader);
				}
			}

		}

	}

	// get Mass for grand summary
	public Double getMass(String pointID) throws Exception {

		if (pointID == null) {
			Set<String> gpwgKeys = gpwg.keySet();

			Iterator iter = gpwgKeys.iterator();

			if (iter.hasNext()) {
				return gpwg.get(iter.next()).getXMassX();

			} else {
				throw new Exception("***error: NastranOutput.getMass(): pointID = " + pointID + "; problem getting mass");
			}

		} else {
			Gpwg gpwgI = gpwg.get(pointID);
			return gpwgI.getXMassX();

		}

	}

	public Double getCSValue(String csID) {
		// trimData hashtable ID's are indices from 0 to n - 1
		TrimData td = trimResults.get("0");

		return td.getTrimVariable().getCsV().get(csID);

	}

	public Double getCSHMValue(String csID) {
		// trimData hashtable ID's are indices from 0 to n - 1
		TrimData td = trimResults.get("0");

		return td.getTrimVariable().getCsHMV().get(csID);

	}

	public OptiObjectiveAndMaxConstraint getOptiObjectiveAndMaxConstraint() {

		return optiObjMxCon;
	}

	public MaxResponseConstraints getMaxResponseConstraints() {

		return maxRespCon;
	}

	/**
	 * Test main()
	 * 
	 * @param args
	 * @throws Exception
	 */

	public static void main(String[] args) throws Exception {

		Properties props = Sorcer.getProperties();

		File scratchDir = new File("/home/user/workspace/iGrid/data/nastran/requestor/");

		System.setProperty("scratch.dir", scratchDir.toString());
		System.setProperty("doc.root.dir", "/Users/user/workspace/iGrid/data");

		logger.info("running Main scratchDir = " + props.getProperty("scratch.dir"));

		File nastranF06File = new File(
				"/home/user/workspace/iGrid/data/nastran/requestor/Examples/nastran_flut_trim_stress_des2.f06");

		NastranOutput nastranOut = new NastranOutput(nastranF06File, scratchDir);

		Filter ftm = new Filter("nastranTrimAngleAV filter pipeline",
				new ObjectFieldFilter("trimResults"), new MapFilter("0"),
				new ObjectFieldFilter("trimVars"), new ObjectFieldFilter(
						"trimVarTable"));

		logger.info("Filter Result1 = " + ((Table) ftm.filter(nastranOut)).describe());

		logger.info("mxRspConsTable = " + nastranOut.getMaxResponseConstraints()
				.getMxRspConsTable().describe());

		File testFile = new File("/Users/user/workspace/iGrid-10/data/nastran/requestor/flutter.f06");

		NastranOutput nastranOut1 = new NastranOutput(testFile, scratchDir);

		Filter ft = new Filter("nastranTrimAngleAV filter pipeline",
				new ObjectFieldFilter("trimResults"), new MapFilter("0"),
				new ObjectFieldFilter("trimVars"), new ObjectFieldFilter(
						"trimVarTable"));

		logger.info("Filter Result1 = " + ((Table) ft.filter(nastranOut)).describe());

		Filter ft2 = new Filter("nastranTrimAngleAV filter pipeline",
				new ObjectFieldFilter("trimResults"), new MapFilter("0"),
				new ObjectFieldFilter("trimVars"), new ObjectFieldFilter(
						"trimVarTable"), new ObjectTableFilter("CS1001",
						"VALUE OF UX"));

		Double cs1001V = (Double) ft2.filter(nastranOut);

		Filter ft3 = new Filter("nastranTrimAngleAV filter pipeline",
				new ObjectFieldFilter("trimResults"), new MapFilter("0"),
				new ObjectFieldFilter("trimVars"), new ObjectFieldFilter(
						"trimVarTable"), new ObjectTableFilter("ANGLEA",
						"VALUE OF UX"));

		Double alphaV = (Double) ft3.filter(nastranOut);

		Filter ft4 = new Filter("nastranTrimAngleAV filter pipeline",
				new ObjectFieldFilter("trimResults"), new MapFilter("0"),
				new ObjectFieldFilter("trimVars"), new ObjectFieldFilter(
						"trimVarTable"), new ObjectTableFilter("CS1002",
						"VALUE OF UX"));

		Double cs1002V = (Double) ft4.filter(nastranOut);

		Filter ft5 = new Filter("nastranTrimAngleAV filter pipeline",
				new ObjectFieldFilter("trimResults"), new MapFilter("0"),
				new ObjectFieldFilter("trimVars"), new ObjectFieldFilter(
						"trimVarTable"), new ObjectTableFilter("URDD3",
						"VALUE OF UX"));

		Double urdd3V = (Double) ft5.filter(nastranOut);

		JFreeChart jfc = TableUtils.getDialChart("Trim Var Alpha",
				"Alpha Angle (rad)", alphaV, 1.5 * alphaV, .3 * alphaV);
		JFreeChart jfc2 = TableUtils.getDialChart("Trim Var cs1001",
				"cs1001 Angle (rad)", cs1001V, 1.5 * cs1001V, .3 * cs1001V);

		JPanel dPanel = new JPanel(new GridLayout(1, 2));

		TableUtils.DialPanel dp = new TableUtils.DialPanel("Trim Var Alpha",
				"Alpha Angle (rad)", alphaV, 1.5 * alphaV, .3 * alphaV);

		TableUtils.DialPanel dp1 = new TableUtils.DialPanel("Trim Var cs1001",
				"cs1001 Angle (rad)", cs1001V, 1.5 * cs1001V, .3 * cs1001V);

		TableUtils.DialPanel dp3 = new TableUtils.DialPanel("Trim Var cs1002",
				"cs1002 Angle (rad)", cs1002V, 1.5 * cs1002V, .3 * cs1002V);

		TableUtils.DialPanel dp4 = new TableUtils.DialPanel("Trim Var URDD3",
				"URDD3 LENGTH/S/S", urdd3V, 1.5 * urdd3V, .3 * urdd3V);

		dPanel.add(dp);

		dPanel.add(dp1);

		JFrame df = new JFrame("Test Frame");
		df.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel d2panel = DialDemo2a.createDemoPanel();
		d2panel.add(dp);
		d2panel.add(dp1);
		d2panel.add(dp3);
		d2panel.add(dp4);

		df.setContentPane(d2panel);

		df.pack();
		df.setVisible(true);

		BufferedImage image = new BufferedImage(df.getWidth(), df.getHeight(),
				BufferedImage.TYPE_INT_RGB);

		// Paints the realized frame into an off-screen image of the same size so it can be written
		// to a file.
		df.paint(image.getGraphics());

		try {
			ImageIO.write(image, "png", new File("screenshot.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		File chartpng = new File("chart.png");

		try {
			ChartUtilities.saveChartAsPNG(chartpng, jfc2, 300, 300);
		} catch (IOException e) {
			e.printStackTrace();
		}

		logger.info("Filter Result2 = " + ft2.filter(nastranOut));

	}

	/**
	 * Stacks the V-g and V-Omega plots vertically over one shared Velocity axis, each with weight
	 * 1. A save failure is only printed and the chart is still returned.
	 */
	public JFreeChart writeAllFlutterPlotsToSingleFile(JFreeChart vgChart,
			JFreeChart vomegaChart, JFreeChart rootLocusChart, String subcase)
			throws MalformedURLException {

		File pngfile = new File(scratchDir, "vgVomegaRootLocusDiagramSubcase_"
				+ subcase + ".png");
		URL pngURL = Sorcer.getScratchURL(pngfile);

		// Create a couple of subplots and put them in a combined plot

		@SuppressWarnings("deprecation")
		CombinedDomainXYPlot plot = new CombinedDomainXYPlot(new NumberAxis(
				"Velocity"));
		plot.setGap(10.0);

		// add the subplots...
		plot.add(vgChart.getXYPlot(), 1);
		plot.add(vomegaChart.getXYPlot(), 1);

		plot.setOrientation(PlotOrientation.VERTICAL);
		JFreeChart chart = new JFreeChart("CombinedDomainXYPlot Demo",
				JFreeChart.DEFAULT_TITLE_FONT, plot, true);

		try {
			ChartUtilities.saveChartAsPNG(pngfile, chart, 1000, 800);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return chart;

	}

	/**
	 * The URL is recorded before the chart is built, so it is listed even if the save throws. An
	 * unknown subcase gives a null fd, and reading its tables throws.
	 */
	public JFreeChart writeVGPlotToFile(String subcase)
			throws IOException {
		FlutterData fd = flutterResults.get(subcase);

		File pngfile = new File(scratchDir, "vgDiagramSubcase_" + subcase
				+ ".png");
		URL pngURL = Sorcer.getScratchURL(pngfile);
		vgpngURL.add(pngURL);

		Map<String, Table> vgM = fd.modeVelDampData;
		logger.info("vgM = " + vgM + " vgM size " + vgM.size());

		return getFlutterDataChart(vgM, "VELOCITY", "DAMPING",
				"V-G Diagram", pngfile);
	}

	public JFreeChart writeVOmegaPlotToFile(String subcase)
			throws IOException {
		FlutterData fd = flutterResults.get(subcase);

		File pngfile = new File(scratchDir, "vOmegaDiagramSubcase_" + subcase
				+ ".png");
		URL pngURL = Sorcer.getScratchURL(pngfile);
		vomegapngURL.add(pngURL);

		Map<String, Table> vgM = fd.modeVelDampData;

		return getFlutterDataChart(vgM, "VELOCITY", "FREQUENCY",
				"V-Omega Diagram", pngfile);
	}

	public JFreeChart writeRootLocusPlotToFile(String subcase)
			throws IOException {
		FlutterData fd = flutterResults.get(subcase);

		File pngfile = new File(scratchDir, "rootLocusDiagramSubcase_"
				+ subcase + ".png");
		URL pngURL = Sorcer.getScratchURL(pngfile);
		rootlocuspgnURL.add(pngURL);

		Map<String, Table> vgM = fd.modeVelDampData;

		// Root locus plots damping on the x axis against frequency, using the same per-mode tables
		// as the other two charts.
		return getFlutterDataChart(vgM, "DAMPING", "FREQUENCY",
				"Root Locus Diagram", pngfile);

	}

	// writes one meter plot png per trim variable
	@SuppressWarnings("unused")
	public JFreeChart writeTrimVarsPlotToFile(String subcase)
			throws IOException {

		TrimData td = trimResults.get(subcase);
		String trimID = td.trimID;

		StabilityDerivatives stabilityDerivs = td.stabilityDerivs;

		Configuration config = td.config;

		TrimVariable trimVars = td.trimVars;

		Table trimVarTable = trimVars.trimVarTable;
		Table csHingMomentTable = trimVars.csHingMomentTable;

		logger.info("trim VarTable > " + trimVarTable.describe());

		MeterPlot mp;
		JFreeChart chart;

		for (int i = 0; i < trimVarTable.getRowCount(); i++) {
			String trimVarName = (String) trimVarTable.getValueAt(i, 1);
			Double trimVarValue = trimVarTable.getValueAtAsDouble(i, 4);

			double dv = trimVarValue;

			ValueDataset tvv = new DefaultValueDataset(dv);

			mp = new MeterPlot(tvv);
			mp.setRange(new Range(-1f, 1f));

			chart = new JFreeChart(trimVarName, JFreeChart.DEFAULT_TITLE_FONT,
					mp, true);

			File pngFile = new File(scratchDir, trimVarName + "_" + subcase
					+ ".png");
			URL pngURL = Sorcer.getScratchURL(pngFile);

			ChartUtilities.saveChartAsPNG(pngFile, chart, 500, 240);

		}

		return null;
	}

	/**
	 * Builds one XY series per map entry, labelled mode1, mode2, and so on in map iteration order
	 * rather than by the map keys. Every series then gets the same dashed stroke with visible
	 * shapes. Unlike the combined plot, an IOException from saving propagates to the caller.
	 */
	private JFreeChart getFlutterDataChart(Map<String, Table> flutTab,
			String xColName, String yColName, String plotTitle, File pngFile) throws IOException {

		XYSeriesCollection collection = new XYSeriesCollection();

		// make 1 series for
		// each mode
		Integer modeN = 1;
		for (Map.Entry entry : flutTab.entrySet()) {
			Table vgT = (Table) entry.getValue();

			vgT.getColumn(xColName);
			vgT.getColumn(yColName);

			XYSeries series1 = TableUtils.getXYSeries(vgT, xColName, yColName,
					"mode" + modeN++);
			collection.addSeries(series1);
		}

		JFreeChart chart = ChartFactory.createXYLineChart(plotTitle, xColName,
				yColName, collection, PlotOrientation.VERTICAL, true, false,
				false);

		XYPlot plot = chart.getXYPlot();

		// set renderer so each plot is dashed...

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();

		// A 2-unit width with round caps and a dash pattern of 2 on, 6 off.
		BasicStroke bstk = new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND, 1.0f, new float[] { 2.0f, 6.0f }, 0.0f);

		// The series indices 0 to size-1 match exactly one series per map entry added above.
		for (int i = 0; i < flutTab.size(); i++) {
			renderer.setSeriesShapesVisible(i, true);
			renderer.setSeriesStroke(i, bstk);
		}

		plot.setRenderer(renderer);

		ChartUtilities.saveChartAsPNG(pngFile, chart, 1000, 540);

		return chart;

	}

	/**
	 * trimCase is the counter key ("0", "1", ...); an unknown key gives null and the call below
	 * throws.
	 */
	public Table getTrimResultsTable(String trimCase) {

		TrimData td = trimResults.get(trimCase);

		return td.getTrimVariable().getTrimVarTable();

	}

	/**
	 * Returns the live list itself, with one URL per flutter subcase in the order the subcases
	 * were parsed.
	 */
	public List<URL> getVGpngURL() {
		return vgpngURL;

	}

	public List<URL> getVOmegapngURL() {
		return vomegapngURL;

	}

	public List<URL> getRootLocuspngURL() {
		return rootlocuspgnURL;

	}

}
