/*
 * One line serving a stop as a list row shows it; carro may be null, and when linhaDuplicado is
 * set the *Duplicado fields replace the main ones in the row's click intent.
 */
package velritor.android.crosswalk.models;

public class Linha {
    public String linha;
    public String itinerario;
    public String itinerarioCodigo;
    public String sentido;
    public String codigo;
    public String linhaDuplicado;
    public String itinerarioDuplicado;
    public String sentidoDuplicado;
    public String codigoDuplicado;
    public Double latitude;
    public Double longitude;
    public Double distanciaPontoUsuario;
    public String descricao;
    public String descricaoSentido;
    public String linhaDescricao;
    public String empresaDescricao;
    public Carro carro;
    public boolean isFavorito = false;
}
