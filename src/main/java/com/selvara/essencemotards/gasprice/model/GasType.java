/*
 * Pairs a GasTypeEnum with three int resource ids, for its image, title and description, set once
 * in the constructor and exposed through read-only getters.
 */
package com.selvara.essencemotards.gasprice.model;

/**
 * Class that describe a particular gas type.
 */
public class GasType {
    private GasTypeEnum type = null;
    /**
     * -1 is only the initial value; the constructor always overwrites all three ids.
     */
    private int imageResource = -1;
    private int titleResource = -1;
    private int descriptionResource = -1;

    public GasType(GasTypeEnum type, int imageResource, int titleResource, int descriptionResource) {
        this.type = type;
        this.imageResource = imageResource;
        this.titleResource = titleResource;
        this.descriptionResource = descriptionResource;
    }

    public final GasTypeEnum getType() {
        return this.type;
    }

    public final int getImageResource() {
        return this.imageResource;
    }

    public final int getTitleResource() {
        return this.titleResource;
    }

    public final int getDescriptionResource() {
        return this.descriptionResource;
    }

}
