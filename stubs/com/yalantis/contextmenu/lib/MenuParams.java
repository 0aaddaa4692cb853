// Replacement for the context menu library, which no registry here serves: only what the app calls.
package com.yalantis.contextmenu.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * What the menu shows: its rows in order, the row height in pixels, and whether a tap outside
 * closes it.
 */
public class MenuParams {
    /**
     * Values set here are stored with no getters, unlike the library's MenuParams, which provides
     * them.
     */
    int actionBarSize;
    List<MenuObject> menuObjects = new ArrayList<>();
    boolean closableOutside;

    public void setActionBarSize(int actionBarSize) {
        this.actionBarSize = actionBarSize;
    }

    public void setMenuObjects(List<MenuObject> menuObjects) {
        this.menuObjects = menuObjects;
    }

    public void setClosableOutside(boolean closableOutside) {
        this.closableOutside = closableOutside;
    }
}
