/*
 * Contract that every boundary-condition kind implements: produce command lines for an
 * application's setup and solution phases, report its type label, and say whether it is essential.
 */
package engineering.core.boundarycondition;

import java.lang.reflect.InvocationTargetException;

public interface BCType {

    public String[] getCommandsForApp(BoundaryCondition bc, String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException;

    public String[] getSolutionCommandsForApp(BoundaryCondition bc, String application) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException;

    public String getBCType();

    public boolean isEssential();
}
