/*
 * Feeds hand-written f06 fragments, joined into an in-memory LineNumberReader, to the parsers
 * EigenValueData, NastranOutput, StabilityDerivatives and TrimVariable, and checks the tables they
 * build. The fragments probe layout rules: where the eigenvalue header sits, a repeated constraint
 * block, N/A entries and page-break lines in the middle of a table.
 */
package engineering.provider.nastran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import sorcer.vfe.util.Table;

public class NastranOutputTest {

	private static LineNumberReader f06(String... lines) {
		// The trailing newline gives the last line the same ending as the others.
		return new LineNumberReader(new StringReader(String.join("\n", lines) + "\n"));
	}

	@Test
	public void eigenTableUnderTheModeExtractionHeader() throws Exception {
		EigenValueData eigen = new EigenValueData(f06(
				"     NUMBER OF ROOTS FOUND ................     2",
				"     R E A L   E I G E N V A L U E S", // no ACTUAL MODES line: the header follows the title
				"   " + EigenValueData.MODEEXTRACTION, EigenValueData.NOORDER,
				"        1         1        4.000000E+00        2.000000E+00        3.183099E-01        1.000000E+00        4.000000E+00",
				"        2         2        9.000000E+00        3.000000E+00        4.774648E-01        1.000000E+00        9.000000E+00"));
		assertEquals(Integer.valueOf(2), eigen.getNRoots());
		// Row 1 is the second root, and column 2 holds its eigenvalue, 9.0.
		assertEquals(9.0, eigen.getEigenValueTable().getValueAtAsDouble(1, 2), 0);
	}

	@Test
	public void designHistoryAndMaximumResponseConstraints() throws Exception {
		NastranOutput out = new NastranOutput();
		// Two constraint blocks, the second without its INTERNAL header line, and a history whose
		// cycles are split by the page line "1   PAGE  9".
		out.populateFields(f06(
				"     MAXIMUM RESPONSE CONSTRAINTS MARKED WITH **",
				"     INTERNAL  DCONSTR ...",
				"     ****************************************",
				"   1  101  1  STRESS  UPPER  1  1  6.0E-01  1.0E-02  **",
				"     MAXIMUM RESPONSE CONSTRAINTS MARKED WITH **",
				"     ****************************************",
				"   1  101  1  STRESS  UPPER  1  1  1.0E-02  0.0E+00  **",
				"     OBJECTIVE AND MAXIMUM CONSTRAINT HISTORY",
				"     ----------------------------------------",
				"     CYCLE   OBJ-APPROX   OBJ-EXACT   FRAC-ERR   MAX-CON",
				"     INITIAL   2.0E+02   N/A",
				"     1   1.9E+02   1.95E+02   -2.6E-02   1.0E-02",
				"1   PAGE  9",
				"     2   1.8E+02   1.80E+02    0.0E+00   N/A",
				"     ----------------------------------------"));
		assertEquals(180.0, out.getOptiObjectiveAndMaxConstraint().getObjFinal(), 0);
		// The last cycle's MAX-CON is N/A, which comes back as null.
		assertNull(out.getOptiObjectiveAndMaxConstraint().getMaxConFinal());
		Table max = out.getMaxResponseConstraints().getMxRspConsTable();
		// Rows of both constraint blocks are kept, and the value column holds the text as printed.
		assertEquals(2, max.getRowCount());
		assertEquals("0.0E+00", max.getValue(1, "OUTPUT VALUE"));
	}

	@Test
	public void trimTablesSkipPageLines() throws Exception {
		java.util.List<Aestat> aestat = Arrays.asList(new Aestat("1-  AESTAT  501  ANGLEA"));
		java.util.List<Aesurf> aesurf = Collections.singletonList(new Aesurf("    2-        AESURF  505     ELEV    1       1000"));
		// Blank lines and page lines fall inside the REF. COEFF. and ANGLEA groups and between
		// groups.
		StabilityDerivatives sd = new StabilityDerivatives(f06("header",
				"   REF. COEFF.  CX  0 0 0 0 0 0", "CY 0 0 0 0 0 0", "", "CZ 0 0 0 0 0 0", "1   PAGE 2", "CMX 0 0 0 0 0 0",
				"CMY 0 0 0 0 0 0", "CMZ 0 0 0 0 0 0", "1   PAGE 3", "ANGLEA CX 1 1 1 1 0 0", "CY 0 0 0 0 0 0", "CZ 5 5 5 5 0 0",
				"CMX 0 0 0 0 0 0", "CMY 0 0 0 0 0 0", "CMZ 0 0 0 0 0 0", "", "ELEV CX 0 0 0 0 0 0", "CY 0 0 0 0 0 0",
				"CZ 2 2 2 2 0 0", "CMX 0 0 0 0 0 0", "CMY 0 0 0 0 0 0", "CMZ 0 0 0 0 0 0"), aestat, aesurf);
		// Three groups of six coefficients each. Rows 12 to 17 are ELEV's, so row 14, its CZ line,
		// carries the name ELEV even though that input line does not.
		assertEquals(18, sd.getStabDerivTable().getRowCount());
		assertEquals("ELEV", sd.getStabDerivTable().getValueAt(14, 0));

		// A page line sits between the ANGLEA and ELEV rows, and the hinge-moment block follows
		// the trim variables.
		TrimVariable tv = new TrimVariable(f06("", "header", "",
				"   INTERCEPT     RIGID BODY      FIXED     1.000000E+00",
				"   501   ANGLEA     RIGID BODY      FREE    5.000000E-02   RADIANS",
				"1    NASTRAN                                    PAGE     7",
				"   505   ELEV       CONTROL SURFACE FREE   -1.000000E-02   RADIANS",
				"   CONTROL SURFACE POSITION AND HINGE MOMENT RESULTS",
				"   CONTROL SURFACE      LOWER LIMIT    POSITION VALUE   UPPER LIMIT",
				"   ELEV  -5.0E-01   V  -1.0E-02   5.0E-01   -1.0E+10  A  3.4E+02   1.0E+10"), aestat, aesurf);
		// Rows are looked up by the variable label.
		assertEquals(0.05, (Double) tv.getTrimVarTable().getValue("ANGLEA", "VALUE OF UX"), 0);
		assertEquals(-0.01, (Double) tv.getTrimVarTable().getValue("ELEV", "VALUE OF UX"), 0);
		assertEquals(340.0, tv.getCsHMV().get("ELEV"), 0);
		assertEquals(-0.01, tv.getCsV().get("ELEV"), 0);
	}
}
