/*
 * Parses the trim variable table and the control surface hinge moment table from an f06 reader.
 * Array sizes come from the AESTAT and AESURF counts. After skipping three header lines it reads
 * the trim variable rows into parallel arrays, a label-to-UX map and trimVarTable. When control
 * surfaces exist, it scans to the CONTROL SURFACE heading and reads one row per AESURF entry into
 * position and hinge moment maps and csHingMomentTable. Both tables are then keyed by their name
 * column.
 */
package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import sorcer.vfe.util.Table;

public class TrimVariable implements Serializable {

    private static final Logger logger = Log
			.getEngineeringProviderLog();

    public static final String controlsurface = "CONTROL SURFACE      LOWER LIMIT";
    public static final String mach = "MACH";
    public static final String chord = "CHORD";

    Integer[] id;
    String[] label;
    String[] type;
    String[] trimStatus;
    Double[] valueOfUx;
    String[] units;
    String[] controlSurface;
    Double[] csLowerLimit;
    Double[] csPositionValue;
    Double[] csUpperLimit;
    Double[] csHingeMomentValue;
    /**
     * Keyed by the control surface name from field 0 of each row. csHMV holds hinge moment values
     * and csV holds position values.
     */
    Map<String, Double> csHMV = new HashMap<>();
    Map<String, Double> csV = new HashMap<>();
    Map<String, Double> labelUxMap = new HashMap<>();
    Table trimVarTable;
    Table csHingMomentTable;

    TrimVariable(LineNumberReader reader, List<Aestat> aestatList, List<Aesurf> aesurfList) throws IOException {
        // The extra row is the first one, which has no ID. For example, 3 AESTAT and 2 AESURF
        // entries give 6 rows.
        int trimVarLen = aestatList.size() + aesurfList.size() + 1;
        int controlSurLen = aesurfList.size();
        id = new Integer[trimVarLen];
        label = new String[trimVarLen];
        type = new String[trimVarLen];
        trimStatus = new String[trimVarLen];
        valueOfUx = new Double[trimVarLen];
        units = new String[trimVarLen];
        controlSurface = new String[controlSurLen];
        csLowerLimit = new Double[controlSurLen];
        csPositionValue = new Double[controlSurLen];
        csUpperLimit = new Double[controlSurLen];
        csHingeMomentValue = new Double[controlSurLen];
        List<String> trimVarColNames = Arrays.asList("ID", "LABEL", "TYPE", "TRIM STATUS", "VALUE OF UX", "UNITS");
        this.trimVarTable = new Table(trimVarColNames, 0);
        // LOWER LIMIT and UPPER LIMIT each appear twice. The first pair bounds the position value
        // and the second pair bounds the hinge moment value.
        List<String> csHColNames = Arrays.asList("CONTROL SURFACE", "LOWER LIMIT", "POSITION VALUE", "UPPER LIMIT", "LOWER LIMIT", "HINGE MOMENT VALUE", "UPPER LIMIT");
        this.csHingMomentTable = new Table(csHColNames, 0);

        // Assumes the reader sits exactly three lines above the first trim variable row.
        reader.readLine(); //skip header lines
        reader.readLine();
        reader.readLine();
        for (int i = 0; i < trimVarLen; i++) {
            String record = reader.readLine().trim();
            List<Object> rowi = new ArrayList<>();
            // Lines holding PAGE decrement i, so they do not use up an array slot.
            if (!record.contains("PAGE")) {
                String[] fields = record.split("\\s+");
                // In the first row the type spans fields 1 and 2, joined with a space. Status is
                // field 3 and UX value is field 4, the ID is stored as -1 and the units as "N/A".
                if (i == 0) // first row has no ID column and no units
                {
                    id[i] = -1;
                    label[i] = fields[0].trim();
                    type[i] = fields[1].trim() + " " + fields[2].trim();
                    trimStatus[i] = fields[3].trim();
                    valueOfUx[i] = new Double(fields[4].trim());
                    units[i] = "N/A";
                    labelUxMap.put(label[i], valueOfUx[i]);
                } else {
                    // Other rows carry a leading ID, which shifts every field by one, and they add
                    // units at field 6.
                    id[i] = new Integer(fields[0].trim());
                    label[i] = fields[1].trim();
                    type[i] = fields[2].trim() + " " + fields[3].trim();
                    trimStatus[i] = fields[4].trim();
                    valueOfUx[i] = new Double(fields[5].trim());
                    units[i] = fields[6].trim();
                    labelUxMap.put(label[i], valueOfUx[i]);
                }
                rowi.add(id[i]);
                rowi.add(label[i]);
                rowi.add(type[i]);
                rowi.add(trimStatus[i]);
                rowi.add(valueOfUx[i]);
                rowi.add(units[i]);
                trimVarTable.addRow(rowi);
            } else {
                i--;
            }
        }
        // With no AESURF entries the heading scan is skipped entirely. The loop otherwise ends
        // only on a line starting with the controlsurface text.
        boolean readblock = controlSurLen != 0;
        while (readblock) {
            String record = reader.readLine().trim();
            String[] fields = record.split("\\s+");
            if (record.trim().startsWith(controlsurface)) {
                readblock = false;
                for (int i = 0; i < aesurfList.size(); i++) {
                    List<Object> rowi = new ArrayList<>();
                    record = reader.readLine().trim();
                    if (!record.contains("PAGE")) {
                        // Drops the standalone V and A tokens so that column positions stay fixed.
                        // For example, "ELEV -1.0 V 0.2 1.0" becomes "ELEV -1.0 0.2 1.0". After
                        // that, fields 1 to 3 hold position limits and value, and fields 4 to 6
                        // hold hinge moment limits and value.
                        String recordNoVA = record.replaceAll("\\s+V\\s+", " ");
                        recordNoVA = recordNoVA.replaceAll("\\s+A\\s+", " ");
                        String[] fields2 = recordNoVA.split("\\s+");
                        controlSurface[i] = fields2[0].trim();
                        csLowerLimit[i] = new Double(fields2[1].trim());
                        csPositionValue[i] = new Double(fields2[2].trim());
                        csUpperLimit[i] = new Double(fields2[3].trim());
                        csHingeMomentValue[i] = new Double(fields2[5].trim());
                        csHMV.put(controlSurface[i].trim(), csHingeMomentValue[i]);
                        csV.put(controlSurface[i].trim(), csPositionValue[i]);
                        rowi.add(controlSurface[i]);
                        rowi.add(csLowerLimit[i]);
                        rowi.add(csPositionValue[i]);
                        rowi.add(csUpperLimit[i]);
                        // The hinge moment limits are kept as raw strings, while the other numeric
                        // columns are parsed to Double.
                        rowi.add(fields2[4].trim());
                        rowi.add(csHingeMomentValue[i]);
                        rowi.add(fields2[6].trim());
                        csHingMomentTable.addRow(rowi);
                    } else {
                        i--;
                    }
                }
            }

        }
		// Rows become addressable by trim variable label and by control surface name.
		this.trimVarTable.setRowIdentifiers("LABEL");
		this.csHingMomentTable.setRowIdentifiers("CONTROL SURFACE");
		logger.info("trimVars Table: " + trimVarTable);
		logger.info("CS Hinge Momemt Table: " + csHingMomentTable);
    }

    public Map<String, Double> getCsHMV() {
        return csHMV;
    }

    public Map<String, Double> getCsV() {
        return csV;
    }

    public Table getTrimVarTable() {
        return trimVarTable;
    }
}
