// Stand-in for SORCER's sorcer.vfe.filter.PatternFilter: its FormattedPattern locates a value in a text and formats the value written there.
package sorcer.vfe.filter;

import java.io.Serializable;

public class PatternFilter {

	/** a pattern locating a value in a text, written back with a format specifier */
	public static class FormattedPattern implements Serializable {
		private static final long serialVersionUID = 1L;
		protected String formatSpecifier;

		public void setFormatSpecifier(String formatSpecifier) {
			this.formatSpecifier = formatSpecifier;
		}

		/** the value in the format specifier (a number as given when there is none) */
		protected String format(Object value) {
			return formatSpecifier == null ? String.valueOf(value) : String.format(formatSpecifier, value);
		}
	}
}
