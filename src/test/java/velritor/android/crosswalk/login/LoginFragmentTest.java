/*
 * Opens the launcher, switches to the login fragment through the options menu and drives its form
 * against the stub server. The tests cover a correct and a wrong password, leaving while a login
 * is pending, each local check on the fields, and the forgot-password button.
 */
package velritor.android.crosswalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velritor.android.crosswalk.MainActivity;
import velritor.android.crosswalk.R;
import velritor.android.crosswalk.TesteComServidor;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest extends TesteComServidor {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EditText email;
    private EditText senha;

    @Before
    public void abrirLogin() {
        controller = abrir(Robolectric.buildActivity(MainActivity.class));
        activity = controller.get();
        // The menu item replaces the map with the login fragment. That commit runs later on the
        // main looper, so the next line idles it before the fields are looked up.
        shadowOf(activity).clickMenuItem(R.id.action_login);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        email = activity.findViewById(R.id.editTextEmail);
        senha = activity.findViewById(R.id.editTextPasswordLogin);
    }

    private void entrar(String comEmail, String comSenha) {
        email.setText(comEmail);
        senha.setText(comSenha);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    @Test
    public void goodCredentialsLogIn() throws Exception {
        entrar("ana@exemplo.com", "onibus123");
        esperarCarregar();
        assertEquals("Usuário logado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongCredentialsShowTheFailureToast() throws Exception {
        entrar("ana@exemplo.com", "errada");
        esperarCarregar();
        assertEquals("Não foi possível realizar o login. Por favor, tente novamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileTheLoginIsPendingClosesTheDialogAndShowsNothingLater() throws Exception {
        entrar("ana@exemplo.com", "onibus123");
        // The screen is destroyed while the login answer is still on its way, so the dialog must
        // already be closed at this point.
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Gives the stub server time to answer and then runs the main looper. A callback that was
        // not stopped would show a toast here.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachLocalCheckFlagsItsFieldAndSendsNothing() {
        // With a valid email and an empty password, only the password field is flagged.
        entrar("ana@exemplo.com", "");
        assertEquals("Digite sua senha", senha.getError().toString());
        entrar("", "onibus123");
        assertEquals("Digite seu login", email.getError().toString());
        // The password error from the previous click is gone, so each click clears old errors
        // before checking again.
        assertNull(senha.getError());
        // A login without "@" is rejected as an invalid email without reaching the server.
        entrar("ana.exemplo.com", "onibus123");
        assertEquals("Este e-mail é inválido", email.getError().toString());
        // None of the three clicks opened a loading dialog, so none sent a request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forgotPasswordButtonOpensItsScreen() {
        activity.findViewById(R.id.buttonEsqueceuSenha).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EsqueciSenhaActivity.class.getName(), intent.getComponent().getClassName());
    }
}
