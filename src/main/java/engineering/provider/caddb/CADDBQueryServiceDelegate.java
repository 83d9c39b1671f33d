/*
 * Runs queries against a CAD database through a native library loaded with JNA, and is built to
 * run in its own JVM. main reads a serialized delegate from one file, runs runJnaCaddbLogic, and
 * writes the delegate to a second file through a temp file and a rename. runJnaCaddbLogic takes an
 * array of CADDBQuery objects from the context. Relation entities go through an optional hinge
 * call, an optional sort, a memory estimate and a record fetch, and populateResultTable turns the
 * flat native buffers into a Table. Matrix entities get a memory estimate and a matrix query, and
 * each result table is set on its query object.
 */
package engineering.provider.caddb;

import com.sun.jna.Native;

import engineering.core.EngineeringDataFormats;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import sorcer.core.context.Contexts;
import sorcer.service.Context;
import sorcer.service.ContextException;
import sorcer.util.GenericUtil;
import sorcer.util.Sorcer;
import sorcer.vfe.util.Table;

public class CADDBQueryServiceDelegate implements Serializable, CADDBConstants, EngineeringDataFormats {

	/**
	 * Read once when the class loads; the static block then publishes it as two system properties
	 * before any instance code runs.
	 */
	protected static String iGridHome = Sorcer.getHome();
	static {
		System.setProperty("iGrid.home", iGridHome);
		System.setProperty("doc.root.dir", iGridHome + "/data");
	}

	/**
	 * Must stay fixed so a delegate serialized by the calling process can be read back by main in
	 * the child JVM, and the reverse.
	 */
	static final long serialVersionUID = 4031002576545003470L;

	/** library path as defined locally on this workstation */
	public String jnaLibPath;

	/**
	 * Passed to Native.loadLibrary, which resolves it against jna.library.path; runJnaCaddbLogic
	 * sets that property from jnaLibPath.
	 */
	public String localJnaLibName;

	/** name of the databse */
	private String dbnm;
	/** paswword for database */
	private String dbpw;
	/** error message if any */
	private byte[] errmsg;
	/** database user's parameters */
	private String runtimeDBUsrParams;

	/**
	 * Holds the query array under the marked path in caddbQuery and, optionally, the scratch
	 * directory; it is serialized with the delegate, so results set on the queries travel back
	 * with it.
	 */
	private Context context;

	/**
	 * Passed to recsetc_ and then read by populateResultTable, where the entry for each projected
	 * attribute is an element count for array types and a byte count for strings; one array serves
	 * every query in the loop.
	 */
	private int[] attrLength;
	/**
	 * Concatenated four-character type codes, one per projected attribute, in projection order;
	 * getStringArray splits them.
	 */
	private byte[] attrType;
	/**
	 * The association looked up in the context with Contexts.hasMarkedValue and getMarkedValues to
	 * find the CADDBQuery array.
	 */
	private String caddbQuery;
	/**
	 * When null, doLog writes to standard output with a class-name prefix instead.
	 */
	private Logger logger;

	/**
	 * One native binding for the whole JVM, loaded on the first runJnaCaddbLogic call and reused
	 * afterwards; being static, it is not serialized with the delegate.
	 */
	private static CADDBProviderImpl.AstrosLibrary astrosLibSyn = null;

	/**
	 * Expects args[0] to be a serialized delegate and args[1] to be the output path; a missing
	 * argument ends the program with ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException, ContextException, InterruptedException {
		File caddbObjFile = new File(args[0]);
		File cadDelFileOut = new File(args[1]);

		CADDBQueryServiceDelegate del = fromFile(caddbObjFile);

		del.doLog("caddbObjFile = " + caddbObjFile.getAbsolutePath());
		del.doLog("calling executeCADDBQuery()...");


		del.runJnaCaddbLogic();
		del.doLog("DONE calling executeCADDBQuery(); serializing object to file..");

		// The temp file sits in the output's own directory with a random name, so the output name
		// only appears once the object is fully written.
		String uid = UUID.randomUUID().toString();
		File tmpFile = new File(cadDelFileOut.getParent(), "tmp_" + uid + ".ser");

		del.doLog("writing delegate to tmp file: " + tmpFile.getAbsolutePath());
		del.toFile(tmpFile);
		del.doLog("DONE writing delegate to tmp file.");

		del.doLog("renaming " + tmpFile.getName() + " to " + cadDelFileOut.getName() + ".");
		// File.renameTo reports failure by returning false rather than throwing, so the false
		// result is turned into an IOException here.
		if (!tmpFile.renameTo(cadDelFileOut)) {
			throw new IOException("could not rename " + tmpFile + " to " + cadDelFileOut);
		}
		del.doLog("DONE renaming " + tmpFile.getName() + " to " + cadDelFileOut.getName() + ".");

		boolean fileIsReadable = cadDelFileOut.canRead();
		del.doLog("fileIsReadable = " + fileIsReadable);

		// wait until the renamed output file becomes readable
		while (!fileIsReadable) {
			del.doLog("file not readable; sleeping for 100 ms...");
			Thread.sleep(100l);
			del.doLog("DONE sleeping.");

			GenericUtil.setFileContents(new File(cadDelFileOut.getParent(), "networkLatencyInDelegate.txt"), new String[] { "you bet, can trust anything." });

			del.doLog("waiting for files to write: " + cadDelFileOut.getAbsolutePath());
			fileIsReadable = cadDelFileOut.canRead();
		}

		del.doLog("DONE writing object to file = " + cadDelFileOut.getAbsolutePath());
		del.doLog("calling System.exit(0)...");

		// Ends the JVM explicitly with status 0 once the output is readable.
		System.exit(0);
	}

	/**
	 * The cast throws ClassCastException if the file holds an object of another type.
	 */
	protected static CADDBQueryServiceDelegate fromFile(File file) throws IOException, ClassNotFoundException {
		return (CADDBQueryServiceDelegate) GenericUtil.readObjectFromFile(file);
	}

