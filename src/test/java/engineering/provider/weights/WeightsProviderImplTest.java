/*
 * Calls the weights provider's executeRaymerWeights directly, not through a Task, on a map-backed
 * RaymerWeightsInterface holding the engine and horizontal-tail inputs of a light aircraft. It
 * checks which component weights the provider writes back into that object. A regression file URL
 * goes into the context only when one is given. The provider is built once and shared, while each
 * test builds its own MapWeights, so results written into one object cannot reach another test.
 */
package engineering.provider.weights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;

public class WeightsProviderImplTest {

	/** the caller's weights object: named values in a map, written as "name , value" lines */
	public static class MapWeights implements RaymerWeightsInterface {
		/**
		 * Insertion-ordered, so the written file lists names in the order given.
		 */
		public final Map<String, Object> w = new LinkedHashMap<>();
		/**
		 * Returned by doRaymerWeights; a test sets it false to check that nothing is computed or
		 * written.
		 */
		public boolean run = true;

		/**
		 * Takes name, value pairs; an odd count throws ArrayIndexOutOfBoundsException and a
		 * non-String name ClassCastException.
		 */
		public MapWeights(Object... nameValue) {
			for (int i = 0; i < nameValue.length; i += 2)
				w.put((String) nameValue[i], nameValue[i + 1]);
		}

		public void setRaymerWeight(String name, Object value) { w.put(name, value); }
		public Object getRaymerWeight(String name) { return w.get(name); }
		public String[] getRaymerWeightNames() { return w.keySet().toArray(new String[0]); }
		public boolean doRaymerWeights() { return run; }
		public boolean hasRaymerWeight(String name) { return w.containsKey(name); }

		/**
		 * Writes one "name , value" line per entry in map order, wrapping any IOException in
		 * WeightsException.
		 */
		public void writeAllWeightInfoToFile(File file) throws WeightsException {
			StringBuilder sb = new StringBuilder();
			w.forEach((k, v) -> sb.append(k).append(" , ").append(v).append('\n'));
			try {
				Files.writeString(file.toPath(), sb);
			} catch (IOException e) {
				throw new WeightsException("cannot write " + file, e);
			}
		}

		/**
		 * Unboxes as Double: an absent name throws NullPointerException and an Integer value
		 * ClassCastException.
		 */
		public double get(String name) { return (Double) w.get(name); }
	}

	private static WeightsProviderImpl provider;

	@BeforeClass
	public static void startProvider() throws Exception {
		provider = new WeightsProviderImpl(new String[] { "weights/provider.properties" }, null);
	}

	/** engine and horizontal tail inputs of a light single */
	private static MapWeights aircraft() {
		return new MapWeights("W_dg", 5000.0, "N_z", 5.7, "W_en", 400.0, "N_en", 1.0,
				"S_ht", 40.0, "q", 120.0, "t_c", 0.12, "Lambda", 5.0);
	}

	private static ServiceContext<?> run(MapWeights weights, URL regression) throws Exception {
		ServiceContext<?> context = new ServiceContext<Object>("weights");
		Contexts.putInValue(context, WeightsInterface.raymerWeightsObjContextPath, weights,
				WeightsInterface.raymerWeightsObjDataType);
		if (regression != null)
			Contexts.putInValue(context, WeightsInterface.raymerWeightsMatlabRegressionObjFileContextPath, regression,
					WeightsInterface.raymerWeightsMatlabRegressionObjFileDataType);
		return (ServiceContext<?>) provider.executeRaymerWeights(context);
	}

	@Test
	public void executeRaymerWeightsReadsTheComponentWeightsBackIntoTheObject() throws Exception {
		MapWeights weights = aircraft();
		ServiceContext<?> out = run(weights, null);
		assertTrue(out.getExceptions().isEmpty());
		// 400^0.922 ≈ 250.7, so the engine weighs about 645, checked to a relative 1e-5.
		double engine = 2.575 * Math.pow(400.0, 0.922); // Raymer: installed engine weight of one 400 lb engine
		assertEquals(engine, weights.get("W_eng"), 1e-5 * engine);
		// With only engine and horizontal-tail inputs, W_empty is the sum of those two components.
		assertEquals(weights.get("W_eng") + weights.get("W_ht"), weights.get("W_empty"), 0.01);
		assertFalse(weights.hasRaymerWeight("W_wing")); // its inputs are not all there
		// Inputs come back as given.
		assertEquals(5000.0, weights.get("W_dg"), 0.0);
		assertTrue(new File(((URL) out.getValue(WeightsInterface.outputFileContextPath)).toURI()).isFile());
	}

	@Test
	public void theRegressionFileScalesTheComponentsItNames() throws Exception {
		MapWeights plain = aircraft(), regressed = aircraft();
		run(plain, null);
		run(regressed, getClass().getResource("regress.txt")); // W_eng , 1.1
		assertEquals(1.1 * plain.get("W_eng"), regressed.get("W_eng"), 0.01);
		// Components the regression file does not name are left exactly as computed.
		assertEquals(plain.get("W_ht"), regressed.get("W_ht"), 0.0);
	}

	@Test
	public void nothingRunsWhenTheObjectDeclinesAndANonDoubleWeightIsReported() throws Exception {
		MapWeights declined = aircraft();
		declined.run = false;
		ServiceContext<?> out = run(declined, null);
		// A declining object is not an error: no exception is recorded, no output file is written
		// and no weights are added.
		assertTrue(out.getExceptions().isEmpty());
		assertNull(out.getValue(WeightsInterface.outputFileContextPath));
		assertFalse(declined.hasRaymerWeight("W_empty"));

		MapWeights wrong = aircraft();
		// An Integer where a Double is expected gives one recorded exception and no output or
		// results.
		wrong.setRaymerWeight("N_en", 1);
		out = run(wrong, null);
		assertEquals(1, out.getExceptions().size());
		assertNull(out.getValue(WeightsInterface.outputFileContextPath));
		assertFalse(wrong.hasRaymerWeight("W_empty"));
	}
}
