/*
 * Runs the forgot-password screen against the stub server. A cpf the server knows gets the success
 * toast, and an unknown one gets the retry toast. An empty cpf is flagged locally and opens no
 * dialog.
 */
package velritor.android.crosswalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.TesteComServidor;

@RunWith(RobolectricTestRunner.class)
public class EsqueciSenhaActivityTest extends TesteComServidor {
    private EsqueciSenhaActivity activity;
    private EditText cpf;

    @Before
    public void abrirTela() throws Exception {
        // The recovery request sends Globais.token, so it is fetched before the screen opens.
        obterToken();
        activity = Robolectric.setupActivity(EsqueciSenhaActivity.class);
        cpf = activity.findViewById(R.id.editTextCpf);
    }

    private void recuperar(String comCpf) {
        cpf.setText(comCpf);
        activity.findViewById(R.id.buttonRecuperarSenha).performClick();
    }

    @Test
    public void knownCpfIsAnswered() throws Exception {
        recuperar("11122233344");
        esperarCarregar();
        assertEquals("As instruções para recuperar a senha foram enviadas", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownCpfShowsTheFailureToast() throws Exception {
        // An answer that is not 2xx, or that has no body, shows this toast. The server is not
        // expected to know this cpf.
        recuperar("99999999999");
        esperarCarregar();
        assertEquals("Não foi possível recuperar a senha. Por favor, tente novamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyCpfIsFlaggedAndNothingIsSent() {
        recuperar("");
        assertEquals("Digite seu CPF", cpf.getError().toString());
        // No dialog shows that nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
