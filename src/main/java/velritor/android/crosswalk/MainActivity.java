/*
 * The app's launcher screen. On first creation it places the map fragment in the container. Its
 * options menu swaps that fragment for the login fragment, and the swap can be undone with back.
 */
package velritor.android.crosswalk;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import velritor.android.crosswalk.login.LoginFragment;
import velritor.android.crosswalk.mapa.MapsFragment;

/**
 * Launcher: shows the map screen; its menu leads to the login screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its fragments back from the saved state, so adding the map
        // here every time would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MapsFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_login) {
            // The replace is put on the back stack, so back pops the login screen and brings back
            // the map.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
