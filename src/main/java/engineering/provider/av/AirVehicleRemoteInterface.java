/*
 * Combines Remote, the empty AirVehicleInterface and the remote interfaces of thirteen engineering
 * providers into one type. AirVehicleProviderImpl implements it, so a single provider must supply
 * every method these interfaces declare, and it forwards each one to the matching delegate.
 */
package engineering.provider.av;

import engineering.provider.aero2s.Aero2sRemoteInterface;
import engineering.provider.astros.AstrosRemoteInterface;
import engineering.provider.awave.AwaveRemoteInterface;
import engineering.provider.friction.FrictionRemoteInterface;
import engineering.provider.hybridperf.HybridPerfRemoteInterface;
import engineering.provider.mstcgeom.MstcGeomRemoteInterface;
import engineering.provider.mstcperf.MstcPerfRemoteInterface;
import engineering.provider.nastran.NastranRemoteInterface;
import engineering.provider.self.SelfRemoteInterface;
import engineering.provider.tornado.TornadoRemoteInterface;
import engineering.provider.weights.WeightsRemoteInterface;
import engineering.provider.wingdes.WingDesRemoteInterface;
import engineering.provider.wingnoise.WingNoiseRemoteInterface;

import java.rmi.Remote;

/**
 * Adding a provider interface here obliges AirVehicleProviderImpl to implement all of its methods
 * as well.
 */
public interface AirVehicleRemoteInterface extends AirVehicleInterface, Remote, 
												   MstcGeomRemoteInterface,
												   TornadoRemoteInterface,	
												   FrictionRemoteInterface,
												   NastranRemoteInterface,
												   AstrosRemoteInterface,
												   Aero2sRemoteInterface,
												   AwaveRemoteInterface,
												   WingDesRemoteInterface,
												   SelfRemoteInterface,
												   MstcPerfRemoteInterface,
												   WeightsRemoteInterface,
												   WingNoiseRemoteInterface,
												   HybridPerfRemoteInterface
																			 { }
