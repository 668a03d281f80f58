package velritor.android.crosswalk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Clock;

import servidor.ServidorApi;
import velritor.android.crosswalk.util.Globais;

/**
 * The start: runs the app in its host, Robolectric, against the stub API server on 127.0.0.1, as a
 * phone with location allowed and a fix inside the city would. It opens the launcher activity,
 * prints what the map screen holds once its stops have loaded and saves a screenshot to
 * target/inicio.png. The map's tile downloads are off, so nothing leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        ServidorApi servidor = new ServidorApi(Paths.get("stubs/dados.json"), Clock.systemDefaultZone());
        Globais.URL_SERVIDOR = servidor.iniciar();
        TesteComServidor.permitirLocalizacao(-7.2245, -35.8960);
        MainActivity activity = TesteComServidor.abrir(Robolectric.buildActivity(MainActivity.class)).get();
        MapView mapa = activity.findViewById(R.id.map);
        TesteComServidor.esperar(() -> mapa.getOverlays().stream().anyMatch(o -> o instanceof Marker));

        System.out.println("== " + activity.getTitle() + ": map at " + mapa.getMapCenter() + ", zoom " + mapa.getZoomLevelDouble());
        for (Overlay overlay : mapa.getOverlays()) {
            if (overlay instanceof Marker) {
                System.out.println("stop " + ((Marker) overlay).getTitle() + " at " + ((Marker) overlay).getPosition());
            }
        }
        System.out.println("nearest-stop button shown: " + (activity.findViewById(R.id.btParadaProxima).getVisibility() == View.VISIBLE)
                + ", my-location button shown: " + (activity.findViewById(R.id.btMinhaLocalizacao).getVisibility() == View.VISIBLE));

        View tela = activity.getWindow().getDecorView();
        Bitmap imagem = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(imagem));
        try (OutputStream saida = new FileOutputStream("target/inicio.png")) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("screenshot: target/inicio.png");
        servidor.parar();
    }
}
