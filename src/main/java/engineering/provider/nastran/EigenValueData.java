package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import sorcer.vfe.util.Table;
import sorcer.vfe.util.TableUtils;

/**
 * Reads the roots-found count, then the real eigenvalue table with one row per root.
 */
class EigenValueData implements Serializable {

	Table eigenValueTable = null;
	Integer nroots;
	
	private static final Logger logger = Log.getEngineeringProviderLog();
	
	public static final String REALEIGENVALUES = "R E A L   E I G E N V A L U E S";
	public static final String MODEEXTRACTIONEIGENVALE = "MODE    EXTRACTION      EIGENVALUE            RADIANS             CYCLES            GENERALIZED         GENERALIZED";
	public static final String NOORDER = "    NO.       ORDER                                                                       MASS              STIFFNESS";
	public static final String ACTUALMODESUSED = "(ACTUAL MODES USED IN THE DYNAMIC ANALYSIS)";
	public static final String MODEEXTRACTION = "MODE    EXTRACTION      EIGENVALUE            RADIANS             CYCLES            GENERALIZED         GENERALIZED";
	public static final String NUMBEROFROOTSFOUND = "NUMBER OF ROOTS FOUND ................";
	
	EigenValueData(LineNumberReader f06Reader) throws IOException{
		
		// use if needed pass in get method
		List<String> eigenValueColNames = Arrays.asList("MODE #",
				"EXTRACTION ORDER", "EIGENVALUE", "RADIANS", "CYCLES",
				"GENERALIZED MASS", "GENERALIZED STIFFNESS");
		// create table for eigen values
		eigenValueTable = new Table(eigenValueColNames, 0);
		/*
		 *	Start Eigenvalue Table	
		 *	Ridiculous string legnths
		 *	
		 * 	R E A L   E I G E N V A L U E S
		 * 	MODE    EXTRACTION      EIGENVALUE            RADIANS             CYCLES            GENERALIZED         GENERALIZED
		 * 		NO.       ORDER                                                                       MASS              STIFFNESS
		 * 		1         1      5.603364E+02        2.367427E+01        3.767768E+00        1.000000E+00        5.603364E+02
		 * 		2         2      2.054760E+03        4.533766E+01        7.215007E+00        1.000000E+00        2.054760E+03 
		 *  	
		 */
		
		boolean readblock = true;
		nroots = 0;
		Integer nlinesafternroots = 0;
		boolean nrf = false;
		// read until reach the end of input tables block 
		while(readblock){
			// Counting starts on the line after the count line. If 16 more lines pass without the
			// table, reading stops and the empty table built above is kept. Before the count line
			// there is no limit.
			if(nrf){
				nlinesafternroots = nlinesafternroots + 1;
			}
			String record = f06Reader.readLine().trim();
			logger.info("nlinesafternroots " + nlinesafternroots + " " + record);
			logger.info("mode extraction etc.. found " + record.contains(MODEEXTRACTION));
			//get NRF
			if(record.contains(NUMBEROFROOTSFOUND)){
				String[] splitrecord = record.split("\\s+");
				// Sixth token, e.g. "NUMBER OF ROOTS FOUND ................ 7" gives 7. The table
				// is read with the nroots current when its header appears, so this line must come
				// first.
				nroots = new Integer(splitrecord[5].trim());
				nrf = true;	
				logger.info("Eigen Number of Roots Found = " + nroots);
			} 

			if(record.contains(REALEIGENVALUES)){
				//now have line starting with ACTUALMODESUSED or MODEEXTRACTION 
				logger.info("found record:>" + record + "<");
				String record1 = f06Reader.readLine();
				logger.info("record1" + record1);
				// Two layouts. After ACTUAL MODES USED both header lines still follow. Otherwise
				// the MODE EXTRACTION header was just read and only the NO./ORDER line remains.
				// Any other line leaves the loop running.
				if(record1.contains(ACTUALMODESUSED)){
					readblock = false;
					// skip the two header lines
					f06Reader.readLine();
					f06Reader.readLine();
					eigenValueTable = TableUtils.TableWithDelimAndNumRecords(f06Reader, "\\s+", nroots, eigenValueTable, 0, 6);
				} else if(record1.contains(MODEEXTRACTION)){
					readblock = false;
					// skip the second header line
					f06Reader.readLine();
					logger.info("reading eigenvalue table");
					eigenValueTable = TableUtils.TableWithDelimAndNumRecords(f06Reader, "\\s+", nroots, eigenValueTable, 0, 6);
				}

				
			}
			
			if(nlinesafternroots > 15){
				readblock = false;
			}
			logger.info("readblock = " + readblock);
		}	
		
		logger.info("EigenValue Table: " + eigenValueTable.describe());
	}
	
	public Table getEigenValueTable(){
		return eigenValueTable;
	}
	
	public Integer getNRoots(){
		return nroots;
	}
}
