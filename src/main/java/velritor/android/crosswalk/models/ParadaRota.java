/*
 * One stop on a route: its code plus latitude and longitude as strings.
 */
package velritor.android.crosswalk.models;

public class ParadaRota {
    public String codigo;
    public String Lat;
    public String Long;
}
