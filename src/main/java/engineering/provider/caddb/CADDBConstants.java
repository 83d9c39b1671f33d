/*
 * Static lookup data for the CADDB provider: fixed-width type and operator codes, enum
 * vocabularies for plots, elements, disciplines and output entities, and HashMaps that translate
 * between them. The maps chain together: an output entity name such as "EOQUAD4" resolves to an
 * ElementNames constant through elemTypeToEoEntity, and that constant then keys both the ensight
 * part number and the ensight element type. Interface fields are implicitly public, static and
 * final, so every implementer shares one instance of each map, and because these are ordinary
 * mutable HashMaps, a put by any caller changes them for all.
 */
package engineering.provider.caddb;

import java.util.HashMap;
import java.util.Map;

public interface CADDBConstants {

    /**
     * 
     * value types
     */
	final static String valueTypeINT = "INT ";
	/**
	 * Codes are compared as exact strings, so trailing spaces count: "INT " has length 4 and does
	 * not equal "INT". Every value type code is four characters except valueTypeBOL, which has
	 * three.
	 */
	final static String valueTypeKINT = "KINT";
	final static String valueTypeRSP = "RSP ";
	final static String valueTypeRDP = "RDP ";
	final static String valueTypeSTR = "STR ";
	final static String valueTypeKSTR = "KSTR";
	final static String valueTypeAINT = "AINT";
	final static String valueTypeARSP = "ARSP";
	final static String valueTypeARDP = "ARDP";
	final static String valueTypeASTR = "ASTR";
	final static String valueTypeBOL = "BOL";
	final static String valueTypeENUM = "ENUM";

	/**
	 * Operator codes are padded with spaces to four characters in the same way, so "EQ" on its own
	 * will not match relOperEQ.
	 */
	final static String relOperEQ = "EQ  ";
	final static String relOperNE = "NE  ";
	final static String relOperGT = "GT  ";
	final static String relOperLT = "LT  ";
	final static String relOperGE = "GE  ";
	final static String relOperLE = "LE  ";

	final static String relOperMIN = "MIN ";
	final static String relOperMAX = "MAX ";
	final static String boolOperOR = "OR  ";
	final static String boolOperAND = "AND ";

	/**
	 * The sort codes are three characters with no padding.
	 */
	final static String sortTypeAscending = "ASC";
	final static String sortTypeDescending = "DES";


    // add new plot types in the list below
    static enum PlotOnGeometry {
        STEADYAERODYNAMIC,
        STEADYAERODYNAMIC_CP,
        UNSTEADYAERODYNAMIC,
        UNSTEADYAERODYNAMIC_CP,
        STRUCTURAL
    }

    // add ensight equivalent of any elemnts in elemNames when required
    static enum EnsightElemTypeName {
        point,bar2,bar3,tria3,tria6,quad4,quad8,tetra4,tetra10,pyramid5,pyramid13,penta6,penta15,hexa8,hexa20
    }
    /**
     * this hashmap is used to map vtkfiles plots data with ensight output file using appropriate model numbers
     */
    // add new plot types in the list below
    final static Map<PlotOnGeometry, Integer> ensightModelIds = new HashMap<PlotOnGeometry, Integer>() {

        {
            // Structural output takes number 0, while aerodynamic plots use blocks of 100, with
            // the pressure-coefficient variant 10 above its base: steady is 100 and 110, unsteady
            // is 200 and 210. All five PlotOnGeometry constants have an entry, so get never
            // returns null for a non-null key.
            put(PlotOnGeometry.STRUCTURAL, 0);
            put(PlotOnGeometry.STEADYAERODYNAMIC, 100);
            put(PlotOnGeometry.STEADYAERODYNAMIC_CP, 110);
            put(PlotOnGeometry.UNSTEADYAERODYNAMIC, 200);
            put(PlotOnGeometry.UNSTEADYAERODYNAMIC_CP, 210);
        }
    };

    static enum ElementNames {
        BAR,
        ELAS,
        HEX1,
        HEX2,
        HEX3,
        QDMEM1,
        QUAD4,
        ROD,
        SHEAR,
        TRIA3,
        TRMEM,
        RBAR
    }

    /**
     * this hashmap is used to map structural elements with ensight output file using appropriate model numbers
     */
    final static Map<ElementNames, Integer> ensightStructuralModelIds = new HashMap<ElementNames, Integer>() {

        {
            // Only eight of the twelve ElementNames constants are keys here. get returns null for
            // ELAS, HEX1, HEX2 and HEX3, and unboxing that null into an int throws
            // NullPointerException.
            put(ElementNames.TRMEM, 1);
            put(ElementNames.TRIA3, 2);
            put(ElementNames.SHEAR, 3);
            put(ElementNames.QDMEM1, 4);
            put(ElementNames.QUAD4, 5);
            put(ElementNames.ROD, 6);
            put(ElementNames.BAR, 7);
            put(ElementNames.RBAR, 8);
        }
    };

    /**
     * this hashmap is used to convert element names to ensight element type names
     */
    final static Map<ElementNames, EnsightElemTypeName> elemNamesToEnsightElemNames = new HashMap<ElementNames,EnsightElemTypeName>() {
         {
            // Covers the same eight elements as ensightStructuralModelIds. The two triangles map
            // to tria3, the three quadrilaterals to quad4 and the three line elements to bar2, so
            // TRMEM and TRIA3 share one ensight type while keeping separate numbers 1 and 2.
            put(ElementNames.TRMEM, EnsightElemTypeName.tria3);
            put(ElementNames.TRIA3, EnsightElemTypeName.tria3);
            put(ElementNames.SHEAR, EnsightElemTypeName.quad4);
            put(ElementNames.QDMEM1, EnsightElemTypeName.quad4);
            put(ElementNames.QUAD4, EnsightElemTypeName.quad4);
            put(ElementNames.ROD, EnsightElemTypeName.bar2);
            put(ElementNames.BAR, EnsightElemTypeName.bar2);
            put(ElementNames.RBAR, EnsightElemTypeName.bar2);
        }
    };

