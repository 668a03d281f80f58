package velritor.android.crosswalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.osmdroid.views.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import servidor.ServidorApi;
import velritor.android.crosswalk.util.ConnectionInterface;
import velritor.android.crosswalk.util.Globais;

/** Runs the stub API server for each test, on a clock fixed at 10:01, and points the app at it. */
public abstract class TesteComServidor {
    protected ServidorApi servidor;

    @Before
    public void iniciarServidor() throws Exception {
        ZoneId zona = ZoneId.systemDefault();
        servidor = new ServidorApi(Paths.get("stubs/dados.json"),
                Clock.fixed(LocalDateTime.of(2026, 12, 17, 10, 1).atZone(zona).toInstant(), zona));
        Globais.URL_SERVIDOR = servidor.iniciar();
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    /** Points the app at a server that takes each call and never answers, so its calls stay pending. */
    public static ServerSocket servidorMudo() throws IOException {
        ServerSocket mudo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Globais.URL_SERVIDOR = "http://127.0.0.1:" + mudo.getLocalPort() + "/api/";
        return mudo;
    }

    /** The device token that the map screen fetches before any other call. */
    public static void obterToken() throws Exception {
        Globais.token = api().getToken("teste", "cge").execute().body().Token;
    }

    public static ConnectionInterface api() {
        return new Retrofit.Builder().baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(GsonConverterFactory.create()).build().create(ConnectionInterface.class);
    }

    /** Waits until the screen's loading dialog has opened and closed again. */
    public static void esperarCarregar() throws InterruptedException {
        esperar(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    public static String texto(RecyclerView lista, int posicao, int id) {
        return ((TextView) lista.findViewHolderForAdapterPosition(posicao).itemView.findViewById(id)).getText().toString();
    }

    /** Lets the app's calls reach the server and their callbacks run on the main looper. */
    public static void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 1000 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condicao.getAsBoolean());
    }

    /** A phone that allows location, with its last fix at the given point. */
    public static void permitirLocalizacao(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
    }

    /** Starts an activity with its maps' tile downloads turned off before anything is drawn. */
    public static <T extends Activity> ActivityController<T> abrir(ActivityController<T> controller) {
        controller.create().start();
        desligarTiles(controller.get().getWindow().getDecorView());
        return controller.postCreate(null).resume().visible();
    }

    private static void desligarTiles(android.view.View view) {
        if (view instanceof MapView) {
            ((MapView) view).setUseDataConnection(false);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup grupo = (android.view.ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                desligarTiles(grupo.getChildAt(i));
            }
        }
    }
}
