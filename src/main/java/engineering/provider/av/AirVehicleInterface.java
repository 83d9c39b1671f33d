/*
 * Empty interface with no methods, extended by AirVehicleRemoteInterface.
 */
package engineering.provider.av;

public interface AirVehicleInterface {

}
