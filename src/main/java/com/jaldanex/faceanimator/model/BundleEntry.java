package com.jaldanex.faceanimator.model;

/**
 * Represent a bundle that in the current list with metadata like its item type (0 a template,
 * 1 the rate tile)
 */
public class BundleEntry {
    // the item type in current list
    private int itemType;
    private EffectBundle bundle;


    /**
     * There are no setters, so itemType stays as passed even if the list changes later.
     */
    public BundleEntry(int itemType, EffectBundle bundle) {
        this.itemType = itemType;
        this.bundle = bundle;
    }

    public EffectBundle getBundle() {
        return bundle;
    }

    public int getItemType() {
        return itemType;
    }

}
