// Stand-in for SORCER's sorcer.vfe.filter.PatternFilter; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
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
	}
}
