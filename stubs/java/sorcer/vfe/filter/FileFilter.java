// Stand-in for SORCER's sorcer.vfe.filter.FileFilter (a filter on a file); drag-polar sweep only: declared so the callers compile, no behaviour yet (a later issue gives it).
package sorcer.vfe.filter;

import sorcer.vfe.Filter;

public class FileFilter extends Filter {
	private static final long serialVersionUID = 1L;

	public FileFilter(String name) {
		super(name);
	}

	public Object getTarget() {
		throw new UnsupportedOperationException("FileFilter.getTarget: not implemented yet");
	}
}
