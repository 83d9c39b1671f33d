/*
 * Starts a flops provider once and drives it by exerting executeFlops tasks whose contexts carry
 * the transport.in deck URL plus any number of marked drag tables. The tests read back the deck
 * the provider rewrites, found through its input.main marking, and check which settings and table
 * blocks land in its $AERIN namelist. One test instead calls the static getCdxToMainInput
 * formatter directly. numbers turns text into its numeric tokens so that value order can be
 * compared.
 */
package engineering.provider.flops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.ExertionException;
import sorcer.service.Task;
import sorcer.vfe.util.RegularGridTable;

public class FlopsProviderImplTest {

	@BeforeClass
	public static void startProvider() throws Exception {
		// The instance is not kept: the tests reach the provider only through Task.exert, so this
		// runs before any of them.
		new FlopsProviderImpl(new String[] { "flops/jeri-flops-prv.properties" }, null);
	}

	private static RegularGridTable table(String csv) {
		return new RegularGridTable(FlopsProviderImplTest.class.getResource(csv), ",", true);
	}

	/**
	 * Arguments come in pairs, a marking string and then its table, so an odd count fails at
	 * markedTables[i + 1]. Paths use the even index (table0, table2, ...), which keeps them
	 * distinct, and exert() with no arguments sends the deck alone.
	 */
	private static Context exert(Object... markedTables) throws Exception {
		Context context = new ServiceContext("flops");
		Contexts.putInValue(context, "in/value/flops/input", FlopsProviderImplTest.class.getResource("transport.in"),
				"dnt|flops|text|input.main");
		for (int i = 0; i < markedTables.length; i += 2)
			Contexts.putInValue(context, "in/value/flops/table" + i, markedTables[i + 1], (String) markedTables[i]);
		return new Task("flops", FlopsRemoteInterface.class, "executeFlops", context).exert().getContext();
	}

	private static String text(Object url) throws Exception {
		return new String(Files.readAllBytes(Paths.get(((URL) url).toURI())));
	}

	private static List<Double> numbers(CharSequence s) {
		List<Double> values = new ArrayList<Double>();
		// Splits on runs of characters that cannot be part of a number and drops the empty token
		// that a leading separator leaves, so "CDPA =     1002" gives [1002.0].
		for (String t : s.toString().split("[^0-9.eE+-]+"))
			if (!t.isEmpty())
				values.add(Double.valueOf(t));
		return values;
	}

	@Test
	public void executeFlopsPutsFrictionAndTornadoTablesIntoAerinAndReturnsWeights() throws Exception {
		Context out = exert("dnt|friction|object|output.table", table("friction.csv"),
				"dnt|tornado|tableobj|outputcdi", table("tornadocdi.csv"));

		String input = text(Contexts.getMarkedValue(out, "dnt|flops|text|input.main"));
		int aerin = input.indexOf("$AERIN");
		// Each lookup starts at the $AERIN index, so these settings must sit inside that namelist
		// and not earlier in the deck.
		assertTrue(input, aerin > 0 && input.indexOf("MYAERO = 4 ,", aerin) > 0 && input.indexOf("FCDO=1.0", aerin) > 0);
		assertTrue(input, input.indexOf("CDTAB =     2003") > aerin && input.indexOf("CDPA =     2002") > aerin);
		assertTrue(input, input.contains("\n    0.85  ")); // Tornado's Mach 0.85 row
		assertTrue(input, input.indexOf("$END", input.indexOf("CDPA")) < input.indexOf("$MISSIN"));

		String summary = text(out.getValue("out/value/FLOPS/OUTPUT/WEIGHTSUM"));
		assertTrue(summary, summary.matches("(?s).*WING +13500\\.0\n.*LANDING GEAR +6450\\.0\n.*")); // 10*SW, 0.043*GW
		assertTrue(out.getValue("out/value/FLOPS/OUTPUT/WEIGHTSUMOBJ") instanceof FlopsOutput);
		assertTrue(text(out.getValue("out/value/FLOPS/OUTPUT/OUTFILE")).contains("MYAERO = 4"));
	}

