/*
 * Lists FPTLog entries in a ListView through a LogAdapter, and shows a tapped row's full message
 * in a dialog. When onMenuItemSelected gets the delete ID, it asks for confirmation, clears all
 * logs and reloads the now empty list. One cursor, logCursor, backs both the adapter and the tap
 * lookup. loadLogs replaces it on each view creation and after a clear, and onDestroyView closes
 * it.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.fragment.TabFragment;
import com.fpt.mywirelesscamera.utils.Utilities;

public class SystemLogTabFragment extends Fragment implements TabFragment, AdapterView.OnItemClickListener {

  /**
   * Captured in onCreateView and used later to build the delete dialog and its toast.
   */
  private Activity activity;
  private Cursor logCursor;
  private ListView lvLog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    activity = getActivity();
    View view = inflater.inflate(R.layout.fragment_system_log_tab, container, false);
    lvLog = (ListView)view.findViewById(R.id.lvLog);
    loadLogs();
    return view;
  }

  private void loadLogs() {
    // The cursor is kept so onItemClick can read the tapped row. List positions match cursor
    // positions. The cursor it replaces is closed.
    if (logCursor != null) {
      logCursor.close();
    }
    logCursor = FPTLog.getAll();
    LogAdapter logAdapter = new LogAdapter(getActivity(), logCursor, 0);
    lvLog.setAdapter(logAdapter);
    lvLog.setOnItemClickListener(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // loadLogs runs on every onCreateView, so a cursor closed here is replaced when the view is
    // rebuilt.
    logCursor.close();
  }

  /**
   * "Yes" deletes every entry and reloads. "No" only dismisses the dialog and shows a toast,
   * leaving the logs untouched.
   */
  private void confirmDeleteLog() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
    alertDialogBuilder.setTitle(R.string.delete);
    alertDialogBuilder.setMessage(R.string.log_delete_all);
    alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        FPTLog.clearAll();
        loadLogs();
      }
    });

    alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        Toast.makeText(activity, R.string.log_delete_cancel, Toast.LENGTH_SHORT).show();
      }
    });

    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  public void onMenuItemSelected(int menuID) {
    if (menuID == R.id.delete) {
      confirmDeleteLog();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // A list position equals a cursor row. If the position is past the last row, the isAfterLast
    // check skips the dialog.
    logCursor.moveToPosition(position);
    if (!logCursor.isAfterLast()) {
      Utilities.showDialog(getActivity(), "Log Message", logCursor.getString(logCursor.getColumnIndex("message")));
    }
  }
}
