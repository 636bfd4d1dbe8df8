package seldavia.tsd;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import seldavia.tsd.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTest {

    @Test
    public void launcherShowsTheSignInForm() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        for (int id : new int[]{R.id.username, R.id.password, R.id.login, R.id.withoutLogin, R.id.settings})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
}
