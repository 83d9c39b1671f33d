// Stand-in for SORCER's sorcer.vfe.filter.BasicFileFilter; drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.vfe.filter;

import java.io.Serializable;
import java.net.URL;

import sorcer.vfe.Filter;

public class BasicFileFilter extends Filter {

	private static final long serialVersionUID = 1L;

	public enum Format { KEYWORD8 }

	/** where a value sits in an input deck: keyword in a Fortran namelist */
	public static class BasicPattern implements Serializable {
		private static final long serialVersionUID = 1L;

		public BasicPattern(String name, Format format, String type, String namelist, String keyword) {
		}
	}

	public BasicFileFilter(String name, URL file, BasicPattern pattern) {
		super(name);
	}
}
