package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import sorcer.vfe.util.Table;

/**
 * Holds the max response constraint table; the constructor adds only the first row found.
 */
class MaxResponseConstraints implements Serializable{
	
	private final static Logger logger = Log.getEngineeringProviderLog();
	
	Integer iteri = null;
	Table mxRspConsTable = null;
	String[] tableLastRow;
	String lastValue;
	/*
	 	* Input Parameters
	 	* 1) F06 File
	 	*
	 	*Max response table example
	 	*  DESOPT(D) TABLE
                *  DESOPT DOBJ    :  FUNCTOIONS
                *                                                                              MAX RESPONSE                                                            *
                *                                                                           ...................................                                        *
                *                                                                              EQ           Y1           *
                *                                                                           ...................................                                        *
                *                                    INTERNAL  DCONSTR   INTERNAL RESPONSE   RESPONSE   L/U    INTERNAL  SUBCASE                                     *
                *                                         ID      ID         ID              TYPE    FLAG  REGION ID     ID    INPUT VALUE  OUTPUT VALUE
                *                                     **********************************************************************************************                *
                *                                          1       1002            1REAL SPRING FORCE    -ELWCL1001       1 0.0000000E+00 7.4074071E-02 
                *                                               ::
                *                                               4       1002         199REAL SPRING FORCE    -7 EL20001       2 0.0000000E+00 0.0000000E+00 
                
                Need to figure out what type of response variables are coming out? Too many exceptions to cpatures
	 	*/
	
	
	MaxResponseConstraints(LineNumberReader f06Reader) throws IOException{

		iteri = 0;
		// 1) put in case switch info
		// 2) put in exception catches      		
		List<String> mxRspConsTableColNames = Arrays.asList("INTERNAL ID", "DCONSTR ID", "INTERNAL RESPONSE ID", "RESPONSE TYPE" , "L/U FLAG" , "INTERNAL REGION ID" , "SUBCASE ID" , "INPUT VALUE", "OUTPUT VALUE" );
		mxRspConsTable = new Table(mxRspConsTableColNames, 0);
		// run method to produce table with data
		addTableRow(f06Reader);

	}
	
	/**
	 * Adds one row per call. It skips lines until, after trimming, one contains "**" but does not
	 * start with it. End of stream throws.
	 */
	public void addTableRow(LineNumberReader f06Reader) throws IOException{
		boolean astrNotFound = true;
		while(astrNotFound){
			String record = f06Reader.readLine().trim();
			// the asterisk line under the header is not the row marked with **
			if(record.trim().contains("**") && !record.startsWith("**")){
				iteri = iteri + 1;					
				String[] splitrecord = record.split("\\s+");
				astrNotFound = false;
				// The row is stored as whitespace tokens, not by column. Response types with
				// spaces add tokens, so values shift against the nine column names.
				mxRspConsTable.addRow(splitrecord);
				tableLastRow = splitrecord;
				// Eighth token. For a row like "1 1002 1REAL SPRING FORCE -ELWCL1001 1
				// 0.0000000E+00 7.4074071E-02" it is 0.0000000E+00, the input value, because the
				// response type spans three tokens.
				lastValue = splitrecord[7];
			}
		}
	}
	
	public Table getMxRspConsTable(){
		return mxRspConsTable;
	}
	
}
