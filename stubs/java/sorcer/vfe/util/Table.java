// Stand-in for SORCER's sorcer.vfe.util.Table, written from its callers in this project.
package sorcer.vfe.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Named columns and rows of cells. A table read from delimited text takes its
 * column names from the first line; its cells are Strings, or Doubles when
 * read with readDoubleTable.
 */
public class Table implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private URL source;
	private String delimiter;
	private URL outputURL;
	private String outDelimiter = ",";
	protected List<String> columns = new ArrayList<>();
	protected List<List<Object>> rows = new ArrayList<>();
	private List<Object> rowIds;

	public Table() {
	}

	public Table(List<String> columnNames, int n) {
		columns = new ArrayList<>(columnNames);
	}

	public Table(Object[][] data, Object[] columnNames) {
		setColumnIdentifiers(columnNames);
		for (Object[] row : data)
			addRow(row);
	}

	public Table(List<? extends List<?>> data, List<String> columnNames) {
		columns = new ArrayList<>(columnNames);
		for (List<?> row : data)
			addRow(row);
	}

	/** a table of the delimited text at the URL, read by readTable() */
	public Table(URL source, String delimiter) {
		this.source = source;
		this.delimiter = delimiter;
		this.name = source.getFile();
	}

	/** a table of the delimited text in the file, read by readTable() */
	public Table(String fileName, String delimiter) {
		this(toURL(fileName), delimiter);
	}

	/** a table of the delimited text at the URL, read now */
	public Table(URL source, String delimiter, boolean header) {
		this(source, delimiter);
		read(header, false);
	}

	private static URL toURL(String fileName) {
		try {
			return new File(fileName).toURI().toURL();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** reads the source: the first line names the columns when there is a header */
	protected void read(boolean header, boolean asDoubles) {
		columns = new ArrayList<>();
		rows = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(source.openStream()))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				String[] cells = line.split(delimiter);
				if (header && columns.isEmpty()) {
					for (String cell : cells)
						columns.add(cell.trim());
					continue;
				}
				List<Object> row = new ArrayList<>();
				for (String cell : cells)
					row.add(asDoubles ? (Object) Double.valueOf(cell.trim()) : cell.trim());
				rows.add(row);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (!header && !rows.isEmpty())
			for (int i = 0; i < rows.get(0).size(); i++)
				columns.add("column" + i);
	}

	public void readTable() {
		read(true, false);
	}

	public void readDoubleTable() {
		read(true, true);
	}

	public String getName() {
		return name;
	}

	public void setOutDelimiter(String outDelimiter) {
		this.outDelimiter = outDelimiter;
	}

	public URL getOutputURL() {
		return outputURL;
	}

	public void setOutputURL(URL outputURL) {
		this.outputURL = outputURL;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.size();
	}

	public String getColumnName(int column) {
		return columns.get(column);
	}

	/** a copy of the column names, free to change */
	public List<String> getColumnIdentifiers() {
		return new ArrayList<>(columns);
	}

	public List<String> getColumnNames() {
		return getColumnIdentifiers();
	}

	public void setColumnIdentifiers(List<String> names) {
		columns = new ArrayList<>(names);
	}

	public void setColumnIdentifiers(Object[] names) {
		columns = new ArrayList<>();
		for (Object n : names)
			columns.add(String.valueOf(n));
	}

	public int columnIndexOf(String column) {
		return columns.indexOf(column);
	}

	private int index(String column) {
		int i = columns.indexOf(column);
		if (i < 0)
			throw new IllegalArgumentException("no column " + column + " in " + columns);
		return i;
	}

	public void addRow(List<?> row) {
		rows.add(new ArrayList<Object>(row));
	}

	public void addRow(Object[] row) {
		addRow(Arrays.asList(row));
	}

	public void insertRow(int index, List<?> row) {
		rows.add(index, new ArrayList<Object>(row));
	}

	public void addColumn(String column, List<?> values) {
		addColumn(column, values, columns.size());
	}

	public void addColumn(String column, List<?> values, int index) {
		columns.add(index, column);
		for (int r = 0; r < Math.max(rows.size(), values.size()); r++) {
			if (r == rows.size())
				rows.add(new ArrayList<>());
			List<Object> row = rows.get(r);
			while (row.size() < index)
				row.add(null);
			row.add(index, r < values.size() ? values.get(r) : null);
		}
	}

	public List getColumn(int column) {
		List<Object> values = new ArrayList<>();
		for (List<Object> row : rows)
			values.add(column < row.size() ? row.get(column) : null);
		return values;
	}

	public List getColumn(String column) {
		return getColumn(index(column));
	}

	public List getRow(int row) {
		return new ArrayList<>(rows.get(row));
	}

	/** the row whose identifier reads as the id, or null */
	public List getRow(String id) {
		int r = rowIndexOf(id);
		return r < 0 ? null : getRow(r);
	}

	private int rowIndexOf(String id) {
		if (rowIds != null)
			for (int r = 0; r < rowIds.size(); r++)
				if (String.valueOf(rowIds.get(r)).equals(id))
					return r;
		return -1;
	}

	/** the values of the column identify the rows */
	public void setRowIdentifiers(String column) {
		rowIds = getColumn(column);
	}

	public void setRowIdentifiers(List<?> ids) {
		rowIds = new ArrayList<>(ids);
	}

	public List getRowIdentifiers() {
		return rowIds;
	}

	public Object getValueAt(int row, int column) {
		List<Object> r = rows.get(row);
		return column < r.size() ? r.get(column) : null;
	}

	public Object getValueAt(int row, String column) {
		return getValueAt(row, index(column));
	}

	public Object getValue(int row, String column) {
		return getValueAt(row, index(column));
	}

	/** the cell in the column of the row with that identifier, or null */
	public Object getValue(String rowId, String column) {
		int r = rowIndexOf(rowId);
		return r < 0 ? null : getValueAt(r, index(column));
	}

	public Double getValueAtAsDouble(int row, int column) {
		Object value = getValueAt(row, column);
		return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
	}

	public Double getValueAtAsDouble(int row, String column) {
		return getValueAtAsDouble(row, index(column));
	}

	public void setValueAt(Object value, int row, int column) {
		rows.get(row).set(column, value);
	}

	private static boolean same(Object cell, Object value) {
		return cell != null && (cell.equals(value) || cell.toString().equals(String.valueOf(value)));
	}

	/** a table of the rows whose cell in the column is the value */
	public Table getValuesSuchThat(String column, Object value) {
		Table t = new Table(columns, 0);
		int c = index(column);
		for (List<Object> row : rows)
			if (same(row.get(c), value))
				t.addRow(row);
		return t;
	}

	public Table getValuesSuchThat(String column, String value) {
		return getValuesSuchThat(column, (Object) value);
	}

	public boolean hasValueSuchThat(String columnA, String valueA, String columnB, String valueB) {
		int a = index(columnA), b = index(columnB);
		for (List<Object> row : rows)
			if (same(row.get(a), valueA) && same(row.get(b), valueB))
				return true;
		return false;
	}

	/** the header and the rows, with the out delimiter */
	public void writeToFile(File file) {
		try (PrintWriter out = new PrintWriter(file)) {
			out.println(String.join(outDelimiter, columns));
			for (List<Object> row : rows) {
				List<String> cells = new ArrayList<>();
				for (Object cell : row)
					cells.add(String.valueOf(cell));
				out.println(String.join(outDelimiter, cells));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Appends the cells of the columns to the file, row after row, each number in the format, fieldsPerLine
	 * per line; of an array cell the elements at arrayIndices (all when none are given).
	 */
	public void writeFormattedToFile(Integer fieldsPerLine, String format, ArrayList<Integer> colIds,
			ArrayList<Integer> arrayIndices, File file) throws IOException {
		List<Object> values = new ArrayList<>();
		for (List<Object> row : rows)
			for (int c : colIds) {
				Object cell = row.get(c);
				if (cell instanceof Object[]) {
					Object[] a = (Object[]) cell;
					if (arrayIndices == null || arrayIndices.isEmpty())
						values.addAll(Arrays.asList(a));
					else
						for (int i : arrayIndices)
							values.add(a[i]);
				} else
					values.add(cell);
			}
		try (PrintWriter out = new PrintWriter(new java.io.FileWriter(file, true))) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < values.size(); i++) {
				Object v = values.get(i);
				line.append(String.format(format, v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(String.valueOf(v).trim())));
				if ((i + 1) % fieldsPerLine == 0 || i == values.size() - 1) {
					out.println(line);
					line.setLength(0);
				}
			}
		}
	}

	public String describe() {
		StringBuilder sb = new StringBuilder("Table " + (name == null ? "" : name) + " (" + rows.size() + " rows)\n");
		sb.append(columns).append('\n');
		for (List<Object> row : rows)
			sb.append(row).append('\n');
		return sb.toString();
	}

	@Override
	public String toString() {
		return describe();
	}
}
