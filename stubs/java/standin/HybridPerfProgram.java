// Stand-in for the MATLAB-compiled HybridPerf mission program: reads the HybridPerfContext from
// input.ser, computes the mission results from its inputs and drag tables, writes it to output.ser.
package standin;

import java.io.File;
import java.rmi.MarshalledObject;
import java.util.List;

import engineering.provider.hybridperf.HybridPerfContext;
import sorcer.util.GenericUtil;
import sorcer.vfe.util.Table;

public class HybridPerfProgram {

	static final double KTS = 1.68781;

	/** the values of the first column whose name contains one of the names */
	static List<?> column(Table t, String... names) {
		for (String c : t.getColumnIdentifiers())
			for (String n : names)
				if (c.contains(n))
					return t.getColumn(c);
		throw new IllegalArgumentException("no column " + String.join("/", names) + " in " + t.getColumnIdentifiers());
	}

	static double d(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().trim());
	}

	public static void main(String[] args) throws Exception {
		HybridPerfContext<?> c = (HybridPerfContext<?>) ((MarshalledObject<?>) GenericUtil
				.readObjectFromFile(new File(args[0]))).get();

		// standard atmosphere (troposphere) at the mission altitude
		double theta = 1 - 6.875e-6 * c.mslFt;
		double rho = 0.0023769 * Math.pow(theta, 4.256), a = 1116.45 * Math.sqrt(theta);
		double weight = c.gtowLbs;

		// induced drag factor k = CDi/CL^2 from the CDi table
		List<?> cl = column(c.cdiTable, "CL"), cdi = column(c.cdiTable, "CDI");
		double k = 0;
		int n = 0;
		for (int i = 0; i < cl.size(); i++)
			if (d(cl.get(i)) != 0) {
				k += d(cdi.get(i)) / Math.pow(d(cl.get(i)), 2);
				n++;
			}
		k /= n;
		List<?> mach = column(c.cd0Table, "XME", "Mach"), cd0 = column(c.cd0Table, "CDF+CDFORM", "CD0");
		double liftSlope = 2 * Math.PI * c.aspectRatio / (c.aspectRatio + 2);

		double[] loiter = flight(c.vLoiterKts, rho, a, weight, c.sFt2, k, mach, cd0, liftSlope);
		double[] cruise = flight(c.vCruiseKts, rho, a, weight, c.sFt2, k, mach, cd0, liftSlope);
		double[] cruiseMax = flight(c.vMaxKts, rho, a, weight, c.sFt2, k, mach, cd0, liftSlope);
		c.aoaLoiterDeg = loiter[0];
		c.aoaCruiseDeg = cruise[0];
		c.aoaCruiseMaxDeg = cruiseMax[0];
		c.thrustReqLoiterLbs = loiter[1];
		c.thrustReqCruiseLbf = cruise[1];
		c.thrustReqCruiseMaxLbf = cruiseMax[1];
		double vCruise = c.vCruiseKts * KTS;
		c.thrustReqClimbLbf = cruise[1] + weight * (c.climbRateFtPerMin / 60) / vCruise;

		// weight split, what is left is fuel
		c.structWtLbs = 0.25 * weight;
		c.subsystemWtLbs = 0.10 * weight;
		c.propWtLbs = 0.15 * weight;
		c.fuelWtLbs = Math.max(0, weight - c.wPayLbs - c.structWtLbs - c.subsystemWtLbs - c.propWtLbs);
		c.fuelPropFrac = c.fuelWtLbs / weight;

		// Breguet range at cruise (TSFC 0.5 /h), out and back
		double liftToDrag = weight / cruise[1];
		double rangeFt = vCruise / (0.5 / 3600) * liftToDrag * Math.log(weight / (weight - c.fuelWtLbs));
		c.radiusMi = rangeFt / 5280 / 2;

		// battery of 150 Wh/kg in the propulsion weight, 80% efficient, recharged by 20% of the maximum power
		double energyJ = c.propWtLbs * 0.45359 * 150 * 3600;
		double loiterPowerW = c.thrustReqLoiterLbs * c.vLoiterKts * KTS * 1.35582 / 0.8;
		double maxPowerW = c.thrustReqCruiseMaxLbf * c.vMaxKts * KTS * 1.35582;
		c.battDcTimeMin = energyJ / loiterPowerW / 60;
		c.battRcTimeMin = energyJ / (0.2 * maxPowerW) / 60;

		GenericUtil.writeObjectToFile(new File(args[1]), new MarshalledObject<Object>(c));
		System.out.println("hybridperf stand-in: " + c);
	}

	/** the angle of attack (deg) and drag (lbf) in level flight at the speed */
	static double[] flight(double vKts, double rho, double a, double weight, double area, double k, List<?> mach,
			List<?> cd0, double liftSlope) {
		double v = vKts * KTS, q = 0.5 * rho * v * v, cl = weight / (q * area);
		double m = v / a, best = Double.MAX_VALUE, parasite = 0;
		for (int i = 0; i < mach.size(); i++)
			if (Math.abs(d(mach.get(i)) - m) < best) {
				best = Math.abs(d(mach.get(i)) - m);
				parasite = d(cd0.get(i));
			}
		return new double[] { Math.toDegrees(cl / liftSlope), q * area * (parasite + k * cl * cl) };
	}
}
