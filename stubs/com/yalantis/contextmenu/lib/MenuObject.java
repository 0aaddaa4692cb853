// Replacement for the context menu library, which no registry here serves: only what the app calls.
package com.yalantis.contextmenu.lib;

/**
 * One row of the menu: its title, icon (drawable resource), background colour and the colour
 * resource of the divider above it.
 */
public class MenuObject {
    /**
     * Values set here are stored with no getters, unlike the library's MenuObject, which provides
     * them.
     */
    final String title;
    int resource;
    int bgColor;
    int dividerColor;

    public MenuObject(String title) {
        this.title = title;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }
}
