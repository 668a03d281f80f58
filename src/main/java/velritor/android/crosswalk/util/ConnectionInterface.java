/*
 * Declares the app's server calls as a Retrofit interface: each method becomes a form-encoded POST
 * whose path is a relative constant in Globais, resolved against the base URL of the Retrofit
 * instance that implements it. Every method sends the city, and eight of the eleven also send a
 * token, which getToken obtains from a device identifier.
 */
package velritor.android.crosswalk.util;

import java.util.ArrayList;
import java.util.List;

import velritor.android.crosswalk.models.CadastrarUsuario;
import velritor.android.crosswalk.models.Carro;
import velritor.android.crosswalk.models.Linha;
import velritor.android.crosswalk.models.ListaParada;
import velritor.android.crosswalk.models.Login;
import velritor.android.crosswalk.models.ParadaCarro;
import velritor.android.crosswalk.models.Token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ConnectionInterface {

    /**
     * Sends no token field, so it can run before any token exists.
     */
    @FormUrlEncoded
    @POST(Globais.URL_OBTER_TOKEN)
    Call<Token> getToken(@Field("macaddress") String macaddress, @Field("cidade") String cidade);

    @FormUrlEncoded
    @POST(Globais.URL_CADASTRAR_USUARIO)
    Call<CadastrarUsuario> cadastrarUsuario(@Field("nome") String nome, @Field("email") String email, @Field("cpf") String cpf, @Field("senha") String senha, @Field("cidade") String cidade, @Field("token") String token);

    /**
     * Posts to the path named by URL_LOGIN_USUARIO but decodes the reply as Login; no token is
     * sent.
     */
    @FormUrlEncoded
    @POST(Globais.URL_LOGIN_USUARIO)
    Call<Login> loginUsuario(@Field("usuario") String usuario, @Field("senha") String senha, @Field("cidade") String cidade);

    /**
     * Its form keys start with a capital letter, unlike every other call, and Retrofit sends them
     * exactly as written.
     */
    @FormUrlEncoded
    @POST(Globais.URL_FEEDBACK)
    Call<String> enviarFeedback(@Field("Nome") String nome, @Field("Email") String email, @Field("CPF") String cpf, @Field("Cidade") String cidade, @Field("Tipo") String tipo, @Field("Texto") String feedback);

    /**
     * Goes to the paradas path but decodes a list of cars for the given line, direction, itinerary
     * and stop.
     */
    @FormUrlEncoded
    @POST(Globais.URL_PARADAS)
    Call<List<Carro>> obterListaCarrosPorLinha(@Field("token") String token, @Field("cidade") String cidade, @Field("sentido") String sentido, @Field("linha") String linha, @Field("itinerario") String itinerario, @Field("parada") String parada);

    /**
     * The Min parameters travel under the plain keys latitude and longitude; Retrofit omits a null
     * Double field, while the int zoom is always sent.
     */
    @FormUrlEncoded
    @POST(Globais.URL_LISTA_PARADAS)
    Call<List<ListaParada>> obterListaParadas(@Field("token") String token, @Field("cidade") String cidade, @Field("latitude") Double latitudeMin, @Field("longitude") Double longitudeMin, @Field("zoom") int zoom);

    @FormUrlEncoded
    @POST(Globais.URL_ESQUECI_SENHA)
    Call<Login> recuperarSenha(@Field("cpf") String cpf, @Field("cidade") String cidade, @Field("token") String token);

    @FormUrlEncoded
    @POST(Globais.URL_LOCALIZEME_PARADA_PROXIMA)
    Call<List<Linha>> obterListaLinhasNaParadaProxima(@Field("token") String token, @Field("cidade") String cidade, @Field("latitude") Double latitude, @Field("longitude") Double longitude);

    /**
     * Same as the nearest-stop call, plus the stop id under the key parada.
     */
    @FormUrlEncoded
    @POST(Globais.URL_LOCALIZEME_LINHAS_PARADA)
    Call<List<Linha>> obterListaLinhasNaParadas(@Field("token") String token, @Field("cidade") String cidade, @Field("latitude") Double latitude, @Field("longitude") Double longitude, @Field("parada") String idParada);

    @FormUrlEncoded
    @POST(Globais.URL_PARADAS_ESPECIFICAS)
    Call<ArrayList<ParadaCarro>> obterParadasPorLinha(@Field("token") String token, @Field("cidade") String cidade, @Field("itinerario") String itinerario);

    /**
     * Decodes its reply with the same model as user registration.
     */
    @FormUrlEncoded
    @POST(Globais.URL_ALTERAR_SENHA)
    Call<CadastrarUsuario> alterarSenha(@Field("cpf") String cpf, @Field("cidade") String cidade, @Field("token") String token, @Field("senhaatual") String senhaAtual, @Field("novasenha") String novaSenha);
}
