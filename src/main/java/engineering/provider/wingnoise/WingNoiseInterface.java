/*
 * Declares the remote wing-noise and vehicle-noise operations. It also declares the context paths
 * and data type strings used to pass an input object in and to return an output URL or table, plus
 * a timeout entry for each kind of run.
 */
package engineering.provider.wingnoise;

import java.rmi.RemoteException;

import sorcer.core.SorcerConstants;
import sorcer.service.Context;

public interface WingNoiseInterface extends SorcerConstants {
			
	public static final String providerName = "Engineering-WingNoise";
	
	/**
	 * Input entries sit under in/value and results under out/value.
	 */
	public static final String wingNoiseInputObjectContextPath = "in/value/wingnoise/inputobject";

	public static final String wingNoiseOutputFileUrlContextPath = "out/value/wingnoise/outputurl";

	public static final String wingNoiseOutputTableContextPath = "out/value/wingnoise/output/table";
		
	public static final String wingNoiseTimeoutContextPath = "in/value/wingnoise/timeout";
			
	public static final String vehicleNoiseTimeoutContextPath = "in/value/vehiclenoise/timeout";
			
	/**
	 * The type strings are pipe-separated tags that name the service, the kind of value and its
	 * direction.
	 */
	public static final String wingNoiseInputDataType = "dnt|wingnoise|object|input";
	
	public static final String wingNoiseOutputUrlType = "dnt|wingnoise|url|output";
	public static final String wingNoiseOutputTableType = "dnt|wingnoise|table|output";		
	
		
	/**
	 * Both operations take and return a context; RemoteException covers failures of the remote
	 * call.
	 */
	public Context<?> doWingNoiseService (Context<?> ncxt) throws RemoteException;
	public Context<?> doVehicleNoiseService (Context<?> ncxt) throws RemoteException;

}
