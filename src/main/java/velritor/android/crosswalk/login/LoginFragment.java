/*
 * Shows the login form and submits it. onCreateView inflates the layout, keeps the two fields and
 * wires the buttons: the login button runs tryLogin, which validates the input and only then hands
 * email and password to fazerConexao; the other button opens EsqueciSenhaActivity. fazerConexao
 * builds a Retrofit client, shows a cancelable progress dialog and enqueues the request, and its
 * callbacks dismiss that dialog and report the outcome in a toast. The dialog and the pending call
 * are kept in fields so that onDestroy can pass them to Globais.encerrarConexoes.
 */
package velritor.android.crosswalk.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.models.Login;
import velritor.android.crosswalk.util.ConnectionInterface;
import velritor.android.crosswalk.util.Globais;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginFragment extends Fragment {
    private ProgressDialog carregando = null;
    private EditText etEmail;
    private EditText etPassword;
    private Button btLogin;
    private Button btEsqueciSenha;
    /**
     * The pending login request, kept so the dialog's cancel listener and onDestroy can reach it;
     * each new attempt replaces it.
     */
    Call<Login> conexaoRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        etEmail = view.findViewById(R.id.editTextEmail);
        etPassword = view.findViewById(R.id.editTextPasswordLogin);
        btLogin = view.findViewById(R.id.buttonLogin);
        btEsqueciSenha = view.findViewById(R.id.buttonEsqueceuSenha);

        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryLogin();
            }
        });

        btEsqueciSenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent e = new Intent(getActivity(), EsqueciSenhaActivity.class);
                startActivity(e);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are still null here if no login was ever attempted.
        Globais.encerrarConexoes(carregando, conexaoRequest);
    }

    /**
     * Old errors are cleared first so only the current problem shows. Checks run in the order
     * password, empty email, email format, and stop at the first failure: with both fields empty
     * only the password error is set and focused. Example: email "abc@" with any password fails
     * the Patterns.EMAIL_ADDRESS match.
     */
    private void tryLogin() {
        etEmail.setError(null);
        etPassword.setError(null);
        View focusView = null;
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        boolean valid = true;
        if (TextUtils.isEmpty(password)) {
            etPassword.setError("Digite sua senha");
            focusView = etPassword;
            valid = false;
        }  else if (TextUtils.isEmpty(email)) {
            etEmail.setError("Digite seu login");
            focusView = etEmail;
            valid = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError("Este e-mail é inválido");
            focusView = etEmail;
            valid = false;
        }
        // focusView is non-null here because every branch that clears valid also sets it.
        if(!valid) {
            focusView.requestFocus();
        }
        else {
            fazerConexao(email, password);
        }
    }

    /**
     * A new Retrofit client is built for each attempt against Globais.URL_SERVIDOR, with Gson
     * turning the response body into a Login.
     */
    private void fazerConexao(String email, String password) {
        Retrofit rconexao = new Retrofit.Builder()
                .baseUrl(Globais.URL_SERVIDOR)
                .addConverterFactory(
                        GsonConverterFactory.create()
                ).build();
        ConnectionInterface service = rconexao.create(ConnectionInterface.class);
        conexaoRequest = service.loginUsuario(email, password, "cge");
        // Indeterminate and cancelable: pressing back fires the listener, which cancels the
        // request so its callback goes to onFailure instead of onResponse.
        carregando = ProgressDialog.show(getContext(), "", "Conectando...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                conexaoRequest.cancel();
            }
        });
        // Taps outside the dialog do not close it, so back is the only way to cancel the request
        // from the dialog.
        carregando.setCanceledOnTouchOutside(false);
        conexaoRequest.enqueue(new Callback<Login>() {
            @Override
            public void onResponse(Call<Login> call, Response<Login> response) {
                // The dialog closes before the outcome is judged, so it also goes away for error
                // responses.
                carregando.dismiss();
                // Non-2xx status codes land here; a 2xx response with a null body shows no message
                // at all.
                if (!response.isSuccessful()) {
                    Toast.makeText(getContext(), "Não foi possível realizar o login. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        Login r = response.body();
                        if (r != null) {
                            Toast.makeText(getActivity(), "Usuário logado", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<Login> call, Throwable t) {
                // Cancelled by onDestroy: there is no screen left to tell.
                if (getContext() == null) {
                    return;
                }
                carregando.dismiss();
                Toast.makeText(getContext(), "Não foi possível realizar o login. Por favor, tente novamente", Toast.LENGTH_LONG).show();
            }
        });
    }
}
