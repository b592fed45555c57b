package com.mineza.gamma.module.aim.catalog.imports;

import java.util.List;

/**
 * Holds the current model price lists in a single volatile reference: a refresh swaps
 * the whole list in one step, so a reader sees either the old snapshot or the new one.
 */
public class ModelPriceListCatalog {

    /**
     * volatile makes a refreshed list visible to every reader thread. The list is held by
     * reference, not copied.
     */
    private volatile List<ModelPriceList> priceLists;

    public ModelPriceListCatalog(List<ModelPriceList> priceLists) {
        this.priceLists = priceLists;
    }

    /** The current price lists. */
    public List<ModelPriceList> priceLists() {
        return priceLists;
    }

    /** Replaces the current price lists. */
    public void refresh(List<ModelPriceList> priceLists) {
        this.priceLists = priceLists;
    }
}
