/*
 * Describes a displacement boundary condition on a named entity, with an optional coordinate box
 * or id range that limits where it applies. All values are kept as unparsed strings. As in
 * BCCeqMpc, building application commands is handed to a provider class, engineering.provider.<app
 * lower-cased>.<app>BCDisp, which is loaded by reflection and constructed with this object. The
 * condition is always essential.
 */
package engineering.core.boundarycondition;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import sorcer.util.GenericUtil;

public class BCDisp implements Serializable, BCType{
  private String bcId;
  private String bcType;
  private String EntityName;
  private String EntityType;
  private String dispType;
  private String svalue;
  private String dofComponent;
  private String dispValue;
  private String xmin;
  private String xmax;
  private String ymin;
  private String ymax;
  private String zmin;
  private String zmax;

  private String idMin;
  private String idMax;


    /**
     * Record layout: type, entity name, entity type, disp type, dof component and value, followed
     * by six bounds (xmin, xmax, ymin, ymax, zmin, zmax) for COORD_RANGE or two bounds for
     * ID_RANGE. For example, "disp, s1, node, ID_RANGE, x, 0.0, 10, 20" gives dofComponent X,
     * idMin 10 and idMax 20. A missing token throws NoSuchElementException.
     */
    public BCDisp(String record) {
        StringTokenizer field = new StringTokenizer(record, ",");
        bcType = field.nextToken().trim().toUpperCase();
        EntityName = field.nextToken().trim();
        EntityType = field.nextToken().trim();
        dispType = field.nextToken().trim().toUpperCase();
        dofComponent = field.nextToken().trim().toUpperCase();
        dispValue = field.nextToken().trim();
        // Any other disp type leaves all range fields null, and tokens after the value are
        // ignored.
        if (dispType.equalsIgnoreCase("COORD_RANGE")) {
            xmin = field.nextToken().trim();
            xmax = field.nextToken().trim();
            ymin = field.nextToken().trim();
            ymax = field.nextToken().trim();
            zmin = field.nextToken().trim();
            zmax = field.nextToken().trim();
        }
        if (dispType.equalsIgnoreCase("ID_RANGE")) {
            idMin = field.nextToken().trim();
            idMax = field.nextToken().trim();
        }
    }

    /**
     * Leaves every range field null, so this suits a condition without a COORD_RANGE or ID_RANGE
     * limit.
     */
    public BCDisp(String bcType, String EntityName, String EntityType, String dispType, String dofComponent, String dispValue) {
        this.bcType = bcType;
        this.EntityName = EntityName;
        this.EntityType = EntityType;
        this.dispType = dispType;
        this.dofComponent = dofComponent;
        this.dispValue = dispValue;
    }

    /**
     * Sets the coordinate bounds but not idMin or idMax, so record parsing is the only way to fill
     * the id range.
     */
    public BCDisp(String bcType, String EntityName, String EntityType, String dispType, String dofComponent, String dispValue,
                  String xmin, String xmax, String ymin, String ymax, String zmin, String zmax) {
        this.bcType = bcType;
        this.EntityName = EntityName;
        this.EntityType = EntityType;
        this.dispType = dispType;
        this.dofComponent = dofComponent;
        this.dispValue = dispValue;
        this.xmin = xmin;
        this.xmax = xmax;
        this.ymin = ymin;
        this.ymax = ymax;
        this.zmin = zmin;
        this.zmax = zmax;
    }

    /**
     * Only the id is set; the remaining fields stay null.
     */
    public BCDisp(Integer bcId) {
        this.bcId = bcId.toString();
    }

    public String getBCType() {
        return bcType;
    }

    public String getBcId() {
        return bcId;
    }

    public String getEntityName() {
        return EntityName;
    }

    public String getEntityType() {
        return EntityType;
    }

    public String getDispType() {
        return dispType;
    }

    public String getDofComponent() {
        return dofComponent;
    }

    public String getDispValue() {
        return dispValue;
    }

    /**
     * The range getters return null unless the matching disp type was parsed or given.
     */
    public String getXmin() {
        return xmin;
    }

    public String getXmax() {
        return xmax;
    }

    public String getYmin() {
        return ymin;
    }

    public String getYmax() {
        return ymax;
    }

    public String getZmin() {
        return zmin;
    }

    public String getZmax() {
        return zmax;
    }

    public String getIdMin() {
        return idMin;
    }

    public String getIdMax() {
        return idMax;
    }

    @Override
    public boolean isEssential() {
        return true;
    }

    /**
     * Unlike BCCeqMpc, reflection failures are not caught here and go straight to the caller.
     */
    public String[] getCommandsForApp(BoundaryCondition bc, String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // BUILD CLASS NAME
        String cName = "engineering.provider." + application.toLowerCase()+"."+application + "BCDisp";

        Object[] args = {this};
        // Each call loads and builds a new provider, passing this BCDisp as its only constructor
        // argument.
        BCType dispBC = (BCType) GenericUtil.getInstance(cName, args);
        return dispBC.getCommandsForApp(bc, application);
    }

    /**
     * Uses the same provider lookup as getCommandsForApp but returns its solution-phase commands.
     */
    public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // BUILD CLASS NAME
        String cName = "engineering.provider." + application.toLowerCase()+"."+application + "BCDisp";

        Object[] args = {this};
        BCType dispBC = (BCType) GenericUtil.getInstance(cName, args);
        return dispBC.getSolutionCommandsForApp(bc, application);
    }

    private String buildClassName(String application, String bcClassName){
        return "engineering.provider."+application.toLowerCase()+"." + application + bcClassName;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("\n BCDisp Description:");
        sb.append("\n bcType = ").append(bcType)
                .append("\n bcId = ").append(bcId)
                .append("\n EntityName = ").append(EntityName)
                .append("\n EntityType = ").append(EntityType)
                .append("\n DispType = ").append(dispType)
                .append("\n svalue = ").append(svalue)
                .append("\n dofComponent = ").append(dofComponent)
                .append("\n dispValue = ").append(dispValue)
                .append("\n xmin = ").append(xmin).append("  xmax = ").append(xmax)
                .append("  ymin = ").append(ymin).append("  ymax = ").append(ymax)
                .append("  zmin = ").append(zmin).append("  zmax = ").append(zmax)
                .append("\n");

        return sb.toString();
    }
}
