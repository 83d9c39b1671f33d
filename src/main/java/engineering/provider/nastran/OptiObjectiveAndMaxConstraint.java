/*
 * Reads the objective and maximum constraint history block of an f06 output from a reader placed
 * before it, stopping at the first dashed line that follows the INITIAL row. Lines before INITIAL
 * are ignored. Each data row adds to two parallel history lists and overwrites running current
 * values. On the dashed line those current values are copied into the final fields that the
 * getters return. The constructor consumes the reader up to and including that dashed line.
 */
package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

class OptiObjectiveAndMaxConstraint implements Serializable {

	private static final Logger logger = Log
			.getEngineeringProviderLog();
	public static final String initial = "INITIAL";
    /**
     * Parallel to maxConHistory: index 0 holds the INITIAL row, and later indexes hold iteration
     * rows in file order. A constraint given as N/A is stored as null.
     */
    List<Double> objHistory = new ArrayList<Double>();
    List<Double> maxConHistory = new ArrayList<Double>();
    Double objInitial = null;
    Double maxConInitialv = null;
    Double objFinal = null;
    Double maxConFinal = null;
    Integer lastIterNum = null;
    /**
     * Running values of the latest parsed row. Each row overwrites them, and the dashed line turns
     * them into the final values.
     */
    Double obji = null;
    Double maxConi = null;
    Integer iteri = null;

    OptiObjectiveAndMaxConstraint(LineNumberReader reader) throws IOException {
        boolean readblock = true;
        boolean initialFound = false;
        while (readblock) {
            String record = reader.readLine();
            if (record == null) {
                throw new EOFException("f06 ends inside the objective and maximum constraint history");
            }
            record = record.trim();
            String[] fields = record.split("\\s+");
            logger.info("record = " + record + " fields length = " + fields.length);
            // INITIAL row: field 1 is the objective and field 2 the maximum constraint. For
            // example, "INITIAL 1.25 N/A" gives objInitial 1.25, a null constraint and iteration
            // 0.
            if (record.trim().startsWith(initial)) {
                objInitial = new Double(fields[1].trim());
                if (fields[2].equals("N/A")) {
                    maxConInitialv = null;
                } else {
                    maxConInitialv = new Double(fields[2].trim());
                }
                this.objHistory.add(objInitial);
                this.maxConHistory.add(maxConInitialv);
                iteri = 0;
                obji = objInitial;
                maxConi = maxConInitialv;
                initialFound = true;
            } else if (initialFound && !record.contains("PAGE") && fields.length > 1) {
                // Iteration row: field 0 is the iteration number, field 2 the objective and field
                // 4 the maximum constraint. A line made only of dashes splits into one field, so
                // it skips this branch and reaches the closing branch below.
                iteri = new Integer(fields[0]);
                obji = new Double(fields[2].trim());
                objHistory.add(obji);
                if (fields[4].equals("N/A")) {
                    maxConi = null;
                } else {
                    maxConi = new Double(fields[4].trim());
                }
                maxConHistory.add(maxConi);
            } else if (initialFound && record.trim().startsWith("-------")) {
                // If no iteration rows came after INITIAL, the final values equal the initial ones
                // and lastIterNum is 0.
                this.lastIterNum = iteri;
                this.objFinal = obji;
                this.maxConFinal = maxConi;
                logger.info("objfinal, maxConFinal " + objFinal + ", " + maxConFinal);
                readblock = false;
            }
            logger.info("readblock = " + readblock);
        }
    }

    public Double getObjFinal() {
        return objFinal;
    }

    public Double getMaxConFinal() {
        return maxConFinal;
    }
}
