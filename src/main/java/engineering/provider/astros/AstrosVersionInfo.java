package engineering.provider.astros;

import java.io.Serializable;

/**
 * 
 * Title:        AstrosVersionInfo
 * Description:  Astros version file to parse/store properties associated with each Astro version
 */

public class AstrosVersionInfo implements Serializable {
	/**
	 * Unset fields start with Unix executable and ASTRO database file defaults. The full
	 * constructor overwrites all of them, even with null.
	 */
	String versionName = null;
	/**
	 * exeCommand and exeName are independent, so changing one leaves the other as it was.
	 */
	String exeCommand = "./astros.bin"; // Unix default;
	String binDir = null;
	String sysDBUsrParams = null;
	String exeName = "astros.bin"; // Unix default;
	String dbIndexFileName = "ASTRO.IDX";
	String dbEntityFileName = "ASTRO.D01";
	String jnaLibName = null;

	/**
	 * Empty constructor for  AstrosVersionInfo
	 */
	public AstrosVersionInfo () {
		
	}
	/**
	 * Constructor for AstrosVersionInfo
	 * @param vName
	 * @param binDir
	 * @param sysDBUsrParams
	 */
	public AstrosVersionInfo (String vName, String binDir, String sysDBUsrParams) {
		// Only these three fields are set. The others keep their declared defaults, and jnaLibName
		// stays null.
		this.versionName = vName;
		this.binDir = binDir;
		this.sysDBUsrParams = sysDBUsrParams;	
	}

	/**
	 * Constructor for AstrosVersionInfo
	 * @param versionName
	 * @param exeCommand
	 * @param binDir
	 * @param sysDBUsrParams
	 * @param exeName
	 * @param dbIndexFileName
	 * @param dbEntityFileName
	 * @param jnaLibName
	 */
	public AstrosVersionInfo (String versionName, String exeCommand, String binDir, String sysDBUsrParams, String exeName, String dbIndexFileName, String dbEntityFileName, String jnaLibName) {
		this.versionName = versionName;
		this.exeCommand = exeCommand;
		this.binDir = binDir;
		this.sysDBUsrParams = sysDBUsrParams;	
		this.exeName = exeName;		
		this.dbIndexFileName = dbIndexFileName;	
		this.dbEntityFileName = dbEntityFileName;
		this.jnaLibName = jnaLibName;
	}
	/**
	 * @return the exeCommand
	 */
	public String getExeCommand() {
		return exeCommand;
	}
	/**
	 * @param exeCommand the exeCommand to set
	 */
	public void setExeCommand(String exeCommand) {
		this.exeCommand = exeCommand;
	}
	/**
	 * @return the binDir
	 */
	public String getBinDir() {
		return binDir;
	}
	/**
	 * @param binDir the binDir to set
	 */
	public void setBinDir(String binDir) {
		this.binDir = binDir;
	}
	/**
	 * @return the sysDBUsrParams
	 */
	public String getSysDBUsrParams() {
		return sysDBUsrParams;
	}
	/**
	 * @param sysDBUsrParams the sysDBUsrParams to set
	 */
	public void setSysDBUsrParams(String sysDBUsrParams) {
		this.sysDBUsrParams = sysDBUsrParams;
	}
	
	/**
	 * @return the exeName
	 */
	public String getExeName() {
		return exeName;
	}
	
	/**
	 * @param exeName the exeName to set
	 */
	public void setExeName(String exeName) {
		this.exeName = exeName;
	}
	
	/**
	 * @return the dbIndexFileName
	 */
	public String getDbIndexFileName() {
		return dbIndexFileName;
	}

	/**
	 * @param dbIndexFileName the dbIndexFileName to set
	 */
	public void setDbIndexFileName(String dbIndexFileName) {
		this.dbIndexFileName = dbIndexFileName;
	}

	/**
	 * @return the dbEntityFileName
	 */
	public String getDbEntityFileName() {
		return dbEntityFileName;
	}

	/**
	 * @param dbEntityFileName the dbEntityFileName to set
	 */
	public void setDbEntityFileName(String dbEntityFileName) {
		this.dbEntityFileName = dbEntityFileName;
	}
	
	/**
	 * @return the versionName
	 */
	public String getVersionName() {
		return versionName;
	}
	/**
	 * @param versionName the versionName to set
	 */
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	
	/**
	 * @return the jnaLibName
	 */
	public String getJnaBaseLibName() {
		// The getter name differs from the field and from setJnaLibName, but it returns the same
		// jnaLibName value.
		return jnaLibName;
	}
	/**
	 * @param jnaLibName the jnaLibName to set
	 */
	public void setJnaLibName(String jnaLibName) {
		this.jnaLibName = jnaLibName;
	}
	
	/**
	 * Lists every field on its own line, and a null field prints as "null".
	 */
	public String toString() {
		String retString = "\nAstrosVersion: " + versionName + 
		"\nexeCommand:" + exeCommand + 
		"\nbinDir:" + binDir + 
		"\nsysDBUsrParams:" + sysDBUsrParams + 
		"\nexeName:" + exeName +  
		"\ndbIndexFileName:" + dbIndexFileName +  
		"\ndbEntityFileName:" + dbEntityFileName +
		"\njnaLibName:" + jnaLibName;
		
		return retString;
	}

}
