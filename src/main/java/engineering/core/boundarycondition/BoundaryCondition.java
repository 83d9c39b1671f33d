package engineering.core.boundarycondition;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.core.context.node.ContextNode;

/**
 *<p>
 * This class is a collection of Boundary Conditions.  It provides
 * an interface to the applications that are associated with this
 * Boundary Condition.
 *<p>
 *<p>
 * This models the abstract functionalities associated with all the different types of Boundary Conditions. The information contained in this
 * class are the Boundary Condition Name, Boundary Condition ID and Various Boundary Condition Types.
 * The Object of this class is created from Boundary Condition Service Context stream and this object is used to generate
 * Boundary Condition Commands to specific applications.
 * 
 *<p>
 */
public class BoundaryCondition implements Serializable {
	
	private static Logger logger = Logger.getLogger(BoundaryCondition.class.getName());

	/**
	 * Name of the Boundary Condition
	 */
	private String bcName;
	
	/**
	 *  Boundary Condition Id
	 */
	private String bcId;
	
	/**
	 * ContextNode from the Service Context for the Boundary Condition
	 */
	private ContextNode bcContext;
	
	/**
	 * Array that contains the different component Boundary Conditions
	 */
	private BCType [] bCTypes = new BCType [0]; 

	/**
	 * Essential Boundary Conditions in the BoundaryCondition
	 */
	private BCType [] essentialBCTypes;

	/**
	 * Natural Boundary Conditions in the BoundaryCondition
	 */
	private BCType [] naturalBCTypes;
	
	
	/**
	 *  Constructor for the BoundaryCondition
	 */
	
	public BoundaryCondition (){
		
		
	}	
	/**
	 * Constructor to create a new BoundaryCondition with the given name 
	 * @param bcName
	 */
	public BoundaryCondition (String bcName){
			
		this.bcName = bcName;	
				
	}
	
	/**
	 * Constructor to create a new BoundaryCondition and initialize its Component Boundary Conditions.  
	 * @param bcContext
	 */
	
	public BoundaryCondition (ContextNode bcContext){
				
		// Reading the records can set bcName and bcId from a BCNAME record, so this constructor's
		// name comes from the context stream. bCTypes is never null, because genBCTypes always
		// returns an array, empty when nothing parses.
		this.bcContext = bcContext;	
		bCTypes = genBCTypes ();
	
		// boundary condition id must 
		// also be there in the bc context
		
	}
	
	
	/**
	 * This constructor is called when the user wants to pass the BoundaryCondition Name and the ContxtNode.
	 * 
	 * @param bcName
	 * @param bcContext
	 */
	public BoundaryCondition (String bcName,ContextNode bcContext){
		
		this(bcContext);
		// Runs after this(bcContext), so the given name overrides any name read from a BCNAME
		// record.
		this.bcName = bcName;
				
	}
	
	
	/**
	 * Constructor that only takes the application as the name; the records are not used 
	 */
	public BoundaryCondition (String application, final Vector records){
				
		// The records are ignored and bCTypes stays the empty array, so every command getter on
		// this object returns an empty array.
		this.bcName = application;
				
	}
	
	/** 
	 * Returns the Boundary Condition Name.
	 * @return
	 */
	public String getBcName (){
		
		return bcName;
		
	}
	
	/**
	 * Returns the BOundary Conditions that are the elements of this class.
	 * @return
	 */
	public BCType [] getBCTypes (){
		return bCTypes;
	}
		