	/**
	 * Cuts inString into numEle fixed-width pieces, ignoring any trailing characters; for example
	 * "INT RDP STR " with width 4 and count 3 gives "INT ", "RDP " and "STR ". A string shorter
	 * than eleLength times numEle throws StringIndexOutOfBoundsException.
	 */
	protected static String[] getStringArray(String inString, int eleLength, int numEle) {
		String[] outSA = new String[numEle];
		int sIndex = 0;
		for (int j = 0; j < numEle; j++) {
			outSA[j] = inString.substring(sIndex, sIndex + eleLength);
			sIndex = sIndex + eleLength;
		}
		return outSA;
	}

	/**
	 * Stores the references it is given; errmsg is also written by every native call, so one
	 * buffer carries the latest message.
	 */
	public CADDBQueryServiceDelegate(Context context, String jnaLibPath, String jnaLibLocalBaseName, String localJnaLibName, String dbnm, String dbpw, byte[] errmsg,
			String runtimeDBUsrParams, int[] attrLength, byte[] attrType, String caddbQuery) {
		super();
		this.context = context;
		this.jnaLibPath = jnaLibPath;
		this.localJnaLibName = localJnaLibName;
		this.dbnm = dbnm;
		this.dbpw = dbpw;
		this.errmsg = errmsg;
		this.runtimeDBUsrParams = runtimeDBUsrParams;
		this.attrLength = attrLength;
		this.attrType = attrType;
		this.caddbQuery = caddbQuery;
	}

	/**
	 * Same as the constructor above, but also sets the logger doLog will use.
	 */
	public CADDBQueryServiceDelegate(Context context, String jnaLibPath, String jnaLibLocalBaseName, String localJnaLibName, String dbnm, String dbpw, byte[] errmsg,
			String runtimeDBUsrParams, int[] attrLength, byte[] attrType, String caddbQuery, Logger logger) {

		this(context, jnaLibPath, jnaLibLocalBaseName, localJnaLibName, dbnm, dbpw, errmsg, runtimeDBUsrParams, attrLength, attrType, caddbQuery);
		this.logger = logger;
	}

	private void doLog(String msg) {
		if (logger != null)
			logger.info(msg);
		else
			System.out.println("CADDBQueryServiceDelegate: " + msg);
	}

