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
 * Parses six tables (M O, S, mass, I(S), I(Q), Q) from the block. The Q marker ends the loop, so a
 * block without it reads until end of stream and throws.
 */
class Gpwg implements Serializable {

	private static final Logger logger = Log.getEngineeringProviderLog();
	
	public static final String x = "X";
	public static final String y = "Y";
	public static final String z = "Z";
	
	/**
	 * The five leading spaces keep this from matching other "M O" text. It is tested with
	 * contains, so it may sit anywhere in the line.
	 */
	public static final String mO = "     M O";
	public static final String sS = "                                                                 S";
	public static final String massAxis = "MASS AXIS SYSTEM (S)";
	public static final String iS = "     I(S)";
	public static final String iQ = "     I(Q)";
	public static final String qQ = "                                                                 Q";
	
	
	
	Integer referencePoint;
	Table massTable;
	Table mOTable;
	Table sTable;
	Table iSTable;
	Table iQTable;
	Table qTable;

	
	Gpwg (LineNumberReader f06Reader) throws IOException {
		
		
			
		// document where get table data from
		//The gpwg = 1.18" ripped lines from OP9 file contain the each of each column bottrom table below 
		
		/*
		 * 1.18  TABLE OF CONTENTS
                             ***** ALGORITHM ACCCHK CONSTANT LABELS *****              GENERAL GPWG TABLE
                             *****    7GPWG ****       M O                             IV. TRANSVERSE SHEAR MODEL INFORMATION  
                0               X             Y            Z                            POSITION ORIENTATION     -SQW THICKNESS
                S0      1.379173E+00  1.243090E+00  8.879629E-01                        1  2 3    WIDTH     2  MID-PLANE EQ
                S1      1.000000E+00  0.000000E+00  0.000000E+00                       .07* 1.0 0.6  6.005557E-02 100 100 100
                S2      0.000000E+00  1.000000E+00  0.000000E+00                       .07* 1.0 0.6  6.475198E-02 100 100 100
                                                                                       .07* 1.0 0.6  6.244897E-02 100 100 100
                MASS AXIS SYSTEM (S)     MASS              X-C.G.        Y-C.G.        Z-C.G.       .07* 1.0 0.6  6.028385E-02 100 100 100
                 0.000000E+00         1.226249E-02 -1.050394E-02  1.373417E-02  -3.481963E-02
                 0.000000E+00         1.226249E-02 -2.231424E-03  1.098734E-02  -3.446751E-02               V. GENERAL WARPING DATA
                                                                                        0  X COORD  COEF 1            8  X  COEF 5
                     I(S)                                                              Y COORD  COEF 2            9  Y  COEF 6
                S0    2.640901E+03                                                      Z COORD  COEF 3           10  Z  COEF 7
                S1                -3.056284E-01  1.352988E+03                           VELOCITIES  COEF 4         11  POTENTIAL
                S2                -1.746610E+01 -2.301619E-01  3.288038E+03
                                                                                       -3.3347E-02  3.5047E-02  7.1151E-02  3.9082E-02
                     I(Q)                                                                1.2804E-03 -1.6516E-05 -1.9762E-05
                 7.131121E+03  3.492417E+03  3.780226E+03


                S0                                                                     ONE EXTERNAL LAMINATE SA
                S1                 2.724015E+00  2.129866E+00 -3.906314E-01

It will be stored in Properties[ refPt, bdfPath]
it looks like bgmod always equals 1 which is the default bgmod
will have to parse through op9 file
		 */
	

		List<String> mOColNames = Arrays.asList("M0", "M1", "M2",
				"M3", "M4", "M5");
		// Each table starts empty, so a marker that never appears leaves its table empty rather
		// than null, and the logging below still works.
		mOTable = new Table(mOColNames,0);
		
		List<String> sSColNames = Arrays.asList("S0", "S1", "S2");
		sTable = new Table(sSColNames,0);
		
		List<String> massColNames = Arrays.asList(massAxis, "MASS", "X-C.G.", "Y-C.G.","Z-C.G.");
		massTable = new Table(massColNames,0);	
		
		List<String> iSColNames = Arrays.asList("I(S)0", "I(S)1", "I(S)2" );
		iSTable = new Table(iSColNames, 0);
		
		List<String> iQColNames = Arrays.asList("I(Q)ii");
		iQTable = new Table(iQColNames,0);
		
		List<String> qQColNames = Arrays.asList("Q0", "Q1", "Q2");
		qTable = new Table(qQColNames,0);
		
		
		boolean readblock = true;
			
			// must start with mo first
		
		while(readblock){
			// The record is not trimmed because the markers rely on their leading spaces. S and Q
			// are matched with startsWith on 65 spaces, so only lines with exactly that
			// indentation start those tables.
			String record = f06Reader.readLine();
			
			// M O table before M O as 1.18 TABLE OF CONTENTS (SEE BELOW) causing problems
			// check spacing???
			if(record.contains(mO)){
				// 6 columns of data / 1 columns of labels
				mOTable = TableUtils.TableWithRowStartingWithDelim(f06Reader,"*","\\s+",6,mOTable, 1, 6);
			}
			// same as above for M O table
			if(record.startsWith(sS)){		
				// 3 columns of data / 1 columns of labels
				sTable = TableUtils.TableWithRowStartingWithDelim(f06Reader,"*","\\s+",3,sTable, 1, 3);
			}
			
			if(record.contains(massAxis)){
				// Reads a fixed three records after the header line.
				massTable = TableUtils.TableWithDelimAndNumRecords(f06Reader,"\\s+",3,massTable,0,4);
			}
			
			if(record.contains(iS)){
				// 3 columns of data / 1 columns of labels
				iSTable = TableUtils.TableWithRowStartingWithDelim(f06Reader,"*","\\s+",3,iSTable,1,3);
			}

			if(record.contains(iQ)){
				// 1 columns of data / 1 columns of labels
				iQTable =  TableUtils.TableWithRowStartingWithDelim(f06Reader,"*","\\s+",3,iQTable,1,1);
			}
			
			if(record.startsWith(qQ)){
				// 3 columns of data / 1 columns of labels
				qTable =  TableUtils.TableWithRowStartingWithDelim(f06Reader,"*","\\s+",3,qTable,1,3);

				// Any marker that appears after the Q line is never reached, so Q must come last.
				readblock = false;
			}
		}
		
		logger.info("mO Table: " + mOTable.describe());
		logger.info("s Table: " + sTable.describe());
		logger.info("mass Table: "+ massTable.describe());
		logger.info("iS Table: " + iSTable.describe());
		logger.info("iQ Table: " + iQTable.describe());
		logger.info("q Table: " + qTable.describe());
	}
	
	/**
	 * Row 0, column 1 is the MASS column of massColNames, not X-C.G.; at least one mass row is
	 * needed.
	 */
	public Double getXMassX(){
		return massTable.getValueAtAsDouble(0, 1);
	}

}
