/*
 * Carries one mission evaluation between caller and provider: a service context whose public
 * fields hold the aircraft and flight inputs, two drag tables, and the results that come back from
 * the external executable. The provider writes the two tables to files and replaces the two URL
 * fields with their locations. It then serializes the whole object as input and later reads back a
 * separate instance of this class as output. toString prints the fields as an input block and an
 * output block, then appends the base key-value context, and the provider also saves that text as
 * input.txt.
 */
package engineering.provider.hybridperf;

import engineering.core.EngineeringDataFormats;

import java.net.URL;

import sorcer.core.context.ServiceContext;
import sorcer.util.GenericUtil;
import sorcer.vfe.util.Table;

/**
 * T is passed straight through to ServiceContext. The fields are public and unchecked, so any of
 * them may be null, and toString then prints "null" for it.
 */
public class HybridPerfContext<T> extends ServiceContext<T> implements EngineeringDataFormats {
    public Double aspectRatio;
    public Double gtowLbs;
    public Double sFt2;
    public Double clMax;
    public Double mslFt;
    public Double vCruiseKts;
    public Double vLoiterKts;
    public Double vMaxKts;
    public Double climbRateFtPerMin;
    public Double wPayLbs;
    public Double[] machArray;
    public Double[] alphaArray;
    public Double[] altArray;
    /**
     * The provider overwrites this with the URL of the scratch copy of cdiTable before
     * serializing, so a caller-supplied value does not reach the executable; cd0Url is handled the
     * same way.
     */
    public URL cdiUrl;
    public URL cd0Url;
    /**
     * Must be non-null before evaluation, because the provider calls setOutDelimiter and
     * writeToFile on it to produce a comma-delimited file; cd0Table has the same requirement.
     */
    public Table cdiTable;
    public Table cd0Table;

    /**
     * The provider itself never sets the fields from here down; their values arrive in the context
     * deserialized from the executable's output file.
     */
    public Double radiusMi;
    public Double propWtLbs;
    public Double fuelWtLbs;
    public Double battDcTimeMin;
    public Double battRcTimeMin;
    public Double aoaLoiterDeg;
    public Double aoaCruiseDeg;
    public Double aoaCruiseMaxDeg;
    public Double structWtLbs;
    public Double subsystemWtLbs;
    public Double thrustReqLoiterLbs;
    public Double thrustReqCruiseLbf;
    public Double thrustReqCruiseMaxLbf;
    public Double thrustReqClimbLbf;
    public Double fuelPropFrac;

    /**
     * Boxed fields default to null, so this constructor leaves every typed field unset.
     */
    public HybridPerfContext() {
    }

    public HybridPerfContext(String subjectPath, String subjectValue) {
        super(subjectPath, subjectValue);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HybridPerfContext\n");
        sb.append("=================\n\n");
        sb.append("input:" + "\n");
        sb.append("gtowLbs = " + gtowLbs + "\n");
        sb.append("wPayLbs = " + wPayLbs + "\n");
        sb.append("aspectRatio = " + aspectRatio + "\n");
        sb.append("sFt2 = " + sFt2 + "\n");
        sb.append("clMax = " + clMax + "\n");
        sb.append("mslFt = " + mslFt + "\n");
        sb.append("vCruiseKts = " + vCruiseKts + "\n");
        sb.append("vLoiterKts = " + vLoiterKts + "\n");
        sb.append("vMaxKts = " + vMaxKts + "\n");
        sb.append("climbRateFtPerMin = " + climbRateFtPerMin + "\n");
        sb.append("cdiUrl = " + cdiUrl + "\n");
        sb.append("cd0Url = " + cd0Url + "\n");
        sb.append("cdiTable = " + cdiTable + "\n");
        sb.append("cd0Table = " + cd0Table + "\n");
        sb.append("machArray = " + GenericUtil.arrayToString(machArray, false) + "\n");
        sb.append("alphaArray = " + GenericUtil.arrayToString(alphaArray, false) + "\n");
        sb.append("altArray = " + GenericUtil.arrayToString(altArray, false) + "\n");

        sb.append("output:" + "\n");
        sb.append("fuelPropFrac = " + fuelPropFrac + "\n");
        sb.append("radiusMi = " + radiusMi + "\n");
        sb.append("propWtLbs = " + propWtLbs + "\n");
        sb.append("fuelWtLbs = " + fuelWtLbs + "\n");
        sb.append("battDcTimeMin = " + battDcTimeMin + "\n");
        sb.append("battRcTimeMin = " + battRcTimeMin + "\n");
        sb.append("aoaLoiterDeg = " + aoaLoiterDeg + "\n");
        sb.append("aoaCruiseDeg = " + aoaCruiseDeg + "\n");
        sb.append("aoaCruiseMaxDeg = " + aoaCruiseMaxDeg + "\n");
        sb.append("structWtLbs = " + structWtLbs + "\n");
        sb.append("subsystemWtLbs = " + subsystemWtLbs + "\n");
        sb.append("thrustReqLoiterLbs = " + thrustReqLoiterLbs + "\n");
        sb.append("thrustReqCruiseLbf = " + thrustReqCruiseLbf + "\n");
        sb.append("thrustReqCruiseMaxLbf = " + thrustReqCruiseMaxLbf + "\n");
        sb.append("thrustReqClimbLbf = " + thrustReqClimbLbf + "\n");
        sb.append("key-value context = " + super.toString());
        return sb.toString();
    }

}
