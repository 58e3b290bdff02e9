/*
 * Holds three constant integer arrays, named for face style, view style and theme, whose element
 * order is fixed by the literals.
 */
package com.jaldanex.faceanimator;

public final class AttrIds {
    public static final int[] faceStyleIds = new int[]{2130903576, 2130903641, 2130903642, 2130903643, 2130903699, 2130903774, 2130903781, 2130903783};
    public static final int[] viewStyleIds = new int[]{16843039, 2130903072, 2130903086, 2130903102, 2130903340, 2130903577};
    public static final int[] themeIds = new int[]{2130903644};
}
