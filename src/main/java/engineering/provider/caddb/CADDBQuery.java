/*
 * Collects the pieces of one database query as plain state and hands them back as the fixed-width
 * strings and typed arrays the query library reads. Conditions live in five parallel lists, one
 * entry per recond or resetc call, so index i across them is one condition. The typed getters then
 * regroup the condition values by type, in the order the conditions were added. setMatrix and
 * setPlot switch the query into matrix or plot mode, and setSort adds a pre-sort. The caller
 * stores the result back with setQueryResultTable, and no method removes a condition once it is
 * added.
 */
package engineering.provider.caddb;

import engineering.core.EngineeringConstants;
import engineering.plotting.PlotQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import sorcer.vfe.util.Table;

/**
 * A query on one entity (relation or matrix) of the ASTROS database: projection, conditions, sort,
 * matrix output and plot request; the result comes back in the query's table. The fixed-width packings
 * (names 8 characters, operators/booleans/types 4, string values 8) are what the CADDB library reads.
 */
public class CADDBQuery implements Serializable {

	static final long serialVersionUID = 1L;

	private String entityName;
	/**
	 * Stays RELATION unless setMatrix is called; nothing sets it back.
	 */
	private String entityType = "RELATION";
	private String queryName;
	private List<String> projection;
	/**
	 * Only describe reads this.
	 */
	private List<String> projectionType;
	private Table queryResultTable;
	/**
	 * Held for callers; no method of this class reads it.
	 */
	private String rowIdentifiersAttrName;

	/**
	 * Only resetc appends, and it appends to all five lists together, so they always have equal
	 * length and index i is one condition.
	 */
	private List<String> condAttr = new ArrayList<String>();
	private List<String> condOper = new ArrayList<String>();
	private List<String> condBool = new ArrayList<String>();
	/**
	 * Holds an Integer, Double or Boolean for String values typed INT/KINT, RDP/RSP or BOL; any
	 * other value is kept as passed.
	 */
	private List<Object> condValue = new ArrayList<Object>();
	private List<String> condType = new ArrayList<String>();

	private String sortName;
	private List<String> sortTypes;
	private List<String> sortAttrs;

	/**
	 * Null or zero until setMatrix sets them.
	 */
	private int[] rowsIDs, columnIDs;
	private String headerFormat, colHeaderFormat, colFormat, matOutFileName;
	private int matrixIprint, starAtFirstNonZeroRow, addDummyRecord;

	/**
	 * Package-private; only setPlot sets it, and nothing resets it.
	 */
	boolean isPlot = false;
	private PlotQuery plotQuery;
	private String[] plotAttributes;
	private CADDBConstants.PlotOnGeometry plotOnGeometry;
	private EngineeringConstants.PlotDataFormat plotDataFormat;

	public CADDBQuery(String entityName, List<String> projection, String queryName) {
		this.entityName = entityName;
		this.projection = projection;
		this.queryName = queryName;
	}

	/** makes this a query of matrix entityName: the selected rows/columns (1-based, null = all) go to matOutFileName in the scratch folder */
	public void setMatrix(int[] rowsIDs, int[] columnIDs, String matOutFileName, String headerFormat, String colHeaderFormat,
			String colFormat, int matrixIprint, int starAtFirstNonZeroRow, int addDummyRecord) {
		// The switch to MATRIX is one-way, and every matrix setting is overwritten on each call.
		this.entityType = "MATRIX";
		this.rowsIDs = rowsIDs;
		this.columnIDs = columnIDs;
		this.matOutFileName = matOutFileName;
		this.headerFormat = headerFormat;
		this.colHeaderFormat = colHeaderFormat;
		this.colFormat = colFormat;
		this.matrixIprint = matrixIprint;
		this.starAtFirstNonZeroRow = starAtFirstNonZeroRow;
		this.addDummyRecord = addDummyRecord;
	}

	/** asks for plots of the result: one attribute per entry of the PlotQuery's lists */
	public void setPlot(PlotQuery plotQuery, String[] plotAttributes, CADDBConstants.PlotOnGeometry plotOnGeometry,
			EngineeringConstants.PlotDataFormat plotDataFormat) {
		this.isPlot = true;
		this.plotQuery = plotQuery;
		this.plotAttributes = plotAttributes;
		this.plotOnGeometry = plotOnGeometry;
		this.plotDataFormat = plotDataFormat;
	}

