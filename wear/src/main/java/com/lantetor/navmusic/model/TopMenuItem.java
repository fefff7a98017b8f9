/*
 * Holds a menu entry's name and icon string, both set by the constructor and only read afterwards.
 */
package com.lantetor.navmusic.model;

public class TopMenuItem {
    private String name;
    private String navIcon;

    public TopMenuItem(String name, String navIcon) {
        this.name = name;
        this.navIcon = navIcon;
    }

    public String getName(){
        return name;
    }

    public String getNavIcon(){
        return navIcon;
    }
}
