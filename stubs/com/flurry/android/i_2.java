package com.flurry.android;

/**
 * Stand-in for the Flurry option that the agent builder's f(...) takes, under the name the app
 * calls.
 */
public enum i_2 {
    d
}
