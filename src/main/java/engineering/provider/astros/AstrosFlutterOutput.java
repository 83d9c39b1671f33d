/*
 * Stores flutter results as a map from mode number to an ordered map of velocity to damping.
 * addVelDamp builds the structure, getDamping reads one value back, and describe renders the whole
 * structure as text rows. Both levels are LinkedHashMaps, so modes and velocities come out in the
 * order they were first added.
 */
package engineering.provider.astros;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * Title: AstrosFlutterOutput
 * Description:  AstrosFlutterOutput creates a data structure which stores flutter data for each mode
 */
public class AstrosFlutterOutput implements Serializable {
    /**
     * modenumVelDamp = Hashmap of hashmap thta stores velocity and damping data
     */
    private LinkedHashMap modenumVelDamp = new LinkedHashMap();

    /**
     * addVelDamp
     *
     * @param modeNum
     * @param velDamp
     */
    public void addVelDamp(Integer modeNum, LinkedHashMap velDamp) {
        // The first map given for a mode is stored as is; later calls add their pairs into that
        // same map, so a repeated velocity replaces its earlier damping.
        if (modenumVelDamp.containsKey(modeNum)) {
           LinkedHashMap velDampl = (LinkedHashMap) modenumVelDamp.get(modeNum);
            velDampl.putAll(velDamp);
            modenumVelDamp.put(modeNum, velDampl);
        } else {
            modenumVelDamp.put(modeNum, velDamp);
        }
    }

    /**
     * getDamping
     *
     * @param modeNum
     * @param velocity
     * @return
     */
    public double getDamping(Integer modeNum, Double velocity) {
        LinkedHashMap velDamp = (LinkedHashMap) modenumVelDamp.get(modeNum);
        // Velocity keys match by Double equality, so the exact value must be passed; an unknown
        // mode or velocity yields null and the call throws NullPointerException.
        Double damping = (Double) velDamp.get(velocity);
        return damping.doubleValue();
    }

    /**
     * getmodenumVelDamp
     *
     * @return
     */
    public Map getmodenumVelDamp() {
        return modenumVelDamp;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n \n \n");
        sb.append("mode number       Velocity       Damping \n");
        Set mnKeys = modenumVelDamp.keySet();
        Iterator itr = mnKeys.iterator();
        Object mn;
        while (itr.hasNext()) {
            mn = itr.next();
            LinkedHashMap velDampMap = (LinkedHashMap) modenumVelDamp.get(mn);
            Set vdKeys = velDampMap.keySet();
            Iterator itr2 = vdKeys.iterator();
            while (itr2.hasNext()) {
                Object veli = itr2.next();
                Object dampi = velDampMap.get(veli);
                sb.append(mn + "       ").append(veli + "   ").append(dampi + " ").append("\n");
            }
        }
        return sb.toString();
    }


}