	/**
	 * Returns all the Commands for a particular application
	 * @param application
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public String[] getCommandsForApp(String application) 
		throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
			
		// Commands are gathered in bCTypes order, and within each type in the order that type
		// returns them. Any reflective exception from a type stops the whole call and returns
		// nothing.
		Vector commands = new Vector();		
		
		for (int i = 0; i < bCTypes.length; i++) {
            logger.info("bCType i = " + bCTypes[i].getBCType());

			String[] bcCommands = bCTypes[i].getCommandsForApp(this, application);
			
			for (int j=0; j<bcCommands.length; j++) {
				commands.addElement(bcCommands[j]);
			}
		}

		commands.trimToSize();
		String[] aCommands = new String[commands.size()];
		commands.copyInto(aCommands);
		
		return aCommands;
	}	
	
	/**
	 * Returns the commands for the Essential Boundary Conditions for the application  
	 * @param application
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public String[] getEssentialBCCommandsForApp(String application) 
		throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
			
		Vector commands = new Vector();		
		
		for (int i = 0; i < bCTypes.length; i++) {

			logger.info("bCType i = " + bCTypes[i].getBCType());
							
			// Only types that report isEssential() are included. The natural variants below take
			// exactly the rest, so together they cover every type once.
			if (bCTypes[i].isEssential() == true) {				
	        
				String[] bcCommands = bCTypes[i].getCommandsForApp(this, application);	
			
				for (int j=0; j<bcCommands.length; j++) {
					commands.addElement(bcCommands[j]);
				}
			}
		}

		commands.trimToSize();
		String[] aCommands = new String[commands.size()];
		commands.copyInto(aCommands);
		
		return aCommands;
	}	
	
	/**
	 * Returns the commands for the Natural Boundary Conditions for the application
	 * @param application
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public String[] getNaturalBCCommandsForApp(String application) 
		throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
			
		Vector commands = new Vector();		
		
		for (int i = 0; i < bCTypes.length; i++) {

			logger.info("bCType i = " + bCTypes[i].getBCType());
							
			if (bCTypes[i].isEssential() != true) {				
	        
				String[] bcCommands = bCTypes[i].getCommandsForApp(this, application);	
			
				for (int j=0; j<bcCommands.length; j++) {
					commands.addElement(bcCommands[j]);
				}
			}
		}

		commands.trimToSize();
		String[] aCommands = new String[commands.size()];
		commands.copyInto(aCommands);
		
		return aCommands;
	}	

	/**
	 * Returns the solution commands for the Essential Boundary Conditions for the application
	 * @param application
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public String[] getEssentialSolutionBCCommandsForApp(String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {

		Vector commands = new Vector();		
		
		for (int i = 0; i < bCTypes.length; i++) {

			logger.info("bCType i = " + bCTypes[i].getBCType());
							
			if (bCTypes[i].isEssential() == true) {				
	        
				// This uses solution commands instead of the commands used by
				// getEssentialBCCommandsForApp, with the same essential-only filter.
				String[] bcCommands = bCTypes[i].getSolutionCommandsForApp(this, application);	
			
				for (int j=0; j<bcCommands.length; j++) {
					commands.addElement(bcCommands[j]);
				}
			}
		}

		commands.trimToSize();
		String[] aCommands = new String[commands.size()];
		commands.copyInto(aCommands);
		
		return aCommands;
	}	
	
	

	/**
	 * Returns the solution commands for the Natural Boundary Conditions for the application
	 * @param application
	 * @return
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public String[] getNaturalSolutionBCCommandsForApp(String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {			
		Vector commands = new Vector();		
		
		for (int i = 0; i < bCTypes.length; i++) {

			logger.info("bCType i = " + bCTypes[i].getBCType());
							
			if (bCTypes[i].isEssential() != true) {				
	        
				String[] bcCommands = bCTypes[i].getSolutionCommandsForApp(this, application);	
			
				for (int j=0; j<bcCommands.length; j++) {
					commands.addElement(bcCommands[j]);
				}
			}
		}

		commands.trimToSize();
		String[] aCommands = new String[commands.size()];
		commands.copyInto(aCommands);
		
		return aCommands;

	}

	/**
	 * Reads the records of the Boundary Condition context node and creates
	 * the Boundary Conditions they describe
	 */
	public BCType [] genBCTypes(){		
		// Each record is comma-separated and its first field names its kind. CEQ, DISP and TEMP
		// records each become one BCType built from the whole record line. Duplicate records give
		// duplicate entries, and unknown kinds are skipped.
		BCType currentBC = null;
		Vector vBCs = new Vector(); 
		
		String record = null;

		logger.info("Boundary Condition Context Node = " + bcContext);

		try (LineNumberReader reader = new LineNumberReader(new BufferedReader(new InputStreamReader(bcContext.openStream())))) {

			while ((record = reader.readLine()) != null) {
		
				logger.info("Boundary Condition Record = " + record);
		
				// A blank line yields no tokens and is skipped rather than read as a type.
				StringTokenizer field = new StringTokenizer(record, ",");					
				if (!field.hasMoreTokens()) {
					continue;
				}
				String type = field.nextToken().trim().toUpperCase();
					
				if(type.equalsIgnoreCase("BCNAME") == true) {
					
					// For a BCNAME record the second field is the name and the third is the id. A
					// missing field sets that value to null, and a later BCNAME record replaces an
					// earlier one.
					bcName = field.hasMoreTokens() ? field.nextToken().trim() : null;
					bcId = field.hasMoreTokens() ? field.nextToken().trim() : null;
				}
						
				if (type.equalsIgnoreCase("CEQ") == true) {
					
					currentBC = new BCCeqMpc(record);
					vBCs.addElement(currentBC);
				}
						
				if (type.equalsIgnoreCase("DISP") == true) {
					
					currentBC = new BCDisp(record);
					vBCs.addElement(currentBC);
				}
					
				if (type.equalsIgnoreCase("TEMP") == true) {
					
					currentBC = new BCTemp(record);
					vBCs.addElement(currentBC);
				}
			}
					
			logger.info("Number of Boundary Conditions = " + vBCs.size());

		}
		catch (Exception e) {
			// Any failure while opening or reading, including a null bcContext, ends parsing here.
			// The types read before the failure are still returned.
			System.out.println("Error: " + e);
		}
			
		vBCs.trimToSize();
		BCType [] aBCs = new BCType [vBCs.size()];
		vBCs.copyInto(aBCs);	
			
		logger.info("Returning from BoundaryCondition");

		return aBCs;	 	
	}
	
	
	/**
	 * Returns the Natural Boundary Conditions contains in this Entity
	 */
	public BCType[] getNaturalBCs(){
		
		Vector vNBCs = new Vector();
		
		// The split is computed once and cached. Later calls return the same array instance, so
		// changes a caller makes to it are seen by all later callers.
		if (naturalBCTypes == null) {		
			for (int i = 0; i < bCTypes.length; i++) {
							
				if (bCTypes[i].isEssential() != true) {
					vNBCs.addElement(bCTypes[i]);
				}
			}
		
			vNBCs.trimToSize();
		
			naturalBCTypes = new BCType [vNBCs.size()];
			vNBCs.copyInto(naturalBCTypes);
		}
	
		return naturalBCTypes;
	}
	
