/*
 * Holds the settings for one or more plot requests as lists, one element per request in each list.
 * The large constructor stores caller lists as given. The two single-request constructors wrap
 * each value in a one-element array and pass it to operator.list, then delegate to the large
 * constructor. Getters and setters hand the lists over by reference, and describe prints every
 * field for logging. The PNG URL list is never filled by a constructor; it is read back through
 * either getPngPlotURls or getPlotURLs.
 */
package engineering.plotting;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import sorcer.co.operator;

/**
 * Purpose: List[] attributes instead of String attributes in this class since
 *   -- PlotManager is composed of X and Y axes
 *   -- plottingRequest is composed of plotManager[s]
 *   Hence each plotManager will have an element in the corresponding list
 * 
 */

public class PlotQuery implements Serializable,  EngineeringConstants, EngineeringDataFormats {

	private static Logger logger = Logger.getLogger(PlotQuery.class.getName());
	
	/**
	 * The lists are meant to line up, so index i in each list describes the same request. Nothing
	 * here checks that their sizes match.
	 */
	List<String> mainDataFileNames = new ArrayList<String>(); // unique;
	List<String> caseNames = new ArrayList<String>(); // unique
	List<String> caseTitles = new ArrayList<String>(); // unique
	List<String> attributeNames = new ArrayList<String>(); // can be repeated
	List<String> attributeUnits = new ArrayList<String>();
	List<PlotType> plotType = new ArrayList<PlotType>(); // can be repeated
	List<PlotShape> plotShape = new ArrayList<PlotShape>(); // can be repeated
	List<String> scaleFactor = new ArrayList<String>(); // can be repeated
	List<PlotEntityType> plotEntityType = new ArrayList<PlotEntityType>(); // can be repeated
	List<PlotDataType> plotDataType = new ArrayList<PlotDataType>(); // can be repeated
	List<PlotDataFormat> plotDataFormat = new ArrayList<PlotDataFormat>(); // can be repeated
	List<String> colNumberOfAttribute = new ArrayList<String>(); // can be repeated // equal to the number of ncolumns in output data file
	List<String> rowNumberOfAttribute = new ArrayList<String>(); // can be repeated // equal to the number of nrows in output data file
	List<String> plotView = new ArrayList<String>(); // can be repeated
	
	/**
	 * Unlike the other lists, this one starts as null. getNativeCommandsFile returns null unless a
	 * constructor or setNativeCommandsFile supplies a list.
	 */
	List<URL> nativeCommandsFile = null; // can be repeated
	/**
	 * Starts empty and is left untouched by every constructor, so it holds results only after
	 * setPngPlotURls runs or a caller adds to the returned list.
	 */
	List<URL> pngPlotURLs = new ArrayList<URL>(); // used to store computed PlotView
	
	/**
	 * Set only through setQueryName, so it stays null after any constructor.
	 */
	String queryName;
	
	
	/**
	 * Ignores both arguments. Every list keeps its field default, nativeCommandsFile stays null
	 * and queryName stays unset.
	 */
	public PlotQuery (String entityname, String entityType) {				
	}
	
	/* Lists support repeated plot requests
	 * 
	 */
	public PlotQuery(List<String> mainDataFileNames,
					List<String> caseNames, 
					List<String> caseTitles, 
					List<String> attributeNames,
					List<String> attributeUnits, 
					List<PlotType> plotType, 
					List<PlotShape> plotShape, 
					List<String> scaleFactor,
					List<PlotEntityType> plotEntityType,
					List<PlotDataType> plotDataType, 
					List<PlotDataFormat> plotDataFormat,
					List<String> colNumberOfAttribute, 
					List<String> rowNumberOfAttribute, 
					List<String> plotView, 
					List<URL> nativeCommandsFile){
		
			// Stores each argument by reference without copying it, so later changes the caller
			// makes to these lists show up in this query. A null argument replaces the empty
			// default with null.
			this.mainDataFileNames = mainDataFileNames;
			this.caseNames = caseNames;
			this.caseTitles = caseTitles;
			this.attributeNames = attributeNames;
			this.attributeUnits = attributeUnits;
			this.plotType = plotType;
			this.plotShape = plotShape;
			this.scaleFactor = scaleFactor;
			this.plotEntityType = plotEntityType;
			this.plotDataType = plotDataType;
			this.plotDataFormat = plotDataFormat;
			this.colNumberOfAttribute = colNumberOfAttribute;
			this.rowNumberOfAttribute = rowNumberOfAttribute;
			this.plotView = plotView;
			this.nativeCommandsFile = nativeCommandsFile;
	} 
	
