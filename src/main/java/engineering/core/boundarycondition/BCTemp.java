/*
 * Describes a temperature boundary condition on a named entity at a given z coordinate, with
 * values kept as strings. It is the only condition here that reports itself as not essential.
 * Building commands is delegated to a provider class, engineering.provider.<app
 * lower-cased>.<app>BCTemp, which is loaded by reflection with this object as its constructor
 * argument.
 */
package engineering.core.boundarycondition;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import sorcer.util.GenericUtil;

public class BCTemp implements Serializable, BCType {
    private String bcType;
    private String bcId;
    private String EntityName;
    private String EntityType;
    /**
     * The constructors never assign this field, so it stays null.
     */
    private String tempType;
    private String zCoord;
    private String tempValue;

    /**
     * Needs exactly these five leading tokens: type, entity name, entity type, z coordinate and
     * temperature. Fewer throws NoSuchElementException, and any extra tokens are ignored.
     */
    public BCTemp(String record) {
        StringTokenizer field = new StringTokenizer(record, ",");
        bcType = field.nextToken().trim().toUpperCase();
        EntityName = field.nextToken().trim();
        EntityType = field.nextToken().trim();
        zCoord = field.nextToken().trim();
        tempValue = field.nextToken().trim();
    }

    public BCTemp(String bcType, String EntityName, String EntityType, String zCoord, String tempValue) {
        this.bcType = bcType;
        this.EntityName = EntityName;
        this.EntityType = EntityType;
        this.zCoord = zCoord;
        this.tempValue = tempValue;
    }

    /**
     * Only the id is set; the other fields stay null.
     */
    public BCTemp(Integer bcId) {
        this.bcId = bcId.toString();
    }

    public String getBcId() {
        return bcId;
    }

    public String getBCType() {
        return bcType;
    }

    public String getEntityName() {
        return EntityName;
    }

    public String getEntityType() {
        return EntityType;
    }

    public String getZCoord() {
        return zCoord;
    }

    public String getTempValue() {
        return tempValue;
    }


    /**
     * Returning false marks this as the non-essential kind, in contrast to BCDisp and BCCeqMpc.
     */
    @Override
    public boolean isEssential() {
        return false;
    }

    /**
     * A new provider is built on every call, and reflection exceptions propagate unchanged.
     */
    public String[] getCommandsForApp(BoundaryCondition bc, String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // BUILD CLASS NAME
        String cName = "engineering.provider." + application.toLowerCase() + "." + application + "BCTemp";

        Object[] args = {this};
        BCType tempBC = (BCType) GenericUtil.getInstance(cName, args);
        return tempBC.getCommandsForApp(bc, application);
    }

    /**
     * Returns the provider's solution-phase commands instead of its setup commands.
     */
    public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // BUILD CLASS NAME
        String cName = "engineering.provider." + application.toLowerCase() + "." + application + "BCTemp";

        Object[] args = {this};
        BCType tempBC = (BCType) GenericUtil.getInstance(cName, args);
        return tempBC.getSolutionCommandsForApp(bc, application);
    }
}
