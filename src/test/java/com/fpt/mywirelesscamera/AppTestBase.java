package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fpt.mywirelesscamera.dbmodels.AccessCodes;
import com.fpt.mywirelesscamera.nettask.WirelessAPI;
import com.fpt.mywirelesscamera.services.DownloadPhotosIntentService;
import com.fpt.mywirelesscamera.view.LoadingDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.CameraService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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

    protected final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = CameraService.start(PORT);
    }

    /**
     * Each test gets a fresh app data folder; the app's process-wide state (its database helper,
     * mobile id) is dropped as a new process would. Spinners report a selection on layout, as on a
     * device, not at once from setSelection.
     */
    @Before
    @org.junit.After
    public void freshProcess() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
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

    /** Registers a fresh account through the app's WirelessAPI and verifies it by the stand-in's mail. */
    protected static String verifiedAccount() throws Exception {
        String email = "user" + System.nanoTime() + "@example.com";
        WirelessAPI.register(FPTApplication.getAppContext(), "Test User", email, "secret1");
        get(mailedLink(email));
        return email;
    }

    /** Logs a fresh verified account in and stores what LoginActivity stores. Returns the e-mail. */
    protected static String loggedIn() throws Exception {
        String email = verifiedAccount();
        org.json.JSONObject json = new org.json.JSONObject(WirelessAPI.login(email, "secret1", true));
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

    /** Logs in and opens cameras by access codes ("account/code"), as the access-codes screen does. */
    protected static void cameras(String... accessCodes) throws Exception {
        loggedIn();
        AccessCodes codes = new AccessCodes(RuntimeEnvironment.getApplication());
        for (String code : accessCodes) {
            codes.insert(code.split("/")[0], code.split("/")[1], 0);
        }
        assertTrue(WirelessAPI.Authenticate(codes.getAllAsJsonArray(), true));
    }

    /** Logs in and opens cameras 101 (North Feeder, plain photos) and 102 (Creek Crossing, encrypted photos). */
    protected static void twoCameras() throws Exception {
        cameras("1001/ABCD1234");
    }

    /** Runs the photo download service as the app starts it, until its worker is done. */
    protected static void runDownloadService() throws Exception {
        DownloadPhotosIntentService.startDownload(RuntimeEnvironment.getApplication(), false);
        runStartedDownload();
    }

    /** Runs the download service that the app started, until its worker is done. */
    protected static void runStartedDownload() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DownloadPhotosIntentService service = Robolectric.buildService(DownloadPhotosIntentService.class, intent).create().get();
        java.lang.reflect.Method handle = DownloadPhotosIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        idle(0);
    }

    protected static NewMainActivity openMain() {
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        idle(100);
        return main;
    }

    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(50);
        }
    }

    /** The next activity started (skipping others) of the given class, waiting for background work. */
    protected static Intent waitStarted(Class<?> cls) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                idle(50);
            } else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    protected static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, waitStarted(cls)).setup().get();
    }

    /** Waits for a toast of exactly this text. */
    protected static void waitToast(String text) {
        waitToast(text, true);
    }

    /** Waits for a toast that holds this part. */
    protected static void waitToastWith(String part) {
        waitToast(part, false);
    }

    private static void waitToast(final String text, final boolean whole) {
        try {
            waitUntil(() -> {
                String t = ShadowToast.getTextOfLatestToast();
                return t != null && (whole ? t.equals(text) : t.contains(text));
            });
        } catch (Exception | AssertionError e) {
            throw new AssertionError("toast \"" + text + "\" not shown; last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Waits for a shown dialog whose message holds this part. */
    protected static AlertDialog waitDialog(final String part) {
        try {
            waitUntil(() -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && shadowOf(d).getMessage() != null
                        && shadowOf(d).getMessage().toString().contains(part);
            });
        } catch (Exception | AssertionError e) {
            throw new AssertionError("no dialog with \"" + part + "\"");
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void clickDialog(String part, int button) {
        click(waitDialog(part).getButton(button));
    }

    protected static void click(View view) {
        view.performClick();
        idle(0);
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The button that shows this text (its layout gives it no id). */
    protected static View button(Activity activity, int textId) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof android.widget.Button) {
                return view;
            }
        }
        throw new AssertionError("no button " + activity.getString(textId));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The main screen's settings tab (page 1), reached by its radio button. */
    protected static View phoneSettingsTab(NewMainActivity main) {
        main.findViewById(R.id.settings).performClick();
        idle(100);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewMobileSettingsFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no phone settings tab");
    }

    /** Waits until no request of the screen is running (its loading dialogs are closed). */
    protected static void settle() throws Exception {
        int quiet = 0;
        long end = System.currentTimeMillis() + 15000;
        while (quiet < 5) {
            if (System.currentTimeMillis() > end) {
                fail("requests still running");
            }
            idle(40);
            boolean busy = false;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                busy |= d instanceof LoadingDialog && d.isShowing();
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    protected static void yes() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The control in the row whose label is caption. */
    protected static View control(NewCameraSettingsActivity a, String caption) {
        TableLayout table = (TableLayout) a.findViewById(R.id.settingsTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (row.getChildCount() == 2 && caption.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                return row.getChildAt(1);
            }
        }
        throw new AssertionError("no setting " + caption);
    }

    /** The switch of the list row that names the camera (the list lays its rows out first). */
    protected static Switch rowSwitch(ListView list, String description) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, Math.max(list.getMeasuredHeight(), 400));
        for (int i = 0; i < list.getChildCount(); i++) {
            Switch sw = (Switch) list.getChildAt(i).findViewById(R.id.swSMSOption);
            if (description.equals(sw.getText().toString())) {
                return sw;
            }
        }
        throw new AssertionError("no row for " + description);
    }

    /** The stand-in's cameras by MEID (the test reads its state; the app never does). */
    @SuppressWarnings("unchecked")
    protected static Map<Integer, Object> serverCameras() throws Exception {
        java.lang.reflect.Field f = server.getClass().getDeclaredField("cameras");
        f.setAccessible(true);
        return (Map<Integer, Object>) f.get(server);
    }

    protected static Object serverCamera(String meid) throws Exception {
        for (Object c : serverCameras().values()) {
            if (meid.equals(field(c, "meid"))) {
                return c;
            }
        }
        throw new AssertionError(meid);
    }

    protected static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    protected static int owner(String meid) throws Exception {
        return (Integer) field(serverCamera(meid), "owner");
    }

    protected static int cameraIdOf(String meid) throws Exception {
        return (Integer) field(serverCamera(meid), "id");
    }

    /** A camera that no account owns yet, for adding. */
    protected static String freeMeid() throws Exception {
        for (Object c : serverCameras().values()) {
            if ((Integer) field(c, "owner") == 0) {
                return (String) field(c, "meid");
            }
        }
        throw new AssertionError("the stand-in has no free camera left");
    }
}
