/*
 * Launches LoginActivity under Robolectric, checks that its register control exists, then clicks
 * login first with a malformed email and then with a valid email and an empty password, asserting
 * the most recent toast text after each click.
 */
package com.fpt.mywirelesscamera;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginAndChecksInput() {
        // In Robolectric, setup() takes the activity through create, start and resume, so its
        // views can be looked up right away.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.register));

        ((EditText) login.findViewById(R.id.email)).setText("not-an-email");
        ((Button) login.findViewById(R.id.login)).performClick();
        idle(0);
        assertEquals("Please enter valid email", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.email)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("");
        ((Button) login.findViewById(R.id.login)).performClick();
        idle(0);
        assertEquals("Please enter valid password", ShadowToast.getTextOfLatestToast());
    }
}
