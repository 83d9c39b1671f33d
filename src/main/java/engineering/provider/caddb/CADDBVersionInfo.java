/*
 * Serializable holder for the settings of one executable version: the run command, binary
 * directory, system database parameters, executable name, database index and entity file names,
 * and native library name. Fields are package-private, so classes in the same package can read
 * them without the accessors.
 */
package engineering.provider.caddb;

import java.io.Serializable;

public class CADDBVersionInfo implements Serializable {
    String versionName = null;
    /**
     * These defaults apply to the no-argument and three-argument constructors. The eight-argument
     * constructor overwrites every field and passes nulls through unchanged.
     */
    String exeCommand = "./astros.bin";
    String binDir = null;
    String sysDBUsrParams = null;
    String exeName = "astros.bin";
    String dbIndexFileName = "ASTRO.IDX";
    String dbEntityFileName = "ASTRO.D01";
    String jnaLibName = null;

    public CADDBVersionInfo() {
    }

    /**
     * Sets only the name, directory and parameters, so exeCommand stays "./astros.bin", the file
     * names keep their defaults, and jnaLibName stays null.
     */
    public CADDBVersionInfo(String versionName, String binDir, String sysDBUsrParams) {
        this.versionName = versionName;
        this.binDir = binDir;
        this.sysDBUsrParams = sysDBUsrParams;
    }

    public CADDBVersionInfo(String versionName, String exeCommand, String binDir, String sysDBUsrParams, String exeName, String dbIndexFileName, String dbEntityFileName, String jnaLibName) {
        this.versionName = versionName;
        this.exeCommand = exeCommand;
        this.binDir = binDir;
        this.sysDBUsrParams = sysDBUsrParams;
        this.exeName = exeName;
        this.dbIndexFileName = dbIndexFileName;
        this.dbEntityFileName = dbEntityFileName;
        this.jnaLibName = jnaLibName;
    }

    public String getExeCommand() {
        return exeCommand;
    }

    public void setExeCommand(String exeCommand) {
        this.exeCommand = exeCommand;
    }

    public String getBinDir() {
        return binDir;
    }

    public void setBinDir(String binDir) {
        this.binDir = binDir;
    }

    public String getSysDBUsrParams() {
        return sysDBUsrParams;
    }

    public void setSysDBUsrParams(String sysDBUsrParams) {
        this.sysDBUsrParams = sysDBUsrParams;
    }

    public String getExeName() {
        return exeName;
    }

    public void setExeName(String exeName) {
        this.exeName = exeName;
    }

    public String getDbIndexFileName() {
        return dbIndexFileName;
    }

    public void setDbIndexFileName(String dbIndexFileName) {
        this.dbIndexFileName = dbIndexFileName;
    }

    public String getDbEntityFileName() {
        return dbEntityFileName;
    }

    public void setDbEntityFileName(String dbEntityFileName) {
        this.dbEntityFileName = dbEntityFileName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Returns the same field that setJnaLibName writes, even though the names differ.
     */
    public String getJnaBaseLibName() {
        return jnaLibName;
    }

    public void setJnaLibName(String jnaLibName) {
        this.jnaLibName = jnaLibName;
    }

    @Override
    public String toString() {
        // Each field goes on its own line after a leading newline, and null fields print as
        // "null".
        return "\nAstrosVersion: " + versionName + "\nexeCommand:" + exeCommand + "\nbinDir:" + binDir + "\nsysDBUsrParams:" + sysDBUsrParams
            + "\nexeName:" + exeName + "\ndbIndexFileName:" + dbIndexFileName + "\ndbEntityFileName:" + dbEntityFileName + "\njnaLibName:" + jnaLibName;
    }
}
