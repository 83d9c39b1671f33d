package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.Serializable;
import java.util.logging.Logger;

class Aesurf implements Serializable{

	/*
	 	AESURF       10      ECAM    10                        ELEV    
		AESURF       11      ECAM    11                        ELEV    
		AESURF       20    AILERON   35                       AILERON1
		AESURF       21    AILERON   36                       AILERON2
		AESURF       30    AILERON   35                       AILERON1
		AESURF       31    AILERON   36                       AILERON2
		AESURF       40      ECAM   -20                        ELEV    
		AESURF       41      ECAM   -19                        ELEV    
		AESURF   999999      POINT     1                           
	 */
	
	private final static Logger logger = Log.getEngineeringProviderLog();

	
	Integer id;
	Integer sBoxid;
	Integer eBoxid;
	String name;

	Aesurf(String input){
		// the echo's 8-column fields touch when full (e.g. label ELEVATOR), so take them by column
		int c = input.indexOf("AESURF");
	
		// Fields are fixed 8-column slots after the keyword. With AESURF at column 0: id is
		// columns 8-15, label 16-23, start box 24-31, end box 32-39. The input must contain
		// AESURF.
		this.id = new Integer(input.substring(c + 8, c + 16).trim());
		this.name = input.substring(c + 16, c + 24).trim();
		this.sBoxid = new Integer(input.substring(c + 24, c + 32).trim());
		// The line may end before column 40, so the end is clipped to its length, but it must
		// still reach column 32.
		this.eBoxid = new Integer(input.substring(c + 32, Math.min(c + 40, input.length())).trim());
		
	}
}
