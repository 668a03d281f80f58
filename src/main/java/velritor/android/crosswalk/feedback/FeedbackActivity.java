/*
 * Screen that sends one feedback message to the server. A click first checks that the text is not
 * empty and only then builds a Retrofit call. The call carries the name, email, cpf, the spinner's
 * selected type and a fixed "cge" argument. While the call is pending a cancelable progress dialog
 * is shown, and the result is reported as a toast. The dialog and the pending call are kept in
 * fields so that the dialog's cancel listener and onDestroy can both reach them.
 */
package velritor.android.crosswalk.feedback;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.util.ConnectionInterface;
import velritor.android.crosswalk.util.Globais;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Feedback form: the text must not be empty; the type comes from a fixed list. The outcome is
 * reported as a toast.
 */
public class FeedbackActivity extends AppCompatActivity {
    private ProgressDialog carregando = null;
    private EditText etNome;
    private EditText etEmail;
    private EditText etCpf;
    private EditText etTexto;
    private Spinner spTipo;
    /**
     * Set on each send and read by the dialog's cancel listener and by onDestroy. It stays null
     * until the first send.
     */
    Call<String> conexaoRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle("Feedback");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        etNome = findViewById(R.id.editTextNome);
        etEmail = findViewById(R.id.editTextEmailFeedback);
        etCpf = findViewById(R.id.editTextCpfFeedback);
        etTexto = findViewById(R.id.editTextFeedback);
        spTipo = findViewById(R.id.spinnerTipo);
        Button btEnviar = findViewById(R.id.buttonEnviarFeedback);
        btEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryEnviar();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If nothing was sent, carregando is still null (its initial value) and conexaoRequest is
        // still unset.
        Globais.encerrarConexoes(carregando, conexaoRequest);
    }

    private void tryEnviar() {
        // Clears the error from an earlier click so that a now valid text does not keep showing
        // it.
        etTexto.setError(null);
        String texto = etTexto.getText().toString();
        // Only the feedback text is checked, and only for being empty: text made only of spaces
        // passes. Name, email and cpf are sent as typed, even when blank.
        if (TextUtils.isEmpty(texto)) {
            etTexto.setError("Digite seu feedback");
            etTexto.requestFocus();
        } else {
            fazerConexao(etNome.getText().toString(), etEmail.getText().toString(), etCpf.getText().toString(),
                    spTipo.getSelectedItem().toString(), texto);
        }
    }

    private void fazerConexao(String nome, String email, String cpf, String tipo, String texto) {
        // The client is built on every send and reads Globais.URL_SERVIDOR at that moment, so a
        // change to that field applies from the next send on.
        Retrofit rconexao = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(
                        GsonConverterFactory.create()
                ).build();
        ConnectionInterface service = rconexao.create(ConnectionInterface.class);
        conexaoRequest = service.enviarFeedback(nome, email, cpf, "cge", tipo, texto);
        // The dialog can be cancelled (the last boolean), and cancelling it also cancels the
        // request, so no result toast follows.
        carregando = ProgressDialog.show(this, "", "Conectando...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                conexaoRequest.cancel();
            }
        });
        // A touch outside the dialog does not close it, so only back can cancel a pending send.
        carregando.setCanceledOnTouchOutside(false);
        conexaoRequest.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                carregando.dismiss();
                // The outcome depends only on the HTTP status. Any 2xx counts as sent and the
                // String body is not read.
                if (!response.isSuccessful()) {
                    Toast.makeText(FeedbackActivity.this, "Não foi possível enviar o feedback. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(FeedbackActivity.this, "Feedback enviado. Obrigado!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network errors land here, as does a call cancelled through the dialog, so both
                // close the dialog and show the same retry toast.
                carregando.dismiss();
                Toast.makeText(FeedbackActivity.this, "Não foi possível enviar o feedback. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
