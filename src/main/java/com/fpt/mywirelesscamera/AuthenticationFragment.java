/*
 * Lists the access codes stored in the local AccessCodes table through AuthenticationAdapter, adds
 * codes through a dialog and sends them to the server with WirelessAPI_Task's Authenticate
 * request. The fragment holds one Cursor at a time: it opens one in onCreateView, refreshListView
 * closes it before opening the next, and onDestroyView closes the last. processFinish is the
 * task's callback; it ignores the result, clears the need-to-authenticate setting and reloads the
 * rows. Adding a code inserts it, reloads the list and then sends all codes again.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.fpt.mywirelesscamera.dbmodels.AccessCodes;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;

/**
 * Camera access codes screen of the drawer activity: lists the stored codes coloured by their
 * status, adds a code and authenticates them all with the server (request 1).
 */
public class AuthenticationFragment extends Fragment implements View.OnClickListener, IAsyncResponse {
    /**
     * Set in onAttach; the cast throws ClassCastException unless the host is a MainActivity.
     */
    private MainActivity mainActivity;
    private AccessCodes dbAccessCodes;
    private AuthenticationAdapter dataAdapter;
    private Cursor cursor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        mainActivity.onFragmentAttached(NavigationDrawerData.idCameraMgt);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.authentication_fragment, container, false);
        // The drawer activity has its own toolbar.
        view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        view.findViewById(R.id.btnAuthenticate).setOnClickListener(this);

        dbAccessCodes = new AccessCodes(mainActivity);
        cursor = dbAccessCodes.getAll();
        dataAdapter = new AuthenticationAdapter(mainActivity, cursor, 0);
        ((ListView) view.findViewById(R.id.lvMain)).setAdapter(dataAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the cursor the adapter still points at; it pairs with the open in onCreateView or
        // the latest refresh.
        cursor.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.authentication_menu, menu);
        // Rows cannot be selected here, so only adding is offered.
        menu.findItem(R.id.edit_auth).setVisible(false);
        menu.findItem(R.id.delete_auth).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_auth) {
            showAddDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        authenticate();
    }

    private void authenticate() {
        WirelessAPI_Task task = new WirelessAPI_Task(mainActivity);
        task.callback = this;
        // The request runs asynchronously, so the flag below is set as soon as the request starts,
        // before any reply.
        task.execute(WirelessAPI_Task.Authenticate);
        Settings.setUserHasAuthenticated(true);
    }

    @Override
    public void processFinish(int request, int result, String data) {
        // The reply has marked each code valid or invalid; show the new colours.
        Settings.setNeedToAuthenticate(false);
        refreshListView();
    }

    private void refreshListView() {
        // swapCursor, unlike changeCursor, does not close the old cursor, so it is closed here
        // first.
        cursor.close();
        cursor = dbAccessCodes.getAll();
        dataAdapter.swapCursor(cursor);
    }

    private void showAddDialog() {
        // A null parent is passed because the dialog supplies the container.
        View entryView = LayoutInflater.from(mainActivity).inflate(R.layout.authentication_entry, null);
        final EditText edtAcctID = (EditText) entryView.findViewById(R.id.edtAcctID);
        final EditText edtAccessCode = (EditText) entryView.findViewById(R.id.edtAccessCode);

        new AlertDialog.Builder(mainActivity)
                .setView(entryView)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both fields are trimmed before the insert. A zero return skips the flag,
                        // the reload and the new request, and the dialog simply closes.
                        if (dbAccessCodes.insert(edtAcctID.getText().toString().trim(),
                                edtAccessCode.getText().toString().trim(), 0) != 0) {
                            Settings.setUserAddedAuth(true);
                            refreshListView();
                            authenticate();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
