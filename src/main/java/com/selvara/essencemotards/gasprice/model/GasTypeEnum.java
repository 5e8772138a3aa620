package com.selvara.essencemotards.gasprice.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Gas Typ enumeration. The real txtual value for the gas type.
 */
public enum GasTypeEnum {

    /**
     * These text values are stored in GasPrice.type and used in queries. Changing one stops it
     * matching existing rows.
     */
    SP98("sp98"),
    E10("e10"),
    SP95("sp95"),
    UNKNOWN("-");

    private String textValue = null;

    GasTypeEnum(String gasText) {
        textValue = gasText;
    }

    @Override
    final public String toString() {
        return this.textValue;
    }

    /**
     * @param type
     * @return the {@link GasTypeEnum} corresponding to the type argument.
     */
    public static GasTypeEnum fromModelType(String type) {
        GasTypeEnum[] gtes = GasTypeEnum.values();
        for (GasTypeEnum gasTypeEnum : gtes) {
            // Matching ignores case, and type must not be null. Unrecognised text, including "-",
            // maps to UNKNOWN.
            if (type.equalsIgnoreCase(gasTypeEnum.textValue))
                return gasTypeEnum;
        }

        return UNKNOWN;
    }

    /**
     * Get an array of Alternative choices, Array[0] is the prefered gas type in preferences
     * tehn if not found, the second, then the third. Else, return NULL.
     */
    public GasTypeEnum[] getAlternativeChoices() {
        // UNKNOWN has no entry, so this returns null for it. Callers then fall back to the type
        // alone.
        return ALTERNATIVE_CHOICES.get(this);
    }

    private static final Map<GasTypeEnum, GasTypeEnum[]> ALTERNATIVE_CHOICES = new HashMap<GasTypeEnum, GasTypeEnum[]>(GasTypeEnum.values().length);

    static {
        ALTERNATIVE_CHOICES.put(SP98, new GasTypeEnum[]{SP98, SP95, E10});
        ALTERNATIVE_CHOICES.put(SP95, new GasTypeEnum[]{SP95, SP98, E10});
        ALTERNATIVE_CHOICES.put(E10, new GasTypeEnum[]{E10, SP95, SP98});
    }

    private static final Map<GasTypeEnum, String> UI_REPRESENTATIONS = new HashMap<GasTypeEnum, String>(GasTypeEnum.values().length);

    static {
        UI_REPRESENTATIONS.put(SP98, "SP-98");
        UI_REPRESENTATIONS.put(E10, "E-10");
        UI_REPRESENTATIONS.put(SP95, "SP-95");
    }

    public String getDescription() {
        // This returns null for UNKNOWN, which has no display text.
        return UI_REPRESENTATIONS.get(this);
    }
}
