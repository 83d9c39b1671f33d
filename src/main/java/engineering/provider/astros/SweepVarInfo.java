/*
 * Builds a parameter sweep table from a CADDB query. Each name listed under "SWEEP VAR" yields an
 * array of values, either stepped evenly between a lower and upper bound or read directly as an
 * array. When altitude is swept, mach and altitude are replaced by a mach and dynamic-pressure
 * table computed from Atmosphere lookups, plus a repeated altitude column in mqAltT.
 * AstrosProviderImpl.combination then expands the remaining values into dpT, which is set to write
 * comma-delimited output to dragPolarTable.out in the scratch directory. All fields are public and
 * set only by the constructor.
 */
package engineering.provider.astros;

import engineering.provider.caddb.CADDBQuery;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import sorcer.util.Sorcer;
import sorcer.vfe.util.Table;

public class SweepVarInfo {

    private static Logger logger = Logger.getLogger(SweepVarInfo.class.getName());

    /**
     * Insertion order is kept so that table columns follow the order of the query.
     */
    public Map<String, Object[]> sweepVarValues= new LinkedHashMap<String, Object[]>();
    public Table dpT;
    public Table mqAltT;
    public int numMach;
    public int numAlt;
    public int numNz;

    public SweepVarInfo(CADDBQuery caddbQ, File scratchDir) throws IOException {

        //TODO need error checking to check for correct CADDB record structure - or a matching record
        Atmosphere atmsTable = new Atmosphere();

        Table dpTmq = null;


        List<Object> sVN = caddbQ.getCondAttrValue("SWEEP VAR");
        // Product of the lengths of all sweep arrays, i.e. the row count of the full combination.
        int totTablerows = 1;
        boolean queryhasAlt = false;
        for(int i=0; i<sVN.size(); i++){
            Object sVNi = sVN.get(i);
            if(sVNi instanceof String){
                if(((String)sVNi).equalsIgnoreCase("altitude"))
                    queryhasAlt = true;
                // A single name reads its lower bound at index 0 and upper bound at index 1;
                // numIncr increments give numIncr + 1 values, e.g. 0.6 to 0.9 in 3 steps gives
                // 0.6, 0.7, 0.8, 0.9. Clamping stops rounding from stepping past the upper bound.
                Double sVlv = (Double)caddbQ.getCondAttrValue((String)sVNi).get(0);
                Double sVuv = (Double)caddbQ.getCondAttrValue((String)sVNi).get(1);
                Integer numIncr = (Integer)caddbQ.getCondAttrValue("NumberOfIncrements").get(0);
                Double[] sVnv = new Double[numIncr+1];
                Double delta = (sVuv-sVlv)/numIncr;
                Double val = sVlv;

                 for (int k = 0; k <= numIncr; k++) {
                    sVnv[k] = val;
                    val = val+delta;
                    // avoid precision problem when exceeding upper limit
                    if (val>sVuv)
                        val = sVuv;
                }
                totTablerows = totTablerows*sVnv.length;
                sweepVarValues.put((String)sVNi,sVnv);
            }
            else if(sVNi instanceof String[]){
                for (int j = 0; j < ((String[])sVNi).length; j++){
                    if(((String[]) sVNi)[j].equalsIgnoreCase("altitude"))
                        queryhasAlt = true;
                    logger.info("getting info from caddb object: condAttrVal for attr " + ((String[])sVNi)[j]);
                    Double[] sVnv = (Double[])caddbQ.getCondAttrValue(((String[])sVNi)[j]).get(0);
                    totTablerows = totTablerows*sVnv.length;
                    sweepVarValues.put(((String[])sVNi)[j],sVnv);
                }
            }
        }


        // Altitude is detected without regard to case, but the map lookups below need the exact
        // keys "altitude", "mach" and "nz".
        if ( queryhasAlt ) {  // iteration on mach with fixed altitudes -  find qdp at each altitude for each mach entry

            // What are the length units
            Enum units = (Enum)caddbQ.getCondAttrValue("LENGTH UNITS").get(0);
            Object[] alt = sweepVarValues.get("altitude");
            Object[] mach = sweepVarValues.get("mach");
            numMach = mach.length;
            numAlt = alt.length;
            numNz = sweepVarValues.get("nz").length;
            List<String>  colNames = new ArrayList<String>();
            colNames.add("mach");
            colNames.add("qdp");
            dpTmq = new Table(colNames, 0);
            // Rows run mach-major, so row k * numAlt + j pairs mach k with altitude j; qdp is 0.5
            // * rho * (mach * speedSound)^2, with rho and speedSound read from columns 4 and 7 of
            // the atmosphere row.
            for(int k=0; k<mach.length; k++ ){
                for(int j=0; j<alt.length; j++){
                    List<Object> rowj = new ArrayList<Object>();
                    Table atmsInfo = atmsTable.getValues((Double)alt[j], units);
                    Double rho = atmsInfo.getValueAtAsDouble(0,4);
                    Double speedSound = atmsInfo.getValueAtAsDouble(0,7);
                    Double velj = (Double)mach[k]*speedSound;
                    Double qdp = 0.5*rho*velj*velj;
                    rowj.add(mach[k]);
                    rowj.add(qdp);
                    dpTmq.addRow(rowj);

                }
            }

            List<String>  colNames2 = new ArrayList<String>();
            colNames2.add("altitude");
            mqAltT = new Table(colNames2, 0);
            // The altitude list repeats to fill totTablerows rows; e.g. 3 mach × 2 altitudes × 4
            // nz = 24 rows, so the pair of altitudes repeats 12 times.
            int nlp = totTablerows/alt.length;
            for(int ik = 0; ik<nlp; ik++)
                for(int ii=0; ii<alt.length; ii++){
                List<Object> rowj = new ArrayList<Object>();
                rowj.add(alt[ii]);
                mqAltT.addRow(rowj);
            }

            // Mach is already carried in the mach and qdp table, so both keys are dropped before
            // the remaining variables are combined.
            sweepVarValues.remove("altitude");
            sweepVarValues.remove("mach");

        }

        URL dragPolarTableURL = null;

        List<String>  colNames = new ArrayList<String>();
        // Columns come out as mach and qdp (when present), then nz, then the other sweep names in
        // query order.
        if(  dpTmq!= null )
            colNames = dpTmq.getColumnIdentifiers();
        if(sweepVarValues.containsKey("nz"))
            colNames.add("nz");
        for(String key : sweepVarValues.keySet() )
            if(!key.equalsIgnoreCase("nz"))
               colNames.add(key);

        dpT = new Table(colNames, 0);
        logger.info("sweepVarTable before generation = " + dpT.describe());
        // With no sweep variables left, the mach and qdp table becomes the result as it is.
        if (sweepVarValues.size() > 0 )
            dpT = AstrosProviderImpl.combination(dpT,dpTmq,sweepVarValues);
        else
            dpT  = dpTmq;
        logger.info("sweepVarTable = " + dpT.describe());

        // Any failure while setting the output location is printed and construction continues.
        try {
            dragPolarTableURL = Sorcer.getScratchURL( new File(scratchDir, "dragPolarTable.out"));
            dpT.setOutputURL(dragPolarTableURL);
            dpT.setOutDelimiter(",");
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info("getParametricTable(): outTable.getOutputURL() = " + dpT.getOutputURL());
    }


}      // end SweepVarInfo class definition
