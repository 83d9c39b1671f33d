package engineering.provider.flops;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The weight results of a FLOPS run: the items of the "WEIGHT STATEMENT" section of the FLOPS main output
 * (one "NAME  value" line each, up to the first blank line after the items).
 */
public class FlopsOutput implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String flopsOutputFile;
	/**
	 * The LinkedHashMap keeps the output order for the summary. A repeated name keeps its first
	 * position but takes the last value.
	 */
	private final LinkedHashMap<String, Double> weights = new LinkedHashMap<String, Double>();

	public FlopsOutput(File flopsMainOutputFile) throws IOException {
		flopsOutputFile = flopsMainOutputFile.getAbsolutePath();
		boolean inStatement = false;
		for (String line : Files.readAllLines(flopsMainOutputFile.toPath())) {
			String t = line.trim();
			if (t.contains("WEIGHT STATEMENT")) {
				inStatement = true;
			} else if (inStatement && t.isEmpty() && !weights.isEmpty()) {
				break;
			} else if (inStatement && t.lastIndexOf(' ') > 0) {
				try {
					weights.put(t.substring(0, t.lastIndexOf(' ')).trim(), Double.valueOf(t.substring(t.lastIndexOf(' ') + 1)));
				} catch (NumberFormatException e) {
					// not a weight item
				}
			}
		}
		// Throws when the heading is missing or no line under it ends in a number.
		if (weights.isEmpty())
			throw new IOException("no weight statement in FLOPS output " + flopsOutputFile);
	}

	public void writeWeightResultsSummaryToFile(File summaryFile) throws IOException {
		List<String> lines = new ArrayList<String>();
		lines.add("FLOPS weight summary of " + flopsOutputFile);
		for (Map.Entry<String, Double> w : weights.entrySet())
			lines.add(String.format("%-32s %14.1f", w.getKey(), w.getValue()));
		Files.write(summaryFile.toPath(), lines);
	}
}
