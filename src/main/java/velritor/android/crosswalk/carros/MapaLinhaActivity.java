/*
 * Shows one bus line on an osmdroid map: it fetches the line's route and stops from the server,
 * then the buses running on it, and redraws every overlay whenever either list arrives. onCreate
 * reads the line and the user's stop from the Intent, sets up the map and calls conectar. The
 * stops callback starts the first bus request and draws, and each bus response draws again. While
 * the screen is resumed, a one-second Timer counts segundos down and requests buses again at zero,
 * and the progress bar mirrors the countdown.
 */
package velritor.android.crosswalk.carros;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.models.Carro;
import velritor.android.crosswalk.models.ParadaCarro;
import velritor.android.crosswalk.models.ParadaRota;
import velritor.android.crosswalk.util.ConnectionInterface;
import velritor.android.crosswalk.util.Globais;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MapaLinhaActivity extends AppCompatActivity {

    // Mapa, propaganda e controles da tela
    MapView map = null;
    IMapController mapController;
    private AdView mAdView;
    /**
     * Created by conectar and dismissed by the callbacks of both the stops request and the bus
     * request, so it must exist before any bus response arrives.
     */
    private ProgressDialog carregando = null;
    /**
     * A new Timer is made in each onResume and cancelled in onPause, so only one countdown runs
     * while the screen is visible.
     */
    Timer myTimer;

    // Atributos das linhas
    String sentido = "";
    /**
     * sentido, linha, itinerario and parada are sent with the bus request, while itinerario_2 is
     * sent only with the stops request.
     */
    String linha = "";
    String itinerario = "";
    String itinerario_2 = "";
    String parada = "";

    // Lista de carros
    ArrayList<Carro> listaCarros;

    // Lista de paradas
    ArrayList<ParadaCarro> listaParadas;

    // Coordenadas das paradas
    Double latitudeParada;
    /**
     * Both default to 0.0 when the Intent lacks them, which centers the map at 0,0 and places the
     * user's stop marker there.
     */
    Double longitudeParada;

    // Controle de conexão
    Call<ArrayList<ParadaCarro>> conexaoRequest;
    Call<List<Carro>> conexaoRequestCarros;

    private ProgressBar progressBarTempo;
    RotationGestureOverlay mRotationGestureOverlay;
    /**
     * Seconds left before the next bus refresh; onResume's task decrements it and resets it to 31
     * after each refresh.
     */
    int segundos = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_linha);
        setTitle("Rota");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Insere a propaganda no rodapé
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Barra de tempo
        progressBarTempo = findViewById(R.id.progressBarTempoMapa);

        // Pega as informações passadas por parâmetro
        Intent i = getIntent();
        // getStringExtra returns null for a missing key, and these values are passed unchanged to
        // the server requests.
        sentido = i.getStringExtra("sentido");
        linha = i.getStringExtra("linha");
        itinerario = i.getStringExtra("itinerario");
        itinerario_2 = i.getStringExtra("itinerario_2");
        parada = i.getStringExtra("parada");
        latitudeParada = i.getDoubleExtra("latitudeParada",0.0d);
        longitudeParada = i.getDoubleExtra("longitudeParada",0.0d);

        // Instancia as listas
        listaParadas = new ArrayList<ParadaCarro>();
        listaCarros = new ArrayList<>();

        // Carrega as configurações do mapa
        Context ctx = getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        // Servidores de tiles do mapa
        String[] tiles = {"http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/"};
        // Zoom levels 0 to 19, 256-pixel PNG tiles, served from three interchangeable base URLs
        // that osmdroid can spread requests across.
        XYTileSource MAPNIK =
                new XYTileSource("HttpMapnik",
                        0, 19, 256, ".png", tiles,
                        "© OpenStreetMap contributors");

        // Define a fonte de tiles do mapa
        map = findViewById(R.id.map);
        map.setTileSource(MAPNIK);

        // Define a interação nos 2 dedos (Rotacionar e zoom)
        map.setMultiTouchControls(true);

        // Remove o botão de zoom
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        // Permite rotacionar o mapa com dois dedos
        mRotationGestureOverlay = new RotationGestureOverlay(map);
        mRotationGestureOverlay.setEnabled(true);
        // Kept in a field because adicionarParadasNoMapa clears every overlay and has to add this
        // same instance back.
        map.getOverlays().add(mRotationGestureOverlay);

        mapController = map.getController();
        mapController.setZoom(13.0);

        GeoPoint startPoint = new GeoPoint(latitudeParada, longitudeParada);
        mapController.setCenter(startPoint);

        // Conecta no servidor para obter a lista de paradas e a rota
        conectar();
    }

    @Override
    public void onPause(){
        super.onPause();
        map.onPause();
        // Stops the countdown while paused; segundos keeps its value, so on resume the countdown
        // continues from where it stopped instead of restarting.
        myTimer.cancel();// para a contagem de atualização
    }

    @Override
    protected void onResume() {
        super.onResume();
        map.onResume();

        // The first run comes after 1 ms, then every 1000 ms on the Timer's own thread. The body
        // is posted with runOnUiThread because it touches the progress bar and starts a request
        // whose callback redraws the map.
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Método que faz a atualização das informações quando a contagem chegar a zero
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Trace from 31: each tick lowers it to 30, 29 and so on down to 0. The
                        // next tick sees 0, refreshes the buses, resets to 31 and lowers it to 30,
                        // so a refresh happens about every 31 seconds.
                        if(segundos <= 0) {
                            conectarOnibusEmTempoReal();
                            segundos = 31;
                        }
                        segundos--;
                        // The animated setProgress overload exists only from API 24 (N); older
                        // devices jump straight to the value.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            progressBarTempo.setProgress(segundos, true);
                        } else {
                            progressBarTempo.setProgress(segundos);
                        }
                    }
                });
            }
        }, 1, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the dialog and both Retrofit calls to the shared helper when the screen is
        // destroyed.
        Globais.encerrarConexoes(carregando, conexaoRequest, conexaoRequestCarros);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.maplinhas_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Refresh reruns the whole load: a new dialog, then stops, then buses.
        if(id == R.id.action_refresh) {
            conectar();
        }

        if (id == android.R.id.home) {
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a Retrofit client and requests the stops and route of itinerario_2. On success it
     * triggers the bus request and draws right away, so the route shows before any bus data comes
     * back.
     */
    private void conectar() {
        // Conecta com o servidor
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ConnectionInterface interfaceDownload = retrofit.create(ConnectionInterface.class);
        // Stored in a field so the dialog's cancel listener and onDestroy can reach the call that
        // is in flight.
        conexaoRequest = interfaceDownload.obterParadasPorLinha(Globais.token,"cge",itinerario_2);

        // Barra de progresso
        carregando = ProgressDialog.show(this, "", "Conectando...", true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the dialog cancels the request; Retrofit then reports
                        // onFailure, which dismisses the dialog and shows the error toast.
                        conexaoRequest.cancel();
                    }
                });

        // Only the back button cancels; a touch outside the dialog does not.
        carregando.setCanceledOnTouchOutside(false);

        conexaoRequest.enqueue(new Callback<ArrayList<ParadaCarro>>() {
            @Override
            public void onResponse(Call<ArrayList<ParadaCarro>> call, Response<ArrayList<ParadaCarro>> response) {
                // Dismissed before the result is checked, so an HTTP error and a bad body both
                // leave the screen usable with just a toast.
                carregando.dismiss();
                if(!response.isSuccessful()) {
                    Toast.makeText(MapaLinhaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Obtem a lista de paradas da linha
                        listaParadas = response.body();

                        // The bus request is only queued here, so adicionarParadasNoMapa first
                        // runs with whatever listaCarros already holds, which is empty on the
                        // first load. It runs again once the buses arrive.
                        if(listaParadas != null) {
                            // Conecta nos carros ao mapa
                            conectarOnibusEmTempoReal();

                            // Insere a rota e paradas no mapa
                            adicionarParadasNoMapa();

                        } else {
                            Toast.makeText(MapaLinhaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception exception) {
                        // Não foi possível carregar as informações
                        Toast.makeText(MapaLinhaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<ParadaCarro>> call, Throwable t) {
                carregando.dismiss();
                Toast.makeText(MapaLinhaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called after the stops load and by the countdown. Each response replaces listaCarros and
     * redraws all overlays, including route and stops, from the current lists.
     */
    private void conectarOnibusEmTempoReal() {
        // Conecta com o servidor
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ConnectionInterface interfaceDownload = retrofit.create(ConnectionInterface.class);
        // Overwrites the field, so onDestroy only reaches the latest bus call.
        conexaoRequestCarros = interfaceDownload.obterListaCarrosPorLinha(Globais.token,"cge",sentido,linha,itinerario,parada);

        conexaoRequestCarros.enqueue(new Callback<List<Carro>>() {
            @Override
            public void onResponse(Call<List<Carro>> call, Response<List<Carro>> response) {
                // On countdown refreshes this dismisses the dialog left by conectar, which has
                // usually been dismissed already.
                carregando.dismiss();
                if(!response.isSuccessful()) {
                    Toast.makeText(MapaLinhaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Obtem a lista de carros
                        listaCarros = (ArrayList<Carro>) response.body();
                        // If the body cannot be cast to ArrayList, the exception is swallowed
                        // before the redraw, and the previous bus list and map stay as they were.
                        adicionarParadasNoMapa();
                    } catch (Exception exception) {
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Carro>> call, Throwable t) {
                carregando.dismiss();
                Toast.makeText(MapaLinhaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds the map from listaParadas and listaCarros. For each route item it draws the
     * polyline and zooms to it, adds stop markers, the user's stop marker and the bus markers.
     * Each section has its own try, so one failing section does not stop the later ones.
     */
    public void adicionarParadasNoMapa() {

        try {
            // Limpa os makers e linhas do mapa
            map.getOverlays().clear();
            // The rotation gesture goes back first, as in onCreate.
            map.getOverlays().add(mRotationGestureOverlay);

            // Percorre a lista de paradas
            for(ParadaCarro item : listaParadas) {
                // Define a rota
                try {
                    // Both '|' and '&' act as point separators; each point is "lat long" split by
                    // a space. For example "-20.4 -54.6|-20.5 -54.7" yields two GeoPoints, and
                    // tokens with fewer than two parts or non-numeric values are skipped.
                    String pontos = item.pontos.replace("|","&");

                    // Cria rota
                    String[] passarLinhas = pontos.split("&");
                    List<GeoPoint> pontosRota = new ArrayList<GeoPoint>();
                    Polyline line = new Polyline();

                    // Captura minimos e maximos para ajustar o zoom
                    double maxLat = -180;
                    double maxLong = -180;
                    double minLat = 180;
                    double minLong = 180;
                    for (String s : passarLinhas) {
                        String[] pontosLinhas = s.split(" ");
                        if(pontosLinhas.length >= 2) {
                            try {
                                double latitudePonto = Double.parseDouble(pontosLinhas[0]);
                                double longitudePonto = Double.parseDouble(pontosLinhas[1]);
                                pontosRota.add(new GeoPoint(latitudePonto, longitudePonto));
                            } catch (Exception erro) { }
                        }
                    }
                    // The polyline keeps the points in the order they appear in the string.
                    line.setPoints(pontosRota);

                    line.setColor(getResources().getColor(R.color.colorPrimaryDark));
                    map.getOverlayManager().add(line);

                    // Loop para localizar o ponto minimo e máximo para mostrar ajustar o mapa minimo e máximo de zoom
                    for(GeoPoint ponto : pontosRota) {
                        if(ponto.getLatitude() < minLat) {
                            minLat = ponto.getLatitude();
                        }
                        if(ponto.getLatitude() > maxLat) {
                            maxLat = ponto.getLatitude();
                        }
                        if(ponto.getLongitude() < minLong) {
                            minLong = ponto.getLongitude();
                        }
                        if(ponto.getLongitude() > maxLong) {
                            maxLong = ponto.getLongitude();
                        }
                    }

                    // Informa as coordenadas minimas e máximas para dar zoom
                    BoundingBox box = new BoundingBox(maxLat, maxLong, minLat, minLong);
                    // Scaling by 1.3 leaves margin around the route; with several route items,
                    // each later item's zoom replaces the earlier one.
                    map.zoomToBoundingBox(box.increaseByScale(1.3f),true);

                } catch (Exception erro) { }

                // Define as paradas
                try {
                    // A missing or unparsable stop coordinate skips only that stop, because of the
                    // inner try.
                    for (ParadaRota paradas : item.paradas) {
                        try {
                            double latitudeParadaRota = Double.parseDouble(paradas.Lat);
                            double longitudeParadaRota = Double.parseDouble(paradas.Long);

                            // Se as coordenadas da parada atual forem diferentes da marcada, abre um novo marker
                            if(latitudeParada != latitudeParadaRota || longitudeParada != longitudeParadaRota) {

                                // Marker
                                Marker marker = new Marker(map);
                                // Exact double equality against the unboxed user coordinates means
                                // only a stop with identical coordinates is left out, since the
                                // user's stop gets its own marker below.
                                marker.setPosition(new GeoPoint(latitudeParadaRota, longitudeParadaRota));
                                marker.setIcon(getResources().getDrawable(R.drawable.ic_bus_12));
                                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                                map.getOverlayManager().add(marker);
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception erro) {
                }

                // Marker da parada atual
                try {
                    // Added inside the loop, so it is drawn once per route item.
                    Marker marker = new Marker(map);
                    marker.setPosition(new GeoPoint(latitudeParada, longitudeParada));
                    marker.setIcon(getResources().getDrawable(R.drawable.ic_bus_12_usuario));
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    map.getOverlayManager().add(marker);
                } catch (Exception erro) { }

                // Ônibus na via
                try {
                    // Reverses the shared list in place, so the order flips on every pass through
                    // this loop and on every redraw.
                    Collections.reverse(listaCarros);

                    // Percorre a lista de ônibus
                    for(Carro carro : listaCarros) {

                        // Example: Minutos 5 gives the title "5 min", while 0 to 2 give "Breve".
                        String minutos = "Breve";
                        if(carro.Minutos >= 3) {
                            minutos = carro.Minutos+" min";
                        }
                        // The first three characters are dropped, so "ABC123" becomes "Carro 123".
                        // A name shorter than 3 characters throws, and the catch below then skips
                        // the remaining buses.
                        String nome = "Carro "+carro.Carro.substring(3,carro.Carro.length());
                        if(carro.Carro.equals("FKEPlanejado")) {
                            nome = "Carro planejado";
                        }

                        // Marker
                        Marker marker = new Marker(map);
                        marker.setPosition(new GeoPoint(carro.latitude, carro.longitude));
                        marker.setTitle(minutos);
                        marker.setSnippet(nome);
                        marker.setIcon(getResources().getDrawable(R.drawable.ic_onibus));
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        // Every bus shows its info window with the time and name without needing a
                        // tap.
                        marker.showInfoWindow();
                        map.getOverlayManager().add(marker);
                    }
                } catch (Exception erro) { }
            }
            // Forces a redraw after the overlay list has been changed directly.
            map.invalidate();
        } catch (Exception erro){

        }
    }
}
