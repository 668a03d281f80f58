/*
 * Groups a route's list of stops with its pontos and itinerario strings.
 */
package velritor.android.crosswalk.models;

import java.util.List;

public class ParadaCarro {
    public List<ParadaRota> paradas;
    public String pontos;
    public String itinerario;
}
