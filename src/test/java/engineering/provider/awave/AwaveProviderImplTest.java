/*
 * Runs executeAwave on wing-body decks and checks the wave-drag table built from the program's
 * cdwave output. A provider is built before every test from the packaged properties. One test
 * builds another provider whose properties point at a shell script that writes a fixed cdwave.txt,
 * so only the parsing is checked. exert puts the deck URL at the interface's input path and
 * returns the finished task's context.
 */
package engineering.provider.awave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.service.Context;
import sorcer.service.Task;
import sorcer.vfe.util.Table;

public class AwaveProviderImplTest {

	@Before
	public void startProvider() throws Exception {
		// Runs before each test, not once per class.
		new AwaveProviderImpl(new String[] { "awave/jeri-awave-prv.properties" }, null);
	}

	private static Context exert(URL deck) throws Exception {
		Context context = new ServiceContext("awave");
		Contexts.putInValue(context, AwaveInterface.awaveInputFileCdwaveContextPath, deck, AwaveInterface.awaveInputDT);
		return new Task("awave", AwaveRemoteInterface.class, "executeAwave", context).exert().getContext();
	}

	@Test
	public void executeAwaveTabulatesWaveDragPerMachCase() throws Exception {
		Context out = exert(getClass().getResource("wingbody.inp")); // body L 120, Amax 60; wing 1330 ft^2, t/c 0.05

		Table t = (Table) out.getValue(AwaveInterface.awaveOutputTableContextPath);
		assertEquals(Arrays.asList("0.900", "1.200", "1.600"), t.getColumn("mach"));
		assertEquals(Arrays.asList("0", "1", "2"), t.getColumn("ialph"));
		// Mach 0.9 is subsonic, so its wave drag is zero.
		assertEquals(0.0, Double.parseDouble((String) t.getValue(0, "cdw")), 0.0);
		// Body term 9 pi 60^2 / (2 x 120^2) = 3.534 plus wing term 1330 x 16/3 x 0.05^2 /
		// sqrt(1.2^2 - 1) = 17.733 / 0.6633 = 26.73, over 1000: about 0.0303 at Mach 1.2.
		double cdw = (9 * Math.PI * 60 * 60 / (2 * 120 * 120) + 1330 * 16.0 / 3 * 0.05 * 0.05 / Math.sqrt(1.2 * 1.2 - 1)) / 1000;
		assertEquals(cdw, Double.parseDouble((String) t.getValue(1, "cdw")), 1e-6);
		// At Mach 1.6 the square root grows to 1.249, so the drag must fall below the Mach 1.2
		// value.
		assertTrue(Double.parseDouble((String) t.getValue(2, "cdw")) < cdw);
		// All four output files must exist as local files.
		for (String path : new String[] { AwaveInterface.awaveOutputFileCdwaveContextPath, AwaveInterface.awaveOutputFileWaveDragContextPath,
				AwaveInterface.awaveOutputFileOptDistContextPath, AwaveInterface.awaveOutputLogFileContextPath })
			assertTrue(path, new File(((URL) out.getValue(path)).toURI()).isFile());
	}

	@Test
	public void cdwaveParseSkipsDesignCasesAndReadsMachFromTheCaseLineAndTheFirstDataRow() throws Exception {
		File dir = Files.createTempDirectory("awave").toFile();
		File program = new File(dir, "awave.sh");
		// The DESIGN CASE block comes first and must be skipped; the first CASE has two data rows,
		// the second one.
		Files.write(program.toPath(), Arrays.asList("#!/bin/sh", "cat > cdwave.txt <<'X'",
				" DESIGN CASE  1 FOR MACH 1.400", " OPT ALPH IALPH CDW",
				" CASE  1 TRIAL  1 FOR MACH   1.100", "", " OPT ALPH IALPH      CDW      CDC", "",
				" 1    7.720 ( 3)   0.0200   0.0003", " 1    7.720 ( 0)   0.0250   0.0003", "",
				" CASE  2 TRIAL  1 FOR MACH   2.000", "", " OPT ALPH IALPH      CDW      CDC", "",
				" 1    7.720 (14)   0.0100   0.0001", "X"));
		program.setExecutable(true);
		File props = new File(dir, "awave.properties");
		// Only the linux64 program key is given, pointing at the script.
		Files.write(props.toPath(), Arrays.asList("provider.exec.awave.linux64=" + program));
		new AwaveProviderImpl(new String[] { props.getAbsolutePath() }, null);

		Table t = (Table) exert(getClass().getResource("wingbody.inp")).getValue(AwaveInterface.awaveOutputTableContextPath);
		// Mach comes from the CASE lines, IALPH from the parentheses, and CDW from each case's
		// first data row, so the 0.0250 row is not read.
		assertEquals(Arrays.asList("1.100", "2.000"), t.getColumn("mach"));
		assertEquals(Arrays.asList("3", "14"), t.getColumn("ialph"));
		assertEquals(Arrays.asList("0.0200", "0.0100"), t.getColumn("cdw"));
	}

	@Test
	public void deckWhoseNameHasAnApostropheRuns() throws Exception {
		// The deck's file name holds an apostrophe and a space; the run must still give the three
		// Mach rows.
		File deck = new File(Files.createTempDirectory("awave").toFile(), "pilot's wing.inp");
		Files.copy(new File(getClass().getResource("wingbody.inp").toURI()).toPath(), deck.toPath());

		Table t = (Table) exert(deck.toURI().toURL()).getValue(AwaveInterface.awaveOutputTableContextPath);
		assertEquals(Arrays.asList("0.900", "1.200", "1.600"), t.getColumn("mach"));
	}
}
