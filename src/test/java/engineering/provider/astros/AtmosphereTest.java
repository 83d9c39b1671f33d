/*
 * Checks that Atmosphere.getValues in feet interpolates linearly between the table's bracketing
 * altitude rows.
 */
package engineering.provider.astros;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import engineering.core.EngineeringConstants.LengthUnitsLabel;
import sorcer.vfe.util.Table;

public class AtmosphereTest {

	private static final Atmosphere ATM = newAtmosphere();

	private static Atmosphere newAtmosphere() {
		try {
			return new Atmosphere(new File("modules/engineering/apps/astros/provider/data/Atmosphere.dat"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static double row(String ft, int column) {
		// Reads a cell by its altitude key and the column's index; the cells are strings.
		return Double.parseDouble((String) ATM.getAtmTableFT().getValue(ft, ATM.getAtmTableFT().getColumnName(column)));
	}

	@Test
	public void feetInterpolateBetweenTheBracketingRows() {
		// 35750 is the midpoint, so linear interpolation gives the plain average of the two rows,
		// here scaled by 0.002377.
		Table t = ATM.getValues(35750., LengthUnitsLabel.feet); // between 35500 and 36000
		assertEquals(0.5 * (row("35500", 4) + row("36000", 4)) * 0.002377, (Double) t.getValueAt(0, 4), 1e-12);
		t = ATM.getValues(36500., LengthUnitsLabel.feet); // 1000 ft steps above 36000
		assertEquals(0.5 * (row("36000", 3) + row("37000", 3)) * 2116.224, (Double) t.getValueAt(0, 3), 1e-9);
	}
}
