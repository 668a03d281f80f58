/*
 * Shows an OpenStreetMap map with markers for the stops list fetched from the server, plus an ad
 * banner. onCreateView sets up the map centred on latitudeCidade and longitudeCidade, then either
 * calls prepararMapa when fine location is granted or asks for it, and onRequestPermissionsResult
 * continues that flow. Both paths can reach conectarToken, which sends the per-install ID from
 * getUniqueID, stores the returned token in Globais.token and then calls conectarParadas; that
 * request fills listaParadas, and adicionarParadasNoMapa rebuilds the overlays from it. One
 * progress dialog field and two call fields are shared by these requests and handed to
 * Globais.encerrarConexoes in onDestroy.
 */
package velritor.android.crosswalk.mapa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.List;
import java.util.UUID;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.feedback.FeedbackActivity;
import velritor.android.crosswalk.models.ListaParada;
import velritor.android.crosswalk.models.Token;
import velritor.android.crosswalk.parada.ParadaActivity;
import velritor.android.crosswalk.util.ConnectionInterface;
import velritor.android.crosswalk.util.Globais;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MapsFragment extends Fragment {
    ImageButton btMinhaLocalizacao;
    MapView map = null;
    IMapController mapController;
    /**
     * Ties the requestPermissions call in onCreateView to the matching case in
     * onRequestPermissionsResult.
     */
    final int LOCATION_PERMISSION_REQUEST_CODE = 1252;
    private ProgressDialog carregando = null;
    List<ListaParada> listaParadas = null;
    /**
     * Set from the last fix in prepararMapa; stays 0, 0 until one is found, and those are the
     * values the nearest-stop button sends then.
     */
    double latUsuario = 0, longUsuario = 0;
    /**
     * Default centre, used at start, when there is no fix or the fix lies outside the city box,
     * and as the query point for conectarParadas.
     */
    double latitudeCidade = -7.2283907, longitudeCidade = -35.900174;
    private AdView mAdView;
    Call<Token> conexaoRequest;
    Call<List<ListaParada>> conexaoRequestParadas;
    Button btParadaProxima;
    /**
     * The my-location button reads this at each click, so it moves to the fix taken in
     * prepararMapa, not to a live position.
     */
    Location currentLocation;
    RotationGestureOverlay mRotationGestureOverlay;
    MyLocationNewOverlay mMyLocationOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        setHasOptionsMenu(true);
        btMinhaLocalizacao = view.findViewById(R.id.btMinhaLocalizacao);
        btParadaProxima = view.findViewById(R.id.btParadaProxima);
        // Passes the stored coordinates as doubles under latitudeUsuario and longitudeUsuario.
        btParadaProxima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent e = new Intent(getContext(), ParadaActivity.class);
                e.putExtra("latitudeUsuario", latUsuario);
                e.putExtra("longitudeUsuario", longUsuario);
                startActivity(e);
            }
        });
        mAdView = view.findViewById(R.id.adView);
        // Loads osmdroid settings from the app's default shared preferences before the map view is
        // configured below.
        Context ctx = getContext().getApplicationContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        // Tile source covering zoom levels 0 to 19, with 256-pixel PNG tiles spread over three
        // tile servers and the attribution text shown on the map.
        final XYTileSource MAPNIK =
                new XYTileSource("HttpMapnik",
                        0, 19,
                        256,
                        ".png",
                        new String[]{
                                "http://a.tile.openstreetmap.org/",
                                "http://b.tile.openstreetmap.org/",
                                "http://c.tile.openstreetmap.org/"
                        }, "© OpenStreetMap contributors");

        map = view.findViewById(R.id.map);
        map.setTileSource(MAPNIK);
        map.setMultiTouchControls(true);
        // The built-in zoom buttons are hidden; zooming is done by pinch through the multi-touch
        // controls.
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mRotationGestureOverlay = new RotationGestureOverlay(map);
        mRotationGestureOverlay.setEnabled(true);
        map.getOverlays().add(mRotationGestureOverlay);
        mapController = map.getController();
        mapController.setZoom(15.0);
        GeoPoint startPoint = new GeoPoint(latitudeCidade, longitudeCidade);
        mapController.setCenter(startPoint);
        // Zoom is limited to 15 through 20, so the start zoom of 15 is the farthest out the user
        // can go.
        map.setMaxZoomLevel(20.0);
        map.setMinZoomLevel(15.0);
        // On API 23 and up, missing fine location is requested at runtime, and the flow continues
        // in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT < 23 &&
                    ActivityCompat.checkSelfPermission(getContext(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
        } else {
            prepararMapa();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView follows the fragment's resume and pause, as osmdroid expects.
        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both request fields and the shared dialog go to the helper; either call may still be
        // null if it never started.
        Globais.encerrarConexoes(carregando, conexaoRequest, conexaoRequestParadas);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mapmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh reuses whatever Globais.token holds and skips the token request.
        if (id == R.id.action_refresh) {
            conectarParadas();
        }
        if (id == R.id.action_feedback) {
            Intent intent = new Intent(getContext(), FeedbackActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void conectarToken() {
        Retrofit rconexao = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(
                        GsonConverterFactory.create()
                ).build();
        ConnectionInterface service = rconexao.create(ConnectionInterface.class);
        // getUniqueID returns the same ID on every call for this install, so the server receives a
        // stable identifier.
        conexaoRequest = service.getToken(getUniqueID(getContext()), "cge");
        // Same dialog pattern as the stops request: back cancels the call, and taps outside do
        // nothing.
        carregando = ProgressDialog.show(getContext(), "", "Conectando...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    conexaoRequest.cancel();
                } catch (Exception ex) {

                }
            }
        });
        carregando.setCanceledOnTouchOutside(false);
        conexaoRequest.enqueue(new Callback<Token>() {
            @Override
            public void onResponse(Call<Token> call, Response<Token> response) {
                // Dismissed first; on success conectarParadas shows a new dialog in the same
                // field.
                carregando.dismiss();
                if (!response.isSuccessful()) {
                    Toast.makeText(getContext(), "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        Token r = response.body();
                        if (r != null) {
                            // Stored globally so that conectarParadas and the refresh item both
                            // send it.
                            Globais.token = r.Token;
                            conectarParadas();
                        } else {
                            Toast.makeText(getContext(), "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Token> call, Throwable t) {
                // Cancelled by onDestroy: there is no screen left to tell.
                if (getContext() == null) {
                    return;
                }
                carregando.dismiss();
                Toast.makeText(getContext(), "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void conectarParadas() {
        Retrofit rconexao = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(
                        GsonConverterFactory.create()
                ).build();
        ConnectionInterface service = rconexao.create(ConnectionInterface.class);
        // Queried around the default city centre rather than the user's fix; 15 is passed as
        // given.
        conexaoRequestParadas = service.obterListaParadas(Globais.token, "cge", latitudeCidade, longitudeCidade, 15);
        carregando = ProgressDialog.show(getContext(), "", "Obtendo paradas...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                conexaoRequestParadas.cancel();
            }
        });
        carregando.setCanceledOnTouchOutside(false);
        conexaoRequestParadas.enqueue(new Callback<List<ListaParada>>() {
            @Override
            public void onResponse(Call<List<ListaParada>> call, Response<List<ListaParada>> response) {
                carregando.dismiss();
                if (!response.isSuccessful()) {
                    Toast.makeText(getContext(), "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        List<ListaParada> r = response.body();
                        if (r != null) {
                            // Replaces the previous list; adicionarParadasNoMapa reads this field.
                            listaParadas = r;
                            adicionarParadasNoMapa();
                        } else {
                            Toast.makeText(getContext(), "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<ListaParada>> call, Throwable t) {
                // Cancelled by onDestroy: there is no screen left to tell.
                if (getContext() == null) {
                    return;
                }
                carregando.dismiss();
                Toast.makeText(getContext(), "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
            }
        });
    }

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static String uniqueID = null;

    /**
     * Lazy and cached in a static field. The first call reads the PREF_UNIQUE_ID preferences file;
     * if nothing is stored, it creates a random UUID and saves it with commit, which writes
     * synchronously, so later launches read the same value. synchronized keeps two simultaneous
     * first calls from creating two IDs.
     */
    public synchronized static String getUniqueID(Context ctx) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = ctx.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Granted goes to prepararMapa. Denied, or an empty result from an interrupted
            // request, hides the nearest-stop button, still loads the token and the stops so the
            // map gets markers, and loads the ad that prepararMapa would otherwise load.
            case LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepararMapa();
                } else {
                    btParadaProxima.setVisibility(View.GONE);
                    conectarToken();
                    try {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    public void prepararMapa() {
        // Ads are initialized and loaded here for the granted path; the denied path in
        // onRequestPermissionsResult loads the ad itself.
        MobileAds.initialize(this.getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Empty branch: without fine location nothing below runs, including conectarToken.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {
            // Draws the device position from the GPS provider on the map and keeps it updated
            // while enabled.
            mMyLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getContext()), map);
            mMyLocationOverlay.enableMyLocation();
            map.getOverlays().add(mMyLocationOverlay);
            try {
                LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                // PASSIVE_PROVIDER returns the last fix any app obtained without asking for a new
                // one, and it may be null.
                currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (currentLocation != null) {
                    double currentLatitude = currentLocation.getLatitude();
                    double currentLongitude = currentLocation.getLongitude();
                    latUsuario = currentLatitude;
                    longUsuario = currentLongitude;
                    btParadaProxima.setVisibility(View.VISIBLE);
                    // Center on the user only when inside the city's area
                    if (currentLatitude <= -6.9 && currentLatitude >= -7.5 && currentLongitude <= -35.6 && currentLongitude >= -36.3) {
                        // Example: a fix at -7.23, -35.90 passes all four bounds and is shown at
                        // zoom 17; a fix at -8.05, -34.9 fails the latitude bound, so the map
                        // returns to the city centre at zoom 15.
                        mapController.setZoom(17.0);
                        GeoPoint startPoint = new GeoPoint(currentLatitude, currentLongitude);
                        mapController.setCenter(startPoint);
                    } else {
                        mapController.setZoom(15.0);
                        GeoPoint startPoint = new GeoPoint(latitudeCidade, longitudeCidade);
                        mapController.setCenter(startPoint);
                    }

                    // The listener and visibility are set only when there is a fix, so without one
                    // the button keeps the visibility from its layout.
                    btMinhaLocalizacao.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GeoPoint gpM = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                            map.getController().animateTo(gpM);
                        }
                    });
                    btMinhaLocalizacao.setVisibility(View.VISIBLE);
                }
                else {
                    mapController.setZoom(15.0);
                    GeoPoint startPoint = new GeoPoint(latitudeCidade, longitudeCidade);
                    mapController.setCenter(startPoint);
                }
            } catch (Exception ex) {
            }
            // Runs even when no fix was found or the lookup threw: the button shows only with a fix,
            // and the token fetch starts either way.
            btParadaProxima.setVisibility(currentLocation != null ? View.VISIBLE : View.GONE);
            conectarToken();
        }
    }

    public void adicionarParadasNoMapa() {
        try {
            // Clears every overlay. The rotation gesture goes back first, as in onCreateView; the old
            // location overlay stops listening, and a new one is added after the markers so it
            // draws above them.
            if (mMyLocationOverlay != null) {
                mMyLocationOverlay.disableMyLocation();
            }
            map.getOverlayManager().clear();
            map.getOverlays().add(mRotationGestureOverlay);
            // Each entry is parsed on its own: a Lat or Long that is not a number throws inside
            // the inner try, and only that stop is skipped. Example: Lat "-7.22" and Long "-35.88"
            // become a GeoPoint at those values.
            for (ListaParada parada : listaParadas) {
                try {
                    Marker startMarker = new Marker(map);
                    startMarker.setPosition(new GeoPoint(Double.parseDouble(parada.Lat), Double.parseDouble(parada.Long)));
                    startMarker.setIcon(getResources().getDrawable(R.drawable.ic_bus_48));
                    startMarker.setTitle(parada.codigo);
                    // The bottom-centre anchor puts the icon's lower edge on the stop's point.
                    startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                            // The marker title, which is the stop's codigo, goes to ParadaActivity
                            // as nomeParada.
                            Intent e = new Intent(getContext(), ParadaActivity.class);
                            e.putExtra("nomeParada", marker.getTitle());
                            startActivity(e);
                            // Returning true marks the tap as handled, so osmdroid skips its
                            // default marker behaviour.
                            return true;
                        }
                    });
                    map.getOverlays().add(startMarker);
                } catch (Exception e) {
                }
            }
            mMyLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getContext()), map);
            mMyLocationOverlay.enableMyLocation();
            map.getOverlays().add(mMyLocationOverlay);
            // Redraws the map so the new markers appear at once.
            map.invalidate();
        } catch (Exception ex) {
        }
    }
}
