/*
 * Holds spanwise strip lifts for the rigid, flexible and applied cases, together with strip
 * geometry and flight condition, and derives totals, lift per unit span and a total lift
 * coefficient from them. Each strip-lift setter stores its array, clears the matching cached
 * per-unit-span array and recomputes the matching total at once. setStripWidth clears all three
 * caches, and the getLpus methods rebuild them lazily. The applied total is doubled for a
 * symmetric semi-span model and divided by q times refS, so those four inputs must be set before
 * setStripLApplied runs. describe() prints both tables and needs every array filled.
 */
package engineering.provider.astros;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import sorcer.service.EvaluationException;
import sorcer.vfe.Var;

public class SpanLift implements Serializable {

    // Lift/Strip Total Lift Information vectors
    private Double[] semiSpanStripLRigid;
    private Double[] semiSpanStripLFlexible;
    private Double[] semiSpanStripLApplied;
    private Double[] stripWidth = null;

    // includes only semiSpanStripLApplied, semiSpanStripLRigid, semiSpanStripLFlexible
    private Double[] semiSpanLpusRigid = null;
    private Double[] semiSpanLpusFlexible = null;
    private Double[] semiSpanLpusApplied = null;

    private List<Double> semiSpanStripLAppliedL;

    private Double[] yiCenter;
    private Integer nsbox;
    private Integer ncbox;

    /**
     * Totals stay null until a setter sums them eagerly or a getter sums them lazily.
     */
    private Double rigidTotalLift = null;
    private Double flexibleTotalLift = null;
    private Double appliedTotalLift = null;

    private Double q;
    private Double Mach;
    private Double Gamma;
    private Integer trimID;
    private String caero6ID;

    private String engAppName;
    private Boolean isSemiSpan;
    private String symmOption;
    private Double refS;
    private Double cLtotal;

    public SpanLift(){
    }

    /**
     * setStripLApplied is called last so that q, refS, isSemiSpan and symmOption are already
     * stored when the applied total and cLtotal are derived. The rigid and flexible totals stay
     * null here and are summed on first request. A null spanLiftApp throws NullPointerException
     * inside setStripLApplied.
     */
    public SpanLift(Double[] yiCent, Double[] swidthi,
                       Double[] spanLiftApp, Double[] spanLiftRig, Double[] spanLiftFlex,
                       Integer ncbox, Integer nsbox, Double qdp, Double Mach, Integer trimID,
                       String caero6ID, Boolean isSemiSpan, String symmOption, Double refS,
                       String engAppName ){
        yiCenter = yiCent;
        stripWidth = swidthi;
        semiSpanStripLApplied = spanLiftApp;
        semiSpanStripLRigid = spanLiftRig;
        semiSpanStripLFlexible = spanLiftFlex;
        this.ncbox = ncbox;
        this.nsbox = nsbox;
        this.q = qdp;
        this.refS = refS;
        this.Mach = Mach;
        this.isSemiSpan = isSemiSpan;
        this.symmOption = symmOption;
        this.trimID = trimID;
        this.caero6ID = caero6ID;
        this.engAppName = engAppName;
        setStripLApplied(semiSpanStripLApplied);
    }

    public void setQ(Double q) {
        this.q = q;
    }

    public Integer getTrimID() {
        return trimID;
    }

    public void setTrimID(Integer trimID) {
        this.trimID = trimID;
    }

    public String getCaero6ID() {
        return caero6ID;
    }

    public void setCaero6ID(String caero6ID) {
        this.caero6ID = caero6ID;
    }

    public Double getQ() {
        return q;
    }

    public void setMach(Double mach) {
        this.Mach = mach;
    }

    public Double getMach() {
        return Mach;
    }

    public void setGamma(Double gamma) {
        Gamma = gamma;
    }

    public Double getGamma() {
        return Gamma;
    }