	@Test
	public void aerinTakesTornadoCd0OverFrictionAndAstrosCdiOverTornado() throws Exception {
		// Eight rows with altitude varying fastest, then Mach, then nz. For example, k = 5 gives
		// altitude 40000, Mach 0.5, nz 2.0 and CDI 0.015, since 5 % 2 = 1, 5 / 2 % 2 = 0 and 5 / 4
		// = 1.
		RegularGridTable astros = new RegularGridTable(Arrays.asList("altitude", "mach", "nz", "CLT", "CDI"), 0);
		for (int k = 0; k < 8; k++)
			astros.addRow(Arrays.<Object>asList(k % 2 * 40000.0, k / 2 % 2 + 0.5, k / 4 + 1.0, 0.5, 0.01 + k / 1000.0));
		astros.setijkInfo(2, "altitude", 2, "mach", 2, "nz");

		String input = text(Contexts.getMarkedValue(exert("dnt|friction|object|output.table", table("friction.csv"),
				"dnt|tornado|tableobj|outputcd0", table("tornadocd0.csv"), "dnt|tornado|tableobj|outputcdi",
				table("tornadocdi.csv"), "dnt|astros|object|AstrosIDragTable", astros), "dnt|flops|text|input.main"));
		// With all four tables present, the CDPA block is the 1002 one and no CDTAB block is
		// written; the Astros table goes out as CDTAB2 instead.
		assertTrue(input, input.contains("MYAERO = 5 ,") && input.contains("CDPA =     1002\n    0.30     0.60"));
		assertFalse(input, input.contains("CDPA =     2002") || input.contains("CDTAB ="));
		assertTrue(input, input.contains("NTALT=   2, NTMACH=   2, NTNZ=    2") && input.contains("CDTAB2="));
		// The CDTAB2 values must come out in the rows' order, altitude fastest, so the numbers up
		// to its $END equal CDI for k = 0..7.
		assertEquals(Arrays.asList(0.010, 0.011, 0.012, 0.013, 0.014, 0.015, 0.016, 0.017),
				numbers(input.substring(input.indexOf("CDTAB2=") + 7, input.indexOf("$END", input.indexOf("CDTAB2=")))));

		input = text(Contexts.getMarkedValue(exert(), "dnt|flops|text|input.main"));
		assertTrue(input, input.contains("MYAERO = 0 ,"));
	}

	@Test(expected = ExertionException.class)
	public void executeFlopsWithoutADeckFails() throws Exception {
		new Task("flops", FlopsRemoteInterface.class, "executeFlops", new ServiceContext("flops")).exert();
	}

	@Test
	public void cdxTableWrapsTenValuesALineWhicheverAxisIsTheDesiredOne() throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		// Mach index i runs 0..11 (0.1 to 0.65) and altitude index j runs 0..1, with CD = 0.01 +
		// 0.001 i + 0.0001 j, so the row for (i, j) sits at i + 12 j.
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 12; i++)
				rows.add(new Object[] { 0.1 + 0.05 * i, 10000.0 * j, 0.01 + 0.001 * i + 0.0001 * j });
		RegularGridTable machFirst = new RegularGridTable(Arrays.asList("XME", "ALT", "CD"), 0);
		for (Object[] r : rows)
			machFirst.addRow(r);
		machFirst.setijkInfo(12, "XME", 2, "ALT", 1, null);
		RegularGridTable altFirst = new RegularGridTable(Arrays.asList("ALT", "XME", "CD"), 0);
		for (int i = 0; i < 12; i++)
			for (int j = 0; j < 2; j++)
				altFirst.addRow(new Object[] { rows.get(i + 12 * j)[1], rows.get(i + 12 * j)[0], rows.get(i + 12 * j)[2] });
		altFirst.setijkInfo(2, "ALT", 12, "XME", 1, null);

		String a = FlopsProviderImpl.getCdxToMainInput(machFirst, null, null, "CD", "CDPA", "XME").toString();
		List<Integer> perLine = new ArrayList<Integer>();
		for (String line : a.split("\n"))
			perLine.add(line.trim().split("\\s+").length);
		// Both the Mach list and each altitude's values wrap after ten: 10 + 2 Mach numbers, then
		// ALT with ten values, then a line of two.
		assertEquals(Arrays.asList(3, 10, 2, 11, 2, 11, 2), perLine); // header; 12 Mach; per altitude: ALT + 12 values
		String b = FlopsProviderImpl.getCdxToMainInput(altFirst, null, null, "CD", "CDPA", "XME").toString();
		assertTrue(b, b.startsWith("CDPA=     2012"));
		// The same values come out in the same order whatever the column and row order of the
		// table, since XME is named as the desired axis in both calls.
		assertEquals(numbers(a), numbers(b));
	}
}
