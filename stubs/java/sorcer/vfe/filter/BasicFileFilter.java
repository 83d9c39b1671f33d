// Stand-in for SORCER's sorcer.vfe.filter.BasicFileFilter: a persister writing a value into an input deck, at a
// Fortran namelist keyword (KEYWORD8), a card field by index (KEYWORD7) or the field after a label on a card (KEYWORD6).
package sorcer.vfe.filter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sorcer.service.EvaluationException;

public class BasicFileFilter extends FileFilter {

	private static final long serialVersionUID = 1L;

	public enum Format { KEYWORD8, KEYWORD6, KEYWORD7 }

	/**
	 * Where a value sits in an input deck. Cards are bulk-data cards: comma-separated free fields, else
	 * fixed fields of fieldWidth columns (8 when 0 is given); field 0 is the card name, field 1 its id.
	 */
	public static class BasicPattern extends PatternFilter.FormattedPattern {
		private static final long serialVersionUID = 1L;

		private final String name;
		private final Format format;
		private final String card;
		private final String id;
		private final String keyword;
		private final int fieldId;
		private final int nLines;
		private final int fieldWidth;

		/** keyword= in the Fortran namelist named namelist */
		public BasicPattern(String name, Format format, String type, String namelist, String keyword) {
			this(name, format, namelist, null, keyword, -1, 0, 0);
		}

		/** value in field fieldId of the card named card whose first field is id (ASTROS TRIM: 2 Mach, 3 q) */
		public BasicPattern(String name, Format format, String type, String card, String id, int fieldId,
				int fieldWidth, boolean b1, boolean b2) {
			this(name, format, card, id, null, fieldId, 1, fieldWidth);
		}

		/** value after the label in the nLines lines of the card named card whose first field is id */
		public BasicPattern(String name, Format format, String type, String card, String id, String label,
				int nLines, int fieldWidth) {
			this(name, format, card, id, label, -1, nLines, fieldWidth);
		}

		private BasicPattern(String name, Format format, String card, String id, String keyword, int fieldId,
				int nLines, int fieldWidth) {
			this.name = name;
			this.format = format;
			this.card = card;
			this.id = id;
			this.keyword = keyword;
			this.fieldId = fieldId;
			this.nLines = nLines;
			this.fieldWidth = fieldWidth > 0 ? fieldWidth : 8;
		}

		/** writes the value into the lines of the deck */
		void write(List<String> lines, Object value) throws EvaluationException {
			if (keyword != null && id == null) {
				writeNamelist(lines, value);
				return;
			}
			int first = -1;
			for (int i = 0; i < lines.size() && first < 0; i++) {
				List<String> f = fields(lines.get(i));
				if (f.size() > 1 && f.get(0).trim().equalsIgnoreCase(card) && f.get(1).trim().equals(id))
					first = i;
			}
			if (first < 0)
				throw new EvaluationException(name + ": no " + card + " card " + id);
			if (keyword == null) {
				lines.set(first, setField(lines.get(first), fieldId, format(value)));
				return;
			}
			for (int i = first; i < Math.min(first + nLines, lines.size()); i++) {
				List<String> f = fields(lines.get(i));
				for (int k = 1; k < f.size() - 1; k++)
					if (f.get(k).trim().equalsIgnoreCase(keyword)) {
						lines.set(i, setField(lines.get(i), k + 1, format(value)));
						return;
					}
			}
			throw new EvaluationException(name + ": no " + keyword + " on " + card + " card " + id);
		}

		private void writeNamelist(List<String> lines, Object value) throws EvaluationException {
			String text = String.join("\n", lines);
			int start = text.toUpperCase().indexOf(card.toUpperCase());
			Matcher end = Pattern.compile("[$&][Ee][Nn][Dd]|/").matcher(text);
			Matcher key = Pattern.compile("(?i)(?<![\\w$&])" + Pattern.quote(keyword) + "\\s*=\\s*([^,\\s/$&]+)")
					.matcher(text);
			if (start < 0 || !key.find(start + card.length())
					|| (end.find(start + card.length()) && end.start() < key.start()))
				throw new EvaluationException(name + ": no " + keyword + "= in namelist " + card);
			text = text.substring(0, key.start(1)) + format(value).trim() + text.substring(key.end(1));
			lines.clear();
			lines.addAll(Arrays.asList(text.split("\n", -1)));
		}

		private List<String> fields(String line) {
			if (line.contains(","))
				return Arrays.asList(line.split(",", -1));
			List<String> f = new ArrayList<>();
			for (int i = 0; i < line.length(); i += fieldWidth)
				f.add(line.substring(i, Math.min(i + fieldWidth, line.length())));
			return f;
		}

		private String setField(String line, int k, String text) throws EvaluationException {
			if (line.contains(",")) {
				String[] f = line.split(",", -1);
				f[k] = text.trim();
				return String.join(",", f);
			}
			if (text.length() > fieldWidth)
				text = text.trim();
			if (text.length() > fieldWidth)
				throw new EvaluationException(name + ": " + text + " does not fit a field of " + fieldWidth);
			StringBuilder sb = new StringBuilder(line);
			while (sb.length() < (k + 1) * fieldWidth)
				sb.append(' ');
			sb.replace(k * fieldWidth, (k + 1) * fieldWidth, String.format("%" + fieldWidth + "s", text));
			return sb.toString().replaceAll("\\s+$", "");
		}
	}

	private final PatternFilter.FormattedPattern pattern;

	public BasicFileFilter(String name, URL file, BasicPattern pattern) {
		this(name, file, (PatternFilter.FormattedPattern) pattern);
	}

	public BasicFileFilter(String name, URL file, PatternFilter.FormattedPattern pattern) {
		super(name);
		this.target = file;
		this.pattern = pattern;
	}

	/** rewrites the target file with the value at the pattern's place */
	@Override
	public void persist(Object value) throws EvaluationException {
		try {
			Path file = Paths.get(target.toURI());
			List<String> lines = new ArrayList<>(Files.readAllLines(file));
			((BasicPattern) pattern).write(lines, value);
			Files.write(file, lines);
		} catch (IOException | URISyntaxException e) {
			throw new EvaluationException(name + ": cannot write " + value + " into " + target + ": " + e, e);
		}
	}
}
