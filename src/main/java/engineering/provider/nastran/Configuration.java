/*
 * Reads one configuration block of an F06 listing: it consumes lines from the given reader, trims
 * each and splits it on whitespace, and takes values at fixed token positions from lines starting
 * with CONFIGURATION, MACH and CHORD. The parsed name, symmetry flags, Mach number, dynamic
 * pressure and reference chord, span and area stay in package fields, and only Mach number and
 * dynamic pressure have getters.
 */
package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.logging.Logger;

public class Configuration implements Serializable{
	
	private final static Logger logger = Log.getEngineeringProviderLog();
	
	/*record format:
	* CONFIGURATION                    1 SYMMETRIC    ANTI-SYMMETRIC
	*            MACH=.11400           Q/EQ/REF=   1.0000
	*            CHORD=   1.000       SPAN=   1.000        SREF=   1.000
	*/

	
	public static final String configuration = "CONFIGURATION";
	public static final String mach = "MACH";
	public static final String chord = "CHORD";

	
	String configName;
	String xySymm;
	String xzSymm;
	Double machNum;
	Double qdp;
	Double refChord;
	Double refSpan;
	Double refArea;
	
	
	/**
	 * The reader must be placed before the block; on return it sits just past the CHORD line.
	 */
	Configuration(LineNumberReader f06Reader)  throws IOException {
		boolean readblock = true;
		
		while(readblock){
			
			String record = f06Reader.readLine().trim();
			String[] splitrecord = record.split("\\s+");
			
			if (record.trim().startsWith(configuration)){
				this.configName = splitrecord[2].trim();
				this.xySymm = splitrecord[5].trim();
				this.xzSymm = splitrecord[8].trim();
				
			}
			
			// Needs at least six tokens, since indices 2 and 5 are parsed as doubles.
			if (record.trim().startsWith(mach)){
				this.machNum = new Double(splitrecord[2].trim());
				this.qdp = new Double(splitrecord[5].trim());
				
			}	
			
			if (record.trim().startsWith(chord)){
				this.refChord = new Double(splitrecord[2].trim());
				this.refSpan = new Double(splitrecord[5].trim());
				this.refArea = new Double(splitrecord[8].trim());
				// The CHORD line alone ends the loop, so lines after it are never read, and fields
				// whose lines did not come earlier stay null.
				readblock = false;
				
			}				
		}
		
		
		
	}
	
	public Double getMachNum() {
		return machNum;
	}
	public Double getQdp() {
		return qdp;
	}
		
}