    static enum ElementOutputEntityNames {
        EOBAR,
        EOELAS,
        EOHEX1,
        EOHEX2,
        EOHEX3,
        EOQDMM1,
        EOQUAD4,
        EOROD,
        EOSHEAR,
        EOTRIA3,
        EOTRMEM
    }

    /**
     * this hashmap is used to map element output entity names to element names
     */
    final static Map<String, ElementNames> elemTypeToEoEntity = new HashMap<String, ElementNames>() {
        {
            // Keys come from toString, which gives the constant names, so a lookup uses plain text
            // such as "EOROD" and yields ROD. Entity names do not always mirror element names:
            // EOQDMM1 maps to QDMEM1. RBAR never appears as a value.
            put(ElementOutputEntityNames.EOBAR.toString(), ElementNames.BAR);
            put(ElementOutputEntityNames.EOELAS.toString(), ElementNames.ELAS);
            put(ElementOutputEntityNames.EOHEX1.toString(), ElementNames.HEX1);
            put(ElementOutputEntityNames.EOHEX2.toString(), ElementNames.HEX2);
            put(ElementOutputEntityNames.EOHEX3.toString(), ElementNames.HEX3);
            put(ElementOutputEntityNames.EOQDMM1.toString(),ElementNames.QDMEM1);
            put(ElementOutputEntityNames.EOQUAD4.toString(),ElementNames.QUAD4);
            put(ElementOutputEntityNames.EOROD.toString(), ElementNames.ROD);
            put(ElementOutputEntityNames.EOSHEAR.toString(),ElementNames.SHEAR);
            put(ElementOutputEntityNames.EOTRIA3.toString(),ElementNames.TRIA3);
            put(ElementOutputEntityNames.EOTRMEM.toString(), ElementNames.TRMEM);
        }
    };


    /**
     * this hashmap is used to map element names from string to element names
     */
    final static Map<String, ElementNames> elemStrNameToElemName = new HashMap<String, ElementNames>() {
        {
            // Holds eleven of the twelve ElementNames constants under their exact names. RBAR is
            // absent, so get("RBAR") returns null, and keys are case-sensitive, so "quad4" also
            // returns null.
            put("BAR", ElementNames.BAR);
            put("ELAS", ElementNames.ELAS);
            put("HEX1", ElementNames.HEX1);
            put("HEX2", ElementNames.HEX2);
            put("HEX3", ElementNames.HEX3);
            put("QDMEM1", ElementNames.QDMEM1);
            put("QUAD4", ElementNames.QUAD4);
            put("ROD", ElementNames.ROD);
            put("SHEAR",ElementNames.SHEAR);
            put("TRIA3",ElementNames.TRIA3);
            put("TRMEM",ElementNames.TRMEM);
        }
    };

    static enum DisciplineNames {
        STATICS,
        MODES,
        SAERO,
        FLUTTER,
        TRANSIENT,
        FREQUENCY,
        BUCKLING,
        BLAST,
        NONPLANAR
    }

    /**
     * this hashmap is used to map discipline name to discipline number
     */
    final static Map<String, String> disciplineType = new HashMap<String, String>() {

        {
            // Numbers are stored as strings from "1" to "9". The first eight keys equal
            // DisciplineNames constant names, but the ninth key is "NONPLANAR SAERO", not the
            // constant name NONPLANAR.
            put("STATICS", "1");
            put("MODES", "2");
            put("SAERO", "3");
            put("FLUTTER", "4");
            put("TRANSIENT", "5");
            put("FREQUENCY", "6");
            put("BUCKLING", "7");
            put("BLAST", "8");
            put("NONPLANAR SAERO", "9");
        }
    };

    final static Map<Integer, String> disciplineTypeNum = new HashMap<Integer, String>() {
        {
            // Reverse of disciplineType, keyed by Integer: disciplineType.get("FLUTTER") gives
            // "4", Integer.parseInt turns that into 4, and disciplineTypeNum.get(4) gives back
            // "FLUTTER".
            put(1, "STATICS");
            put(2, "MODES");
            put(3, "SAERO");
            put(4, "FLUTTER");
            put(5, "TRANSIENT");
            put(6, "FREQUENCY");
            put(7, "BUCKLING");
            put(8, "BLAST");
            put(9, "NONPLANAR SAERO");
        }
    };
    static enum EntityNames {
        OGRIDDSP,
        OAGRDDSP,
        OAGRDLOD
    }

    static enum OGRIDDISP_ATTR {
        GRIDID,
        RDISP,
        IDISP
    }

    static enum OAGRDDSP_ATTR {
        INTID,
        EXTID,
        RDISP,
        IDISP
    }

    static enum OAGRDLOD_ATTR {
        LOADTYPE,
        PRESS,
        FORCE,
        INTID
    }

    /**
     * INTID and EXTID appear in both the grid and element lists, so a single attribute name does
     * not tell which kind of ID it holds.
     */
    final static String[] NAMESforGRIDID = {"GRIDID", "GID", "INTID", "EXTID"};
    final static String[] NAMESforEID = {"EID", "INTID", "EXTID"};
    final static String[] NAMESforExternalEID = {"EXTID", "EID"};
    final static String[] NAMESforInternalEID = {"INTID"};
}
