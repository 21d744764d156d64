/*
 * Starts the launcher activity, checks that its login and register buttons are visible, and checks
 * that tapping login starts the login activity.
 */
package com.belvidex.FitnessFactory;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherShowsLoginAndRegister() {
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonRegist).getVisibility());
        launcher.findViewById(R.id.buttonLogin).performClick();
        // next is expected to find the login activity that the click started.
        next(launcher, VirtualGymLoginActivity.class);
    }
}
