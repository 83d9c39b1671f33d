// Stand-in for SORCER's sorcer.vfe.util.TableUtils, written from its callers in this project.
package sorcer.vfe.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TableUtils {

	/** a table of the rows of data under the column labels */
	public static Table buildSorcerTable(Double[][] data, List<?> columnLabels) {
		List<String> columns = new ArrayList<>();
		for (Object label : columnLabels)
			columns.add(String.valueOf(label));
		Table table = new Table(columns, data.length);
		for (Double[] row : data)
			table.addRow(Arrays.asList((Object[]) row));
		return table;
	}

	/** reads nRecords lines, each trimmed and split, and adds fields first..last (inclusive) as a row of Strings */
	public static Table TableWithDelimAndNumRecords(LineNumberReader reader, String delim, int nRecords, Table table,
			int first, int last) throws IOException {
		for (int i = 0; i < nRecords; i++) {
			String line = reader.readLine();
			if (line == null)
				throw new IOException("end of input after " + i + " of " + nRecords + " records");
			table.addRow(new ArrayList<Object>(Arrays.asList(line.trim().split(delim)).subList(first, last + 1)));
		}
		return table;
	}

	/** the (x, y) points of two columns, in row order; cells may be Strings or Numbers */
	public static XYSeries getXYSeries(Table table, String xColumn, String yColumn, String seriesName) {
		List<?> x = table.getColumn(xColumn), y = table.getColumn(yColumn);
		XYSeries series = new XYSeries(seriesName, false, true);
		for (int r = 0; r < x.size(); r++)
			series.add(Double.valueOf(String.valueOf(x.get(r)).trim()), Double.valueOf(String.valueOf(y.get(r)).trim()));
		return series;
	}

	/** a PNG line plot of yColumn against xColumn */
	public static void writeXYPlotToFile(Table table, String xColumn, String yColumn, File png) throws IOException {
		JFreeChart chart = ChartFactory.createXYLineChart(yColumn + " vs " + xColumn, xColumn, yColumn,
				new XYSeriesCollection(getXYSeries(table, xColumn, yColumn, yColumn)), PlotOrientation.VERTICAL,
				false, false, false);
		ChartUtilities.saveChartAsPNG(png, chart, 800, 600);
	}

	/** a PNG line plot of the yColumns against xColumn, one series each (ASTROS moments and lift per unit span) */
	public static void writeXYPlotToFile(Table table, String xColumn, String[] yColumns, String title, File png) {
		savePNG(ChartFactory.createXYLineChart(title, xColumn, "", getXYSeries(table, xColumn, yColumns),
				PlotOrientation.VERTICAL, true, false, false), png);
	}

	/** a PNG area plot of the yColumns against xColumn (ASTROS shear diagrams) */
	public static void writeXYAreaPlotToFile(Table table, String xColumn, String[] yColumns, String title, File png) {
		savePNG(ChartFactory.createXYAreaChart(title, xColumn, "", getXYSeries(table, xColumn, yColumns),
				PlotOrientation.VERTICAL, true, false, false), png);
	}

	private static XYSeriesCollection getXYSeries(Table table, String xColumn, String[] yColumns) {
		XYSeriesCollection series = new XYSeriesCollection();
		for (String y : yColumns)
			series.addSeries(getXYSeries(table, xColumn, y, y));
		return series;
	}

	private static void savePNG(JFreeChart chart, File png) {
		try {
			ChartUtilities.saveChartAsPNG(png, chart, 800, 600);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** the (x, y * scale) points of the rows whose fixedColumns hold the fixedValues (ASTROS drag polars) */
	public static XYSeries getXYSeriesForValue(RegularGridTable table, String xColumn, String yColumn, String name,
			List<String> fixedColumns, List<Double> fixedValues, Double scale) {
		XYSeries series = new XYSeries(name, false, true);
		rows: for (int r = 0; r < table.getRowCount(); r++) {
			for (int c = 0; c < fixedColumns.size(); c++)
				if (Math.abs(table.getValueAtAsDouble(r, fixedColumns.get(c)) - fixedValues.get(c)) > 1e-9)
					continue rows;
			Object x = table.getValueAt(r, xColumn), y = table.getValueAt(r, yColumn);
			if (x != null && y != null) // a polar the query did not ask for has no values
				series.add(table.getValueAtAsDouble(r, xColumn), (Double) (table.getValueAtAsDouble(r, yColumn) * scale));
		}
		return series;
	}

	/** reads lines until one contains endText (consumed); blank lines skipped; others trimmed, split, fields first..last */
	public static Table TableWithDelimAndEndRecord(LineNumberReader reader, String delim, String endText, Table table,
			int first, int last) throws IOException {
		for (String line = reader.readLine(); !line.contains(endText); line = reader.readLine())
			if (!line.trim().isEmpty())
				table.addRow(new ArrayList<Object>(Arrays.asList(line.trim().split(delim)).subList(first, last + 1)));
		return table;
	}

	/** reads the next nRows lines whose trimmed text starts with rowMarker (others skipped); fields first..last */
	public static Table TableWithRowStartingWithDelim(LineNumberReader reader, String rowMarker, String delim, int nRows,
			Table table, int first, int last) throws IOException {
		for (int n = 0; n < nRows;) {
			String line = reader.readLine().trim();
			if (line.startsWith(rowMarker)) {
				table.addRow(new ArrayList<Object>(Arrays.asList(line.split(delim)).subList(first, last + 1)));
				n++;
			}
		}
		return table;
	}

	/** a dial showing the value on a scale from 0 to max (either sign) with major ticks every |tick| */
	public static JFreeChart getDialChart(String title, String label, Double value, double max, double tick) {
		double lo = Math.min(0, max), hi = Math.max(0, max);
		if (hi == lo) {
			lo = -1;
			hi = 1;
		}
		DialPlot plot = new DialPlot(new DefaultValueDataset(value));
		plot.setDialFrame(new StandardDialFrame());
		StandardDialScale scale = new StandardDialScale(lo, hi, -120, -300, tick == 0 ? (hi - lo) / 5 : Math.abs(tick), 4);
		scale.setTickLabelFormatter(new java.text.DecimalFormat("0.###E0"));
		plot.addScale(0, scale);
		DialTextAnnotation text = new DialTextAnnotation(label);
		text.setRadius(0.7);
		plot.addLayer(text);
		DialValueIndicator indicator = new DialValueIndicator(0);
		indicator.setNumberFormat(new java.text.DecimalFormat("0.0###"));
		plot.addLayer(indicator);
		plot.addPointer(new DialPointer.Pointer());
		plot.setCap(new DialCap());
		return new JFreeChart(title, plot);
	}

	/** a panel holding the dial of getDialChart */
	public static class DialPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		public DialPanel(String title, String label, Double value, double max, double tick) {
			super(new BorderLayout());
			ChartPanel chart = new ChartPanel(getDialChart(title, label, value, max, tick));
			chart.setPreferredSize(new Dimension(300, 300));
			add(chart);
		}
	}
}
