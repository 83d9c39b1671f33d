package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Collects case control entries up to BEGIN BULK. Each map is keyed by the subcase id in force
 * when the line was read, and entries before any SUBCASE go under 0.
 */
class CaseControl implements Serializable {

	private final static Logger logger = Log.getEngineeringProviderLog();

	public static final String SUBCASE = "SUBCASE";
	public static final String LABEL = "LABEL";
	public static final String AESYMXZ = "AESYMXZ";
	public static final String SPC = "SPC";
	public static final String TRIM = "TRIM";
	public static final String SUPORT1 = "SUPORT1";
	public static final String MPC = "MPC";
	public static final String BEGINBULK = "BEGIN BULK";
	
	public Integer nSubCases = 0;
	public Map<Integer, String> aesymx = new HashMap<Integer, String>();
	public Map<Integer, String> spc = new HashMap<Integer, String>();
	public Map<Integer, String> mpc = new HashMap<Integer, String>();
	public Map<Integer, String> trim = new HashMap<Integer, String>();
	public Map<Integer, String> suport1 = new HashMap<Integer, String>();
	public Map<Integer, String> label = new HashMap<Integer, String>();
	
	CaseControl(LineNumberReader f06Reader) throws IOException {
		// input block format CASE CONTROL->BEGIN BULK
		// eventually need to count the number of SUBCASEs in the F06 file and
		// store them in array
		Integer currentSCid = 0;
		boolean readblock = true;

		while (readblock) {
			// The block must end with a BEGIN BULK line; at end of stream readLine returns null
			// and this throws.
			String record = f06Reader.readLine().trim();
			// get the number of sub-cases and subcase id
			if (record.trim().contains(SUBCASE)) {
				nSubCases = nSubCases + 1;
				String[] splitrecord = record.trim().split("\\s+");
				// The id is the third token, e.g. "SUBCASE = 3" gives 3.
				currentSCid = new Integer(splitrecord[2]);
			}
			//get the AESYMXZ SUPORT information
			if (record.trim().contains(AESYMXZ)){
				// These checks are independent substring tests, so one line can fill several maps.
				// The value is the text after the first '=', or the whole line if there is none. A
				// later line for the same subcase replaces an earlier one.
				String[] splitrecord = record.trim().split("=", 2);
				aesymx.put(currentSCid, splitrecord[splitrecord.length - 1].trim());
			}
			// get the SPC information
			if (record.trim().contains(SPC)){
				String[] splitrecord = record.trim().split("=", 2);
				spc.put(currentSCid, splitrecord[splitrecord.length - 1].trim());
			}
			// get the LABEL information
			if (record.trim().contains(LABEL)){
				String[] splitrecord = record.trim().split("=", 2);
				label.put(currentSCid, splitrecord[splitrecord.length - 1].trim());
			}
			// get the TRIM information
			if (record.trim().contains(TRIM)){
				String[] splitrecord = record.trim().split("=", 2);
				trim.put(currentSCid, splitrecord[splitrecord.length - 1].trim());
			}
			// get the SUPORT1 information
			if (record.trim().contains(SUPORT1)){
				String[] splitrecord = record.trim().split("=", 2);
				suport1.put(currentSCid, splitrecord[splitrecord.length - 1].trim());
			}
			// get the MPC information
			if (record.trim().contains(MPC)){
				String[] splitrecord = record.trim().split("=", 2);
				mpc.put(currentSCid, splitrecord[splitrecord.length - 1].trim());
			}			
			// end of case control information
			if (record.trim().contains(BEGINBULK)) {
				readblock = false;
			}

		}
	}
	
	public Map getTRIM(){
		return trim;
	}
	
	public Map getLABEL(){
		return label;
	}
	
	public Map getAESYMXZ(){
		return aesymx;
	}
	
	public Map getSPC(){
		return spc;
	}
	
	public Map getSUPORT1(){
		return suport1;
	}
	
	public Map getMPC(){
		return mpc;
	}
}
