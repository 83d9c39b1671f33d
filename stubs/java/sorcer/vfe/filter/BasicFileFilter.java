// Stand-in for SORCER's sorcer.vfe.filter.BasicFileFilter; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.vfe.filter;

import java.io.Serializable;
import java.net.URL;

import sorcer.vfe.Filter;

public class BasicFileFilter extends FileFilter {

	private static final long serialVersionUID = 1L;

	public enum Format { KEYWORD8, KEYWORD6, KEYWORD7 }

	/** where a value sits in an input deck: keyword in a Fortran namelist */
	public static class BasicPattern extends PatternFilter.FormattedPattern {
		private static final long serialVersionUID = 1L;

		public BasicPattern(String name, Format format, String type, String namelist, String keyword) {
		}

		/** value in field fieldId of the card named card whose first field is id (ASTROS TRIM: 2 Mach, 3 q) */
		public BasicPattern(String name, Format format, String type, String card, String id, int fieldId,
				int fieldWidth, boolean b1, boolean b2) {
		}

		/** value after the label in the nLines lines of the card named card whose first field is id */
		public BasicPattern(String name, Format format, String type, String card, String id, String label,
				int nLines, int fieldWidth) {
		}
	}

	public BasicFileFilter(String name, URL file, BasicPattern pattern) {
		super(name);
	}

	public BasicFileFilter(String name, URL file, PatternFilter.FormattedPattern pattern) {
		super(name);
	}
}