	/**
	 * Returns the Essential Boundary Conditions contained in this Entity
	 * @return
	 */
	public BCType [] getEssentialBCs (){
				
		Vector vEBCs = new Vector ();
				
		if (essentialBCTypes == null) {		
			for (int i = 0; i < bCTypes.length; i++) {
													
				if (bCTypes[i].isEssential() == true) {
					vEBCs.addElement(bCTypes[i]);
				}
			}
		
			vEBCs.trimToSize();
		
			essentialBCTypes = new BCType [vEBCs.size()];
			vEBCs.copyInto(essentialBCTypes);
		}
	
		return essentialBCTypes;	
	}	
	
	/**
	 * Returns the number of the Essential Boundary Conditions contained in this class
	 * @return
	 */
	public int getNumEssentialBCs (){
		
		if (essentialBCTypes == null) {
			// Calling getEssentialBCs here also fills the cache for later calls.
			return getEssentialBCs ().length;	
		}
		
		return essentialBCTypes.length;		
	}
	
	/**
	 * Returns the total number of Natural Boundary Conditions contained in this class.
	 * 
	 * @return int : The total number of Natural Boundary Conditions.
	 */
	public int getNumNaturalBCs (){
	
		if (naturalBCTypes == null) {
			return getNaturalBCs().length;
		}

		return naturalBCTypes.length;
	}
	
	public String getbcId (){
		return bcId;	
	}
	
	/**
	 * Returns a String Representation of the BoundaryCondition
	 */
	@Override
	public String toString (){
	// Display each bcType in this class		

		StringBuffer sb = new StringBuffer ( "\n BoundaryCondition Description:");
		
		sb.append("\n bcName = ").append(bcName)
			.append("\n ContextNode = ").append(bcContext)
			.append("\n bcId = ").append(bcId);
		
		for(int i =0; i < bCTypes.length ; i++) {
			sb.append(bCTypes[i].toString());
		}		
		return sb.toString();	
	}
	
}
