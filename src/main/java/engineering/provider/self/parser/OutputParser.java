/*
 * Turns an output file into a sorcer Table by delegating parsing to Clojure functions in
 * ParserUtils. The static parseSelfOutput overloads build an instance whose constructor checks the
 * files are readable and loads the Clojure namespace, so getTableData and getColumnLabels can then
 * invoke its vars. Column labels come from the given label file or, with the DEFAULT marker, from
 * a no-argument call.
 */
package engineering.provider.self.parser;

import clojure.lang.RT;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import sorcer.vfe.util.Table;
import sorcer.vfe.util.TableUtils;

public class OutputParser {
	
	private static final String DEFAULT = "default";
	private final String PARSER = "engineering.provider.self.parser.ParserUtils";
	private String outputFile;
	private String columnLabelFile = DEFAULT;
	
	private OutputParser() {
		// Disabled default constructor
	}
	
	OutputParser(String outputFile) throws FileNotFoundException{
		this(outputFile, DEFAULT);
	}
	
	OutputParser(String outputFile, String columnLabelFile) throws FileNotFoundException {
		this.columnLabelFile = columnLabelFile;
		this.outputFile = outputFile;

		checkInputArgsForErrors();
		loadClojureResources();
	}
	
	private void checkInputArgsForErrors() throws FileNotFoundException {
		// Reference comparison: only the DEFAULT constant itself skips the label-file check.
		if(columnLabelFile != DEFAULT)
			FileUtils.checkExistsAndReadable(columnLabelFile);
		FileUtils.checkExistsAndReadable(outputFile);

	}
	
	private void loadClojureResources() {
		try {
			// RT.load takes a resource path, so the dotted name becomes
			// engineering/provider/self/parser/ParserUtils.
			RT.load(PARSER.replace('.', '/'));
		} catch (Exception e) {
			throw new IllegalStateException("Could not load Clojure resource: " + PARSER, e);
		}
	}
	
	public static Table parseSelfOutput(File outputFile) throws FileNotFoundException {
		return parseSelfOutput(outputFile.getAbsolutePath());
	}
	
	public static Table parseSelfOutput(String outputFile) throws FileNotFoundException {
		return parseSelfOutput(outputFile, DEFAULT);
	}
	
	public static Table parseSelfOutput(String outputFile, String columnLabelFile) throws FileNotFoundException {
		OutputParser parser = new OutputParser(outputFile, columnLabelFile);
		return TableUtils.buildSorcerTable(parser.getTableData(), parser.getColumnLabels());
		
	}
	
	public Double[][] getTableData() {
		return (Double[][]) RT.var(PARSER, "get-table-data").invoke(outputFile);
	}
	
	public List<?> getColumnLabels() {
		// Same reference test as the constructor check; the marker selects the zero-argument
		// Clojure call.
		if(columnLabelFile == DEFAULT)
			return (List<?>) RT.var(PARSER, "get-column-labels").invoke();
		return (List<?>) RT.var(PARSER, "get-column-labels").invoke(columnLabelFile);	
	}
}