	/**
	 * Returns the queries whose entity name equals entityName, in input order; the array is empty
	 * when none match.
	 */
	public static CADDBQuery[] getCADDBQforEntity(CADDBQuery[] queries, String entityName) {
		List<CADDBQuery> found = new ArrayList<CADDBQuery>();
		for (CADDBQuery q : queries) {
			if (q.getEntityName().equals(entityName)) {
				found.add(q);
			}
		}
		return found.toArray(new CADDBQuery[found.size()]);
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getQueryName() {
		return queryName;
	}

	public List<String> getProjection() {
		return projection;
	}

	/**
	 * Example: the projection [GRID, X] packs to "GRID    X       ", each name padded to 8.
	 */
	public String getProjectionAsSingleString() {
		return pack(projection, 8);
	}

	public void setProjectionType(List<String> projectionType) {
		this.projectionType = projectionType;
	}

	public Table getQueryResultTable() {
		return queryResultTable;
	}

	public void setQueryResultTable(Table queryResultTable) {
		this.queryResultTable = queryResultTable;
	}

	public String getRowIdentifiersAttrName() {
		return rowIdentifiersAttrName;
	}

	public void setRowIdentifiersAttrName(String rowIdentifiersAttrName) {
		this.rowIdentifiersAttrName = rowIdentifiersAttrName;
	}

	/** adds a condition; a String value is read as valType says (INT, RSP/RDP, BOL), other values are kept as given */
	public void recond(String attr, String relOper, Object value, String valType) {
		// Four blanks stand for the missing boolean operator and fill its 4-wide slot in
		// getRecBool.
		resetc("    ", attr, relOper, value, valType);
	}

	/** adds a condition joined to the previous ones by boolOper (AND or OR) */
	public void resetc(String boolOper, String attr, String relOper, Object value, String valType) {
		// Only the trimmed type is compared; the untrimmed valType is what gets stored and packed.
		String t = valType.trim();
		// Parsing happens before any list is appended. A bad number, for example "1.5" typed INT,
		// throws NumberFormatException and leaves the lists aligned.
		if (value instanceof String) {
			String s = ((String) value).trim();
			// Example: valType " INT" with value " 42" gives Integer 42; KINT is parsed the same
			// way.
			if (t.equals("INT") || t.equals("KINT")) {
				value = Integer.valueOf(s);
			} else if (t.equals("RDP") || t.equals("RSP")) {
				value = Double.valueOf(s);
			} else if (t.equals("BOL")) {
				// Boolean.valueOf gives true only for "true" in any letter case; anything else
				// becomes false.
				value = Boolean.valueOf(s);
			}
		}
		condBool.add(boolOper);
		condAttr.add(attr);
		condOper.add(relOper);
		condValue.add(value);
		condType.add(valType);
	}

	/** every value given in a condition on attr, in order; empty when none */
	public List getCondAttrValue(String attr) {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < condAttr.size(); i++) {
			if (condAttr.get(i).equals(attr)) {
				values.add(condValue.get(i));
			}
		}
		return values;
	}

	public boolean containsCondAttrValue(String attr) {
		return getCondAttrValue(attr).size() > 0;
	}

	public boolean isCondAttrValueTrue(String attr) {
		// Only the first value given for attr counts, and only a Boolean TRUE passes, so a String
		// value passes only if it was typed BOL. The && keeps get(0) off an empty list.
		return containsCondAttrValue(attr) && Boolean.TRUE.equals(getCondAttrValue(attr).get(0));
	}

	public String getRecAttNames() {
		// Returns null rather than an empty string when there are no conditions, unlike the other
		// packers.
		return condAttr.isEmpty() ? null : pack(condAttr, 8);
	}

	public String getRecRelOperators() {
		return pack(condOper, 4);
	}

	public String getRecBool() {
		return pack(condBool, 4);
	}

	public String getRecValTypes() {
		return pack(condType, 4);
	}

	/**
	 * Only STR and KSTR conditions contribute, in condition order, each packed to 8 characters.
	 */
	public String getCondstringValues() {
		List<String> s = new ArrayList<String>();
		for (int i = 0; i < condType.size(); i++) {
			if (condType.get(i).trim().matches("K?STR")) {
				s.add(String.valueOf(condValue.get(i)));
			}
		}
		return pack(s, 8);
	}

