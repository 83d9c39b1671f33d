/*
 * Reads a namelist deck resource into SelfInput, writes it to a temporary file and reads it back,
 * checking that the parsed fields survive the round trip.
 */
package engineering.provider.self;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelfInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void namelistRoundTripsAndLastAssignmentWins() throws Exception {
		SelfInput read = new SelfInput(new File(getClass().getResource("deck.txt").toURI()));
		assertArrayEquals(new Double[] { 71.3, 71.3 }, read.getU1()); // deck sets U(1) twice

		// TemporaryFolder removes the written file after the test.
		File written = tmp.newFile("input.txt");
		read.toFile(written);
		SelfInput back = new SelfInput(written);
		assertEquals(Integer.valueOf(2), back.getNseg());
		assertArrayEquals(new Double[] { 0.3048, 0.2286 }, back.getC1());
		assertArrayEquals(read.getU1(), back.getU1());
		assertArrayEquals(read.getH1(), back.getH1());
		assertEquals(Integer.valueOf(1), back.getItip());
		assertEquals(5.0, back.getAlphaTip(), 0.0);
		// A value absent from the deck stays null through writing and re-reading.
		assertEquals(null, back.getAlphaZero());
		// Equal toString output means writing neither lost nor altered anything that was read.
		assertEquals(read.toString(), back.toString());
	}
}
