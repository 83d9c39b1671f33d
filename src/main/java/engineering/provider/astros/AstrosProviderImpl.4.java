package engineering.provider.astros;

import engineering.core.EngineeringConstants;
import engineering.core.EngineeringDataFormats;
import engineering.provider.caddb.CADDBConstants;
import engineering.provider.caddb.CADDBQuery;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.core.context.model.explore.ParametricContext;
import sorcer.core.context.model.var.ParametricModel;
import sorcer.core.provider.ServiceProvider;
import sorcer.eo.operator;
import sorcer.service.ContextException;
import sorcer.util.ObjectCloner;
import sorcer.util.Sorcer;
import sorcer.vfe.Modeling;
import sorcer.vfe.util.RegularGridTable;
import sorcer.vfe.util.Table;
import sorcer.vfe.util.TableUtils;

public class AstrosProviderImpl extends ServiceProvider implements AstrosRemoteInterface, AstrosBoundaryConditionRemote,
        SorcerConstants, Serializable, CADDBConstants, EngineeringConstants, EngineeringDataFormats {

    protected static Logger logger;


    /**
     * This computes induced drag polar using the AstrosDragPolarModel
     */
    private sorcer.service.Context computeInducedDragPolar(sorcer.service.Context context) {

        CADDBQuery[] caddbQ = null;
        String astrosVersion = null;

        // Instantiate the data structure to store the induced drag polar query results

        Table inducedDragPolarT = null;

        List<String> iDragPolarColNames = Arrays.asList("QueryName", "DragPolarTable", "RegularDragPolarTable", "DragPolarPlotsTable");
        inducedDragPolarT = new Table(iDragPolarColNames, 0);

        /* Get the AstrosDragPolar query from the context and process it */
        try {
            // get the CADDBQuery object that is marked
            if (Contexts.hasMarkedValue(context, "dnt|caddb|object|CADDBQuery.Array")) {
                caddbQ = (CADDBQuery[]) Contexts.getMarkedValues(context, "dnt|caddb|object|CADDBQuery.Array")[0];
            }

            File scratchDir = null;

            if (Contexts.hasMarkedValue(context, "dnt|provider|object|scratchDir")) {
                scratchDir = (File) Contexts.getMarkedValues(context, "dnt|provider|object|scratchDir")[0];
            } else {
                scratchDir = getScratchDir();
            }

            logger.info("# of CADDB Query Objects = " + caddbQ.length);

            for (int j = 0; j < caddbQ.length; j++) {
                if (caddbQ[j].getEntityName().equalsIgnoreCase("IDRAG POLAR")) {

                    List<Object> iDragPRow = new ArrayList<Object>();

                    Integer trimID = (Integer) caddbQ[j].getCondAttrValue("TRIMID").get(0);

                    SweepVarInfo svi = new SweepVarInfo(caddbQ[j], scratchDir);
                    logger.info("Instantiating AstrosDragPolarModel = ");
                    ParametricModel omodel = AstrosDragPolarModel.getParametricModel(context, j, trimID, svi.dpT);
                    Table paramT = svi.dpT;

                    Class<?>[] argClasses = new Class<?>[]{sorcer.service.Context.class, int.class, Integer.class, Table.class};
                    Object[] args = new Object[]{context, j, trimID, paramT};

                    ParametricModel.Strategy pst = sorcer.vo.operator.par(operator.sig("getOptimizationModel", AstrosDragPolarModel.class, argClasses, args),
                            sorcer.vo.operator.queue(1), sorcer.vo.operator.pool(Modeling.ParType.THREAD, 30, 4.0F));
                    sorcer.vo.operator.seq(operator.sig("getOptimizationModel", AstrosDragPolarModel.class, argClasses, args),
                            sorcer.vo.operator.queue(1), Modeling.ParType.THREAD);
                    ParametricContext mc = new ParametricContext(paramT, pst);
                    logger.info("Calling Evaluate model with table " + paramT.describe());

                    logger.info("mc.saveOutputTable() = " + mc.saveOutTable());

                    ParametricContext result = (ParametricContext) omodel.evaluate(mc);
                    logger.info("resulting context from evaluate: = " + result);
                    logger.info("out table from query evaluation: " + result.getOutTable());
                    logger.info("result .getOputputParamicTable" + result.getOutTable());

                    Table qrOutTable = result.getOutTable();
                    if (svi.mqAltT.getRowCount() > 0)
                        qrOutTable.addColumn(svi.mqAltT.getColumnName(0), svi.mqAltT.getColumn(0), 0);
                    logger.info("qrOutTable " + qrOutTable.describe());



                   //  Construct the RegularDragPolarTable for interpolations in the further use
                   // 	RegularDragPolarTable's  row is defined for an altitude value and Mach value

                    caddbQ[j].setQueryResultTable(result.getOutTable());

                    List<String> dColNames = Arrays.asList("altitude", "mach", "qdp", "nz", "CDI", "CDI_EMPERICAL",
                            "CDI_RIGID", "CLT", "alphaFree");

                    RegularGridTable dTable = new RegularGridTable(dColNames, 0);
                    dTable.setijkInfo(svi.numAlt, "altitude", svi.numMach, "mach", svi.numNz, "nz");

                    List alt = qrOutTable.getColumn("altitude");
                    List mac = qrOutTable.getColumn("mach");
                    List qdp = qrOutTable.getColumn("qdp");
                    List nz = qrOutTable.getColumn("nz");
                    List cdi = qrOutTable.getColumn("CDI");
                    List cdiemp = qrOutTable.getColumn("CDI_EMPERICAL");
                    List cdirig = qrOutTable.getColumn("CDI_RIGID");
                    List clt = qrOutTable.getColumn("CLT");
                    List alphaf = qrOutTable.getColumn("alphaFree");


                    for (int iu = 0; iu < alt.size(); iu++) {
                        List<Object> rowi = new ArrayList<Object>();
                        rowi.add(alt.get(iu));
                        rowi.add(mac.get(iu));
                        rowi.add(qdp.get(iu));
                        rowi.add(nz.get(iu));
                        rowi.add(cdi.get(iu));
                        rowi.add(cdiemp.get(iu));
                        rowi.add(cdirig.get(iu));
                        rowi.add(clt.get(iu));
                        rowi.add(alphaf.get(iu));
                        dTable.addRow(rowi);
                    }

                    logger.info("DTable small = " + dTable.describe());

                    // Write the plots out to files
                    Table dpPlotURLs = getDragPolarPlots(dTable, scratchDir);

                    logger.info("info at alt 35000, mach = .80 , nz = 0.9= "
                            + dTable.getValueFor(Double.valueOf(35000.0), Double.valueOf(0.8), Double.valueOf(0.9)));

                    logger.info("computeInducedDragPolar(): pt.getOutputURL() = " + paramT.getOutputURL());

                    logger.info("computeInducedDragPolar(): result.getOutTable.getOutputURL() = " + result.getOutTable().getOutputURL());
                    iDragPRow.add(caddbQ[j].getQueryName());
                    iDragPRow.add(result.getOutTable());
                    iDragPRow.add(dTable);
                    iDragPRow.add(dpPlotURLs);

                    inducedDragPolarT.addRow(iDragPRow);


                } // AstrosDragPolar query
            } // for j
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }


        // Now add the information to the calling context
        try {
            String cdbQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array")[0];
            context.putOutValue("out/value/INDUCED_DRAG_POLAR/TABLE", inducedDragPolarT,
                    "dnt|astros|object|AstrosIDragTable");
        } catch (ContextException e) {
            e.printStackTrace();
        }

        return context;
    } // computeInducedDragPolar()




    public static Table getDragPolarPlots(RegularGridTable dTable, File scratchDir) throws IOException {
        /* Create the Table for storing the drag polar plot URLs */

        Table dpPltTable = new Table();

        List<String> colNames = new ArrayList<String>();

        colNames.add("Altitude");
        colNames.add("PolarPlot");
        dpPltTable.setColumnIdentifiers(colNames);

        List<String> queryNames = new ArrayList<String>();
        queryNames.add("altitude");
        queryNames.add("mach");

        int ilen = dTable.getILen();
        int jlen = dTable.getJLen();


        for (int i = 0; i < ilen; i++) {   // loop through altitudes


//  XY series collection for different Mach numbers

            Double qdpi = dTable.getValueAtAsDouble(i, "qdp");

            XYSeriesCollection collection = new XYSeriesCollection();


            Double alti = dTable.getValueAtAsDouble(i, "altitude");

            for (int j = 0; j < jlen * ilen; j = j + ilen) {    // Get the mach value at a fixed altitude
                Double machj = dTable.getValueAtAsDouble(j, "mach");
                Double qdpj = dTable.getValueAtAsDouble(j, "qdp");

                Double qSF = qdpj / qdpi;      // scale factor for q/qo

                List<Double> pV = new ArrayList<Double>();
                pV.add(alti); // adding altitude
                pV.add(machj);  // adding mach value
                XYSeries series1 = TableUtils.getXYSeriesForValue(dTable, "CDI", "CLT",
                        "CDI_FLEX " + "Mach" + machj.toString(), queryNames, pV, qSF);
                logger.info("flex series length = " + series1.getItemCount());
                collection.addSeries(series1);


                series1 = TableUtils.getXYSeriesForValue(dTable, "CDI_RIGID", "CLT",
                        "CDI_RIGID " + "Mach" + machj.toString(), queryNames, pV, qSF);
                collection.addSeries(series1);


                series1 = TableUtils.getXYSeriesForValue(dTable, "CDI_EMPERICAL", "CLT",
                        "CDI_EMPERICAL " + "Mach" + machj.toString(), queryNames, pV, qSF);
                collection.addSeries(series1);


            }

            JFreeChart chart = ChartFactory.createXYLineChart(
                    "CD vs CL (Altitude = " + alti.toString() + " )", "CDI", "CL",
                    collection, PlotOrientation.VERTICAL, true, false, false);
            XYPlot plot = chart.getXYPlot();

            // turn on the shapes
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
            for (int ii = 0; ii < jlen + 3; ii++) {
                renderer.setSeriesShapesVisible(ii, true);
            }
            plot.setRenderer(renderer);
            File dppngf = new File(scratchDir, "DragPolar" + i + ".png");
            URL dppURL = Sorcer.getScratchURL(dppngf);
            ChartUtilities.saveChartAsPNG(dppngf, chart, 1000, 540);
            List<Object> rowi = new ArrayList<Object>();
            rowi.add(alti);
            rowi.add(dppURL);
            dpPltTable.addRow(rowi);
        }


        return dpPltTable;
    }  // getDragPolarPlots


    // get the values and increments for sweep variable
    private void getSweepVarInfo(CADDBQuery caddbQ, String[] sVName, Double[] sVlv, Double[] sVuv, Integer numIncr) {

        // get the sweep variable information
        List<Object> sVN = caddbQ.getCondAttrValue("SWEEP VAR");
        for (int i = 0; i < sVN.size(); i++) {
        } // for i

        String sweepVarName = (String) caddbQ.getCondAttrValue("SWEEP VAR").get(0);

        Double sweepVarlv = (Double) caddbQ.getCondAttrValue(sweepVarName).get(0);
        Double sweepVaruv = (Double) caddbQ.getCondAttrValue(sweepVarName).get(1);

        numIncr = (Integer) caddbQ.getCondAttrValue("NumberOfIncrements").get(0);

    } // getSweepVarInfo()




    // get the tabulated values from the parameters
    private Table getParametricTable(Map<String, Double[]> sweepVarVals, File scratchDir) {
        URL dragPolarTableURL = null;

        Table outTable = null;

        logger.info("getParametricTable(): outTable.getOutputURL() = " + outTable.getOutputURL());

        return outTable;
    }  //getParametricTable()




    private sorcer.service.Context getdragPolarContext(sorcer.service.Context context) {
        // This takes the context from the calling provider and
        // returns the set of data and operations required to compute
        // the induced drag polar
        sorcer.service.Context dragPolarContext = new ServiceContext<>("Induced Drag Polar Context");

        try {
            dragPolarContext = (sorcer.service.Context) ObjectCloner.cloneAnnotatedWithNewIDs(context);
            // remove the CADDBQuery objects from the cloned context

            if (Contexts.hasMarkedValue(dragPolarContext, "dnt|caddb|object|CADDBQuery.Array")) {
                String[] cdQPath = Contexts.getMarkedPaths(context, "dnt|caddb|object|CADDBQuery.Array");
                for (int i = 0; i < cdQPath.length; i++) {
                    if (context.containsPath(cdQPath[i])) {
                        dragPolarContext.removePath(cdQPath[i]);
                    }
                } // for i
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        logger.info("dragPolarContext = " + dragPolarContext);
        return dragPolarContext;

    } // getdragPolarContext
}
