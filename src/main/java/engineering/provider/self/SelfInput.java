/*
 * Holds the input parameters for one run of the self program and moves them between a text file
 * and Java objects. The File constructor reads all lines and looks up each named field through
 * getInputFileFieldValues, which turns the field's comma-separated values into a Double array.
 * Scalar fields take the first element of that array. toString builds the same NAME = v1,v2,
 * layout between $INDATA and $END lines, and toFile writes that text, so a file written here can
 * be read back by the constructor.
 */
package engineering.provider.self;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;
import java.util.logging.Logger;

import sorcer.util.GenericUtil;

public class SelfInput implements Serializable {
	/**
	 * Static, so it is shared by every instance and is not part of the serialized state.
	 */
	private static Logger logger = Logger.getLogger(SelfInput.class.getName());
	
	/**
	 * Each array field holds every value listed on its line, in file order, and is null when its
	 * field is absent from the file.
	 */
	private Double[] alphaStar1;
	
	private Double[] h1;
	
	private Double[] psi1;
	
	private Double[] u1;
	
	private Double[] c1;
	
	private Double[] l1;
	
	private Double[] r1;
	private Double[] theta1;
	private Double[] phi1;
	
	public static void main(String[] args) {
		
		
		File inputFile = new File("/home/user/workspace/iGrid-10/data/self/provider/scratch/25-154819-0882e26b-edb5-46dc-b29d-ca3137a5363f/input.txt");
		try {
			SelfInput si = new SelfInput(inputFile);
			System.out.println("toString() = \n"+si.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * These optional values start as null and stay null when their field is missing; toString then
	 * omits their line.
	 */
	private Double alphaTip=null;
	private Double alphaZero=null;
	
	private Double wingAlpha;
	
	private Integer nSeg;
	
	private Integer iTrip=null;
	
	private Integer iLam;
	
	private Integer iTurb;
	
	private Integer iBlunt=null;
	
	private Integer iTip=null;
	
	/**
	 * Set only through its setter; neither the File constructor nor toString touches it.
	 */
	private URL mstcGeomSelfDataMatUrl;


	
	public SelfInput() {

	}
	
	public void setMstcGeomSelfDataMatUrl(URL url) {
		this.mstcGeomSelfDataMatUrl = url;
	}
	
	public URL getMstcGeomSelfDataMatUrl() {
		return this.mstcGeomSelfDataMatUrl;
	}
	
	public SelfInput(File inputFile) throws IOException {
		Vector<String> fileContents = GenericUtil.getFileContents(inputFile);
		// The value is parsed as a double and cast, so an entry such as 2.7 becomes 2. The file
		// must contain NSEG, because indexing a null result throws NullPointerException.
		this.nSeg = (int)getInputFileFieldValues("NSEG",fileContents)[0].doubleValue();
		
		c1 = getInputFileFieldValues("C(1)",fileContents);
		l1 = getInputFileFieldValues("L(1)",fileContents);
		r1 = getInputFileFieldValues("R(1)",fileContents);
		theta1 = getInputFileFieldValues("THETA(1)",fileContents);
		phi1 = getInputFileFieldValues("PHI(1)",fileContents);
		alphaStar1 = getInputFileFieldValues("ALPSTAR(1)",fileContents);
		h1 = getInputFileFieldValues("H(1)",fileContents);
		psi1 = getInputFileFieldValues("PSI(1)",fileContents);
		u1 = getInputFileFieldValues("U(1)",fileContents);
		
		// ITRIP, IBLUNT and ITIP are optional, so their arrays are null-checked before the first
		// element is taken.
		Double[] iTripDa = getInputFileFieldValues("ITRIP",fileContents);
		if(iTripDa != null) {
			this.iTrip = (int)iTripDa[0].doubleValue();
		}
		// ILAM and ITURB are required the same way as NSEG: a missing line makes the [0] access
		// throw.
		this.iLam = (int)getInputFileFieldValues("ILAM",fileContents)[0].doubleValue();
		this.iTurb = (int)getInputFileFieldValues("ITURB",fileContents)[0].doubleValue();
		Double[] iBluntDa = getInputFileFieldValues("IBLUNT",fileContents);
		if(iBluntDa != null) {
			this.iBlunt = (int)iBluntDa[0].doubleValue();
		}
		
		Double[] itipDa = getInputFileFieldValues("ITIP",fileContents);
		if(itipDa != null) {
			this.iTip = (int)itipDa[0].doubleValue();
		}
		
		// Only the first listed value is kept for these optional doubles.
		Double[] alphaTipDa = getInputFileFieldValues("ALPHTIP",fileContents);
		if(alphaTipDa != null) {
			this.alphaTip = alphaTipDa[0];
		}
		
		
		Double[] alphaZeroDa = getInputFileFieldValues("ALPZERO",fileContents);
		if(alphaZeroDa != null) {
			this.alphaZero = alphaZeroDa[0];
		}
		
		
	}
	
	

	

	public Double[] getAlphaStar() {
		return alphaStar1;
	}



	public Double getAlphaTip() {
		return alphaTip;
	}



	public Double getAlphaZero() {
		return alphaZero;
	}



	public Double[] getC1() {
		return c1;
	}



	public Double[] getH1() {
		return h1;
	}



	public Integer getIblunt() {
		return iBlunt;
	}



	public Integer getIlam() {
		return iLam;
	}



	public Integer getItip() {
		return iTip;
	}



	public Integer getItrip() {
		return iTrip;
	}



	public Integer getIturb() {
		return iTurb;
	}



	public Double[] getL1() {
		return l1;
	}



	public Integer getNseg() {
		return nSeg;
	}



	public Double[] getPhi1() {
		return phi1;
	}



	public Double[] getPsi1() {
		return psi1;
	}



	public Double[] getR1() {
		return r1;
	}



	public Double[] getTheta1() {
		return theta1;
	}



	public Double[] getU1() {
		return u1;
	}



	public Double getWingAlpha() {
		return wingAlpha;
	}



	public void setAlphaStar(Double[] alphaStar) {
		this.alphaStar1 = alphaStar;
	}



	public void setAlphaTip(Double alphaTip) {
		this.alphaTip = alphaTip;
	}



	public void setAlphaZero(Double alphaZero) {
		this.alphaZero = alphaZero;
	}



	public void setC1(Double[] c) {
		this.c1 = c;
	}



	public void setH1(Double[] h) {
		this.h1 = h;
	}



	public void setIblunt(Integer iblunt) {
		this.iBlunt = iblunt;
	}



	public void setIlam(Integer ilam) {
		this.iLam = ilam;
	}



	public void setItip(Integer itip) {
		this.iTip = itip;
	}



	public void setItrip(Integer itrip) {
		this.iTrip = itrip;
	}



	public void setIturb(Integer iturb) {
		this.iTurb = iturb;
	}



	public void setL1(Double[] l) {
		this.l1 = l;
	}



	public void setNseg(Integer nseg) {
		this.nSeg = nseg;
	}



	public void setPhi1(Double[] phi) {
		this.phi1 = phi;
	}



	public void setPsi1(Double[] psi) {
		this.psi1 = psi;
	}



	public void setR1(Double[] r) {
		this.r1 = r;
	}



	public void setTheta1(Double[] theta) {
		this.theta1 = theta;
	}



	public void setU1(Double[] u) {
		this.u1 = u;
	}



	/**
	 * Writes the toString() text through GenericUtil.setFileContents; I/O errors surface as
	 * IOException.
	 */
	public void toFile(File destinationFile) throws IOException {
		GenericUtil.setFileContents(destinationFile, toString());
	}
	
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// This header line contains no '=', so the parser skips it when the text is read back.
		sb.append("input generated by "+this.getClass()+"\n\n");
		sb.append("$INDATA\n");
		
		// Each entry becomes text such as "\tNSEG\t= 3," with a trailing comma. On read-back,
		// split(",") drops the trailing empty token, so the values parse as [3.0].
		sb.append("\tNSEG\t= "+this.appendVals(new Integer[]{nSeg}));
		sb.append("\tC(1)\t= "+this.appendVals(c1));
		sb.append("\tL(1)\t= "+this.appendVals(l1));
		sb.append("\tR(1)\t= "+this.appendVals(r1));
		sb.append("\tTHETA(1)\t= "+this.appendVals(theta1));
		sb.append("\tPHI(1)\t= "+this.appendVals(phi1));
		sb.append("\tALPSTAR(1)\t= "+this.appendVals(alphaStar1));
		sb.append("\tH(1)\t= "+this.appendVals(h1));
		sb.append("\tPSI(1)\t= "+this.appendVals(psi1));
		sb.append("\tU(1)\t= "+this.appendVals(u1));
		// Optional fields are written only when set, matching the null checks in the File
		// constructor.
		if(iTrip!=null) {
			sb.append("\tITRIP\t= "+this.appendVals(new Integer[]{iTrip}));
		}
		sb.append("\tILAM\t= "+this.appendVals(new Integer[]{iLam}));
		sb.append("\tITURB\t= "+this.appendVals(new Integer[]{iTurb}));
		if(iBlunt!=null) {
			sb.append("\tIBLUNT\t= "+this.appendVals(new Integer[]{iBlunt}));
		}
		if(iTip!=null) {
			sb.append("\tITIP\t= "+this.appendVals(new Integer[]{iTip}));
		}
		if(alphaTip!=null) {
			sb.append("\tALPHTIP\t= "+this.appendVals(new Double[]{alphaTip}));
		}
		if(alphaZero!=null) {
			sb.append("\tALPZERO\t= "+this.appendVals(new Double[]{alphaZero}));
		}

		// $END has no '=' and is ignored by the parser.
		sb.append("$END\n");
		
		return sb.toString();
	}

	/**
	 * Appends the non-null elements as text, each followed by a comma, then ends the line. For
	 * example, {1.5, null, 2.0} gives "1.5,2.0," plus a newline, while a null or all-null array
	 * gives just the newline.
	 */
	private String appendVals(Object[] oA) {
		StringBuilder sb = new StringBuilder();
		for(Object o: oA == null ? new Object[0] : oA) {
			if(o != null) {
				sb.append(o.toString()+",");
			}
		}
		sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * Logs at INFO with the class name as prefix; the parser calls this for every line it scans.
	 */
	private void doLog(String msg) {
		logger.info(this.getClass().getName()+": \n" +msg+"\n");
	}
	
	// Parses the comma-separated values of a "NAME = v1,v2,..." line; the last matching line wins, null if none.
	private Double[] getInputFileFieldValues(String name, Vector<String> inputFileContents) {
		// Kept across the loop, so when several lines carry the same name the last matching line's
		// values are used.
		String[] testFieldVals = null;
		
		Double[] vals = null;
		this.doLog("name = "+name);
		for(String line: inputFileContents) {
			this.doLog("line = "+line);
			// Lines without '=', such as $INDATA and $END, are skipped.
			if(!line.contains("=")) {
				continue;
			}
			// Only the text between the first and second '=' is treated as values; anything after
			// a second '=' is dropped.
			String[] splitOnEquals = line.trim().split("=");
			
			String testFieldName = splitOnEquals[0].trim();
			this.doLog("testFiledName = "+testFieldName);
			if(!testFieldName.equals(name)) {
				continue;
			} 
			
			// A bare "NAME =" line leaves no second part after the split, so it resets the result
			// to null even after an earlier match.
			testFieldVals  = splitOnEquals.length > 1 ? splitOnEquals[1].trim().split(",") : null;
			
		}
		
		// A missing field is reported at WARNING and returned as null; callers decide whether that
		// is allowed.
		if(testFieldVals == null) {
			String msg = "***warn: did not find field = "+name+", returning null.";
			this.doLog(msg);
			logger.warning(msg);
			return vals;
		}
		
		vals = new Double[testFieldVals.length];
	
		for(int i=0;i<testFieldVals.length;++i) {
			// A non-numeric token makes Double.parseDouble throw NumberFormatException, which
			// propagates out of the File constructor.
			vals[i] = Double.parseDouble(testFieldVals[i]);
		}
		
		
		return vals;
	}
	

}
