/*
 * Drives the screen that lists the buses of one line at one stop. The screen is fed the same
 * extras the stop screen sends for a line merged from two operators, with comma-joined values such
 * as "CGE200,TRA200". Each test gets a device token, opens the screen through abrir and waits for
 * its loading dialog to open and close. The tests cover the rows built from the stub server's
 * answer at the fixed 10:01 clock, a reload that stays pending, the toast for a stop with no
 * buses, and the extras passed on to the route map.
 */
package velritor.android.crosswalk.carros;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.TesteComServidor;

/**
 * A tall screen keeps several rows laid out. texto reads them through
 * findViewHolderForAdapterPosition, which returns null for rows that have not been laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class CarrosPorLinhaActivityTest extends TesteComServidor {
    private ActivityController<CarrosPorLinhaActivity> controller;

    @Before
    public void token() throws Exception {
        obterToken();
    }

    @After
    public void fechar() {
        // Every test opens the screen through abrirLinha200, so controller is always set by this
        // point.
        controller.pause();
    }

    /** The extras that the stop screen sends for the merged line 200 at stop 1001. */
    private CarrosPorLinhaActivity abrirLinha200(String paradas) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarrosPorLinhaActivity.class)
                .putExtra("sentido", "1,1").putExtra("linha", "CGE200,TRA200").putExtra("itinerario", " - , - ")
                .putExtra("parada", paradas).putExtra("latitudeParada", -7.2284).putExtra("longitudeParada", -35.9002)
                .putExtra("txtlbNumLinha", "200").putExtra("txtlbDestino", "Universitária").putExtra("txtlbSentido", "Ida");
        controller = abrir(Robolectric.buildActivity(CarrosPorLinhaActivity.class, intent));
        // Returns only after the first load's dialog has closed, so the list and any toast reflect
        // the server's answer.
        esperarCarregar();
        return controller.get();
    }

    @Test
    public void busesOfEveryMergedLineAtTheStop() throws Exception {
        CarrosPorLinhaActivity activity = abrirLinha200("CGE200U1001,TRA200U1001");
        RecyclerView lista = activity.findViewById(R.id.recycler_view_carros);
        assertEquals("200", ((TextView) activity.findViewById(R.id.tvNumLinhaCarro)).getText().toString());
        assertEquals("Universitária", ((TextView) activity.findViewById(R.id.tvDestinoCarro)).getText().toString());
        // Six buses come back from the two merged lines together.
        assertEquals(6, activity.listaCarros.size());
        assertEquals("Carro 602", texto(lista, 0, R.id.tvCarroPlanejado));
        assertEquals("Horário: ", texto(lista, 0, R.id.tvEstimativaDeHorario));
        // With the clock fixed at 10:01, a bus due at 10:01 shows "Breve" instead of a minute
        // count.
        assertEquals("10:01", texto(lista, 0, R.id.tvHorario2Carro));
        assertEquals("Breve", texto(lista, 0, R.id.tvTempoCarro2));
        assertEquals("Empresa: Viação Borborema", texto(lista, 0, R.id.tvEmpresa));
        // Row 3 holds a scheduled bus. It shows "Carro planejado" and the estimate label, and is 4
        // minutes away at the fixed clock.
        assertEquals("Carro planejado", texto(lista, 3, R.id.tvCarroPlanejado));
        assertEquals("Estimativa de horário: ", texto(lista, 3, R.id.tvEstimativaDeHorario));
        assertEquals("4 min", texto(lista, 3, R.id.tvTempoCarro2));
    }

    @Test
    public void aReloadEmptiesTheShownListUntilItsAnswerComes() throws Exception {
        CarrosPorLinhaActivity activity = abrirLinha200("CGE200U1001,TRA200U1001");
        RecyclerView lista = activity.findViewById(R.id.recycler_view_carros);
        // From here on, new requests go to a socket that never answers. try-with-resources closes
        // it when the test ends.
        try (ServerSocket mudo = servidorMudo()) {
            // Setting segundos to 0 starts a reload, which goes to the silent server. The loading
            // dialog opening is what the next line waits for.
            activity.segundos = 0;
            esperar(() -> ShadowDialog.getLatestDialog().isShowing());
            // Runs the main looper for 100 ms so the reload's effect on the list is drawn before
            // the rows are counted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(0, lista.getChildCount());
            // The call is cancelled so the dialog closes through its failure path before the
            // socket is closed.
            activity.conexaoRequest.cancel();
            esperarCarregar();
        }
    }

    @Test
    public void noBusesShowsItsToast() throws Exception {
        abrirLinha200("CGE200U1006,TRA200U1006");
        assertEquals("Não há nenhum carro previsto para esta linha no momento.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapButtonOpensTheRouteOfTheLineAtTheStop() throws Exception {
        CarrosPorLinhaActivity activity = abrirLinha200("CGE200U1001,TRA200U1001");
        activity.findViewById(R.id.btAbrirMapa).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapaLinhaActivity.class.getName(), intent.getComponent().getClassName());
        // itinerario_2 is the linha extra followed directly by the itinerario extra:
        // "CGE200,TRA200" + " - , - ".
        assertEquals("CGE200,TRA200 - , - ", intent.getStringExtra("itinerario_2"));
        assertEquals("CGE200U1001,TRA200U1001", intent.getStringExtra("parada"));
        assertEquals(-7.2284, intent.getDoubleExtra("latitudeParada", 0), 1e-9);
    }
}
