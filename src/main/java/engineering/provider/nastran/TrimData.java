package engineering.provider.nastran;

import java.io.Serializable;

import sorcer.vfe.util.Table;

/**
 * Holds the parsed results for one trim case under its ID. The configuration, trim variables and
 * stability derivatives are each set after construction through their setters.
 */
public class TrimData implements Serializable {

    String trimID;
    StabilityDerivatives stabilityDerivs;
    Configuration config;
    TrimVariable trimVars;

    TrimData(String trimID) {
        this.trimID = trimID;
    }

    public void setConfig(Configuration config) {
        this.config = config;
    }

    public Configuration getConfig() {
        return config;
    }

    public void setTrimVariable(TrimVariable trimVars) {
        this.trimVars = trimVars;
    }

    public TrimVariable getTrimVariable() {
        return trimVars;
    }

    public void setStabilityDerivatives(StabilityDerivatives stabilityDerivs) {
        this.stabilityDerivs = stabilityDerivs;
    }

    public StabilityDerivatives getStabilityDerivatives() {
        return stabilityDerivs;
    }

    /**
     * Needs setStabilityDerivatives to be called first, otherwise this throws a
     * NullPointerException.
     */
    public Table getStabilityDerivativeTable() {
        return this.stabilityDerivs.getStabDerivTable();
    }

    public String getTrimID() {

        return trimID;
    }

    public void setTrimID(String trimID) {
        this.trimID = trimID;
    }
}
