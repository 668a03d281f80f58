/*
 * Opens the route map for line CGE101 at stop CGE101P1001 against the stub server and checks what
 * is drawn on it. The overlays are, in order, the rotation gesture overlay, the route polyline,
 * untitled stop markers and titled bus markers. Stop markers are told apart by their icon
 * resource: ic_bus_12 for a plain stop and ic_bus_12_usuario for the user's stop. Setup fetches a
 * token and waits until three bus markers are present, so each test starts from a finished load.
 */
package velritor.android.crosswalk.carros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.TesteComServidor;

@RunWith(RobolectricTestRunner.class)
public class MapaLinhaActivityTest extends TesteComServidor {
    private ActivityController<MapaLinhaActivity> controller;
    private MapaLinhaActivity activity;

    @Before
    public void abrirRota() throws Exception {
        // The map's requests send Globais.token, so it is fetched first.
        obterToken();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapaLinhaActivity.class)
                .putExtra("parada", "CGE101P1001").putExtra("latitudeParada", -7.2284).putExtra("longitudeParada", -35.9002)
                .putExtra("sentido", "1").putExtra("linha", "CGE101").putExtra("itinerario", "Via Prata")
                .putExtra("itinerario_2", "CGE101Via Prata");
        controller = abrir(Robolectric.buildActivity(MapaLinhaActivity.class, intent));
        activity = controller.get();
        // Three titled markers mean the buses are drawn, and with them the rest of the first load.
        esperar(() -> titulos().size() == 3);
    }

    @After
    public void fechar() {
        controller.pause();
    }

    /** Titles of the bus markers; stop markers have none. */
    private List<String> titulos() {
        List<String> titulos = new ArrayList<>();
        for (Overlay overlay : activity.map.getOverlays()) {
            // An untitled marker is a stop, so only bus markers add a title here.
            if (overlay instanceof Marker && ((Marker) overlay).getTitle() != null) {
                titulos.add(((Marker) overlay).getTitle());
            }
        }
        return titulos;
    }

    @Test
    public void routeStopsUserStopAndBusesAreDrawn() {
        List<Overlay> overlays = activity.map.getOverlays();
        // The rotation overlay stays at index 0 and the route polyline follows it. Five points are
        // read from the stub route.
        assertTrue(overlays.get(0) instanceof RotationGestureOverlay);
        assertEquals(5, ((Polyline) overlays.get(1)).getActualPoints().size());
        int paradas = 0, paradaDoUsuario = 0;
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && ((Marker) overlay).getTitle() == null) {
                // getCreatedFromResId gives the drawable resource the icon was built from, which
                // is how the user's stop is told apart from the others.
                int icone = shadowOf(((Marker) overlay).getIcon()).getCreatedFromResId();
                paradas += icone == R.drawable.ic_bus_12 ? 1 : 0;
                paradaDoUsuario += icone == R.drawable.ic_bus_12_usuario ? 1 : 0;
            }
        }
        // Four plain stops plus the user's own stop make five stop markers.
        assertEquals(4, paradas);
        assertEquals(1, paradaDoUsuario);
        // Bus titles are arrival times at the fixed clock, in the order the markers were added.
        assertEquals(List.of("31 min", "19 min", "7 min"), titulos());
    }

    @Test
    public void refreshMenuDrawsItAllAgain() throws Exception {
        // Emptying the overlays first means that seeing three bus markers again proves the refresh
        // redrew them.
        activity.map.getOverlays().clear();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        esperar(() -> titulos().size() == 3);
    }
}
