/*
 * Hosts the home navigation graph inside a drawer. The drawer menu drives navigation, and its
 * logout entry wipes the stored session and restarts at MainActivity. Up navigation goes through
 * the NavController first and falls back to the default behaviour.
 */
package seldavia.tsd.activities.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import seldavia.tsd.R;
import seldavia.tsd.activities.MainActivity;

public class HomeActivity extends AppCompatActivity {

    AppBarConfiguration appBarConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();
        NavigationView navigationView = this.findViewById(R.id.nav_view);
        // Drawer menu items navigate to the destination with the same id.
        NavigationUI.setupWithNavController(navigationView, navController);

        MenuItem logoutItem = navigationView.getMenu().findItem(R.id.logoutButton);
        // Removes every stored session and login-mode key, so MainActivity starts with no user.
        // Returning true consumes the click, so the item is not treated as a navigation
        // destination.
        logoutItem.setOnMenuItemClickListener(item -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.remove("username");
            editor.remove("userId");
            editor.remove("organizationOgrn");
            editor.remove("access_token");
            editor.remove("token_expires_in");
            editor.remove("withoutLogin");
            editor.apply();

            Intent mainIntent = new Intent(this, MainActivity.class);
            // Clearing the task removes this activity from the back stack, so Back after logout
            // cannot return to the home screens.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);

            return true;
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }
}
