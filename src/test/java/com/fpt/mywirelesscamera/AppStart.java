package com.fpt.mywirelesscamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start (see README): launches the app from its launcher activity, writes
 * target/screens/start.png and prints the screen's text. Not part of the test suite.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        idle(500);
        System.out.println("Screenshot: " + screenshot(controller.get(), "start").getAbsolutePath());
        System.out.println(screenText(controller.get().getWindow().getDecorView()));
    }
}
