/*
 * Robolectric tests that drive the account screens and the main screen as a user would. Each test
 * builds activities with buildActivity(...).setup(), fills EditTexts with type(), clicks views,
 * then checks the intents, toasts, dialogs and preferences that result. Accounts come from
 * verifiedAccount() or loggedIn(), or use addresses made unique with System.nanoTime(), so
 * repeated runs do not collide. Tests share global state: SharePreferenceUtils keys,
 * FPTApplication.API_URL and WEB_URL, and the Robolectric shadows that record toasts and dialogs.
 */
package com.fpt.mywirelesscamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fpt.mywirelesscamera.bean.PurchaseHistory;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.fragment.TabFragment;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.WirelessAPI;
import com.fpt.mywirelesscamera.permission.Permission;
import com.fpt.mywirelesscamera.permission.PermissionActivity;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.view.LazyViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account screens, the main screen's tabs (help, info, account), permissions and the main
 * screen's broadcast dialogs, driven through the screens against the stand-in server.
 */
public class AccountAndMainScreenTest extends AppTestBase {

    // ---------- account: register, log in, reset ----------

    @Test
    public void registerOpensPrefilledLoginWithThanks() {
        // setup() runs the login screen through create, start and resume, so its views exist and
        // can be clicked; the click should start RegisterActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        RegisterActivity register = open(RegisterActivity.class);
        // A fresh address each run, so the first registration succeeds and the second one below
        // hits the duplicate case.
        String email = "new" + System.nanoTime() + "@example.com";
        type(register, R.id.name, "Rita Register");
        type(register, R.id.email, email);
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.register).performClick();

        // A successful registration goes back to login with "from" set to "register". Building a
        // second LoginActivity from that intent checks that login fills in the address and shows
        // the thank-you dialog.
        Intent back = waitStarted(LoginActivity.class);
        assertEquals("register", back.getStringExtra("from"));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals(email, text(again, R.id.email));
        assertEquals("Thank you!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull(mailedLink(email));

        // The same address again: the server's message is shown and the screen stays.
        RegisterActivity twice = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(twice, R.id.name, "Rita");
        type(twice, R.id.email, email);
        type(twice, R.id.password, "secret1");
        twice.findViewById(R.id.register).performClick();
        // The exact toast text is the duplicate message for this address, and isFinishing()
        // staying false shows the form is kept open.
        waitToast(email + " is already registered");
        assertFalse(twice.isFinishing());
    }

    @Test
    public void loginOpensMainAndStoresToken() throws Exception {
        String email = verifiedAccount();
        LoginActivity login = loginWith(email, "secret1");
        waitStarted(NewMainActivity.class);
        assertTrue(login.isFinishing());
        // The token and the address are read back under the same keys that login writes them to.
        assertFalse(SharePreferenceUtils.getString("AccessToken").isEmpty());
        assertEquals(email, SharePreferenceUtils.getString("email"));
    }

    @Test
    public void thirdWrongPasswordOffersReset() throws Exception {
        String email = verifiedAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        for (int i = 0; i < 3; i++) {
            // The recorded toasts are cleared before each try, so waitToast matches the toast from
            // this attempt and not one left from an earlier attempt.
            ShadowToast.reset();
            type(login, R.id.password, "wrong" + i);
            login.findViewById(R.id.login).performClick();
            waitToast("Incorrect password");
        }
        // Three failed tries in a row, with different wrong passwords, lead to the reset question.
        waitDialog("Do you want to reset your password?");
    }

