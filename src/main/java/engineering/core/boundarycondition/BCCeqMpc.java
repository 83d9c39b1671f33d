/*
 * Holds a boundary condition that ties a dependent entity to an independent entity, built either
 * by parsing a comma-separated record or from explicit values. Command generation is delegated:
 * each call loads an application-specific class by reflection, named from the application string
 * plus this class's simple name, builds it with this object as the argument, and returns what that
 * provider produces. The condition always reports itself as essential.
 */
package engineering.core.boundarycondition;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import sorcer.util.GenericUtil;

public class BCCeqMpc implements Serializable, BCType{
	private String bcType;
	private String bcId;
	private String independentEntityName;
	private String independentEntityType;
	private String dependentEntityName;
	private String dependentEntityType;
    private String ceqType;
    /**
     * Stays 0 unless the condition is CYCLIC and a sector count was supplied.
     */
    private int nsectors;

	/**
	 * Expected record: type, independent name, independent type, dependent name, dependent type,
	 * then an optional ceq type, followed by a sector count only when that type is CYCLIC; with
	 * "ceq, A, node, B, node, cyclic, 12" the values become bcType CEQ, ceqType CYCLIC and
	 * nsectors 12. Fewer than five tokens throws NoSuchElementException.
	 */
	public BCCeqMpc(String record){
		StringTokenizer field=new StringTokenizer(record, ",");
		bcType = field.nextToken().trim().toUpperCase();
		independentEntityName = field.nextToken().trim();
		independentEntityType = field.nextToken().trim();
		dependentEntityName = field.nextToken().trim();
		dependentEntityType = field.nextToken().trim();
		if (field.hasMoreTokens()){
            ceqType = field.nextToken().trim().toUpperCase();
            // A CYCLIC record must carry a seventh integer token, otherwise nextToken or parseInt
            // throws.
            if (ceqType.equalsIgnoreCase("CYCLIC")){
                nsectors = Integer.parseInt(field.nextToken().trim());
            }else{
                nsectors = 0;
            }
        }else{
            // With no sixth token, nsectors keeps its default of 0.
            ceqType = "GENERAL";
        }
    }

	public BCCeqMpc(String bcType, String independentEntityName, String independentEntityType, String dependentEntityName, String dependentEntityType, String ceqType){
		this.bcType = bcType;
		this.independentEntityName = independentEntityName;
		this.independentEntityType = independentEntityType;
		this.dependentEntityName = dependentEntityName;
		this.dependentEntityType = dependentEntityType;
		this.ceqType = ceqType;
        nsectors = 0;
	}

    public BCCeqMpc(String bcType, String independentEntityName, String independentEntityType, String dependentEntityName, String dependentEntityType, String ceqType, int nsectors){
		this.bcType = bcType;
		this.independentEntityName = independentEntityName;
		this.independentEntityType = independentEntityType;
		this.dependentEntityName = dependentEntityName;
		this.dependentEntityType = dependentEntityType;
		this.ceqType = ceqType;
        this.nsectors = nsectors;
	}

    /**
     * Sets only the id; every other string field stays null and nsectors stays 0.
     */
    public BCCeqMpc(Integer bcId){
        this.bcId = bcId.toString();
    }

    public String getBCType(){
        return bcType;
    }

    public String getBcId(){
        return bcId;
    }

	public String getIEntityName() {
		return independentEntityName;
	}

	public String getIEntityType() {
		return independentEntityType;
	}

	public String getDEntityName() {
		return dependentEntityName;
	}

	public String getDEntityType() {
		return dependentEntityType;
	}

	public String getCeqType() {
		return ceqType;
	}

    public int getNsectors() {
		return nsectors;
	}


    @Override
    public boolean isEssential() {
        return true;
    }

    /**
     * Each call builds a new provider instance, and provider failures propagate to the caller.
     */
    public String[] getCommandsForApp(BoundaryCondition bc, String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // BUILD CLASS NAME
        String cName = buildClassName(application, this.getClass().getSimpleName());
        Object[] args = {this};
        BCType ceqMpcBC = null;
        try {
            // The provider class must accept this BCCeqMpc as its constructor argument.
            ceqMpcBC = (BCType) GenericUtil.getInstance(cName, args);
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace is printed and then the same exception is rethrown, so the caller
            // still sees the original checked exception.
            throw e;
        }
        return ceqMpcBC.getCommandsForApp(bc, application);
    }

    /**
     * Works like getCommandsForApp but asks the provider for its solution-phase commands instead.
     */
    public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // BUILD CLASS NAME
        String cName = buildClassName(application, this.getClass().getSimpleName());
        Object[] args = {this};
        BCType ceqMpcBC = null;
        try {
            ceqMpcBC = (BCType) GenericUtil.getInstance(cName, args);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return ceqMpcBC.getSolutionCommandsForApp(bc, application);
    }

    private String buildClassName(String application, String bcClassName){
        // The application "Foo" gives engineering.provider.foo.FooBCCeqMpc: the package segment is
        // lower-cased, and the class name keeps the caller's spelling.
        return "engineering.provider."+application.toLowerCase()+"." + application + bcClassName;
    }

    public String toString(){
		StringBuffer sb = new StringBuffer("\n BCCeqMPC Description:");
        sb.append("\n bcType = ").append(bcType)
					.append("\n bcId = ").append(bcId)
					.append("\n independentEntityName = ").append(independentEntityName)
					.append("\n independentEntityType = ").append(independentEntityType)
					.append("\n dependentEntityName = ").append(dependentEntityName)
					.append("\n dependentEntityType = ").append(dependentEntityType)
				    .append("\n ceqType = ").append(ceqType)
                    .append("\n nsectors = ").append(nsectors)
					.append("\n");

		return sb.toString();
	}
}
