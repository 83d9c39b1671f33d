/*
 * Builds a Swing panel holding one JFreeChart dial whose two needles each track a value dataset.
 * Each dataset has its own slider, and every slider change updates that dataset.
 */
package engineering.requestor.aeropost;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JSlider;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;

/** A dial with two needles, each following a slider under it. */
public class DialDemo2a {

	/** a row panel opening with the two-needle dial; callers add further dials to the row */
	public static JPanel createDemoPanel() {
		DefaultValueDataset d1 = new DefaultValueDataset(10.0), d2 = new DefaultValueDataset(50.0);
		DialPlot plot = new DialPlot();
		plot.setDataset(0, d1);
		plot.setDataset(1, d2);
		plot.setDialFrame(new StandardDialFrame());
		// The scale runs from 0 to 100, starts at -120 degrees and sweeps -300 degrees clockwise,
		// with major ticks every 10 and 4 minor ticks between them.
		plot.addScale(0, new StandardDialScale(0, 100, -120, -300, 10, 4));
		// The pointer's index picks its dataset: the pin follows d1 and the pointer follows d2.
		plot.addPointer(new DialPointer.Pin(0));
		plot.addPointer(new DialPointer.Pointer(1));
		plot.setCap(new DialCap());
		ChartPanel chart = new ChartPanel(new JFreeChart("Dial Demo 2a", plot));
		chart.setPreferredSize(new Dimension(300, 300));
		// The sliders start at the datasets' values, 10 and 50, so needles and knobs agree before
		// the first move.
		JSlider s1 = new JSlider(0, 100, 10), s2 = new JSlider(0, 100, 50);
		s1.addChangeListener(e -> d1.setValue(s1.getValue()));
		s2.addChangeListener(e -> d2.setValue(s2.getValue()));
		JPanel sliders = new JPanel(new GridLayout(2, 1));
		sliders.add(s1);
		sliders.add(s2);
		JPanel dial = new JPanel(new BorderLayout());
		dial.add(chart);
		dial.add(sliders, BorderLayout.SOUTH);
		// GridLayout(1, 0) means one row, with a new column for each panel added.
		JPanel panel = new JPanel(new GridLayout(1, 0));
		panel.add(dial);
		return panel;
	}
}
