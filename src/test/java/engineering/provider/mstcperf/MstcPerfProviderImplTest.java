/*
 * Calls getOptimalRangeAndAltitude directly on one provider, with contexts assembled from three
 * optional inputs: the geometry log URL, a flight object and a MapWeights object. The flight
 * object is a dynamic proxy over Bean, so its getters read back whatever its setters stored. The
 * provider's results can therefore be read off the same instance the caller passed in. Expected
 * range, altitude and engine scale come from closed-form Breguet and standard-atmosphere formulas.
 */
package engineering.provider.mstcperf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import engineering.provider.weights.WeightsProviderImplTest.MapWeights;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.vfe.util.Table;

public class MstcPerfProviderImplTest {

	/** the caller's range/altitude object: a bean whose properties live in a map */
	static class Bean implements InvocationHandler, Serializable {
		final Map<String, Object> v = new HashMap<>();

		public Object invoke(Object proxy, Method m, Object[] a) {
			// The getter and setter of an IsSymmetric property share the key Symmetric. Every
			// other setXxx stores under Xxx, and getXxx or isXxx reads it back.
			String n = m.getName().replace("IsSymmetric", "Symmetric");
			if (n.startsWith("set")) {
				v.put(n.substring(3), a[0]);
				return null;
			}
			Object r = v.get(n.replaceFirst("^(get|is)", ""));
			Class<?> t = m.getReturnType();
			// Unset primitive returns give false for boolean, 0 for int and 0.0 otherwise, so
			// unboxing never sees null. equals and hashCode fall through here too and give false
			// and 0.
			if (r == null && t.isPrimitive())
				return t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : (Object) 0.0;
			return n.equals("toString") ? v.toString() : r;
		}
	}

	private static MstcPerfProviderImpl provider;

	@BeforeClass
	public static void startProvider() throws Exception {
		provider = new MstcPerfProviderImpl(new String[] { "mstcperf/provider.properties" }, null);
	}

	private static Table table(String name, String delimiter) {
		return new Table(MstcPerfProviderImplTest.class.getResource(name), delimiter, true);
	}

	private static OptimalRangeAndAltitudeInterface flight(int weightMethod, double fuel) {
		Bean bean = new Bean();
		OptimalRangeAndAltitudeInterface o = (OptimalRangeAndAltitudeInterface) Proxy.newProxyInstance(
				MstcPerfProviderImplTest.class.getClassLoader(), new Class<?>[] { OptimalRangeAndAltitudeInterface.class }, bean);
		// Put straight into the map under the key its getter reads, bypassing any setter.
		bean.v.put("WeightMethod", weightMethod);
		o.setInitialWeight(20000.0);
		o.setFuelWeight(fuel);
		o.setMachNumber(0.8);
		o.setAwaveCd0Table(table("awaveCd0.csv", ","));
		o.setFrictionCd0Table(table("frictionCd0.csv", ","));
		o.setTornadoCdiTable(table("tornadoCdi.txt", " "));
		o.setWingdesCdiTable(table("wingdesCdi.csv", ","));
		o.setEngineCsvTable(table("engine.csv", ","));
		o.setTornadoMatUrl(MstcPerfProviderImplTest.class.getResource("mstcgeomLog.txt"));
		return o;
	}

	private static ServiceContext<?> context(OptimalRangeAndAltitudeInterface flight, MapWeights weights, boolean log)
			throws Exception {
		ServiceContext<?> context = new ServiceContext<Object>("mstcperf");
		if (log)
			Contexts.putInValue(context, MstcPerfInterface.mstcGeomLogFileUrlContextPath,
					MstcPerfProviderImplTest.class.getResource("mstcgeomLog.txt"), MstcPerfInterface.mstcGeomLogFileUrlDataType);
		if (flight != null)
			Contexts.putInValue(context, "in/value/mstcperf/flight", flight, MstcPerfInterface.optimalRangeAltitudeObjectDataType);
		if (weights != null)
			Contexts.putInValue(context, MstcPerfInterface.avConfigWithWeightsContextPath, weights,
					MstcPerfInterface.avConfigWithWeightsDataType);
		return context;
	}

