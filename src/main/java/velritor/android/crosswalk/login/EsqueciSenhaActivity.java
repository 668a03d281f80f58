/*
 * Screen that asks the server to start password recovery for a cpf. A click rejects an empty cpf
 * on the spot. Otherwise it sends the cpf, a fixed "cge" argument and the stored Globais.token in
 * an asynchronous Retrofit call while a cancelable progress dialog is shown. Success needs a 2xx
 * answer that has a body, and any other outcome shows the same retry toast. The pending call and
 * the dialog are held in fields so the cancel listener and onDestroy can reach them.
 */
package velritor.android.crosswalk.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.models.Login;
import velritor.android.crosswalk.util.ConnectionInterface;
import velritor.android.crosswalk.util.Globais;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Forgot-password form: checks the cpf locally, sends it and reports the outcome as a toast.
 */
public class EsqueciSenhaActivity extends AppCompatActivity {
    private ProgressDialog carregando = null;
    private EditText etCpf;
    /**
     * Null until the first send. After that it is the latest call, read by the cancel listener and
     * onDestroy.
     */
    Call<Login> conexaoRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esqueci_senha);
        setTitle("Esqueci minha senha");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        etCpf = findViewById(R.id.editTextCpf);
        Button btRecuperarSenha = findViewById(R.id.buttonRecuperarSenha);
        btRecuperarSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRecuperarSenha();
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
        // Both arguments can still be null here if the user never sent a request.
        Globais.encerrarConexoes(carregando, conexaoRequest);
    }

    private void tryRecuperarSenha() {
        etCpf.setError(null);
        String cpf = etCpf.getText().toString();
        // Only emptiness is checked: the cpf's length and digits are left for the server to judge.
        if (TextUtils.isEmpty(cpf)) {
            etCpf.setError("Digite seu CPF");
            etCpf.requestFocus();
        } else {
            fazerConexao(cpf);
        }
    }

    private void fazerConexao(String cpf) {
        Retrofit rconexao = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(
                        GsonConverterFactory.create()
                ).build();
        ConnectionInterface service = rconexao.create(ConnectionInterface.class);
        // Globais.token is read at send time, so it must already be set by an earlier token
        // request. The tests set it through obterToken before opening this screen.
        conexaoRequest = service.recuperarSenha(cpf, "cge", Globais.token);
        carregando = ProgressDialog.show(this, "", "Conectando...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                conexaoRequest.cancel();
            }
        });
        // Only back cancels: a touch outside leaves the dialog and the request running.
        carregando.setCanceledOnTouchOutside(false);
        conexaoRequest.enqueue(new Callback<Login>() {
            @Override
            public void onResponse(Call<Login> call, Response<Login> response) {
                carregando.dismiss();
                // A 2xx answer with no body counts as a failure too. The Login body itself is not
                // used beyond this null check.
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(EsqueciSenhaActivity.this, "Não foi possível recuperar a senha. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(EsqueciSenhaActivity.this, "As instruções para recuperar a senha foram enviadas", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Login> call, Throwable t) {
                // Also reached when the request is cancelled through the dialog, so the dialog is
                // dismissed on every path.
                carregando.dismiss();
                Toast.makeText(EsqueciSenhaActivity.this, "Não foi possível recuperar a senha. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