	public void addLogger(Logger logger) {
		this.logger = logger;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Unpacks the four flat buffers filled by recsetc_ into a rows-by-projection grid. Each buffer
	 * has its own cursor that advances only when a cell of its type is read, in row-major order.
	 * For example, with projection A as INT, B as ARDP of length 3 and C as STR of length 8 over 2
	 * entries, row 0 takes iretvalues[0], dretvalues[0..2] and bytes 0 to 7, and row 1 takes
	 * iretvalues[1], dretvalues[3..5] and bytes 8 to 15.
	 */
	protected Table populateResultTable(com.sun.jna.ptr.IntByReference nentriesgot, CADDBQuery caddbQ, double[] dretvalues, float[] fretvalues, int[] iretvalues, byte[] sretvalues,
			int[] attrLength, byte[] attrType) {
		List<String> prjAttr = caddbQ.getProjection(); // extract the projection
														// names
		String[] attrTypeAsSA = getStringArray(new String(attrType), 4, prjAttr.size());
		String rowIdentifierAttrName = caddbQ.getRowIdentifiersAttrName();
		List<String> rowIdentifiers = new ArrayList<String>();

		doLog("attrTypeAsSA length = " + attrTypeAsSA.length);

		for (int ij = 0; ij < attrTypeAsSA.length; ij++) {
			doLog("attrTypeAsSA[ij] >" + attrTypeAsSA[ij] + "< attrLength[ij]:" + attrLength[ij]);
		}
		// The row count comes from the native entry count; zero entries give an empty table that
		// still has its column names.
		Object retObj[][] = new Object[nentriesgot.getValue()][prjAttr.size()];

		doLog("resultTable = " + retObj);
		int iretIndex = 0;
		int dretIndex = 0;
		int fretIndex = 0;
		int sretIndex = 0;

		for (int j = 0; j < nentriesgot.getValue(); j++) {
			for (int k = 0; k < prjAttr.size(); k++) {
				// The type tests are separate ifs, but the codes are distinct, so at most one
				// branch fills a cell; a code that matches none leaves the cell null.
				if (attrTypeAsSA[k].equals("INT ") || attrTypeAsSA[k].equals("KINT")) { 
					retObj[j][k] = new Integer(iretvalues[iretIndex]);
					iretIndex = iretIndex + 1;
				}
				if (attrTypeAsSA[k].equals("AINT")) { 
					Integer[] aints = new Integer[attrLength[k]];
					for (int ij = 0; ij < attrLength[k]; ij++) {
						aints[ij] = iretvalues[iretIndex];
						iretIndex = iretIndex + 1;
					}
					retObj[j][k] = aints;
				}
				if (attrTypeAsSA[k].equals("RSP ")) { 
					// Single-precision values are widened to Double so that RSP and RDP cells
					// share one Java type.
					retObj[j][k] = new Double(fretvalues[fretIndex]);
					fretIndex = fretIndex + 1;
				}
				if (attrTypeAsSA[k].equals("ARSP")) { 
					Double[] ars = new Double[attrLength[k]];
					for (int ij = 0; ij < attrLength[k]; ij++) {
						ars[ij] = new Double(fretvalues[fretIndex]);
						fretIndex = fretIndex + 1;
					}
					retObj[j][k] = ars;
				}
				if (attrTypeAsSA[k].equals("RDP ")) { 
					retObj[j][k] = new Double(dretvalues[dretIndex]);
					dretIndex++;
				}
				if (attrTypeAsSA[k].equals("ARDP")) { 
					Double[] ars = new Double[attrLength[k]];
					for (int ij = 0; ij < attrLength[k]; ij++) {
						ars[ij] = new Double(dretvalues[dretIndex]);
						dretIndex++;
					}
					retObj[j][k] = ars;
				}
				if (attrTypeAsSA[k].equals("STR ") || attrTypeAsSA[k].equals("KSTR")) {
					// String cells are decoded with the platform charset from a fixed-width slice,
					// so any padding bytes the native side writes stay in the value.
					retObj[j][k] = new String(sretvalues, sretIndex, attrLength[k]);
					sretIndex = sretIndex + attrLength[k];
				}
				// Runs after the cell is filled, so the identifier is the string form of that
				// row's value for the named attribute, collected in row order.
				if ((rowIdentifierAttrName != null) && (prjAttr.get(k).equals(rowIdentifierAttrName))) {
					rowIdentifiers.add(retObj[j][k].toString());
				}
			}
		}
		Table cddbqTable = new Table(retObj, prjAttr.toArray());
		if (rowIdentifierAttrName != null) {
			cddbqTable.setRowIdentifiers(rowIdentifiers);
		}
		return cddbqTable;

	}


	/**
	 * Synchronized, so calls on one instance do not overlap while they share the static library
	 * and the reused by-reference counters below.
	 */
	public synchronized void runJnaCaddbLogic() throws ContextException, MalformedURLException {
		doLog("starting myMethod()...");
		doLog("jnaLibPath = " + jnaLibPath);
		doLog("localJnaLibName = " + localJnaLibName);

		// Must be set before the first loadLibrary call; after the binding is cached, later
		// changes to the path have no effect in this JVM.
		System.setProperty("jna.library.path", jnaLibPath);

		if (astrosLibSyn == null) {
			doLog("astrosLibSyn was null, loading...");

			astrosLibSyn = (CADDBProviderImpl.AstrosLibrary) Native.loadLibrary(localJnaLibName, CADDBProviderImpl.AstrosLibrary.class);

			doLog("astrosLibSyn was null, loading...DONE.");
		}

		// Out-parameters created once and reused by every query in the loop; each estimate call
		// overwrites them before they are read.
		com.sun.jna.ptr.IntByReference iwn = new com.sun.jna.ptr.IntByReference(0);
		com.sun.jna.ptr.IntByReference rwn = new com.sun.jna.ptr.IntByReference(0);
		com.sun.jna.ptr.IntByReference dwn = new com.sun.jna.ptr.IntByReference(0);
		com.sun.jna.ptr.IntByReference cwn = new com.sun.jna.ptr.IntByReference(0);
		com.sun.jna.ptr.IntByReference netinr = new com.sun.jna.ptr.IntByReference(0);
		com.sun.jna.ptr.IntByReference nattrout = new com.sun.jna.ptr.IntByReference(0);
		com.sun.jna.ptr.IntByReference nentriesgot = new com.sun.jna.ptr.IntByReference(0);

		com.sun.jna.ptr.IntByReference nrow = new com.sun.jna.ptr.IntByReference(0);
		com.sun.jna.ptr.IntByReference ncol = new com.sun.jna.ptr.IntByReference(0);

		File scratchDir = null;
		URL matOutputFileURL = null;

		CADDBQuery[] caddbQ = null;
		// Only the first marked value is used, and it must be a CADDBQuery array.
		if (Contexts.hasMarkedValue(context, caddbQuery)) {
			caddbQ = (CADDBQuery[]) context.getMarkedValues(caddbQuery).get(0);
		}
		// The scratch directory is used only for matrix output files; it stays null when the
		// context does not mark one.
		if ((Contexts.hasMarkedValue(context, "dnt|provider|object|scratchDir"))) {
			scratchDir = (File) Contexts.getMarkedValues(context, "dnt|provider|object|scratchDir")[0];
		}
		int icallcsh = 0;
		for (int i = 0; i < caddbQ.length; i++) {
			String entityType = caddbQ[i].getEntityType();
			doLog("xxxx entityType = " + entityType);
			// RELATION and MATRIX are tested with separate ifs; a query of any other entity type
			// is passed over with no result table set.
			if (entityType.equals("RELATION")) {

				String entity1 = caddbQ[i].getEntityName();
			

				// For the CSHINGEM relation, gethingem_ runs before the fetch. Its iteration count
				// comes from the first NITER condition value when NITER appears in the
				// condition-attribute string, found by substring search, and is 0 otherwise.
				if (entity1.equals("CSHINGEM")) {
					int niter = 0;
					icallcsh++;
					if (caddbQ[i].getRecAttNames().indexOf("NITER") >= 0) {
						niter = ((Integer) caddbQ[i].getCondAttrValue("NITER").get(0)).intValue();
					}
					doLog("Calling gethingem with niter = " + niter);

					// The password is masked in this log while the database name and user
					// parameters are written in full.
					doLog("\n\nCALL ONE ARGS:\n" + "dbnm = " + dbnm + "\n" + "dbnm.length() = " +dbnm.length() + "\n"
							+ "new IntByReference(dbnm.length()) = " + new com.sun.jna.ptr.IntByReference(dbnm.length()) + "\n" + "dbpw = ****" + "\n"
							+ "new IntByReference(dbpw.length()) = " + new com.sun.jna.ptr.IntByReference(dbpw.length()) + "\n" + "new IntByReference(niter) = "
							+ new com.sun.jna.ptr.IntByReference(niter) + "\n" + "errmsg = " + errmsg + "\n" + "errmsg.length = " + errmsg.length + "\n"
							+ "new IntByReference(errmsg.length) = " + new com.sun.jna.ptr.IntByReference(errmsg.length) + "\n" + "runtimeDBUsrParams = "
							+ runtimeDBUsrParams + "\n" + "new IntByReference(runtimeDBUsrParams.length()) = "
							+ new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length()) + "\n");

					// Each string argument is followed by its length in an IntByReference, the
					// convention every native call in this method follows.
					int istat = astrosLibSyn.gethingem_(dbnm, new com.sun.jna.ptr.IntByReference(dbnm.length()), dbpw,
							new com.sun.jna.ptr.IntByReference(dbpw.length()), new com.sun.jna.ptr.IntByReference(niter), errmsg,
							new com.sun.jna.ptr.IntByReference(errmsg.length), runtimeDBUsrParams, new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length()));

					doLog("returning from gethingem with istat = " + istat);
					// Status 101 is logged as an error and 411 as information; neither stops the
					// fetch that follows. Native.toString reads errmsg up to its first zero byte.
					if (istat == 101) {
						doLog("Error in gethingem = " + Native.toString(errmsg));
					}
					if (istat == 411) {
						doLog("Information from  gethingem = " + Native.toString(errmsg));
					}

				}
				String projAsSingleString = caddbQ[i].getProjectionAsSingleString(); // extract
																						// the
																						// projection
																						// names
				int recond = 0;
				// With no conditions, single spaces are passed for every condition string and
				// recond stays 0; recond becomes 1 only when condition attributes are present.
				String condattr1 = " ";
				String condrelopr1 = " ";
				String condbools1 = " ";
				String condstrvals1 = " ";
				String condvaltyp1 = " ";
				if (caddbQ[i].getRecAttNames() != null) {
					condattr1 = caddbQ[i].getRecAttNames();
					condrelopr1 = caddbQ[i].getRecRelOperators();
					condbools1 = caddbQ[i].getRecBool();
					condstrvals1 = caddbQ[i].getCondstringValues();
					condvaltyp1 = caddbQ[i].getRecValTypes();
					recond = 1;
				}
				// When a sort name is set, relationsort_ runs before the estimate and the fetch.
				// The entity-name length is passed as the constant 8 here and in estimateqmem_,
				// while recsetc_ passes entity1.length().
				if (caddbQ[i].getSortName() != null) {
					String attrListAsSingleString = caddbQ[i].getSortAttrListAsSingleString();
					int nattr = caddbQ[i].getSortAttrList().size();
					String sortType = caddbQ[i].getSortTypeAsSingleString();
					doLog("sortType as a single String>" + sortType + "<");
					doLog("\n\nCALL TWO ARGS:\n" + "dbnm = " + dbnm + "\n" + "dbnm.length() = " + dbnm.length() + "\n" + "dbpw = ****" + "\n" + "entity1 = " + entity1 + "\n"
							+ "new IntByReference(8) = " + new com.sun.jna.ptr.IntByReference(8) + "\n" + "nattr = " + nattr + "\n" + "new IntByReference(nattr) = "
							+ new com.sun.jna.ptr.IntByReference(nattr) + "\n" + "sortType = " + sortType + "\n" + "new IntByReference(sortType.length()) = "
							+ new com.sun.jna.ptr.IntByReference(sortType.length()) + "\n" + "attrListAsSingleString = " + attrListAsSingleString + "\n"
							+ "new IntByReference(attrListAsSingleString.length()) = " + new com.sun.jna.ptr.IntByReference(attrListAsSingleString.length()) + "\n"
							+ "errmsg = " + errmsg + "\n" + "errmsg.length = " + errmsg.length + "\n" + "new IntByReference(errmsg.length) = "
							+ new com.sun.jna.ptr.IntByReference(errmsg.length) + "\n" + "runtimeDBUsrParams = " + runtimeDBUsrParams + "\n"
							+ "new IntByReference(runtimeDBUsrParams.length()) = " + new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length()) + "\n"
							);
					int istat = astrosLibSyn.relationsort_(dbnm, new com.sun.jna.ptr.IntByReference(dbnm.length()), dbpw,
							new com.sun.jna.ptr.IntByReference(dbpw.length()), entity1, new com.sun.jna.ptr.IntByReference(8), new com.sun.jna.ptr.IntByReference(nattr), sortType,
							new com.sun.jna.ptr.IntByReference(sortType.length()), attrListAsSingleString, new com.sun.jna.ptr.IntByReference(attrListAsSingleString.length()),
							errmsg, new com.sun.jna.ptr.IntByReference(errmsg.length), runtimeDBUsrParams, new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length()));

					if (istat == 101) {
						doLog("Error in relational Sort = " + Native.toString(errmsg));
					}
				}