	@Test
	public void rangeAndAltitudeAreBreguetsAtMaximumLiftToDragForTheWeights() throws Exception {
		// CD = 0.008 + 0.05 CL^2 at Mach 0.8 in the tables: best CL 0.4, L/D 25; Sref 220 ft2 in the log
		MapWeights declined = new MapWeights();
		declined.run = false;
		// Method 1 ends at empty plus payload weight, 12000 or 13000. Method 0 ends at initial
		// weight less fuel, 20000 - 8000 = 12000, with a MapWeights whose run flag is false.
		Object[][] cases = { // weight method, fuel, weights object, final weight it gives
				{ 1, 0.0, new MapWeights("W_empty", 10000.0, "W_payload", 2000.0), 12000.0 },
				{ 1, 0.0, new MapWeights("W_empty", 11000.0, "W_payload", 2000.0), 13000.0 },
				{ 0, 8000.0, declined, 12000.0 } };
		double a = Math.sqrt(1.4 * 287.053 * 216.65); // speed of sound above 11 km, m/s
		for (Object[] c : cases) {
			OptimalRangeAndAltitudeInterface flight = flight((Integer) c[0], (Double) c[1]);
			ServiceContext<?> out = (ServiceContext<?>) provider.getOptimalRangeAndAltitude(
					context(flight, (MapWeights) c[2], true));
			assertTrue(out.getExceptions().isEmpty());
			assertSame(flight, out.getValue(MstcPerfInterface.optimalRangeAltitudeObjectContextPath));
			double wf = (Double) c[3];
			// Breguet range is V / TSFC * L/D * ln(Wi / Wf), with V = 0.8 a in knots. Here a is
			// about 295.1 m/s, so for Wf = 12000 the range is about 9770 nmi.
			double range = 0.8 * a * 1.943844 / 0.6 * 25 * Math.log(20000 / wf); // nmi, TSFC 0.6/h
			assertEquals(range, flight.getRange(), 1e-4 * range);
			// q = 0.7 p M^2 with M^2 = 0.64, and 0.0208854 converts lbf/ft^2 to Pa; for Wf =
			// 12000, p is about 18800 Pa.
			double p = Math.sqrt(20000 * wf) / (0.4 * 220) / (0.7 * 0.64) / 0.0208854; // Pa where q S CL = mean weight
			// In the isothermal layer above 11 km, h = 11000 + (R T / g) ln(22632.06 / p) metres.
			// For Wf = 12000 this is about 12170 m, or 39900 ft.
			double altitude = (11000 + Math.log(22632.06 / p) * 287.053 * 216.65 / 9.80665) / 0.3048;
			assertEquals(altitude, flight.getAltitude(), 100);
			assertEquals(800.0 / (3500 - 2300 * (altitude - 25000) / 25000), flight.getEngineScaleFactor(), 0.01);
		}
	}

	@Test
	public void aContextWithoutItsThreeInputsIsRefused() throws Exception {
		MapWeights weights = new MapWeights("W_empty", 10000.0);
		// Each context lacks one input: the first the flight object, the second the geometry log,
		// the third the weights.
		ServiceContext<?>[] refused = { context(null, weights, true), context(flight(0, 8000), weights, false),
				context(flight(0, 8000), null, true) };
		for (ServiceContext<?> c : refused) {
			provider.getOptimalRangeAndAltitude(c);
			assertEquals(1, c.getExceptions().size());
			assertNoRange(c);
		}
	}

	private static void assertNoRange(ServiceContext<?> c) throws Exception {
		OptimalRangeAndAltitudeInterface f = (OptimalRangeAndAltitudeInterface) Contexts.getMarkedValue(c,
				MstcPerfInterface.optimalRangeAltitudeObjectDataType);
		assertTrue(f == null || f.getRange() == 0.0);
	}
}
