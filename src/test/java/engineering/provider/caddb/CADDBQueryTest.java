package engineering.provider.caddb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CADDBQueryTest {

	@Test
	public void conditionsArePackedInFixedWidthsWithTheirValuesByType() {
		CADDBQuery q = new CADDBQuery("OAGLOD2", Arrays.asList("EXTID", "FORCE"), "loads");
		assertNull(q.getRecAttNames());
		q.recond("LOADTYPE", "EQ  ", "FLEXIBLE", "STR ");
		q.resetc("AND", "MACH", "GT  ", "0.8", "RSP ");
		q.resetc("OR  ", "BCID", "EQ  ", "2", "INT ");
		q.resetc("AND", "QDP", "LE  ", "1200.5", "RDP ");

		assertEquals("LOADTYPEMACH    BCID    QDP     ", q.getRecAttNames());
		assertEquals("EQ  GT  EQ  LE  ", q.getRecRelOperators());
		assertEquals("    AND OR  AND ", q.getRecBool());
		assertEquals("STR RSP INT RDP ", q.getRecValTypes());
		assertEquals("FLEXIBLE", q.getCondstringValues());
		assertArrayEquals(new int[] { 2 }, q.getCondintValues());
		assertArrayEquals(new float[] { 0.8f }, q.getCondrealValues(), 0f);
		assertArrayEquals(new double[] { 1200.5 }, q.getConddobuleValues(), 0.0);
		assertEquals("EXTID   FORCE   ", q.getProjectionAsSingleString());
	}

	@Test
	public void everyValueGivenForAnAttributeComesBackInOrder() {
		CADDBQuery q = new CADDBQuery("IDRAG   ", Arrays.asList("CD"), "induced drag");
		q.recond("CAERO6", "EQ  ", "1001", "INT ");
		q.recond("CAERO6", "EQ  ", "2001", "INT ");
		q.resetc("AND", "EMPERICAL", "EQ  ", "true", "BOL");

		assertEquals(Arrays.asList(1001, 2001), q.getCondAttrValue("CAERO6"));
		assertTrue(q.getCondAttrValue("BCID").isEmpty());
		assertTrue(q.isCondAttrValueTrue("EMPERICAL"));
	}
}
