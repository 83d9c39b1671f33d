package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import sorcer.vfe.util.Table;
import sorcer.vfe.util.TableUtils;

class FlutterData implements Serializable {

	Map<String, Table> modeVelDampData = new HashMap<String, Table>();
	Integer nPoint;
	// configuration parameters
	// vas put in config class.. may need to change
	String configuration;
	String xySymmetry;
	String xzSymmetry;
	Double machNum;
	// rho ratio may need to put elsewhere
	Double rhoRatio;
	String flutMethod;
	
	private final static Logger logger = Log.getEngineeringProviderLog();
	
	public static final String CONFIGURATION = "CONFIGURATION";
	public static final String POINT = "POINT";
	public static final String KFREQ = "KFREQ        ";
	
	/**
	 * Reads one POINT block per CONFIGURATION line, up to the nroots-th. Only the first point sets
	 * the configuration, Mach, density ratio and method fields.
	 */
	FlutterData(LineNumberReader f06Reader, Integer nroots) throws IOException{
		List<String> flutterColNames = Arrays.asList("KFREQ", "1./KFREQ", "VELOCITY",
				"DAMPING", "FREQUENCY", "REAL PART OF EIGENVALUE",
				"IMAGINARY PART OF EIGENVALUE");
		Integer nPoint = 0;	
		boolean readblock = true;
		// read in configuration and config parameter data
		while(readblock){
			String record = f06Reader.readLine().trim();
			
			if(record.startsWith(CONFIGURATION)){
				nPoint = nPoint + 1;
				if(nPoint == 1){
				String[] splitrecord = record.split("\\s+");
				this.configuration = splitrecord[2];
				this.xySymmetry = splitrecord[5];
				this.xzSymmetry = splitrecord[8];
				}
			} 
			if(record.startsWith(POINT)){
				// The map key is the raw, untrimmed text between the first and second '='. Mach
				// number and density ratio are the first tokens after the second and third '='.
				String[] splitrecord = record.split("=");
				String pointID = splitrecord[1];
				if (nPoint == 1){
				//store data about configuration
				this.machNum = new Double(splitrecord[2].trim().split("\\s+")[0]);
				this.rhoRatio = new Double(splitrecord[3].trim().split("\\s+")[0]);
				this.flutMethod = splitrecord[4].trim();
				}
				// skip the aero data header info
				f06Reader.readLine();
				f06Reader.readLine();
				String record2 = f06Reader.readLine().trim();
				// Two lines are skipped and the third must start with KFREQ followed by eight
				// spaces. Otherwise no table is stored, but the point still counts.
				if (record2.startsWith(KFREQ)){
					//read in data table then store in hash map using point id as key
					Table flutterTable = new Table(flutterColNames, 0);
					flutterTable = TableUtils.TableWithDelimAndEndRecord(f06Reader,"\\s+","PAGE",flutterTable,0,6);				
					logger.info(flutterTable.describe());
					logger.info("loading pointID into modeVelDampData " + pointID);
					modeVelDampData.put(pointID, flutterTable);
				}
				// evaluate number of roots
				if(nPoint.toString().equals(nroots.toString())){
					readblock = false;
				}
				
			}
		}	
	}

	public Map<String, Table> getModeVelDampData(){
		return modeVelDampData;
	}
}
