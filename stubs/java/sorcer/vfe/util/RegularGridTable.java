// Stand-in for SORCER's sorcer.vfe.util.RegularGridTable, written from its callers in this project.
package sorcer.vfe.util;

import java.net.URL;
import java.util.List;

/**
 * A table whose rows sample a regular grid: the i axis varies fastest, then
 * the j axis (then k). Read from text, its numeric cells are Doubles and the
 * axes are the first two columns, i being the one that changes first.
 */
public class RegularGridTable extends Table {

	private static final long serialVersionUID = 1L;

	private int iLen = 1, jLen = 1, kLen = 1;
	private String iColName, jColName, kColName;

	public RegularGridTable(List<String> columnNames, int n) {
		super(columnNames, n);
	}

	public RegularGridTable(URL source, String delimiter, boolean header) {
		super(source, delimiter);
		read(header, false);
		for (List<Object> row : rows)
			for (int c = 0; c < row.size(); c++)
				try {
					row.set(c, Double.valueOf((String) row.get(c)));
				} catch (NumberFormatException e) {
					// a text cell stays text
				}
		inferAxes();
	}

	private void inferAxes() {
		if (getColumnCount() < 2 || getRowCount() == 0)
			return;
		int i = getRowCount() > 1 && getValueAt(0, 0).equals(getValueAt(1, 0)) ? 1 : 0;
		int j = 1 - i;
		iColName = getColumnName(i);
		jColName = getColumnName(j);
		Object j0 = getValueAt(0, j);
		iLen = 0;
		while (iLen < getRowCount() && getValueAt(iLen, j).equals(j0))
			iLen++;
		jLen = getRowCount() / iLen;
		kLen = 1;
	}

	public void setijkInfo(Integer iLen, String iColName, Integer jLen, String jColName, Integer kLen, String kColName) {
		this.iLen = iLen;
		this.iColName = iColName;
		this.jLen = jLen;
		this.jColName = jColName;
		this.kLen = kLen;
		this.kColName = kColName;
	}

	public int getILen() {
		return iLen;
	}

	public int getJLen() {
		return jLen;
	}

	public int getKLen() {
		return kLen;
	}

	public String getIcolName() {
		return iColName;
	}

	public String getJcolName() {
		return jColName;
	}

	/** the row whose i, j (and k) columns hold the values, null if none */
	public Object getValueFor(Double... values) {
		String[] axes = { iColName, jColName, kColName };
		rows: for (int r = 0; r < getRowCount(); r++) {
			for (int a = 0; a < values.length; a++)
				if (Math.abs(getValueAtAsDouble(r, axes[a]) - values[a]) > 1e-9)
					continue rows;
			return getRow(r);
		}
		return null;
	}

	@Override
	public String describe() {
		return "RegularGrid i=" + iColName + "[" + iLen + "] j=" + jColName + "[" + jLen + "] k=" + kColName + "["
				+ kLen + "]\n" + super.describe();
	}
}