    @Test
    public void unverifiedAccountCanResendVerification() throws Exception {
        String email = "unverified" + System.nanoTime() + "@example.com";
        // Registered straight through WirelessAPI and never verified, so the login below is
        // answered with the not-verified dialog.
        WirelessAPI.register(RuntimeEnvironment.getApplication(), "Uma", email, "secret1");
        loginWith(email, "secret1");
        AlertDialog dialog = waitDialog("not verified");
        assertEquals("Resend Verification Email", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitDialog("New activation link has been sent");
        // Mails to this address are counted: the registration mail plus the one from the resend
        // button makes 2.
        int sent = 0;
        for (String mail : server.mails()) {
            sent += mail.contains("To: " + email) ? 1 : 0;
        }
        assertEquals(2, sent);
    }

    @Test
    public void resetPasswordWithMailedCode() throws Exception {
        String email = verifiedAccount();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        login.findViewById(R.id.forgot).performClick();
        // Confirms the dialog opened by the forgot button; the next dialog's positive button then
        // opens ForgotActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitDialog("check your email").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent forgotIntent = waitStarted(ForgotActivity.class);

        // Cancel goes back to login with the address under the key login reads.
        ForgotActivity cancelled = Robolectric.buildActivity(ForgotActivity.class, forgotIntent).setup().get();
        // The same intent is used for two ForgotActivity instances: one to check cancel, one to
        // finish the reset.
        cancelled.findViewById(R.id.cancel).performClick();
        assertEquals(email, waitStarted(LoginActivity.class).getStringExtra("email"));

        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class, forgotIntent).setup().get();
        assertEquals(email, text(forgot, R.id.email));
        String code = null;
        for (String mail : server.mails()) {
            // Takes the digits after "reset code is"; the loop keeps the last mail to this address
            // that matches, so a later code replaces an earlier one.
            Matcher m = Pattern.compile("reset code is (\\d+)").matcher(mail);
            if (mail.contains("To: " + email) && m.find()) {
                code = m.group(1);
            }
        }
        type(forgot, R.id.code, code);
        type(forgot, R.id.pwd, "newpass1");
        // The confirm field differs from the new password on purpose, to get the mismatch toast
        // before the matching retry.
        type(forgot, R.id.confirm, "newpass2");
        forgot.findViewById(R.id.reset).performClick();
        waitToast("Two inconsistencies in cipher input");
        type(forgot, R.id.confirm, "newpass1");
        forgot.findViewById(R.id.reset).performClick();
        Intent prefilled = waitStarted(LoginActivity.class);
        assertEquals("newpass1", prefilled.getStringExtra("password"));
        // ResultCode 0 from a direct login shows the server now takes the new password.
        assertEquals(0, new JSONObject(WirelessAPI.login(email, "newpass1", true)).getInt("ResultCode"));
    }

    // ---------- account tab: change password, credits, purchases, access codes ----------