	public PlotQuery(String mainFileName,
			String caseName, 
			String caseTitle, 
			String attributeName,
			String attributeUnits, 
			PlotType plotType, 
			PlotShape plotShape, 
			String scaleFactor,
			PlotEntityType plotEntityType,
			PlotDataType plotDataType, 
			PlotDataFormat plotDataFormat,
			String colNumberOfAttribute, 
			String rowNumberOfAttribute, 
			String plotView, 
			URL nativeCommandsFile){		
	
		// Builds a one-request query: mainFileName goes to index 0 of mainDataFileNames, caseName
		// to index 0 of caseNames, and so on, in the same parameter order as the list constructor.
		this(operator.list(new String[]{mainFileName}), 
			 operator.list(new String[]{caseName}), 
			 operator.list(new String[]{caseTitle}),
			 operator.list(new String[]{attributeName}), 
			 operator.list(new String[]{attributeUnits}),
			 operator.list(new PlotType[]{plotType}), 
			 operator.list(new PlotShape[]{plotShape}), 
			 operator.list(new String[]{scaleFactor}),
			 operator.list(new PlotEntityType[]{plotEntityType}), 
			 operator.list(new PlotDataType[]{plotDataType}), 
			 operator.list(new PlotDataFormat[]{plotDataFormat}), 
			 operator.list(new String[]{colNumberOfAttribute}),
			 operator.list(new String[]{rowNumberOfAttribute}), 
			 operator.list(new String[]{plotView}), 
		     operator.list(new URL[]{nativeCommandsFile}));		
	}
	public PlotQuery(String mainFileName,
			String caseName, 
			String caseTitle, 
			String attributeName,
			String attributeUnits, 
			PlotType plotType, 
			PlotShape plotShape, 
			String scaleFactor,
			PlotEntityType plotEntityType,
			PlotDataType plotDataType, 
			String colNumberOfAttribute, 
			String rowNumberOfAttribute, 
			String plotView){		
	
		// Passes null for plotDataFormat and for nativeCommandsFile. After this constructor,
		// getPlotDataFormat and getNativeCommandsFile return null, not an empty list, so callers
		// must check before iterating.
		this(operator.list(new String[]{mainFileName}), 
			 operator.list(new String[]{caseName}), 
			 operator.list(new String[]{caseTitle}),
			 operator.list(new String[]{attributeName}), 
			 operator.list(new String[]{attributeUnits}),
			 operator.list(new PlotType[]{plotType}), 
			 operator.list(new PlotShape[]{plotShape}), 
			 operator.list(new String[]{scaleFactor}),
			 operator.list(new PlotEntityType[]{plotEntityType}), 
			 operator.list(new PlotDataType[]{plotDataType}), 
			 null, 
			 operator.list(new String[]{colNumberOfAttribute}),
			 operator.list(new String[]{rowNumberOfAttribute}), 
			 operator.list(new String[]{plotView}), 
		     null);		
	}

	/**
	 * Like every getter here, returns the stored list itself, so changes made through it change
	 * this query.
	 */
	public List<String> getAttributeUnits() {
		return attributeUnits;
	}

	public void setAttributeUnits(List<String> attributeUnits) {
		this.attributeUnits = attributeUnits;
	}

