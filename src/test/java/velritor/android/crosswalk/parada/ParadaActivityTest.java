/*
 * Drives ParadaActivity under Robolectric, opening it either by stop code or by the user's
 * position, and checks the rows it lists, starring favourites, the toasts, the loading dialog, the
 * countdown, pull-to-refresh and the intent a row opens. Before each test a token is fetched.
 * abrirParada builds the activity through the inherited abrir, records its controller so that
 * @After can pause it, and waits for loading to finish before returning. Assertions read row views
 * through the inherited texto helper and, in some tests, read package-visible fields of the
 * activity directly.
 */
package velritor.android.crosswalk.parada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.TesteComServidor;
import velritor.android.crosswalk.carros.CarrosPorLinhaActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ParadaActivityTest extends TesteComServidor {
    /**
     * Holds only the controllers opened through abrirParada. The leaving test destroys its own
     * controller and never adds it here.
     */
    private final List<ActivityController<ParadaActivity>> abertas = new ArrayList<>();

    @Before
    public void token() throws Exception {
        obterToken();
    }

    @After
    public void fechar() {
        // Each activity is only paused here, not stopped or destroyed.
        for (ActivityController<ParadaActivity> controller : abertas) {
            controller.pause();
        }
    }

    private ParadaActivity abrirParada(Intent intent) throws Exception {
        ActivityController<ParadaActivity> controller = abrir(Robolectric.buildActivity(ParadaActivity.class, intent));
        // The controller is recorded before the wait, so if esperarCarregar throws, @After still
        // pauses the activity.
        abertas.add(controller);
        esperarCarregar();
        return controller.get();
    }

    private ParadaActivity abrirParada(String codigo) throws Exception {
        // The stop code travels in the extra named nomeParada.
        return abrirParada(new Intent(RuntimeEnvironment.getApplication(), ParadaActivity.class).putExtra("nomeParada", codigo));
    }

    @Test
    public void stopListsMergedLinesWithNextBusesAndTheStarPutsAFavouriteFirst() throws Exception {
        ParadaActivity activity = abrirParada("1001");
        assertEquals(4, activity.adapter.getItemCount());
        assertEquals("101", texto(activity.recyclerView, 0, R.id.tvNumLinha));
        assertEquals("Malvinas / Centro Via Catolé", texto(activity.recyclerView, 0, R.id.tvDestino));
        assertEquals("Volta", texto(activity.recyclerView, 0, R.id.tvSentido));
        assertEquals("Horário:", texto(activity.recyclerView, 0, R.id.tvHorarioLabel));
        assertEquals("10:10", texto(activity.recyclerView, 0, R.id.tvHorario));
        assertEquals("9 min", texto(activity.recyclerView, 0, R.id.tvTempo));
        assertEquals("200", texto(activity.recyclerView, 2, R.id.tvNumLinha));
        // Row 2 is one row standing for two lines, CGE200 and TRA200. The merged codes are kept
        // comma-joined in linhaDuplicado.
        assertEquals("CGE200,TRA200", activity.listaLinhasNaParada.get(2).linhaDuplicado);
        assertEquals("Universitária", texto(activity.recyclerView, 2, R.id.tvDestino));
        assertEquals("Breve", texto(activity.recyclerView, 2, R.id.tvTempo));

        activity.recyclerView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btFavorito).performClick();
        // Idling the main looper runs the posted work from the click, so the reordered list is in
        // place before row 0 is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("300", texto(activity.recyclerView, 0, R.id.tvNumLinha));
        ImageButton estrela = activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btFavorito);
        assertEquals(R.drawable.ic_star_favorito, shadowOf(estrela.getDrawable()).getCreatedFromResId());
        assertTrue(activity.getSharedPreferences("favoritos", Context.MODE_PRIVATE)
                .getStringSet("arrayFavoritos", null).contains("CGE300"));

        ParadaActivity proximaVisita = abrirParada("1001");
        assertEquals("300", texto(proximaVisita.recyclerView, 0, R.id.tvNumLinha));
    }

    @Test
    public void everyStarIsWrittenToTheFileOnDisk() throws Exception {
        ParadaActivity activity = abrirParada("1001");
        // 300 is last; once starred it moves first, which leaves 200 last.
        for (String linha : new String[] {"300", "200"}) {
            assertEquals(linha, texto(activity.recyclerView, 3, R.id.tvNumLinha));
            activity.recyclerView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btFavorito).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The XML file is read straight from disk, so the test fails if the stars are only held in
        // memory and never written out.
        String arquivo = new String(Files.readAllBytes(
                new File(activity.getDataDir(), "shared_prefs/favoritos.xml").toPath()), StandardCharsets.UTF_8);
        // The file's contents are the failure message, so a failed run shows what was written.
        assertTrue(arquivo, arquivo.contains("CGE200") && arquivo.contains("CGE300"));
    }

    @Test
    public void positionGivesTheLinesAtTheNearestStop() throws Exception {
        // No stop code is given here; only the latitude and longitude extras pick the stop.
        ParadaActivity activity = abrirParada(new Intent(RuntimeEnvironment.getApplication(), ParadaActivity.class)
                .putExtra("latitudeUsuario", -7.2212).putExtra("longitudeUsuario", -35.8917));
        assertEquals(2, activity.adapter.getItemCount());
        assertEquals("Centro / Malvinas Via Prata", texto(activity.recyclerView, 1, R.id.tvDestino));
        // A position-based load labels the time as an estimate, unlike the "Horário:" label seen
        // when the stop is opened by code.
        assertEquals("Estimativa de horário:", texto(activity.recyclerView, 1, R.id.tvHorarioLabel));
        assertEquals("11 min", texto(activity.recyclerView, 1, R.id.tvTempo));
    }

    @Test
    public void emptyAndFailedAnswersShowTheirToastsAndCloseTheDialog() throws Exception {
        abrirParada("1006");
        // Stop 1006 loads with no lines: the empty-list toast shows and the loading dialog is
        // dismissed.
        assertEquals("Não há nenhuma linha disponível", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        abrirParada("9999");
        assertEquals("Não foi possível carregar as informações", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileLoadingClosesTheDialogAndCancelsTheCalls() throws Exception {
        // While this socket is open, the request for stop 1001 is left pending, which keeps the
        // loading dialog up.
        try (ServerSocket mudo = servidorMudo()) {
            ActivityController<ParadaActivity> controller = abrir(Robolectric.buildActivity(ParadaActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ParadaActivity.class).putExtra("nomeParada", "1001")));
            esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // Running the lifecycle through to destroy while still loading must dismiss the dialog
            // and cancel conexaoRequest.
            controller.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(controller.get().conexaoRequest.isCanceled());
        }
    }

    @Test
    public void countdownStartsAfterALoadAndPullToRefreshLoadsAgain() throws Exception {
        ParadaActivity activity = abrirParada("1001");
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBarTempo)).getProgress());
        // Clearing the list means the wait below only passes once a fresh load has refilled it
        // with all four rows.
        activity.listaLinhasNaParada.clear();
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection lets the test call onRefresh as a pull gesture would. If the library renames
        // that field, this test breaks.
        Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ouvinte.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(activity.findViewById(R.id.refreshLayout_paradas))).onRefresh();
        esperar(() -> activity.listaLinhasNaParada.size() == 4);
    }

    @Test
    public void tappingAMergedLineOpensItsBusesWithEveryMergedLine() throws Exception {
        ParadaActivity activity = abrirParada("1001");
        // Tapping the merged 200 row must pass every merged line on. Lines, itineraries and
        // per-line stop codes go as parallel comma lists: CGE200 with CGE200U1001, TRA200 with
        // TRA200U1001.
        activity.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarrosPorLinhaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("CGE200,TRA200", intent.getStringExtra("linha"));
        assertEquals(" - , - ", intent.getStringExtra("itinerario"));
        assertEquals("CGE200U1001,TRA200U1001", intent.getStringExtra("parada"));
        assertEquals("200", intent.getStringExtra("txtlbNumLinha"));
        assertEquals("Universitária", intent.getStringExtra("txtlbDestino"));
        assertEquals(-7.2284, intent.getDoubleExtra("latitudeParada", 0), 1e-9);
    }
}
