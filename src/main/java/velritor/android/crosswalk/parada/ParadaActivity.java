/*
 * Shows the lines serving one bus stop, each with its matched vehicle, and reloads them on a
 * 41-second countdown while the screen is visible. onResume starts a one-second timer whose
 * UI-thread tick calls conectar. conectar asks the server for the lines at the stop named in the
 * intent, or at the stop nearest the user when no name was given. A successful answer fills
 * listaLinhasNaParada, tratarLinhasDuplicadas merges it, and conectarCarros fetches vehicles for
 * it and attaches them. atualizarFavoritos then moves favourite lines first and refreshes the
 * adapter. The adapter holds the same list object, and the progress dialog stays open across both
 * requests.
 */
package velritor.android.crosswalk.parada;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.models.Carro;
import velritor.android.crosswalk.models.Linha;
import velritor.android.crosswalk.util.ConnectionInterface;
import velritor.android.crosswalk.util.Globais;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ParadaActivity extends AppCompatActivity {
    String nomeParada = "";
    RecyclerView recyclerView;
    private View coordinatorLayout;
    Call<List<Linha>> conexaoRequest;
    Call<List<Carro>> conexaoRequestCarros;
    LinearLayoutManager layoutManager;
    /**
     * The same list instance is given to the adapter in onCreate. Every load clears and refills it
     * rather than replacing it, so the adapter always reads the current contents.
     */
    List<Linha> listaLinhasNaParada = null;
    Timer myTimer;
    AdapterParadas adapter;
    private ProgressDialog carregando = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Sent with the named-stop request in place of the user's position.
     */
    double latitudeCidade = -7.2283907, longitudeCidade = -35.900174;
    /**
     * Boxed so they stay null unless the intent carried both coordinates.
     */
    Double latitudeUsuario, longitudeUsuario;
    /**
     * Seconds left until the next reload. Zero or less means the next timer tick reloads.
     */
    int segundos = 0;
    private AdView mAdView;
    private ProgressBar progressBarTempo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parada);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Intent parametrosActivity = getIntent();
        if (parametrosActivity.hasExtra("nomeParada")) {
            nomeParada = parametrosActivity.getStringExtra("nomeParada");
        }

        // Both extras must be present. With only one, neither field is set.
        if (parametrosActivity.hasExtra("latitudeUsuario") && parametrosActivity.hasExtra("longitudeUsuario")) {
            latitudeUsuario = parametrosActivity.getDoubleExtra("latitudeUsuario",0);
            longitudeUsuario = parametrosActivity.getDoubleExtra("longitudeUsuario",0);
        }

        setTitle("Linhas");
        coordinatorLayout = findViewById(R.id.coordinator_layout_paradas);
        progressBarTempo = findViewById(R.id.progressBarTempo);
        recyclerView = findViewById(R.id.recycler_view_paradas);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        listaLinhasNaParada = new ArrayList<>();
        // nomeParada is passed unchanged, so it is empty when the nearby-stop mode is in use.
        adapter = new AdapterParadas(this, listaLinhasNaParada, nomeParada);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.refreshLayout_paradas);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once. Zeroing the countdown makes the next tick,
                // at most a second later, start the reload, which shows its own progress dialog.
                swipeRefreshLayout.setRefreshing(false);
                segundos = 0;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown while the activity is not visible. onResume builds a fresh Timer,
        // because a cancelled java.util.Timer cannot be scheduled again.
        myTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting at zero makes the first tick, after 1 ms, load at once whenever the activity
        // comes back.
        segundos = 0;
        myTimer = new java.util.Timer();
        myTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                // Timer ticks run on the timer's own thread. Hopping to the UI thread keeps
                // segundos and the view updates on one thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Trace: a tick at 0 loads and sets 41, and the decrement shows 40. Later
                        // ticks show 39 down to 0. The tick after 0 reloads, so loads happen every
                        // 41 seconds.
                        if (segundos<=0) {
                            conectar();
                            segundos = 41;
                        }
                        segundos--;
                        // The animated setProgress overload exists only from Android N, so older
                        // versions jump straight to the value.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                            progressBarTempo.setProgress(segundos,true);
                        else
                            progressBarTempo.setProgress(segundos);
                    }
                });
            }
        }, 1, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Globais.encerrarConexoes(carregando, conexaoRequest, conexaoRequestCarros);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Answers the up arrow enabled in onCreate. Other items still go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void conectar() {
        // A load still in flight keeps its dialog and calls; the next countdown tries again.
        if (carregando != null && carregando.isShowing()) {
            return;
        }
        // An empty stop name means the intent named no stop, so lines are looked up by the user's
        // position instead.
        if (nomeParada.equals("")) {
            conectarParadaProxima();
        }
        else {
            conectarParadaEscolhida();
        }
    }

    private void conectarParadaProxima() {
        // A new Retrofit instance and service proxy are built on every reload.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ConnectionInterface connectionInterface = retrofit.create(ConnectionInterface.class);

        conexaoRequest = connectionInterface.obterListaLinhasNaParadaProxima(Globais.token, "cge", latitudeUsuario, longitudeUsuario);

        // The dialog is cancelable with Back, which cancels the line request. Retrofit then
        // reports the cancelled call through onFailure, which dismisses the dialog and shows the
        // error toast.
        carregando = ProgressDialog.show(ParadaActivity.this, "", "Carregando...", true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try {
                            conexaoRequest.cancel();
                        }
                        catch (Exception exptn) {

                        }
                    }
                });
        // Only Back cancels. A tap outside the dialog leaves the load running.
        carregando.setCanceledOnTouchOutside(false);

        conexaoRequest.enqueue(new Callback<List<Linha>>() {
            @Override
            public void onResponse(Call<List<Linha>> call, Response<List<Linha>> response) {
                // A non-2xx reply is read as "no stop near you", unlike the named-stop path, which
                // shows a generic error.
                if (!response.isSuccessful()) {
                    carregando.dismiss();
                    Toast.makeText(ParadaActivity.this, "Não há nenhuma parada próxima à você no momento", Toast.LENGTH_LONG).show();
                } else {
                    listaLinhasNaParada.clear();
                    try {
                        List<Linha> listaLinhasProxima = response.body();
                        if (listaLinhasProxima != null) {
                            if (listaLinhasProxima.size() == 0) {
                                carregando.dismiss();
                                Toast.makeText(ParadaActivity.this, "Não há nenhuma linha disponível próxima à você no momento", Toast.LENGTH_LONG).show();
                            } else {
                                // The dialog is not dismissed on this branch. conectarCarros
                                // closes it when the vehicle request ends.
                                for (Linha linha : listaLinhasProxima) {
                                    listaLinhasNaParada.add(linha);
                                }

                                // Duplicates must be merged before conectarCarros, because that
                                // call sends one entry per remaining line.
                                tratarLinhasDuplicadas();
                                conectarCarros();
                            }
                        }
                        else {
                            carregando.dismiss();
                            Toast.makeText(ParadaActivity.this, "Não há nenhuma linha disponível próxima à você no momento", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception exptn) {
                        // Also catches exceptions thrown inside tratarLinhasDuplicadas, such as a
                        // codigo shorter than three characters, leaving the list partly rebuilt.
                        carregando.dismiss();
                        Toast.makeText(ParadaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<List<Linha>> call, Throwable t) {
                carregando.dismiss();
                Toast.makeText(ParadaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as conectarParadaProxima, but the stop is chosen by name, the city coordinates are
     * sent instead of the user's, and a non-2xx reply gives the generic error.
     */
    private void conectarParadaEscolhida() {
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ConnectionInterface connectionInterface = retrofit.create(ConnectionInterface.class);

        conexaoRequest = connectionInterface.obterListaLinhasNaParadas(Globais.token, "cge", latitudeCidade, longitudeCidade, nomeParada);

        carregando = ProgressDialog.show(ParadaActivity.this, "", "Carregando...", true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        try {
                            conexaoRequest.cancel();
                        }
                        catch (Exception exptn) {

                        }
                    }
                });
        carregando.setCanceledOnTouchOutside(false);

        conexaoRequest.enqueue(new Callback<List<Linha>>() {
            @Override
            public void onResponse(Call<List<Linha>> call, Response<List<Linha>> response) {
                if (!response.isSuccessful()) {
                    carregando.dismiss();
                    Toast.makeText(ParadaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                } else {
                    listaLinhasNaParada.clear();
                    try {
                        List<Linha> listaLinhasProxima = response.body();
                        if (listaLinhasProxima != null) {
                            if (listaLinhasProxima.size() == 0) {
                                carregando.dismiss();
                                Toast.makeText(ParadaActivity.this, "Não há nenhuma linha disponível", Toast.LENGTH_LONG).show();
                            } else {
                                for (Linha linha : listaLinhasProxima) {
                                    listaLinhasNaParada.add(linha);
                                }

                                tratarLinhasDuplicadas();
                                conectarCarros();
                            }
                        }
                        else {
                            carregando.dismiss();
                            Toast.makeText(ParadaActivity.this, "Não há nenhuma linha disponível", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception exptn) {
                        carregando.dismiss();
                        Toast.makeText(ParadaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<List<Linha>> call, Throwable t) {
                carregando.dismiss();
                Toast.makeText(ParadaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs only after a non-empty line list was merged. It owns the open dialog and must dismiss
     * it on every outcome.
     */
    private void conectarCarros() {
        // Gives the vehicle request a 60-second connect and read timeout instead of the client
        // defaults used by the line requests.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClient)
                .build();

        String sentido = "";
        String linhas = "";
        String codigo = "";
        String itinerario = "";
        // Builds four parallel comma lists, one entry per line in list order. With lines (sentido
        // 1, linha 101, codigo X01, itinerario I) and (2, 202, Y02, J), this gives sentido "1,2",
        // linhas "101,202", codigo "X01,Y02" and itinerario "I,J". Merged lines contribute only
        // their kept entry's fields, not the Duplicado strings.
        for (Linha linha : listaLinhasNaParada) {
            sentido = sentido + linha.sentido + ",";
            linhas = linhas + linha.linha + ",";
            codigo = codigo + linha.codigo + ",";
            itinerario = itinerario + linha.itinerario + ",";
        }

        // Drops the trailing comma left by the loop. An empty list leaves empty strings, which
        // skip this step.
        if (sentido.endsWith(",")) {
            sentido = sentido.substring(0, sentido.length() - 1);
        }

        if (linhas.endsWith(",")) {
            linhas = linhas.substring(0, linhas.length() - 1);
        }

        if (codigo.endsWith(",")) {
            codigo = codigo.substring(0, codigo.length() - 1);
        }

        if (itinerario.endsWith(",")) {
            itinerario = itinerario.substring(0, itinerario.length() - 1);
        }

        conexaoRequestCarros = retrofit.create(ConnectionInterface.class).obterListaCarrosPorLinha(Globais.token, "cge", sentido, linhas, itinerario, codigo);
        conexaoRequestCarros.enqueue(new Callback<List<Carro>>() {
            @Override
            public void onResponse(Call<List<Carro>> call, Response<List<Carro>> response) {
                // Dismissed first so the dialog closes whatever the body holds.
                carregando.dismiss();

                if (response.isSuccessful()) {
                    try {
                        List<Carro> listaCarros = response.body();

                        // A null body throws here and is swallowed by the catch below, leaving
                        // lines without vehicles.
                        if (listaCarros.size() > 0) {
                            // Each line takes the first vehicle, in response order, whose linha
                            // and itinerario both match. The break keeps it to at most one. Lines
                            // with no match keep carro unchanged.
                            for (int i = 0, tamanho = listaLinhasNaParada.size(); i < tamanho; i++) {
                                for (Carro carro : listaCarros) {
                                    if (listaLinhasNaParada.get(i).linha.equals(carro.Linha) && listaLinhasNaParada.get(i).itinerario.equals(carro.Itinerario)) {
                                        listaLinhasNaParada.get(i).carro = carro;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception exptn) {
                    }
                }

                // Reached after success, a non-2xx reply or a swallowed exception, so the list is
                // always shown in favourite order once the request returns.
                atualizarFavoritos();
            }

            @Override
            public void onFailure(Call<List<Carro>> call, Throwable t) {
                carregando.dismiss();
                // On failure the list keeps its merge order without favourite sorting, and no
                // error is shown.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Called after each load completes, so it works on freshly received Linha objects. The code
     * here only ever sets isFavorito to true, never false.
     */
    public void atualizarFavoritos() {
        SharedPreferences sdp = ParadaActivity.this.getSharedPreferences("favoritos", Context.MODE_PRIVATE);

        // Returns null when nothing was ever saved under that key. In that case nothing is flagged
        // or sorted, and the adapter is only refreshed.
        Set<String> set = sdp.getStringSet("arrayFavoritos", null);
        if (set != null) {
            for (int i = 0; i < listaLinhasNaParada.size(); i++) {
                // Matching is by the line number text alone, so every merged entry whose kept
                // linha is saved is flagged, whatever its direction.
                if (set.contains(listaLinhasNaParada.get(i).linha)) {
                    listaLinhasNaParada.get(i).isFavorito = true;
                }
            }

            // Favourites go first because Boolean.compare(c2, c1) ranks true ahead of false.
            // Collections.sort is stable, so each group keeps the key order from
            // tratarLinhasDuplicadas. Keys a (not favourite), b (favourite), c (not favourite)
            // become b, a, c.
            Collections.sort(listaLinhasNaParada, new Comparator<Linha>() {
                @Override
                public int compare(Linha c1, Linha c2) {
                    return Boolean.compare(c2.isFavorito, c1.isFavorito);
                }
            });
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds listaLinhasNaParada in place. The first line seen for each key is kept, and the
     * others are folded into its Duplicado fields as comma lists.
     */
    public void tratarLinhasDuplicadas() {
        HashMap<String, Linha> mapLinhasTratadas = new HashMap<String, Linha>();

        for (Linha linha : listaLinhasNaParada) {
            // linhas cujo código difere apenas nos três primeiros caracteres são agrupadas
            String key = linha.codigo.substring(3, linha.codigo.length());

            if (mapLinhasTratadas.containsKey(key)) {
                Linha linhaJaExistente = mapLinhasTratadas.get(key);
                // On the first duplicate for a key, the kept line's own values seed the Duplicado
                // strings, so they list every member. Codes ABC123 then XYZ123, both with key 123,
                // give codigoDuplicado "ABC123,XYZ123". A third member is appended after another
                // comma.
                if (linhaJaExistente.linhaDuplicado == null) {
                    linhaJaExistente.linhaDuplicado = linhaJaExistente.linha;
                    linhaJaExistente.sentidoDuplicado = linhaJaExistente.sentido;
                    linhaJaExistente.itinerarioDuplicado = linhaJaExistente.itinerario;
                    linhaJaExistente.codigoDuplicado = linhaJaExistente.codigo;
                }
                linhaJaExistente.linhaDuplicado = linhaJaExistente.linhaDuplicado + "," + linha.linha;
                linhaJaExistente.sentidoDuplicado = linhaJaExistente.sentidoDuplicado + "," + linha.sentido;
                linhaJaExistente.itinerarioDuplicado = linhaJaExistente.itinerarioDuplicado + "," + linha.itinerario;
                linhaJaExistente.codigoDuplicado = linhaJaExistente.codigoDuplicado + "," + linha.codigo;

                mapLinhasTratadas.put(key, linhaJaExistente);
            }
            else {
                mapLinhasTratadas.put(key, linha);
            }
        }

        Set<String> set = mapLinhasTratadas.keySet();
        // The TreeSet orders keys as strings, not numbers, so key "105" comes before "23". That
        // order becomes the display order before favourites are moved first.
        TreeSet<String> treeSet = new TreeSet<String>(set);
        // Clearing only after the map is built is safe: the map keeps references to the kept Linha
        // objects, which are added back in key order.
        listaLinhasNaParada.clear();
        for (String s : treeSet) {
            listaLinhasNaParada.add(mapLinhasTratadas.get(s));
        }

        // Refreshes the view with the merged list before the vehicle request returns.
        // atualizarFavoritos refreshes it again later.
        adapter.notifyDataSetChanged();
    }
}