	public String getQueryName() {
		return queryName;
	}

	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}

	/**
	 * The name is singular but the whole list of main data file names comes back, one entry per
	 * request.
	 */
	public List<String> getMainDataFileName() {
		return mainDataFileNames;
	}

	/**
	 * Replaces the whole list rather than adding an entry, so the other lists may no longer line
	 * up with it.
	 */
	public void setMainDataFileName(List<String> mainDataFileNames) {
		this.mainDataFileNames = mainDataFileNames;
	}

	public List<String> getCaseNames() {
		return caseNames;
	}

	public void setCaseNames(List<String> caseNames) {
		this.caseNames = caseNames;
	}

	public List<String> getCaseTitles() {
		return caseTitles;
	}

	public void setCaseTitles(List<String> caseTitles) {
		this.caseTitles = caseTitles;
	}

	public List<String> getAttributeNames() {
		return attributeNames;
	}

	public void setAttributeNames(List<String> attributeNames) {
		this.attributeNames = attributeNames;
	}
	
	public List<PlotType> getPlotType() {
		return plotType;
	}

	public void setPlotType(List<PlotType> plotType) {
		this.plotType = plotType;
	}

	public List<PlotShape> getPlotShape() {
		return plotShape;
	}

	public void setPlotShape(List<PlotShape> plotShape) {
		this.plotShape = plotShape;
	}

	public List<String> getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(List<String> scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public List<PlotEntityType> getPlotEntityType() {
		return plotEntityType;
	}

	public void setPlotEntityType(List<PlotEntityType> plotEntityType) {
		this.plotEntityType = plotEntityType;
	}

	public List<PlotDataType> getPlotDataType() {
		return plotDataType;
	}

	public void setPlotDataType(List<PlotDataType> plotDataType) {
		this.plotDataType = plotDataType;
	}

	public List<PlotDataFormat> getPlotDataFormat() {
		return plotDataFormat;
	}

	public void setPlotDataFormat(List<PlotDataFormat> plotDataFormat) {
		this.plotDataFormat = plotDataFormat;
	}

	public List<String> getColNumberOfAttribute() {
		return colNumberOfAttribute;
	}

	public void setColNumberOfAttribute(List<String> colNumberOfAttribute) {
		this.colNumberOfAttribute = colNumberOfAttribute;
	}

	public List<String> getRowNumberOfAttribute() {
		return rowNumberOfAttribute;
	}

	public void setRowNumberOfAttribute(List<String> rowNumberOfAttribute) {
		this.rowNumberOfAttribute = rowNumberOfAttribute;
	}

	public List<String> getPlotView() {
		return plotView;
	}

	public void setPlotView(List<String> plotView) {
		this.plotView = plotView;
	}

	public List<URL> getNativeCommandsFile() {
		return nativeCommandsFile;
	}

	public void setNativeCommandsFile(List<URL> nativeCommandsFile) {
		this.nativeCommandsFile = nativeCommandsFile;
	}

	/**
	 * Returns the same list object as getPlotURLs.
	 */
	public List<URL> getPngPlotURls() {
		return pngPlotURLs;
	}

	/**
	 * Replaces the stored URL list by reference. Any list handed out earlier by getPngPlotURls or
	 * getPlotURLs no longer reflects this query.
	 */
	public void setPngPlotURls(List<URL> pngPlotURls) {
		this.pngPlotURLs = pngPlotURls;
	}

	/**
	 * Prints one field per line, each line followed by a three-space indent, relying on each
	 * list's own toString. Null fields such as plotDataFormat after the thirteen-argument
	 * constructor print as "null". The string settings come first and the enum lists after, which
	 * is not the order the fields are declared in.
	 */
	public String describe (){
		
		StringBuffer sb = new StringBuffer ();
		
		sb.append("mainDataFileNames: "+mainDataFileNames+"\n   ");
		sb.append("caseNames: "+caseNames+"\n   ");
		sb.append("caseTitles: "+caseTitles+"\n   ");
		sb.append("attributeNames: "+attributeNames+"\n   ");
		sb.append("attributeUnits: "+attributeUnits+"\n   ");
		sb.append("scaleFactor: "+scaleFactor+"\n   ");
		sb.append("colNumberOfAttribute: "+colNumberOfAttribute+"\n   ");
		sb.append("rowNumberOfAttribute: "+rowNumberOfAttribute+"\n   ");		
		sb.append("plotType: "+plotType+"\n   ");
		sb.append("plotShape: "+plotShape+"\n   ");
		sb.append("plotEntityType: "+plotEntityType+"\n   ");
		sb.append("plotDataFormat: "+plotDataFormat+"\n   ");
		sb.append("plotDataType: "+plotDataType+"\n   ");
		sb.append("plotView: "+plotView+"\n   ");
		sb.append("nativeCommandsFile: "+nativeCommandsFile+"\n   ");
		sb.append("pngPlotURls: "+pngPlotURLs+"\n   ");
		return sb.toString();
	}

	/**
	 * Same result as getPngPlotURls: the stored list itself, which may be empty if no URLs were
	 * ever recorded.
	 */
	public List<URL> getPlotURLs(){
		return pngPlotURLs;
	}	
	
}
