/*
 * Calls ConnectionInterface's registration, login and password-change requests directly, then
 * checks the response bodies and status codes. Before each test, the inherited helpers supply a
 * token and the api instance.
 */
package velritor.android.crosswalk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velritor.android.crosswalk.TesteComServidor;
import velritor.android.crosswalk.models.CadastrarUsuario;

/** The declared calls that no screen makes yet. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionInterfaceTest extends TesteComServidor {
    private ConnectionInterface api;

    @Before
    public void token() throws Exception {
        obterToken();
        api = api();
    }

    @Test
    public void registeredUserCanLogIn() throws Exception {
        CadastrarUsuario usuario = api.cadastrarUsuario("Bruno Lima", "bruno@exemplo.com", "55566677788", "segredo", "cge", Globais.token).execute().body();
        assertEquals("Bruno Lima", usuario.Nome);
        // The newly registered user is expected to get Id 2.
        assertEquals(2, usuario.Id);
        assertFalse(api.loginUsuario("bruno@exemplo.com", "segredo", "cge").execute().body().token.isEmpty());
    }

    @Test
    public void passwordChangesOnlyWithTheCurrentOne() throws Exception {
        // The wrong current password must be refused with 403 before the right one is tried. The
        // later checks then show that only the successful change took effect.
        assertEquals(403, api.alterarSenha("11122233344", "cge", Globais.token, "errada", "nova123").execute().code());
        assertEquals("Ana Souza", api.alterarSenha("11122233344", "cge", Globais.token, "onibus123", "nova123").execute().body().Nome);
        assertTrue(api.loginUsuario("ana@exemplo.com", "nova123", "cge").execute().isSuccessful());
        assertFalse(api.loginUsuario("ana@exemplo.com", "onibus123", "cge").execute().isSuccessful());
    }
}
