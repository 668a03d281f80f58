/*
 * Drives the map fragment that the launcher shows, against the stub server. Each test sets the
 * location state first and then opens MainActivity. It reads the fragment from the container and
 * waits for the stop markers to show up on its map. The tests cover where the map centres and at
 * what zoom for a fix inside or outside the city, the nearest-stop button when location is refused
 * or has no fix, and reloads keeping a single rotation overlay and location listener. They also
 * check leaving during a load, what a stop tap and each button or menu item starts, and the toast
 * when the server is down.
 */
package velritor.android.crosswalk.mapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import velritor.android.crosswalk.MainActivity;
import velritor.android.crosswalk.R;
import velritor.android.crosswalk.TesteComServidor;
import velritor.android.crosswalk.feedback.FeedbackActivity;
import velritor.android.crosswalk.parada.ParadaActivity;

@RunWith(RobolectricTestRunner.class)
public class MapsFragmentTest extends TesteComServidor {
    private MainActivity activity;
    private MapsFragment fragment;

    private void abrirMapa() throws Exception {
        // abrir turns tile downloads off before the map is drawn. The map fragment is the one
        // placed in the container, so it is read from there.
        activity = abrir(Robolectric.buildActivity(MainActivity.class)).get();
        fragment = (MapsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Collects every marker on the map. On this screen those are the stop markers, in the order
     * they were added.
     */
    private List<Marker> marcadores() {
        List<Marker> marcadores = new ArrayList<>();
        for (Overlay overlay : fragment.map.getOverlays()) {
            if (overlay instanceof Marker) {
                marcadores.add((Marker) overlay);
            }
        }
        return marcadores;
    }

    private void esperarParadas() throws Exception {
        // The stub data has six stops, so six markers mean the stop load has finished.
        esperar(() -> marcadores().size() == 6);
    }

    @Test
    public void fixInsideTheCityLoadsStopsCentresOnItAndShowsTheButtons() throws Exception {
        permitirLocalizacao(-7.2210, -35.8915);
        abrirMapa();
        esperarParadas();
        assertEquals("1001", marcadores().get(0).getTitle());
        // A fix inside the city centres the map on the fix at zoom 17.
        assertEquals(17.0, fragment.map.getZoomLevelDouble(), 0.01);
        assertEquals(-7.2210, fragment.map.getMapCenter().getLatitude(), 0.001);
        assertEquals(View.VISIBLE, fragment.btParadaProxima.getVisibility());
        assertEquals(View.VISIBLE, fragment.btMinhaLocalizacao.getVisibility());
    }

    @Test
    public void fixOutsideTheCityKeepsTheCityCentre() throws Exception {
        permitirLocalizacao(-8.05, -34.9);
        abrirMapa();
        esperarParadas();
        // A fix outside the city is ignored for centring: the map stays on the city centre at
        // latitude -7.2284 with zoom 15.
        assertEquals(15.0, fragment.map.getZoomLevelDouble(), 0.01);
        assertEquals(-7.2284, fragment.map.getMapCenter().getLatitude(), 0.001);
    }

    @Test
    public void refusedLocationHidesTheNearestStopButtonAndStillLoadsStops() throws Exception {
        // No permission was granted, so the fragment asks for it. The test then answers that
        // request as denied.
        abrirMapa();
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        // The answer goes to the activity, which is what hands it on to the fragment. Stops still
        // load after the denial.
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        esperarParadas();
        assertEquals(View.GONE, fragment.btParadaProxima.getVisibility());
    }

    @Test
    public void permissionWithoutAFixHidesTheNearestStopButton() throws Exception {
        // Permission is granted but no last fix is set, so there is no position to look for a
        // nearest stop from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        abrirMapa();
        esperarParadas();
        assertEquals(View.GONE, fragment.btParadaProxima.getVisibility());
    }

    @Test
    public void reloadedStopsKeepTheRotationGestureAndOneLocationListener() throws Exception {
        permitirLocalizacao(-7.2210, -35.8915);
        abrirMapa();
        esperarParadas();
        // A refresh rebuilds the overlays and may register the location listener again.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        esperarCarregar();
        // The rotation overlay must still be first after the rebuild, with no second copy in front
        // of it.
        assertTrue(fragment.map.getOverlays().get(0) instanceof RotationGestureOverlay);
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The HashSet merges repeated registrations of the same listener object, so a size of 1
        // means one listener instance across both loads.
        assertEquals(1, new HashSet<>(shadowOf(gps).getLocationUpdateListeners()).size());
    }

    @Test
    public void leavingWhileLoadingClosesTheDialogAndShowsNothingLater() throws Exception {
        permitirLocalizacao(-7.2210, -35.8915);
        // Requests go to a socket that never answers, so the first stop load stays pending until
        // the screen is destroyed.
        try (ServerSocket mudo = servidorMudo()) {
            ActivityController<MainActivity> controller = abrir(Robolectric.buildActivity(MainActivity.class));
            controller.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Waits and idles so that any late callback would have shown a toast before the check.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tappingAStopOpensItsStopScreen() throws Exception {
        permitirLocalizacao(-7.2210, -35.8915);
        abrirMapa();
        esperarParadas();
        // Marker 1 is the stop titled "1002".
        Marker parada = marcadores().get(1);
        // osmdroid keeps the click listener in a private field, so the test reads it by reflection
        // and calls it directly. A return of true means the tap was handled.
        Field ouvinte = Marker.class.getDeclaredField("mOnMarkerClickListener");
        ouvinte.setAccessible(true);
        assertTrue(((Marker.OnMarkerClickListener) ouvinte.get(parada)).onMarkerClick(parada, fragment.map));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParadaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1002", intent.getStringExtra("nomeParada"));
    }

    @Test
    public void nearestStopButtonSendsTheFix() throws Exception {
        permitirLocalizacao(-7.2210, -35.8915);
        abrirMapa();
        // The button can be pressed before the stops arrive. It sends the fix as extras to the
        // stop screen.
        fragment.btParadaProxima.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParadaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(-7.2210, intent.getDoubleExtra("latitudeUsuario", 0), 1e-9);
        assertEquals(-35.8915, intent.getDoubleExtra("longitudeUsuario", 0), 1e-9);
    }

    @Test
    public void myLocationButtonMovesTheMapToTheFix() throws Exception {
        permitirLocalizacao(-7.2210, -35.8915);
        abrirMapa();
        // Moves the map away first so the button's effect can be seen.
        fragment.map.getController().setCenter(new GeoPoint(-7.30, -35.95));
        fragment.btMinhaLocalizacao.performClick();
        // The recentring is animated, so three seconds of looper time let it finish before the
        // centre is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(-7.2210, fragment.map.getMapCenter().getLatitude(), 0.001);
        assertEquals(-35.8915, fragment.map.getMapCenter().getLongitude(), 0.001);
    }

    @Test
    public void menuRefreshesStopsAndOpensFeedback() throws Exception {
        permitirLocalizacao(-7.2210, -35.8915);
        abrirMapa();
        esperarParadas();
        // With the overlays emptied, six markers after the refresh prove they were reloaded and
        // not left over.
        fragment.map.getOverlays().clear();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        esperarParadas();
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOrUnreachableServerShowsItsToastAndNoMarkers() throws Exception {
        permitirLocalizacao(-7.2210, -35.8915);
        // With the server stopped before the screen opens, the first request fails to connect. The
        // screen shows the load-failure toast and draws no stop markers.
        servidor.parar();
        abrirMapa();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Não foi possível carregar as informações", ShadowToast.getTextOfLatestToast());
        assertTrue(marcadores().isEmpty());
    }
}
