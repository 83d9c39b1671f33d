/*
 * Starts the air-vehicle provider once, then checks that it forwards a doTornadoService request
 * and refuses doWingNoiseService with a "service not available" error.
 */
package engineering.provider.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.ExertionException;
import sorcer.service.Task;
import sorcer.vfe.util.RegularGridTable;

public class AirVehicleProviderImplTest {

	/** starts the providers whose flags are on for this platform */
	@BeforeClass
	public static void startProvider() throws Exception {
		new AirVehicleProviderImpl(new String[] { "av/provider.properties" }, null);
	}

	@Test
	public void routesTornadoToItsProvider() throws Exception {
		File wing = File.createTempFile("wing", ".mat");
		// Reference area 200 and span 40 give AR = 40^2 / 200 = 8; two Machs by two lift
		// coefficients.
		Files.writeString(wing.toPath(), "sref = 200.0\nspan = 40.0\nmach = 0.4 0.7\ncl = 0.3 0.5\n");
		Context context = new ServiceContext("tornado through av");
		Contexts.putInValue(context, "in/value/tornado/input", wing.toURI().toURL(), "dnt|tornado|text|input");

		Context out = new Task("av", AirVehicleRemoteInterface.class, "doTornadoService", context).exert().getContext();

		RegularGridTable cdi = (RegularGridTable) Contexts.getMarkedValue(out, "dnt|tornado|tableobj|outputcdi");
		// e = 1.78 (1 - 0.045 x 8^0.68) - 0.64, about 0.811, so CL 0.5 gives CDI = 0.25 / (pi x 8
		// x 0.811), about 0.0123; row 1 of the grid must be a CL 0.5 case.
		double ar = 40.0 * 40.0 / 200.0, e = 1.78 * (1 - 0.045 * Math.pow(ar, 0.68)) - 0.64;
		assertEquals(0.5 * 0.5 / (Math.PI * ar * e), (Double) cdi.getValue(1, "CDI"), 1e-6);
	}

	@Test
	public void refusesAServiceWhoseFlagIsOff() throws Exception {
		// Returning from the catch ends the test; reaching the throw after it means exert raised
		// nothing.
		try {
			new Task("av", AirVehicleRemoteInterface.class, "doWingNoiseService", new ServiceContext("noise")).exert();
		} catch (ExertionException e) {
			assertTrue(e.getCause().getMessage().contains("service not available"));
			return;
		}
		throw new AssertionError("wing noise is off on this platform");
	}
}
