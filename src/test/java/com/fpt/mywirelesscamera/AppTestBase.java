package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import standin.CameraService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the stand-in camera service, started in this JVM on the port that the
 * app's web_url/api_url name, with external storage mounted as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected static CameraService server;

    /** The stand-in's port: 18080, as the app's strings name it, unless -Dstandin.port says. */
    private static final int PORT = Integer.getInteger("standin.port", 18080);

    @BeforeClass
    public static void startServer() {
        server = CameraService.start(PORT);
    }

    /**
     * Each test gets a fresh app data folder; the app's process-wide state (its database helper,
     * mobile id) is dropped as a new process would.
     */
    @Before
    @org.junit.After
    public void freshProcess() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        java.lang.reflect.Field helper = com.fpt.mywirelesscamera.dbmodels.FPTDBHelper.class.getDeclaredField("helperInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        FPTApplication.mobileID = 0;
        FPTApplication.eMobileID = null;
        FPTApplication.WEB_URL = FPTApplication.WEB_URL.replace(":18080", ":" + PORT);
        FPTApplication.API_URL = FPTApplication.API_URL.replace(":18080", ":" + PORT);
    }

    /** The last link the stand-in mailed to this address (verification). */
    protected static String mailedLink(String email) {
        String link = null;
        for (String mail : server.mails()) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(http\\S+)").matcher(mail);
            if (mail.contains(email) && m.find()) {
                link = m.group(1);
            }
        }
        return link;
    }

    protected static void get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.getInputStream().close();
    }

    /**
     * Registers and verifies a fresh account through the app's WirelessAPI and the stand-in's
     * mail, logs it in, and stores what LoginActivity stores. Returns the e-mail.
     */
    protected static String loggedIn() throws Exception {
        String email = "user" + System.nanoTime() + "@example.com";
        com.fpt.mywirelesscamera.nettask.WirelessAPI.register(FPTApplication.getAppContext(), "Test User", email, "secret1");
        get(mailedLink(email));
        org.json.JSONObject json = new org.json.JSONObject(com.fpt.mywirelesscamera.nettask.WirelessAPI.login(email, "secret1", true));
        com.fpt.mywirelesscamera.utils.SharePreferenceUtils.putString("AccessToken", json.getString("AccessToken"));
        com.fpt.mywirelesscamera.utils.SharePreferenceUtils.putString("UserID", json.getString("UserID"));
        com.fpt.mywirelesscamera.utils.SharePreferenceUtils.putString("email", email);
        return email;
    }

    /** Lets the main looper run what is due, waiting up to a few seconds for background work. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the activity's window to target/screens/NAME.png. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Every visible text of the view tree, one per line. */
    protected static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