    @Test
    public void changePasswordThenNewOneLogsIn() throws Exception {
        // loggedIn() returns the account's address; "secret1" is the password the helpers use for
        // it.
        String email = loggedIn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.old_pwd, "secret1");
        type(change, R.id.new_pwd, "secret2");
        type(change, R.id.confirm_pwd, "secret2");
        change.findViewById(R.id.change).performClick();
        waitToast("success");
        assertEquals(email, waitStarted(LoginActivity.class).getStringExtra("email"));
        assertEquals(0, new JSONObject(WirelessAPI.login(email, "secret2", true)).getInt("ResultCode"));
    }

    @Test
    public void creditsShowTheAccountsBalanceAndCameras() throws Exception {
        loggedIn();
        // One free camera on the account costs credits and adds a credit period.
        boolean added = false;
        // Tries each MEID in turn until the server accepts one with ResultCode 0; added stays
        // false if neither is accepted.
        for (String meid : new String[]{"A10000491F0004", "A10000491F0003"}) {
            if (!added) {
                added = new JSONObject(WirelessAPI.addCamera(meid, true)).getInt("ResultCode") == 0;
            }
        }
        final CheckCreditsActivity credits = Robolectric.buildActivity(CheckCreditsActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(credits, R.id.credit).length() > 0;
            }
        });
        ListView list = (ListView) credits.findViewById(R.id.list);
        // With a camera added there is one row and a balance of 90, meaning 10 of the 100 welcome
        // credits were charged; with no camera there are no rows and the balance stays 100.
        assertEquals(added ? 1 : 0, list.getAdapter().getCount());
        assertEquals(String.valueOf(added ? 90 : 100), text(credits, R.id.credit));
        if (added) {
            View row = list.getAdapter().getView(0, null, list);
            // The row's end-of-period text must be exactly 10 characters long.
            assertTrue(((TextView) row.findViewById(R.id.end)).getText().length() == 10);
        }
    }

    @Test
    public void purchaseHistoryListsWelcomeCredits() throws Exception {
        loggedIn();
        final PurchaseHistoryActivity purchases = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        final ListView list = (ListView) purchases.findViewById(R.id.list);
        // The adapter is set only once the history has loaded, so the assertions below wait for
        // it.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // A fresh account has one entry, the welcome credits, shown as "100" and stored as 100 in
        // the PurchaseHistory item.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Welcome credits", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals("100", ((TextView) row.findViewById(R.id.credits)).getText().toString());
        assertEquals(100, ((PurchaseHistory) list.getAdapter().getItem(0)).getCredits());
    }

    @Test
    public void accountTabReachesItsScreensAndAccessCodes() throws Exception {
        NewMainActivity main = loggedInMain();
        // Each account-menu item must start its screen; open() is called right after each click to
        // check that.
        click(main, R.id.auth);
        main.findViewById(R.id.account_options).performClick();
        AccountOptionActivity options = open(AccountOptionActivity.class);
        options.findViewById(R.id.change).performClick();
        open(ChangePasswordActivity.class);
        main.findViewById(R.id.check_credits).performClick();
        open(CheckCreditsActivity.class);
        main.findViewById(R.id.purchase_history).performClick();
        open(PurchaseHistoryActivity.class);

        // Access codes swaps the menu for the authenticate panel inside the tab. The first back
        // restores the menu, and the second leaves the tab for page 0.
        main.findViewById(R.id.access_codes).performClick();
        idle(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.account_auth).getVisibility());
        assertNotNull(main.findViewById(R.id.btnAuthenticate));
        back(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.account_menu).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.account_auth).getVisibility());
        back(main);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }

    // ---------- main screen: tabs, help, info ----------

    @Test
    public void radioButtonsAndSwipesSwitchTabs() throws Exception {
        NewMainActivity main = loggedInMain();
        LazyViewPager pager = (LazyViewPager) main.findViewById(R.id.viewPager);
        int[] radios = {R.id.device, R.id.settings, R.id.help, R.id.info, R.id.auth};
        // Walks the radios from last to first so every click changes the page; a radio's array
        // index equals its page number.
        for (int i = radios.length - 1; i >= 0; i--) {
            click(main, radios[i]);
            assertEquals(i, pager.getCurrentItem());
        }
        // This checks the other direction: moving the pager must check the matching radio.
        pager.setCurrentItem(3);
        idle(0);
        assertTrue(((RadioButton) main.findViewById(R.id.info)).isChecked());
        // Back on a tab other than the first returns to the devices tab instead of closing the
        // screen.
        back(main);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((RadioButton) main.findViewById(R.id.device)).isChecked());
        // Keys the tabs do not handle are left to the system.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void helpAndInfoTabsShowTheirPages() throws Exception {
        NewMainActivity main = loggedInMain();
        click(main, R.id.help);
        // loadedUrl also asserts that the given page is the one showing, so each click is checked
        // to switch the inner pager.
        assertEquals(main.getString(R.string.knowledge_url), loadedUrl(main.findViewById(R.id.help_pager), 0));
        click(main, R.id.help_tab1);
        assertEquals(main.getString(R.string.video_url), loadedUrl(main.findViewById(R.id.help_pager), 1));
        click(main, R.id.help_tab2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llpassword).getVisibility());

        click(main, R.id.info);
        String about = screenText(main.findViewById(R.id.info_pager));
        // The about page must contain the version label and a " / " separator.
        assertTrue(about, about.contains(main.getString(R.string.about_app_version)));
        assertTrue(about, about.contains(" / "));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.info_toolbar);
        // The delete menu item is hidden here and shows only on the log page, as the check after
        // info_tab2 confirms.
        assertFalse(toolbar.getMenu().findItem(R.id.delete).isVisible());
        click(main, R.id.info_tab1);
        assertEquals(main.getString(R.string.news_url), loadedUrl(main.findViewById(R.id.info_pager), 1));
        click(main, R.id.info_tab2);
        assertNotNull(main.findViewById(R.id.lvLog));
        assertTrue(toolbar.getMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void debugTabSavesServerAddresses() throws Exception {
        NewMainActivity main = loggedInMain();
        click(main, R.id.help);
        click(main, R.id.help_tab2);
        type(main, R.id.etpassword, "wrong");
        // A wrong password keeps the URL fields hidden; only the right one shows them.
        main.findViewById(R.id.btnpassword).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.llurl).getVisibility());
        type(main, R.id.etpassword, "SC123456");
        main.findViewById(R.id.btnpassword).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llurl).getVisibility());
        main.findViewById(R.id.swdebug).performClick();
        // The same stand-in under another name.
        String api = FPTApplication.API_URL.replace("localhost", "127.0.0.1");
        String web = FPTApplication.WEB_URL.replace("localhost", "127.0.0.1");
        type(main, R.id.etapiurl, api);
        type(main, R.id.etweburl, web);
        main.findViewById(R.id.confirm).performClick();

        // Saved for the next start and used at once; the main screen closes.
        assertEquals(api, SharePreferenceUtils.getString("apiurl"));
        assertEquals(web, SharePreferenceUtils.getString("weburl"));
        assertEquals(api, FPTApplication.API_URL);
        assertEquals(web, FPTApplication.WEB_URL);
        assertTrue(main.isFinishing());
        // The next login goes to the new address.
        loginWith(verifiedAccount(), "secret1");
        waitStarted(NewMainActivity.class);
    }

    @Test
    public void systemLogListsShowsAndClears() throws Exception {
        // Writes an entry first so the log list cannot be empty.
        FPTLog.error("Account test entry");
        NewMainActivity main = loggedInMain();
        click(main, R.id.info);
        click(main, R.id.info_tab2);
        ListView log = (ListView) main.findViewById(R.id.lvLog);
        assertTrue(log.getAdapter().getCount() > 0);
        // Tapping a log row opens a dialog titled "Log Message".
        shadowOf(log).performItemClick(0);
        idle(0);
        assertEquals("Log Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Away to the devices tab and back: the info tab is rebuilt on its log page.
        click(main, R.id.device);
        click(main, R.id.info);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.info_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.delete).isVisible());
        // Delete asks for confirmation with the log_delete_all text; the positive button must
        // empty the list.
        toolbar.getMenu().performIdentifierAction(R.id.delete, 0);
        idle(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.log_delete_all), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        log = (ListView) main.findViewById(R.id.lvLog);
        assertEquals(0, log.getAdapter().getCount());
    }

    // ---------- broadcasts ----------

    @Test
    public void broadcastsShowTheirDialogs() throws Exception {
        loggedIn();
        // The controller is kept so the lifecycle can be driven after setup().
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        NewMainActivity main = controller.get();
        // Away to another app and back: still one dialog per broadcast.
        controller.pause().stop().restart().resume();
        idle(100);
        // The dialog count is taken after pause, stop, restart and resume, so exactly one new
        // dialog proves that one broadcast shows one dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The action and extra keys must match what the main screen's receiver reads.
        main.sendBroadcast(new Intent("Intent Service Notification").putExtra("Broadcast Type", "Show Dialog")
                .putExtra("Title", "Download").putExtra("Message", "3 new photos"));
        idle(0);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download", shadowOf(shown).getTitle().toString());
        assertEquals("3 new photos", shadowOf(shown).getMessage().toString());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        // The flag is cleared first, so seeing it true after the positive click proves the dialog
        // set it.
        Settings.setNeedToAuthenticate(false);
        main.sendBroadcast(new Intent("Intent Service Notification").putExtra("Broadcast Type", "Access Denied")
                .putExtra("Camera ID", -1));
        idle(0);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(denied).getMessage().toString().contains("one of the cameras"));
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(Settings.getNeedToAuthenticate());
    }

    // ---------- permissions ----------

    @Test
    public void mainScreenAsksForStorageAndTakesTheAnswer() throws Exception {
        // The main screen asks for storage at start.
        loggedInMain();
        // Right after the main screen opens, a storage request must already be in progress.
        assertTrue(Permission.isRequestOngoing());
        PermissionActivity storage = Robolectric.buildActivity(PermissionActivity.class, waitStarted(PermissionActivity.class)).setup().get();
        String[] asked = shadowOf(storage).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Answering with granted results must close the PermissionActivity and clear the
        // in-progress state.
        storage.onRequestPermissionsResult(42, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(storage.isFinishing());
        assertFalse(Permission.isRequestOngoing());
    }

    // ---------- helpers ----------

    private static LoginActivity loginWith(String email, String password) {
        // Returns as soon as login is clicked, without waiting; callers wait for the next screen
        // or message.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /**
     * Logs in first, then opens the main screen, so the screen starts with a stored token.
     */
    private static NewMainActivity loggedInMain() throws Exception {
        loggedIn();
        return openMain();
    }

    /**
     * Sets the text directly; no key events or IME input are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void back(Activity activity) {
        // Both key down and key up are sent because Activity handles back on the up of a tracked
        // down. idle(0) then runs before the caller asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    /** The URL that the web page tab at the pager's given page loaded; that page must show. */
    private static String loadedUrl(View pager, int page) {
        // Runs idle(0) first, then checks that the requested page is the current one.
        idle(0);
        ViewPager viewPager = (ViewPager) pager;
        assertEquals(page, viewPager.getCurrentItem());
        Object adapter = viewPager.getAdapter();
        // Only HelpPagerAdapter and InfoPagerAdapter are handled; any other adapter fails the
        // cast. page must be a valid index into fragments.
        TabFragment tab = adapter instanceof HelpPagerAdapter ? ((HelpPagerAdapter) adapter).fragments[page]
                : ((InfoPagerAdapter) adapter).fragments[page];
        // The fragment's root view is cast to WebView, so only web pages can be checked this way.
        return shadowOf((WebView) ((Fragment) tab).getView()).getLastLoadedUrl();
    }
}
