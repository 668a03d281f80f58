/*
 * Stop code with latitude and longitude kept as strings, all defaulting to empty.
 */
package velritor.android.crosswalk.models;

public class ListaParada {
    public String codigo = "";
    public String Lat = "";
    public String Long = "";
}
