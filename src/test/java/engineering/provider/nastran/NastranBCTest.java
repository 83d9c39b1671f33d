package engineering.provider.nastran;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import engineering.core.boundarycondition.BoundaryCondition;
import sorcer.core.context.node.ContextNode;

public class NastranBCTest {

	private static BoundaryCondition bc(String records) {
		return new BoundaryCondition(new ContextNode("bc", records));
	}

	@Test
	public void dispRecordsGiveSpcCards() throws Exception {
		BoundaryCondition bc = bc("BCNAME,ROOT,3\nDISP,1,GRID,FIXED,123,0.0\nDISP,T,GRID,ID_RANGE,3,0.5,10,12\n");
		assertArrayEquals(new String[] { "SPC1,3,123,1", "SPC1,3,3,10,THRU,12", "SPCD,3,10,3,0.5", "SPCD,3,11,3,0.5",
				"SPCD,3,12,3,0.5" }, bc.getCommandsForApp("Nastran"));
		assertArrayEquals(new String[] { "SPC = 3", "SPC = 3", "LOAD = 3" }, bc.getEssentialSolutionBCCommandsForApp("Nastran"));
		assertArrayEquals(new String[] { "SPC1,1,6,2" }, bc("DISP,2,GRID,FIXED,6,0.\n").getCommandsForApp("Nastran")); // no BCNAME: set 1
	}

	@Test
	public void tempRecordIsANaturalTempCard() throws Exception {
		BoundaryCondition bc = bc("BCNAME,HOT,4\nTEMP,5,GRID,0.0,350.0\nDISP,1,GRID,FIXED,123456,0.0\n");
		assertArrayEquals(new String[] { "TEMP,4,5,350.0" }, bc.getNaturalBCCommandsForApp("Nastran"));
		assertArrayEquals(new String[] { "SPC1,4,123456,1" }, bc.getEssentialBCCommandsForApp("Nastran"));
		assertArrayEquals(new String[] { "TEMPERATURE(LOAD) = 4" }, bc.getNaturalSolutionBCCommandsForApp("Nastran"));
	}

	@Test
	public void ceqRecordsGiveMpcCards() throws Exception {
		String[] general = bc("BCNAME,TIE,2\nCEQ,10,GRID,20,GRID\n").getCommandsForApp("Nastran");
		assertArrayEquals(new String[] { "MPC,2,20,1,-1.0,10,1,1.0", "MPC,2,20,2,-1.0,10,2,1.0", "MPC,2,20,3,-1.0,10,3,1.0",
				"MPC,2,20,4,-1.0,10,4,1.0", "MPC,2,20,5,-1.0,10,5,1.0", "MPC,2,20,6,-1.0,10,6,1.0" }, general);
		String[] cyclic = bc("BCNAME,TIE,2\nCEQ,10,GRID,20,GRID,CYCLIC,4\n").getCommandsForApp("Nastran");
		// 4 sectors: the dependent grid's x is minus the independent's y, its y the independent's x
		assertArrayEquals(new String[] { "MPC,2,20,1,-1.0,10,1,0.000000,,,,,10,2,-1.000000",
				"MPC,2,20,2,-1.0,10,1,1.000000,,,,,10,2,0.000000", "MPC,2,20,3,-1.0,10,3,1.0",
				"MPC,2,20,4,-1.0,10,4,0.000000,,,,,10,5,-1.000000", "MPC,2,20,5,-1.0,10,4,1.000000,,,,,10,5,0.000000",
				"MPC,2,20,6,-1.0,10,6,1.0" }, cyclic);
	}
}
