/*
 * Arrival data for one vehicle; AdapterParadas reads its PrevisaoDeChegada, Minutos and Carro
 * fields.
 */
package velritor.android.crosswalk.models;

public class Carro {
    public String Carro;
    public String Linha;
    public String Itinerario;
    public String sentido; 
    public String pontos;
    public String tipo;
    public String PrevisaoDeChegada;
    public Double latitude;
    public Double longitude;
    public String empresaDescricao;
    public String IDViagemPrevista;
    public int Minutos;
}