	public int[] getCondintValues() {
		// valuesOfType matches the whole trimmed type, so "K?INT" takes INT and KINT but not
		// longer types.
		List<Object> v = valuesOfType("K?INT");
		int[] a = new int[v.size()];
		for (int i = 0; i < a.length; i++) {
			// A value that is neither a Number nor a String makes this cast fail.
			a[i] = ((Number) v.get(i)).intValue();
		}
		return a;
	}

	public float[] getCondrealValues() {
		// Takes only RSP values; RDP values go to getConddobuleValues. Doubles parsed from strings
		// are narrowed to float here.
		List<Object> v = valuesOfType("RSP");
		float[] a = new float[v.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = ((Number) v.get(i)).floatValue();
		}
		return a;
	}

	public double[] getConddobuleValues() {
		List<Object> v = valuesOfType("RDP");
		double[] a = new double[v.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = ((Number) v.get(i)).doubleValue();
		}
		return a;
	}

	/**
	 * type is a regular expression matched against the whole trimmed stored type.
	 */
	private List<Object> valuesOfType(String type) {
		List<Object> v = new ArrayList<Object>();
		for (int i = 0; i < condType.size(); i++) {
			if (condType.get(i).trim().matches(type)) {
				v.add(condValue.get(i));
			}
		}
		return v;
	}

	/** each entry blank-padded (or cut) to width, concatenated */
	private static String pack(List<String> items, int width) {
		StringBuilder sb = new StringBuilder();
		for (String s : items) {
			// Example with width 4: "EQ" becomes "EQ  " and "ABCDE" is cut to "ABCD". The
			// precision cuts, and the minus flag pads on the right.
			sb.append(String.format("%-" + width + "." + width + "s", s));
		}
		return sb.toString();
	}

	/** sort before the query: sortTypes ASC or DES per attribute */
	public void setSort(String sortName, List<String> sortTypes, List<String> sortAttrs) {
		// The lists are kept as given; the two single-string getters pack them at widths 8 and 4.
		this.sortName = sortName;
		this.sortTypes = sortTypes;
		this.sortAttrs = sortAttrs;
	}

	public String getSortName() {
		return sortName;
	}

	public List<String> getSortAttrList() {
		return sortAttrs;
	}

	public String getSortAttrListAsSingleString() {
		return pack(sortAttrs, 8);
	}

	public String getSortTypeAsSingleString() {
		return pack(sortTypes, 4);
	}

	public int[] getRowsIDs() {
		return rowsIDs;
	}

	public int[] getColumnIDs() {
		return columnIDs;
	}

	public String getHeaderFormat() {
		return headerFormat;
	}

	public String getColHeaderFormat() {
		return colHeaderFormat;
	}

	public String getColFormat() {
		return colFormat;
	}

	public String getMatOutFileName() {
		return matOutFileName;
	}

	public int getMatrixIprint() {
		return matrixIprint;
	}

	public int getStarAtFirstNonZeroRow() {
		return starAtFirstNonZeroRow;
	}

	public int getAddDummyRecord() {
		return addDummyRecord;
	}

	public boolean isPlot() {
		return isPlot;
	}

	public PlotQuery getPlotQuery() {
		return plotQuery;
	}

	public String[] getPlotAttributes() {
		return plotAttributes;
	}

	public CADDBConstants.PlotOnGeometry getPlotOnGeometry() {
		return plotOnGeometry;
	}

	public EngineeringConstants.PlotDataFormat getPlotDataFormat() {
		return plotDataFormat;
	}

	/**
	 * The result part reads "null" until a result table is set, and the three condition lists are
	 * printed back to back.
	 */
	public String describe() {
		return "CADDBQuery " + queryName + ": " + entityType + " " + entityName + ", projection " + projection
				+ (projectionType == null ? "" : " " + projectionType) + ", conditions " + condAttr + condOper + condValue
				+ (sortName == null ? "" : ", sort " + sortName + " " + sortTypes + sortAttrs)
				+ ", result " + (queryResultTable == null ? null : queryResultTable.getRowCount() + " rows");
	}
}
