/*
 * Holds one weather result in public fields set by the constructor; WetterHolen builds it from the
 * parsed reply and WetterStart reads it, and any field may be null.
 */
package de.prilerio.wettervomfrosch;

public class WetterDaten {
    public String name;
    public String description;
    public String icon;
    /**
     * Raw temperature from the reply, which WetterStart converts from kelvin to Celsius before
     * display.
     */
    public Double temp;
    public String luftfeuchtigkeit;
    public String luftdruck;

    public WetterDaten(String name, String description, String icon, Double temp, String luftfeuchtigkeit, String luftdruck){
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.temp = temp;
        this.luftfeuchtigkeit = luftfeuchtigkeit;
        this.luftdruck = luftdruck;
    }
}
