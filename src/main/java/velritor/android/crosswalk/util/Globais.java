package velritor.android.crosswalk.util;

import android.app.Dialog;

import retrofit2.Call;

public class Globais {
    public static String URL_SERVIDOR = "https://api.server.example/api/";

    public static final String URL_OBTER_TOKEN = "dispositivo";
    public static final String URL_CADASTRAR_USUARIO = "usuario";
    public static final String URL_LOGIN_USUARIO = "token";
    public static final String URL_ESQUECI_SENHA = "EsqueciSenha";
    public static final String URL_LISTA_PARADAS = "listaparadasv2";
    public static final String URL_FEEDBACK = "Feedback";
    public static final String URL_PARADAS = "paradas";
    public static final String URL_LOCALIZEME_PARADA_PROXIMA = "localizeme";
    public static final String URL_LOCALIZEME_LINHAS_PARADA = "localizemev2";
    public static final String URL_PARADAS_ESPECIFICAS = "ListaParadasEspecificaV2";
    public static final String URL_ALTERAR_SENHA = "TrocaSenha";

    public static String token = "";

    /**
     * For a screen that is going away: closes its loading dialog and cancels its calls, so that a
     * reply that comes later finds no dialog to close. Any of them may be null.
     */
    public static void encerrarConexoes(Dialog carregando, Call<?>... chamadas) {
        if (carregando != null) {
            carregando.dismiss();
        }
        for (Call<?> chamada : chamadas) {
            if (chamada != null) {
                chamada.cancel();
            }
        }
    }
}
