/*
 * Shows the upcoming buses for one line and stop, and reloads them from the server on a countdown.
 * onCreate reads the line, direction, itinerary, stop and coordinates from the launching Intent,
 * and it binds an AdapterCarros to the same listaCarros instance that conectar later clears and
 * refills. onResume starts a one-second timer whose ticks run on the UI thread and count segundos
 * down, and conectar fires whenever segundos reaches zero; onPause cancels the timer. A
 * pull-to-refresh only zeroes segundos, so the reload happens on the next tick. The map button
 * forwards the same parameters to MapaLinhaActivity.
 */
package velritor.android.crosswalk.carros;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.models.Carro;
import velritor.android.crosswalk.util.ConnectionInterface;
import velritor.android.crosswalk.util.Globais;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CarrosPorLinhaActivity extends AppCompatActivity {
    /**
     * Shared by reference with the adapter; it must stay the same object, because the adapter
     * reads this list and never receives a new one.
     */
    List<Carro> listaCarros = null;
    AdapterCarros adapter;
    private ProgressDialog carregando = null;

    /*Declara variavel do recyclerview*/
    private RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    private SwipeRefreshLayout swipeRefreshLayout;

    String sentido = "";
    String linha = "";
    String itinerario = "";
    String parada = "";
    String txtlbNumLinha = "";
    String txtlbDestino = "";
    String txtlbSentido = "";
    //latitude e longitude paradas
    Double latitudeParada;
    Double longitudeParada;

    private TextView tvDestino;
    private TextView tvSentido;
    private TextView tvLinha;
    private Button btMapa;

    Timer myTimer;

    /**
     * Bloco de variáveis de anúncios
     */
    private AdView mAdView;
    /**
     * FIm - Bloco de variáveis de anúncios
     */
    private ProgressBar progressBarTempo;
    /**
     * Seconds left before the next reload, also shown on progressBarTempo; zero or less means the
     * next tick reloads.
     */
    int segundos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carros_por_linha);
        setTitle("Próximos ônibus");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        /**
         * Bloco de carregar banner de anúncios
         */
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Intent intent = getIntent();

        sentido = intent.getStringExtra("sentido");
        linha = intent.getStringExtra("linha");
        itinerario = intent.getStringExtra("itinerario");
        parada = intent.getStringExtra("parada");
        txtlbNumLinha = intent.getStringExtra("txtlbNumLinha");
        txtlbDestino = intent.getStringExtra("txtlbDestino");
        txtlbSentido = intent.getStringExtra("txtlbSentido");
        //Recebendo os valores da latitude e longitude da parada.
        latitudeParada = intent.getDoubleExtra("latitudeParada", 0);
        longitudeParada = intent.getDoubleExtra("longitudeParada", 0);

        tvDestino = findViewById(R.id.tvDestinoCarro);
        tvSentido = findViewById(R.id.tvSentidoCarro);
        tvLinha = findViewById(R.id.tvNumLinhaCarro);

        tvDestino.setText(txtlbDestino);
        tvSentido.setText(txtlbSentido);
        tvLinha.setText(txtlbNumLinha);

        progressBarTempo = findViewById(R.id.progressBarTempoCarros);

        /*Referencia do recycler no layout activity*/
        recyclerView = findViewById(R.id.recycler_view_carros);

        recyclerView.setHasFixedSize(true);

        /*Define o layout para ser exibido*/
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        /*Cria a lista de itens*/
        listaCarros = new ArrayList<>();

        // The stop argument is passed empty here, while parada is kept on the activity and sent
        // with each request.
        adapter = new AdapterCarros(this, listaCarros, "");

        /*Passa para o adapter*/
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.refreshLayout_carros);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(false);
                        // Instead of loading here, zeroing the counter makes the next timer tick
                        // call conectar, so manual and automatic reloads follow the same path.
                        segundos = 0;
                    }
                }
        );

        btMapa = findViewById(R.id.btAbrirMapa);
        btMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarrosPorLinhaActivity.this, MapaLinhaActivity.class);
                intent.putExtra("parada", parada);
                intent.putExtra("latitudeParada", latitudeParada);
                intent.putExtra("longitudeParada", longitudeParada);
                intent.putExtra("sentido", sentido);
                intent.putExtra("linha", linha);
                intent.putExtra("itinerario", itinerario);
                // Line and itinerary joined with no separator; for example, "123" and "A" give
                // "123A".
                intent.putExtra("itinerario_2", linha + itinerario);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is created in onResume, which always runs before onPause, so myTimer is set by
        // the time it is cancelled here.
        myTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Start the Timer */
        myTimer = new Timer();
        /* Set the Timer to start immediately and run every second */
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Trace: on the first tick, segundos is 0, so conectar runs and the
                        // counter becomes 41 and then 40. Each later tick subtracts one, and the
                        // tick after the counter reaches 0 reloads again, giving one load about
                        // every 41 seconds.
                        if(segundos <= 0)
                        {
                            conectar();
                            segundos = 41;
                        }
                        segundos = segundos - 1;
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
        Globais.encerrarConexoes(carregando, conexaoRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Each call shows a new progress dialog and builds a new Retrofit client and request, and it
     * stores both in fields so that the cancel listener and onDestroy refer to the latest ones.
     */
    private void conectar() {

        // The list is emptied, and the adapter told, before the request; it is refilled only by a
        // successful, non-empty response.
        listaCarros.clear();
        adapter.notifyDataSetChanged();

        carregando = ProgressDialog.show(this, "", "Carregando...", true, true,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog by the back button cancels the HTTP call, which
                        // then ends in onFailure.
                        conexaoRequest.cancel();
                    }
                });
        // Touches outside the dialog are ignored, so only the back button can cancel the load.
        carregando.setCanceledOnTouchOutside(false);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ConnectionInterface service = retrofit.create(ConnectionInterface.class);

        // The "cge" argument and the token go with every request, together with the values taken
        // from the Intent.
        conexaoRequest = service.obterListaCarrosPorLinha(Globais.token, "cge", sentido, linha, itinerario, parada);

        // Retrofit runs these callbacks on the Android main thread, so they can touch views and
        // the shared list directly.
        conexaoRequest.enqueue(new Callback<List<Carro>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Carro>> call, retrofit2.Response<List<Carro>> response) {

                carregando.dismiss();

                if (response.isSuccessful()) {

                    try {
                        List<Carro> carros = response.body();

                        // An empty result leaves the list cleared and shows a message. A null body
                        // throws on size() and is caught below, showing the generic error.
                        if(carros.size() > 0) {
                            for (Carro c : carros) {
                                listaCarros.add(c);
                            }
                        }else
                        {
                            Toast.makeText(CarrosPorLinhaActivity.this, "Não há nenhum carro previsto para esta linha no momento.", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(CarrosPorLinhaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                    }
                }

                // Runs on every response, including error status codes. In those cases the list
                // stays empty from the clear in conectar, and no message is shown.
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(retrofit2.Call<List<Carro>> call, Throwable t) {
                carregando.dismiss();
                Toast.makeText(CarrosPorLinhaActivity.this, "Não foi possível carregar as informações", Toast.LENGTH_LONG).show();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The latest in-flight or finished call; it is replaced on each conectar and read by the
     * dialog's cancel listener and by onDestroy.
     */
    Call<List<Carro>> conexaoRequest;
}
