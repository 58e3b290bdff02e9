package com.jaldanex.faceanimator.model;

/**
 * Represent a bundle that in the current list with metadata like position
 */
public class BundleEntry {
    // the position in current list
    private int position;
    private Bundle2 bundle;


    /**
     * There are no setters, so position stays as passed even if the list changes later.
     */
    public BundleEntry(int position, Bundle2 bundle) {
        this.position = position;
        this.bundle = bundle;
    }

    public Bundle2 getBundle() {
        return bundle;
    }

    public int getPosition() {
        return position;
    }

}
