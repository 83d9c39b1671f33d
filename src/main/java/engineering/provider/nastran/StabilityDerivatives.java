/*
 * Builds one table of stability derivatives from an f06 reader, with one row per trim variable and
 * coefficient pair. It skips lines until one contains REF. COEFF., then stores that row and uses
 * readCYtoCMZ to add the coefficient rows under it, up to the CMZ row. It then reads one heading
 * row per AESTAT and AESURF entry, and each heading row is followed by its own run of coefficient
 * rows. The reader is left just after the last CMZ row.
 */
package engineering.provider.nastran;

import engineering.utils.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import sorcer.vfe.util.Table;

class StabilityDerivatives implements Serializable {

    private static final Logger logger = Log
			.getEngineeringProviderLog();

    private Table stabDerivTable;

    public Table getStabDerivTable() {
        return stabDerivTable;
    }

    public static final String REFCOEFF = "REF. COEFF.";
    public static final String CMZ = "CMZ";

    public StabilityDerivatives(LineNumberReader reader, List<Aestat> aestatList, List<Aesurf> aesurfList) throws IOException {

        List<String> stabDerivColNames = Arrays.asList("TRIM VARIABLE", "COEFFICIENT", "RIGID UNSPLINED", "RIGID SPLINED",
                "ELASTIC RESTRAINED", "ELASTIC UNRESTRAINED", "INERTIAL RESTRAINED", "INERTIAL UNRESTRAINED");
        stabDerivTable = new Table(stabDerivColNames, 0);
        // Counts only trim variable groups after the reference one. For example, 3 AESTAT and 2
        // AESURF entries give five more groups.
        int trimVarLen = aestatList.size() + aesurfList.size();
        boolean readblock = true;
        while (readblock) {
            String record = reader.readLine();
            if (record == null) {
                throw new EOFException("f06 ends before the stability derivatives");
            }
            record = record.trim();
            // The reference row is the only one whose name has a space. "REF. COEFF." splits into
            // two tokens, which are joined without a space into "REF.COEFF.". Tokens 2 to 8 then
            // fill the seven remaining columns.
            if (record.contains(REFCOEFF)) {
                readblock = false;
                String[] fields = record.split("\\s+");
                List<Object> rowi = new ArrayList<>();
                String refCoeff = fields[0] + fields[1];
                rowi.add(refCoeff);
                rowi.add(fields[2].trim());
                rowi.add(fields[3].trim());
                rowi.add(fields[4].trim());
                rowi.add(fields[5].trim());
                rowi.add(fields[6].trim());
                rowi.add(fields[7].trim());
                rowi.add(fields[8].trim());
                stabDerivTable.addRow(rowi);
                this.readCYtoCMZ(reader, stabDerivTable, refCoeff);
                // Lines holding PAGE and blank lines decrement i, so only real heading rows count
                // toward trimVarLen.
                for (int i = 0; i < trimVarLen; i++) {
                    record = reader.readLine();
                    if (record == null) {
                        throw new EOFException("f06 ends inside the stability derivatives");
                    }
                    record = record.trim();
                    List<Object> rowj = new ArrayList<>();
                    if (!record.contains("PAGE") && record.length() > 0) {
                        String[] fields2 = record.split("\\s+");
                        // Field 0 of a heading row is the trim variable name, and fields 1 to 7
                        // fill the coefficient through inertial unrestrained columns. The name is
                        // also passed on as the label for the coefficient rows that follow.
                        rowj.add(fields2[0]);
                        rowj.add(fields2[1].trim());
                        rowj.add(fields2[2].trim());
                        rowj.add(fields2[3].trim());
                        rowj.add(fields2[4].trim());
                        rowj.add(fields2[5].trim());
                        rowj.add(fields2[6].trim());
                        rowj.add(fields2[7].trim());
                        stabDerivTable.addRow(rowj);
                        this.readCYtoCMZ(reader, stabDerivTable, fields2[0]);
                    } else {
                        i--;
                    }
                }
            }
        }

        logger.info("STAB DERIV TABLE: " + stabDerivTable.describe());
    }

    /**
     * Adds coefficient rows for one trim variable, tagging each with trimVarName so that fields 0
     * to 6 fill the last seven columns. The row containing CMZ is added too and ends the loop.
     * Lines holding PAGE and blank lines are skipped.
     */
    private void readCYtoCMZ(LineNumberReader reader, Table stabDerivTable, String trimVarName) throws IOException {
        boolean readblock = true;
        while (readblock) {
            String record = reader.readLine();
            if (record == null) {
                throw new EOFException("f06 ends inside the stability derivatives");
            }
            record = record.trim();
            if (!record.contains("PAGE") && record.length() > 0) {
                if (record.contains(CMZ)) {
                    readblock = false;
                }
                String[] fields = record.split("\\s+");
                List<Object> rowi = new ArrayList<>();
                rowi.add(trimVarName);
                rowi.add(fields[0].trim());
                rowi.add(fields[1].trim());
                rowi.add(fields[2].trim());
                rowi.add(fields[3].trim());
                rowi.add(fields[4].trim());
                rowi.add(fields[5].trim());
                rowi.add(fields[6].trim());
                stabDerivTable.addRow(rowi);
            }
        }
    }
}
