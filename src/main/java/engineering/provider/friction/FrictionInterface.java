/*
 * Defines the remote friction operation with the context paths and data-type markers that clients
 * and the provider share. The output paths are default locations under out/value/FRICTION/OUTPUT.
 * The provider writes there unless the context already marks a value with the matching data type.
 * Data-type names come from configuration properties, read when the interface is first
 * initialized.
 */
package engineering.provider.friction;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;
import sorcer.util.Sorcer;

public interface FrictionInterface extends SorcerConstants {

	
	// context paths
  public final static String frictionOutputFileContextPath = "out/value/FRICTION/OUTPUT/OUTFILE";
  public final static String frictionOutputLogFileContextPath = "out/value/FRICTION/OUTPUT/LOG";
  public final static String frictionOutputRunScriptFileContextPath = "out/value/FRICTION/OUTPUT/RUNSCRIPT";
  public final static String frictionOutputTableContextPath = "out/value/FRICTION/OUTPUT/OUTTABLE";
  
  /**
   * Receives the URL of the CD0 text file, which is written only when a script run leaves a
   * summary table behind.
   */
  public final static String frictionOutputFlopsFormatContextPath = "out/value/FRICTION/OUTPUT/CD0/FLOPSFORMAT";
	

  // Input Data types

  public final static  String  frictionInputDT  = Sorcer.getProperty("engineering.friction.mainInputTxt");
  public final static  String  frictionInputMachCasesDT  = Sorcer.getProperty("engineering.friction.machCasesInputTxt");
  
  
  // Output Data types
  public final static  String  frictionOutputDT   = Sorcer.getProperty("engineering.friction.mainOutputTxt");
  public final static  String  frictionOutputTableDT   = Sorcer.getProperty("engineering.friction.OutputTable");
  public final static  String  frictionOutputLogDT   = Sorcer.getProperty("engineering.friction.OutputLog");
  public final static  String  frictionOutputRunScriptDT   = Sorcer.getProperty("engineering.friction.OutputRunScript");
  public final static  String  frictionOutputFlopsFormat   = Sorcer.getProperty("engineering.friction.Output.flopsformat");
  


	public Context<?> executeFriction(Context<?> context) throws RemoteException;
	
}
