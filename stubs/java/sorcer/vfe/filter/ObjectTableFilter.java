// Stand-in for SORCER's sorcer.vfe.filter.ObjectTableFilter: a cell of the target table, by row identifier or row index, and column name.
package sorcer.vfe.filter;

import sorcer.vfe.Filter;
import sorcer.vfe.util.Table;

public class ObjectTableFilter extends Filter {

	private static final long serialVersionUID = 1L;

	private final String rowId;
	private final int row;
	private final String column;

	public ObjectTableFilter(String rowId, String column) {
		super(rowId + "/" + column);
		this.rowId = rowId;
		this.row = -1;
		this.column = column;
	}

	public ObjectTableFilter(int row, String column) {
		super(row + "/" + column);
		this.rowId = null;
		this.row = row;
		this.column = column;
	}

	@Override
	public Object filter(Object target) {
		Table table = (Table) target;
		return rowId != null ? table.getValue(rowId, column) : table.getValue(row, column);
	}
}
