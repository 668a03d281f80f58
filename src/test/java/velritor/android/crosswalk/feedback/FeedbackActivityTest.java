/*
 * Fills in the feedback form and checks two outcomes. A filled form reaches the stub server with
 * every field. An empty text is flagged on the field, and no request or dialog starts.
 */
package velritor.android.crosswalk.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import velritor.android.crosswalk.R;
import velritor.android.crosswalk.TesteComServidor;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends TesteComServidor {
    private FeedbackActivity activity;

    @Before
    public void abrirTela() {
        // setupActivity runs the screen through create, start and resume. Only the fixed fields
        // are filled here, so each test decides the feedback text itself.
        activity = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) activity.findViewById(R.id.editTextNome)).setText("Ana Souza");
        ((EditText) activity.findViewById(R.id.editTextEmailFeedback)).setText("ana@exemplo.com");
        ((EditText) activity.findViewById(R.id.editTextCpfFeedback)).setText("11122233344");
        ((Spinner) activity.findViewById(R.id.spinnerTipo)).setSelection(1);
    }

    @Test
    public void feedbackReachesTheServerWithItsFields() throws Exception {
        ((EditText) activity.findViewById(R.id.editTextFeedback)).setText("O 200 atrasou");
        activity.findViewById(R.id.buttonEnviarFeedback).performClick();
        esperarCarregar();
        assertEquals("Feedback enviado. Obrigado!", ShadowToast.getTextOfLatestToast());
        // The server stores each feedback as a map of its fields. The fixed "cge" argument arrives
        // as Cidade.
        assertEquals(Map.of("Nome", "Ana Souza", "Email", "ana@exemplo.com", "CPF", "11122233344", "Cidade", "cge",
                "Tipo", "Reclamação", "Texto", "O 200 atrasou"), servidor.feedbacks.get(0));
    }

    @Test
    public void emptyTextIsFlaggedAndNothingIsSent() {
        EditText texto = activity.findViewById(R.id.editTextFeedback);
        activity.findViewById(R.id.buttonEnviarFeedback).performClick();
        assertEquals("Digite seu feedback", texto.getError().toString());
        // No dialog means fazerConexao never ran, so no request was built.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
