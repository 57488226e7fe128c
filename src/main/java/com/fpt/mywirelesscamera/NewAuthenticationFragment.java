/*
 * Lets the user keep a list of account ID and access code pairs in the AccessCodes table and then
 * signs in to the wireless API with them. Tapping a row stores its id and values in fields, which
 * the add/edit dialog and the delete confirmation read. Saving or deleting changes the table,
 * refreshes the list, sets the need-to-authenticate flag and starts an Authenticate request.
 * processFinish chains that request into a status report, and the second result finishes the
 * sign-in. currentAction records an open dialog so onSaveInstanceState and onCreateView can
 * rebuild it after the fragment is recreated.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fpt.mywirelesscamera.dbmodels.AccessCodes;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.services.DownloadPhotosIntentService;
import com.fpt.mywirelesscamera.utils.AppUtils;
import com.fpt.mywirelesscamera.utils.Utilities;

public class NewAuthenticationFragment extends Fragment implements View.OnClickListener, IAsyncResponse, INotifyEvent {
    private ListView lvMain;

    private NewMainActivity mainActivity;
    private Cursor cursor;
    private Menu actionMenu;
    private AuthenticationAdapter dataAdapter;
    private View view;
    private AccessCodes dbAccessCodes;
    private String acctID;
    private String accessCode;
    /**
     * -1 means no row is selected; edit and delete in the options menu are visible only while this
     * is 0 or more.
     */
    private long selectedID = -1;
    private EditText edtAcctID, edtAccessCode;
    /**
     * Anything other than ACTION_BROWSE means an add or edit dialog is open, and the state save
     * then also stores the dialog's text.
     */
    private int currentAction = ACTION_BROWSE;

    private static final int ACTION_BROWSE = 0;
    private static final int ACTION_ADD = 1;
    private static final int ACTION_EDIT = 2;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Assumes the host is a NewMainActivity; it supplies strings, dialog contexts and
        // gotoHome.
        mainActivity = (NewMainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setRetainInstance(true);

        view = inflater.inflate(R.layout.authentication_fragment, container , false);

        // find the toolbar
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        // set the title of the toolbar
        toolbar.setTitle(R.string.authenticate);
        // set the toolbar as actionBar
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        lvMain = (ListView)view.findViewById(R.id.lvMain);
        lvMain.setOnItemClickListener(new AccessItemClickListener());
        Button btnAuthenticate = (Button)view.findViewById(R.id.btnAuthenticate);
        btnAuthenticate.setOnClickListener(this);

        dbAccessCodes = new AccessCodes(view.getContext());

        // Posting to the main looper runs the list load after onCreateView returns, so the restore
        // or prompt dialog below is shown first.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initializeListViewWithData();
            }
        });

        // Only an open add or edit dialog has values worth restoring; in browse mode just the
        // action is read back. An open dialog is shown again with the values typed into it.
        if (savedInstanceState != null) {
            currentAction = savedInstanceState.getInt("CurrentAction");
            if (currentAction != ACTION_BROWSE) {
                // The id is read back with getInt because onSaveInstanceState stores it cast to
                // int.
                selectedID = savedInstanceState.getInt("SelectedID");
                acctID = savedInstanceState.getString("AcctID");
                accessCode = savedInstanceState.getString("AccessCode");
                showEditDialog(currentAction == ACTION_ADD);
                edtAccessCode.setText(accessCode);
            }
        }
        else {
            // first time this fragment is created
            // if there are no authentication details then we need to prompt for them
            if (dbAccessCodes.count() == 0) {
                // An empty table opens the add dialog straight away so the user has credentials to
                // authenticate with.
                showEditDialog(true);
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag is set by refreshListView whenever the stored codes change. It is cleared only
        // after a full sign-in in processFinish, so each start retries until that succeeds.
        if (Settings.getNeedToAuthenticate()) {
            authenticate(getView());
            Settings.setUserHasAuthenticated(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.authentication_menu, menu);

        actionMenu = menu;
        actionMenu.findItem(R.id.add_auth).setVisible(true);
        // Rebuilding the menu keeps the edit and delete items in step with a selection that
        // survived recreation.
        actionMenu.findItem(R.id.edit_auth).setVisible(selectedID >= 0);
        actionMenu.findItem(R.id.delete_auth).setVisible(selectedID >= 0);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;

        switch (item.getItemId()) {
            case R.id.add_auth:
                showEditDialog(true);
                break;
            case R.id.edit_auth:
                showEditDialog(false);
                break;
            case R.id.delete_auth:
                confirmDeleteAccess();
                break;
            default:
                returnVal =  super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("CurrentAction", currentAction);
        if (currentAction != ACTION_BROWSE) {
            savedInstanceState.putInt("SelectedID", (int)selectedID);
            savedInstanceState.putString("AcctID", edtAcctID.getText().toString());
            savedInstanceState.putString("AccessCode", edtAccessCode.getText().toString());
        }
}

    /**
     * The old cursor is closed before a new one is made; the adapter is built again around the new
     * cursor.
     */
    private void initializeListViewWithData() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = dbAccessCodes.getAll();
        dataAdapter = new AuthenticationAdapter(view.getContext(), cursor, 0);
        lvMain.setAdapter(dataAdapter);
    }

    @Override
    public void onClick(View button) {
        switch (button.getId()) {
            case R.id.btnAuthenticate:
                authenticate(getView());
                Settings.setUserHasAuthenticated(true);
                break;
        }
    }

    public void addAccess() {
        // Only a nonzero insert result counts as success; on zero the list is not refreshed and
        // the added flag is not set.
        if (dbAccessCodes.insert(acctID, accessCode, 0) != 0) {
            refreshListView();
            Settings.setUserAddedAuth(true);
        }
    }

    public void updateAccess() {
        if (dbAccessCodes.update(selectedID, acctID, accessCode, 0) != 0) {
            refreshListView();
        }
    }

    /**
     * Clears the selection and hides the edit and delete items; actionMenu must already have been
     * created by onCreateOptionsMenu.
     */
    public void deleteAccess() {
        dbAccessCodes.delete(selectedID);
        selectedID = -1;
        refreshListView();

        actionMenu.findItem(R.id.edit_auth).setVisible(false);
        actionMenu.findItem(R.id.delete_auth).setVisible(false);
    }

    /**
     * The view is used only for its context; the result arrives later through processFinish.
     */
    public void authenticate(View view) {
        WirelessAPI_Task wmAPI = new WirelessAPI_Task(view.getContext());
        wmAPI.callback = this;

        // request 1: authenticate
        wmAPI.execute(WirelessAPI_Task.Authenticate);
    }

    @Override
    public void processFinish(int command, int returnVal, String result) {
        // Checked on every callback: with no cameras known, a toast asks for credentials and the
        // chain stops, so the flag stays set.
        if (Cameras.getCameraCount() == 0) {
            Utilities.ToastLong(mainActivity.getString(R.string.authentication_credentials));
        } else {
            // Two steps: an Authenticate result starts GetStatusReport, and a result for any other
            // command ends the sequence.
            if (command == WirelessAPI_Task.Authenticate) {
                WirelessAPI_Task wmAPI = new WirelessAPI_Task(view.getContext());
                wmAPI.callback = this;

                // after authenticating, issue request 3
                wmAPI.execute(WirelessAPI_Task.GetStatusReport);
            } else {
                initializeCameras();

                FPTApplication.hasShownAccessError = false;
                FPTApplication.hasShownDownloadError = false;
                // Photos download unless the Wi-Fi-only setting is on and the device is off Wi-Fi.
                if (!Settings.getNewPhotoWiFiOnly() || Utilities.isConnectedToWiFi())
                    DownloadPhotosIntentService.startDownload(view.getContext(), false);
                Cameras.setSelectedCamera();
                refreshListView();
                // Clearing the flag stops onStart from signing in again.
                Settings.setNeedToAuthenticate(false);
            }
        }
    }

    private void initializeCameras() {
        // Active cameras only, with just the _id column, sorted by _id; a null result is skipped.
        final Cursor cameras = new Cameras(mainActivity).getCameras("(active = 1)", null, new String[]{"_id"}, "_id");

        if (cameras != null) {
            // re-apply the auto-download setting of each active camera
            cameras.moveToFirst();
            while (!cameras.isAfterLast()) {
                int cameraID = cameras.getInt(cameras.getColumnIndex("_id"));
                Settings.setAutoDownload(cameraID, Settings.getAutoDownload(cameraID));

                cameras.moveToNext();
            }

            cameras.close();
        }
    }

    @Override
    public void onNotify(int buttonID) {
        // do nothing here
    }

    private class AccessItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
            // Any row tap makes edit and delete available. The values read below become the edit
            // dialog's defaults and the text of the delete confirmation.
            actionMenu.findItem(R.id.edit_auth).setVisible(true);
            actionMenu.findItem(R.id.delete_auth).setVisible(true);

            selectedID = id;
            acctID = cursor.getString(cursor.getColumnIndex("acct_id"));
            accessCode = cursor.getString(cursor.getColumnIndex("access_code"));

            // mark this row as selected (change its color)
            dataAdapter.selectRow(view, cursor);
        }
    }

    private void refreshListView() {
        // Any change to the stored codes forces a new sign-in. The dialog handlers start one at
        // once, and onStart retries it later.
        Settings.setNeedToAuthenticate(true);

        // Needs the cursor and adapter from initializeListViewWithData; swapCursor hands the new
        // rows to the existing adapter.
        cursor.close();
        cursor = dbAccessCodes.getAll();
        dataAdapter.swapCursor(cursor);
    }

    /**
     * add true gives an empty access code and an Add button; false fills in the selected pair and
     * shows Update.
     */
    private void showEditDialog(final boolean add) {
        View entryView = LayoutInflater.from(view.getContext()).inflate(R.layout.authentication_entry, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
        dialogBuilder.setView(entryView);

        // Set before the dialog is shown so a state save taken while it is open records it.
        currentAction = add ? ACTION_ADD : ACTION_EDIT;

        edtAcctID = (EditText)entryView.findViewById(R.id.edtAcctID);
        edtAccessCode = (EditText)entryView.findViewById(R.id.edtAccessCode);

        // Even in add mode the account ID field starts with the last selected or restored acctID.
        edtAcctID.setText(acctID);
        if (!add)
            edtAccessCode.setText(accessCode);
        // select all of the account ID text
        edtAcctID.selectAll();
        // set the cursor to be in this control so that text can be cut and pasted if needed
        edtAcctID.requestFocus();
        InputMethodManager inputMger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type into the focused field at once.
        inputMger.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        String buttonText = add ? mainActivity.getString(R.string.add) : mainActivity.getString(R.string.update);

        // With cancel disabled, currentAction goes back to ACTION_BROWSE only through one of the
        // two buttons.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(buttonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Trimmed text goes into the shared fields that addAccess and updateAccess
                        // write to the table.
                        acctID = edtAcctID.getText().toString().trim();
                        accessCode = edtAccessCode.getText().toString().trim();

                        if (add)
                            addAccess();
                        else
                            updateAccess();
                        // Authentication starts whether or not the insert or update reported
                        // success.
                        authenticate(getView());
                        Settings.setUserHasAuthenticated(true);
                        currentAction = ACTION_BROWSE;
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                currentAction = ACTION_BROWSE;
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        // When the quick tip is shown, the [WEB_URL] placeholder in the tip text is replaced with
        // FPTApplication.WEB_URL.
        if (AppUtils.showAcctInfoQuickTip()) {
            Settings.setUserAddedAuth(true);

            String authenticationTip = getResources().getString(R.string.authentication_tip);
            String webURL = FPTApplication.WEB_URL;
            authenticationTip = authenticationTip.replace("[WEB_URL]", webURL);
            Utilities.showQuickTip(mainActivity, authenticationTip);
        }
    }

    private void confirmDeleteAccess() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
 
		// set title
		alertDialogBuilder.setTitle(R.string.delete);
 
		// set dialog message
        alertDialogBuilder.setMessage(mainActivity.getString(R.string.authentication_delete_text) + acctID + "/" + accessCode);
        // Confirming deletes the selected row and then signs in again with the codes that are
        // left.
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteAccess();
                authenticate(getView());
                Settings.setUserHasAuthenticated(true);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Toast.makeText(mainActivity, R.string.authentication_canceled, Toast.LENGTH_SHORT).show();
            }
        });

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

    /**
     * Only the back key is handled and sends the user home; other keys are ignored.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //start home
            mainActivity.gotoHome();
        }
    }
}