				doLog("\n\nCALL THREE ARGS:\n" + "dbnm = " + dbnm + "\n" + "dbnm.length() = " + dbnm.length() + "\n" + "dbpw = ****" + "\n"
						+ "dbpw.length() = " + dbpw.length() + "\n" + "entity1 = " + entity1 + "\n" + "new IntByReference(dbpw.length()) = "
						+ new com.sun.jna.ptr.IntByReference(dbpw.length()) + "\n" + "projAsSingleString = " + projAsSingleString + "\n"
						+ "projAsSingleString.length() = " + projAsSingleString.length() + "\n" + 
						"iwn = " + iwn + "\n" + "rwn = " + rwn + "\n" + "dwn = " + dwn + "\n" + "cwn = " + cwn + "\n" + 
						 "netinr = " + netinr + "\n" +
						"errmsg = " + new com.sun.jna.ptr.IntByReference(errmsg.length) + "\n" + "new IntByReference(errmsg.length) = "
						+ new com.sun.jna.ptr.IntByReference(errmsg.length) + "\n" + "runtimeDBUsrParams = " + runtimeDBUsrParams + "\n"
						+ "new IntByReference(runtimeDBUsrParams.length()) = " + new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length())
						+ "\n");

				// Fills iwn, rwn, dwn and cwn with the integer, single, double and character word
				// counts, and netinr with the number of entries, for the projection; these counts
				// size the buffers below.
				int istat = astrosLibSyn.estimateqmem_(dbnm, new com.sun.jna.ptr.IntByReference(dbnm.length()), dbpw, new com.sun.jna.ptr.IntByReference(dbpw.length()), entity1,
						new com.sun.jna.ptr.IntByReference(8), projAsSingleString, new com.sun.jna.ptr.IntByReference(projAsSingleString.length()), iwn, rwn, dwn, cwn,
						netinr, errmsg, new com.sun.jna.ptr.IntByReference(errmsg.length), runtimeDBUsrParams, new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length()));

				doLog("\nMemory required - Integer words = " + iwn.getValue() + ", Real Single Precision words = " + rwn.getValue() + ", Double Precision words = "
						+ dwn.getValue() + ", # Bytes for Character words = " + cwn.getValue() + "\n" + ", For Entity Named:" + entity1 + " \n"
						+ " Total # of Entries in Relation = " + netinr.getValue());

				// On status 101 the fetch is skipped, so this query's result table is not set.
				if (istat == 101) {
					doLog("For Entity Named: " + entity1 + " Error in estimateqmem = " + Native.toString(errmsg));
				} else {
					doLog("recond: = >" + recond + "<");
					doLog("cond Attr:" + condattr1);
					doLog("cond Operators:" + condrelopr1);
					doLog("cond values: " + condstrvals1);
					// Each buffer is sized exactly from the estimate; only the byte buffer's
					// length is passed to recsetc_.
					double dretvalues[] = new double[dwn.getValue()];
					float fretvalues[] = new float[rwn.getValue()];
					int iretvalues[] = new int[iwn.getValue()];
					byte sretvalues[] = new byte[cwn.getValue()];

					doLog("\n\nCALL FOUR ARGS:\n" + "dbnm = " + dbnm + "\n" + "dbnm.length() = " + dbnm.length() + "\n" + "new IntByReference(dbnm.length()) = "
							+ new com.sun.jna.ptr.IntByReference(dbnm.length()) + "\n" + "dbpw = ****" + "\n" + "dbpw.length() = " + dbpw.length() + "\n"
							+ "entity1 = " + entity1 + "\n" + "new IntByReference(entity1.length()) = " + new com.sun.jna.ptr.IntByReference(entity1.length()) + "\n"
							+ "new IntByReference(dbpw.length()) = " + new com.sun.jna.ptr.IntByReference(dbpw.length()) + "\n" + "condattr1 = " + condattr1 + "\n"
							+ "condattr1.llength() = " + condattr1.length() + "\n" + "condrelopr1.length() = " + condrelopr1.length() + "\n" + "condbools1.length() = "
							+ condbools1.length() + "\n" + "caddbQ[i].getCondintValues() = " + caddbQ[i].getCondintValues() + "\n"
							+ "caddbQ[i].getCondrealValues() = " + caddbQ[i].getCondrealValues() + "\n" + "caddbQ[i].getConddobuleValues() = "
									+ caddbQ[i].getConddobuleValues() + "\n"
									+ "condstrvals1.length() = " + condstrvals1.length() + "\n" + "condvaltyp1.length() = " + condvaltyp1.length() + "\n"
									+ "projAsSingleString = " + projAsSingleString + "\n" + "dretvalues = " + dretvalues + "\n" + "fretvalues = " + fretvalues + "\n"
									+ "iretvalues = " + iretvalues + "\n" + "sretvalues.length = " + sretvalues.length + "\n" + "nattrout = " + nattrout + "\n"
									+ "nentriesgot = " + nentriesgot + "\n" + "attrLength = " + attrLength + "\n" + "attrType = " + attrType + "\n"
									+ "errmsg.length = " + errmsg.length + "\n" + "runtimeDBUsrParams.length() = " + runtimeDBUsrParams.length() + "\n" + "recond = "
									+ recond + "\n"
					);

					// Fills the four buffers, nentriesgot, nattrout, attrLength and attrType in
					// place; populateResultTable then reads them.
					istat = astrosLibSyn.recsetc_(dbnm, new com.sun.jna.ptr.IntByReference(dbnm.length()), dbpw, new com.sun.jna.ptr.IntByReference(dbpw.length()),
							entity1, new com.sun.jna.ptr.IntByReference(entity1.length()), condattr1, new com.sun.jna.ptr.IntByReference(condattr1.length()),
							condrelopr1, new com.sun.jna.ptr.IntByReference(condrelopr1.length()), condbools1, new com.sun.jna.ptr.IntByReference(condbools1.length()),
							caddbQ[i].getCondintValues(), caddbQ[i].getCondrealValues(), caddbQ[i].getConddobuleValues(), condstrvals1,
							new com.sun.jna.ptr.IntByReference(condstrvals1.length()), condvaltyp1, new com.sun.jna.ptr.IntByReference(condvaltyp1.length()),
							projAsSingleString, new com.sun.jna.ptr.IntByReference(projAsSingleString.length()), dretvalues, fretvalues, iretvalues, sretvalues,
							new com.sun.jna.ptr.IntByReference(sretvalues.length), nattrout, nentriesgot, attrLength, attrType, errmsg,
							new com.sun.jna.ptr.IntByReference(errmsg.length), runtimeDBUsrParams,
							new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length()),
							new com.sun.jna.ptr.IntByReference(recond));
					doLog("For Entity Named: " + entity1 + " Number of entries got from query = " + nentriesgot.getValue());
					Table resultTable = populateResultTable(nentriesgot, caddbQ[i], dretvalues, fretvalues, iretvalues, sretvalues, attrLength, attrType);
					List<String> prjAttr = caddbQ[i].getProjection(); // extract
																		// the
																		// projection
																		// names
					String[] attrTypeAsSA = getStringArray(new String(attrType), 4, prjAttr.size());
					doLog("caddbqTable:" + resultTable);

					caddbQ[i].setProjectionType(Arrays.asList(attrTypeAsSA));
					caddbQ[i].setQueryResultTable(resultTable);


				}
			}

			// Matrix queries read the matrix size as single and double word counts plus row and
			// column counts.
			if (entityType.equals("MATRIX")) {

				String entity1 = caddbQ[i].getEntityName();

				doLog("\n\nCALL THREE ARGS:\n" + "dbnm = " + dbnm + "\n" + "dbnm.length() = " + dbnm.length() + "\n" + "dbpw = ****" + "\n"
						+ "dbpw.length() = " + dbpw.length() + "\n" + "entity1 = " + entity1 + "\n" + "new IntByReference(dbpw.length()) = "
						+ new com.sun.jna.ptr.IntByReference(dbpw.length()) + "\n" +
						"rwn = " + rwn + "\n" + "dwn = " + dwn + "\n" + "nrow = " + nrow + "\n" + "ncol = " + ncol + "\n" + 
						"errmsg = " + new com.sun.jna.ptr.IntByReference(errmsg.length) + "\n" + "new IntByReference(errmsg.length) = "
						+ new com.sun.jna.ptr.IntByReference(errmsg.length) + "\n" + "runtimeDBUsrParams = " + runtimeDBUsrParams + "\n"
						+ "new IntByReference(runtimeDBUsrParams.length()) = " + new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length())
						+ "\n");

				int istat = astrosLibSyn.estmatqmem_(dbnm, new com.sun.jna.ptr.IntByReference(dbnm.length()), dbpw, new com.sun.jna.ptr.IntByReference(dbpw.length()), entity1,
						new com.sun.jna.ptr.IntByReference(8), rwn, dwn, nrow, ncol, errmsg, new com.sun.jna.ptr.IntByReference(errmsg.length), runtimeDBUsrParams,
						new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length()));

				doLog("\nMemory required - Single Precision words = " + rwn.getValue() + ", Double Precision words = " + dwn.getValue() + "\n" + ", For Entity Named:"
						+ entity1 + " \n" + " Number of rows  = " + nrow.getValue() + " Number of columns = " + ncol.getValue());

				// The error here is only logged; the buffers below are still sized from whatever
				// the counters hold, and querymat_ still runs.
				if (istat == 101) {
					doLog("For Entity Named: " + entity1 + " Error in estmatqmem_ = " + Native.toString(errmsg));
				}

				double dretvalues[] = new double[dwn.getValue()];
				float fretvalues[] = new float[rwn.getValue()];
				// One slot per matrix column; when column ids are given, it is replaced by one
				// slot per requested column.
				int[] arrayofFirstNonZeroRows = new int[ncol.getValue()];

				int rowids[] = caddbQ[i].getRowsIDs();
				int colids[] = caddbQ[i].getColumnIDs();
				String headerFormat = caddbQ[i].getHeaderFormat();
				String colHeaderFormat = caddbQ[i].getColHeaderFormat();
				String colFormat = caddbQ[i].getColFormat();
				String matOutFileName = caddbQ[i].getMatOutFileName();
				// A given output file name must be relative and resolve inside the scratch
				// directory; otherwise a ContextException ends the whole run before any later
				// query.
				if (matOutFileName != null) {
					if (!isInsideDirectory(String.valueOf(scratchDir), matOutFileName)) {
						throw new ContextException("Matrix output file name must denote a file inside the scratch directory: " + matOutFileName);
					}
					matOutputFileURL = Sorcer.getScratchURL(new File(scratchDir + File.separator + matOutFileName));
				}
				int matrixIprint = caddbQ[i].getMatrixIprint();
				int startAtFirstNonZeroRow = caddbQ[i].getStarAtFirstNonZeroRow();
				int addDummyRecordToFile = caddbQ[i].getAddDummyRecord();
				
				// Null row or column id arrays are passed through with a length of 0.
				int rowidsL = 0;
				if (rowids != null) {
					rowidsL = rowids.length;
				}

				int colidsL = 0;
				if (colids != null) {
					colidsL = colids.length;
					arrayofFirstNonZeroRows = new int[colids.length];
				}
				com.sun.jna.ptr.IntByReference nrowRet = new com.sun.jna.ptr.IntByReference(0);
				com.sun.jna.ptr.IntByReference ncolRet = new com.sun.jna.ptr.IntByReference(0);

				// The status this call returns is not read; nrowRet and ncolRet receive the row
				// and column counts, and a missing output name is sent with length 0.
				astrosLibSyn.querymat_(dbnm, new com.sun.jna.ptr.IntByReference(dbnm.length()), dbpw, new com.sun.jna.ptr.IntByReference(dbpw.length()), entity1,
						new com.sun.jna.ptr.IntByReference(8), colids, new com.sun.jna.ptr.IntByReference(colidsL), rowids, new com.sun.jna.ptr.IntByReference(rowidsL),
						new com.sun.jna.ptr.IntByReference(matrixIprint), matOutFileName, new com.sun.jna.ptr.IntByReference(matOutFileName == null ? 0 : matOutFileName.length()), 
						headerFormat,
						new com.sun.jna.ptr.IntByReference(headerFormat.length()), colHeaderFormat,
						new com.sun.jna.ptr.IntByReference(colHeaderFormat.length()), colFormat, new com.sun.jna.ptr.IntByReference(colFormat.length()),

						new com.sun.jna.ptr.IntByReference(startAtFirstNonZeroRow), new com.sun.jna.ptr.IntByReference(addDummyRecordToFile), arrayofFirstNonZeroRows,
						dretvalues, fretvalues, nrowRet, ncolRet, errmsg, new com.sun.jna.ptr.IntByReference(errmsg.length), runtimeDBUsrParams,
						new com.sun.jna.ptr.IntByReference(runtimeDBUsrParams.length()));

				doLog("nrow returned = " + nrowRet.getValue());
				doLog("ncol returned = " + ncolRet.getValue());

				// The table records only the matrix name and the output file URL; the numeric
				// buffers are not copied into it.
				Table matrixResultTable = populateMatrixResultTable(entity1, arrayofFirstNonZeroRows, dretvalues, fretvalues, nrowRet, ncolRet, matOutputFileURL);
				caddbQ[i].setQueryResultTable(matrixResultTable);
			}
		}

		// Reads the marked value again and logs the first query's table as a check that results
		// reached the context.
		if (Contexts.hasMarkedValue(context, caddbQuery)) {
			caddbQ = (CADDBQuery[]) context.getMarkedValues(caddbQuery).get(0);
			doLog("CADDBQuery Table on exit: " + caddbQ[0].getQueryResultTable());
		}

		doLog("calling gc()...");
		System.gc();
		doLog("DONE calling gc().");
	}

	/**
	 * Builds a one-row table with the columns "Matrix Name" and "Output File URL", holding entity1
	 * and the URL, which may be null.
	 */
	private Table populateMatrixResultTable(String entity1, int[] arrayofFirstNonZeroRows, double[] dretvalues, float[] fretvalues, com.sun.jna.ptr.IntByReference nrowRet,
			com.sun.jna.ptr.IntByReference ncolRet, URL matOutputFileURL) {
		
		List<String> colName = new ArrayList<String>();
		colName.add("Matrix Name");
		colName.add("Output File URL");
		
		Table resTable = new Table();
		resTable.setColumnIdentifiers(colName);
		Object[] rowi = new Object [2]; 
		rowi[0] = entity1;
		rowi[1] = matOutputFileURL;

		resTable.addRow(rowi);
		doLog(resTable.describe());
		return resTable;
		
	}

	private void processRelationQuery(CADDBQuery query) {
	}

	/**
	 * Returns true only for a relative name whose canonical path starts with the canonical
	 * directory path plus a separator. With directory /s, "a/b.txt" gives /s/a/b.txt and true,
	 * while "../x" gives /x and false. The added separator keeps /s2 from matching /s. An absolute
	 * name or an IOException gives false.
	 */
	private static boolean isInsideDirectory(String dirPath, String name) {
		if (new File(name).isAbsolute()) {
			return false;
		}
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(dirPath + File.separator + name).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Serializes the whole delegate, including the context and the result tables set on its
	 * queries, so the reading process gets the query results.
	 */
	public void toFile(File file) throws IOException {
		doLog("writing 'this' to the file = " + file.getAbsolutePath());

		GenericUtil.writeObjectToFile(file, this);
		doLog("DONE writing file.");
	}

}
