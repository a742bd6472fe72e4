/*
 * Holds two public one-element int arrays of fixed numeric ids.
 */
package app.screens;

public final class DrawableIds {
    public static final int[] primaryIcons = {2130837534};
    public static final int[] secondaryIcons = {2130837514};
}
