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
		// split the entry by line identifier
		String[] splitAesurf = input.trim().split("\\s+");
	
		this.id = new Integer(splitAesurf[2].trim());
		this.name = splitAesurf[3].trim();
		this.sBoxid = new Integer(splitAesurf[4].trim());
		this.eBoxid = new Integer(splitAesurf[5].trim());
		
	}
}
