package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.Serializable;
import java.util.logging.Logger;

class Aestat implements Serializable{
	
	private final static Logger logger = Log.getEngineeringProviderLog();
	
	/*Ripped lines from OP4 file summarizing Aestat information
	 	AESTAT        2001                          ECAM                                                     
	      AESTAT        2002                        AILERON                                                            
	      AESTAT        3001                          ELEV                                                     
	      AESTAT        3002                      AILERON1                                                     
	      AESTAT        3003                      AILERON2
      */
	
	Integer id;
	String name;

	Aestat(String input){
		// split the entry by line identifier
		String[] splitAestat = input.trim().split("\\s+");
	
		// The id is the third whitespace token and the name the fourth, so one token must come
		// before the AESTAT keyword. Fewer than four tokens, or a non-numeric id, throws.
		this.id = new Integer(splitAestat[2].trim());
		this.name = splitAestat[3].trim();
	}

	
}
