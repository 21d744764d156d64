package com.belvidex.FitnessFactory;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class LoginTest extends AppTestBase {

    @Test
    public void signInReachesHomeGrid() {
        MainActivity main = signIn();
        waitFor(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        VirtualGymMenu menu = next(main, VirtualGymMenu.class);
        assertNotNull(menu);
    }
}
