package com.jaldanex.faceanimator.model;

/**
 * Represent a bundle that in the current list with metadata like position
 */
public class BundleEntry {
    // the position in current list
    private int position;
    private EffectBundle bundle;


    /**
     * There are no setters, so position stays as passed even if the list changes later.
     */
    public BundleEntry(int position, EffectBundle bundle) {
        this.position = position;
        this.bundle = bundle;
    }

    public EffectBundle getBundle() {
        return bundle;
    }

    public int getPosition() {
        return position;
    }

}