    /**
     * Divides each strip lift by its own strip width, e.g. a lift of 120 on a width of 0.5 gives
     * 240. The result length follows the lift array, so stripWidth must be at least that long.
     * Returns null while either input is null, and keeps the computed array until a setter clears
     * it.
     */
    public Double[] getLpusRigid(){
        if(semiSpanLpusRigid==null){
            if(semiSpanStripLRigid !=null && stripWidth !=null ){
                semiSpanLpusRigid = new Double[semiSpanStripLRigid.length];
                for (int i = 0; i < semiSpanStripLRigid.length; i++) {
                    semiSpanLpusRigid[i] = semiSpanStripLRigid[i]/stripWidth[i];
                }
            }
        }
        return semiSpanLpusRigid;
    }

    /**
     * The cached per-unit-span array is cleared because it was derived from the old lifts. A null
     * argument throws on the length read.
     */
    public void setStripLRigid(Double[] stripLRigid) {
        this.semiSpanStripLRigid = stripLRigid;
        semiSpanLpusRigid = null;
        rigidTotalLift = 0.0;
        for (int i = 0; i < stripLRigid.length; i++)
            rigidTotalLift += stripLRigid[i];
    }

    public Double[] getStripLRigid() {
        return semiSpanStripLRigid;
    }

    public Double[] getLpusFlexible(){
        if(semiSpanLpusFlexible==null){
            if(semiSpanStripLFlexible !=null && stripWidth !=null ){
                semiSpanLpusFlexible = new Double[semiSpanStripLFlexible.length];
                for (int i = 0; i < semiSpanStripLFlexible.length; i++) {
                    semiSpanLpusFlexible[i] = semiSpanStripLFlexible[i]/stripWidth[i];
                }
            }
        }
        return semiSpanLpusFlexible;
    }

    public void setStripLFlexible(Double[] stripLFlexible) {
        this.semiSpanStripLFlexible = stripLFlexible;
        semiSpanLpusFlexible = null;
        flexibleTotalLift = 0.0;
        for (int i = 0; i < stripLFlexible.length; i++)
            flexibleTotalLift += stripLFlexible[i];
    }

    public Double[] getStripLFlexible() {
        return semiSpanStripLFlexible;
    }

    public Double[] getLpusApplied(){
        if(semiSpanLpusApplied==null){
            if(semiSpanStripLApplied !=null && stripWidth !=null ){
                semiSpanLpusApplied = new Double[semiSpanStripLApplied.length];
                for (int i = 0; i < semiSpanStripLApplied.length; i++) {
                    semiSpanLpusApplied[i] = semiSpanStripLApplied[i]/stripWidth[i];
                }
            }
        }
        return semiSpanLpusApplied;
    }

    /**
     * Besides clearing the cache and summing, this keeps a List copy of the values and derives
     * cLtotal, so it is the only strip setter that depends on the flight condition fields.
     */
    public void setStripLApplied(Double[] stripLApplied) {
        this.semiSpanStripLApplied = stripLApplied;
        semiSpanLpusApplied = null;
        appliedTotalLift = 0.0;
        semiSpanStripLAppliedL = new ArrayList<Double>(stripLApplied.length);
        for (int i = 0; i < stripLApplied.length; i++){
            semiSpanStripLAppliedL.add(stripLApplied[i]);
            appliedTotalLift += stripLApplied[i];
        }

        // A null isSemiSpan counts as false. Example: strips of 500 and 300 on a symmetric
        // semi-span give 800, then 1600.
        if(Boolean.TRUE.equals(isSemiSpan) && "SYMM".equalsIgnoreCase(symmOption))
            appliedTotalLift = 2.*appliedTotalLift;

        // Example: 1600 / (200 * 4) = 2.0. Changing q later through setQ does not recompute this
        // value.
        cLtotal = (q == null || refS == null) ? null : appliedTotalLift/(q*refS);
    }

    public Double[] getStripLApplied() {
        return semiSpanStripLApplied;
    }

    public Double getCLTotal() {
        return cLtotal;
    }

    public Double[] getYiCenter() {
        return yiCenter;
    }

    public void setYiCenter(Double[] yiCenter) {
        this.yiCenter = yiCenter;
    }

    public Double[] getStripWidth() {
        return stripWidth;
    }

    /**
     * All three per-unit-span arrays divide by these widths, so each cache is cleared.
     */
    public void setStripWidth(Double[] stripWidth) {
        this.stripWidth = stripWidth;
        semiSpanLpusRigid = null;
        semiSpanLpusFlexible = null;
        semiSpanLpusApplied = null;
    }


