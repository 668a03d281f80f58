/*
 * Opens the launcher against the stub server and checks that the map fragment fills the container
 * and its map view is built.
 */
package velritor.android.crosswalk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velritor.android.crosswalk.mapa.MapsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TesteComServidor {

    @Test
    public void launcherShowsTheMapScreen() throws Exception {
        // A granted permission with a fix lets the map screen start without the permission prompt.
        permitirLocalizacao(-7.22, -35.88);
        // abrir turns off tile downloads in the map before it is drawn, so the test makes no
        // outside requests.
        MainActivity activity = abrir(Robolectric.buildActivity(MainActivity.class)).get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapsFragment);
        assertNotNull(activity.findViewById(R.id.map));
    }
}
