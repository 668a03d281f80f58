/*
 * Checks that the bus list adapter and the stop list adapter turn a server timestamp into the same
 * HH:mm text, and that both fall back to a dash.
 */
package velritor.android.crosswalk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import velritor.android.crosswalk.carros.AdapterCarros;
import velritor.android.crosswalk.parada.AdapterParadas;

/** Both lists show the server's local arrival time as HH:mm. */
@RunWith(RobolectricTestRunner.class)
public class HorarioTest {

    @Test
    public void fractionOfASecondIsIgnoredAndNoTimeShowsADash() {
        // No context and an empty list are enough here, because stringDateToHour works only on its
        // string argument.
        AdapterCarros carros = new AdapterCarros(null, new ArrayList<>(), "");
        AdapterParadas paradas = new AdapterParadas(null, new ArrayList<>(), "");
        // Seconds and the seven-digit fraction are dropped, not rounded: 07:04:59.9999999 still
        // shows 07:04 and not 07:05.
        assertEquals("07:04", carros.stringDateToHour("2026-12-17T07:04:59.9999999"));
        assertEquals("07:04", paradas.stringDateToHour("2026-12-17T07:04:59.9999999"));
        // A null time and text that is not a date both give "-" instead of throwing.
        assertEquals("-", carros.stringDateToHour(null));
        assertEquals("-", paradas.stringDateToHour("amanhã"));
    }
}
