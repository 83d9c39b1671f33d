/*
 * Calls the provider directly, without a Task, on small input decks and checks the context it
 * returns. run resolves a deck as a class resource and stores its URL as the main input, and cell
 * reads a table entry as a number. One test checks the coefficient table and the plot. The other
 * checks that the noalpha deck leaves exceptions in the context and no plot.
 */
package engineering.provider.aero2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.vfe.util.Table;

public class Aero2sProviderTest {

	private static Aero2sProviderImpl provider;

	@BeforeClass
	public static void startProvider() throws Exception {
		provider = new Aero2sProviderImpl(new String[] { "aero2s/aero2s-prv.properties" }, null);
	}

	/**
	 * A plain name like wing3.inp resolves in this test's package; a name starting with / resolves
	 * from the classpath root.
	 */
	private static Context run(String deck) throws Exception {
		Context context = new ServiceContext("aero2s");
		Contexts.putInValue(context, Aero2sProviderImpl.aero2smainInputContextPath,
				Aero2sProviderTest.class.getResource(deck), Aero2sProviderImpl.aero2sInputDT);
		return provider.executeAero2s(context);
	}

	private static double cell(Table t, int row, String column) {
		// This table stores its entries as strings, so each is parsed, and a non-numeric one
		// throws NumberFormatException.
		return Double.parseDouble((String) t.getValue(row, column));
	}

	@Test
	public void executeAero2sTabulatesEachAngleAtTheInputMachAndReynolds() throws Exception {
		Context out = run("wing3.inp"); // XM=0.75, RN=12.0, ALPHA=0,3,6
		Table t = (Table) out.getValue(Aero2sProviderImpl.aero2sOutputTableContextPath);
		double[] alpha = { 0, 3, 6 };
		assertEquals(alpha.length, t.getRowCount());
		for (int i = 0; i < alpha.length; i++) {
			assertEquals(alpha[i], cell(t, i, "ALPHA,DEG"), 1e-9);
			assertEquals(0.75, cell(t, i, "Mach #"), 1e-9);
			assertEquals(12.0, cell(t, i, "Reynolds #"), 1e-9);
		}
		// Zero lift at zero angle, within 1e-9.
		assertEquals(0.0, cell(t, 0, "CL"), 1e-9);
		// Lift and drag must rise strictly from alpha 0 to 3 to 6.
		assertTrue(cell(t, 2, "CL") > cell(t, 1, "CL") && cell(t, 1, "CL") > 0);
		assertTrue(cell(t, 2, "CD") > cell(t, 1, "CD") && cell(t, 1, "CD") > cell(t, 0, "CD"));
		assertNotNull(ImageIO.read((URL) out.getValue(Aero2sProviderImpl.aero2sOutputDragPolarPlotContextPath)));
		assertTrue(((ServiceContext<?>) out).getExceptions().isEmpty());
	}

	@Test
	public void runWithoutCoefficientsTableIsReportedInTheContext() throws Exception {
		Context out = run("/engineering/provider/wingdes/noalpha.inp");
		assertFalse(((ServiceContext<?>) out).getExceptions().isEmpty());
		assertNull(out.getValue(Aero2sProviderImpl.aero2sOutputDragPolarPlotContextPath));
	}
}