    public void setNsbox(int nsbox) {
        this.nsbox = nsbox;
    }


    public int getNcbox() {
        return ncbox;
    }

    public void setNcbox(int ncbox) {
        this.ncbox = ncbox;
    }

    /**
     * The first loop runs over the applied array's length and indexes the rigid, flexible and
     * width arrays with it, so none may be null or shorter.
     */
    public String describe(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n \n \n");
        sb.append(">>>>>>>>>> Strip Total Lift  Results " + engAppName + " Run <<<<<<<<<<<<< \n");
        sb.append("\n \n");
        sb.append(" Spanwise cut   appliedStripLift     rigidStripLift        flexStripLift   stripWidth");
        sb.append("\n");

        for (int i = 0; i < semiSpanStripLApplied.length; i++) {
           sb.append("     " + (i+1) + "       "  +  semiSpanStripLApplied[i] + "  " + semiSpanStripLRigid[i] + "  " +
                   semiSpanStripLFlexible[i] +  "     "   + stripWidth[i]    + "\n");
       }

        sb.append("\n \n");
        // The applied total may already be doubled for a symmetric model, while the rigid and
        // flexible totals are plain sums of their strips.
        sb.append(" Totals       " + getAppliedTotalLift() + "   " + getRigidTotalLift() + "   "+ getFlexibleTotalLift());
        sb.append("\n \n \n");
        sb.append(">>>>>>>>>> Lift Per Unit Span Results " + engAppName + " Run <<<<<<<<<<<<< \n");
        sb.append("\n \n");
        sb.append(" Spanwise cut   appliedLpus          rigidLpus           flexLpus   stripWidth");
        sb.append("\n");

        // first calculate lifts per unit span
        semiSpanLpusApplied = getLpusApplied();
        semiSpanLpusRigid = getLpusRigid();
        semiSpanLpusFlexible = getLpusFlexible();

        // getLpusApplied returns null when the applied lifts or the widths are missing, and this
        // loop then throws.
        for (int i = 0; i < semiSpanLpusApplied.length; i++) {
           sb.append("     " + (i+1) + "       "  +  semiSpanLpusApplied[i] + "  " + semiSpanLpusRigid[i] + "  " +
                   semiSpanLpusFlexible[i] +  "  "   + stripWidth[i]    + "\n");
       }
        return sb.toString();
    }


    /**
     * Sums only when no total is stored yet, which is the case after the constructor, since it
     * sets only the applied total.
     */
    public Double getRigidTotalLift() {
        if ( rigidTotalLift == null) {
            rigidTotalLift = 0.0;
            for (int i = 0; i < semiSpanStripLRigid.length; i++) {
                rigidTotalLift += semiSpanStripLRigid[i];
            }
        }
        return rigidTotalLift;
    }

    public Double getFlexibleTotalLift() {
        if ( flexibleTotalLift == null) {
            flexibleTotalLift = 0.0;
            for (int i = 0; i < semiSpanStripLFlexible.length; i++) {
                flexibleTotalLift += semiSpanStripLFlexible[i];
            }
        }
        return flexibleTotalLift;
    }

    public Double getAppliedTotalLift() {
        if ( appliedTotalLift == null) {
            appliedTotalLift = 0.0;
            for (int i = 0; i < semiSpanStripLApplied.length; i++) {
                appliedTotalLift += semiSpanStripLApplied[i];
            }
        }
        return appliedTotalLift;
    }

    /**
     * Replaces the stored applied total with the sum of the values, each cast to Double; no
     * symmetric doubling is applied and cLtotal is left unchanged.
     */
    public Double getAppliedTotalLift(List<Var> vars) throws EvaluationException {
        double totalLift = 0.0;
        for (int i = 0; i < vars.size(); i++) {
            totalLift += (Double)vars.get(i).getValue();
        }
        appliedTotalLift = totalLift;
        return appliedTotalLift;
    }

    public String getEngAppName() {
        return engAppName;
    }

    public void setEngAppName(String engAppName) {
        this.engAppName = engAppName;
    }

}
