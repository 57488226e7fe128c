/*
 * Lists cameras stored with active = 2 and lets the user tick each one to set it to active = 1
 * (receiving photos), or untick it to set it back to 2. Each change is written to the database at
 * once through Cameras.saveActive. onCreate wires the back button to finish and calls loadCameras,
 * which copies the cursor rows into a list of CameraBean objects. The adapter reads only that
 * list, so the cursor is kept only so that onDestroy can close it.
 */
package com.fpt.mywirelesscamera;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fpt.mywirelesscamera.bean.CameraBean;
import com.fpt.mywirelesscamera.dbmodels.Cameras;

import java.util.ArrayList;
import java.util.List;

public class InactiveActivity extends AppCompatActivity {

    private ImageView back;
    private ListView listView;
    private Cursor cameras;
    private ListAdapter adapter;
    /**
     * Owned by the activity and read by the adapter. Beans are updated on each click so that a row
     * rebuilt later shows the same tick.
     */
    private List<CameraBean> camerasList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inactive);

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.list);
        loadCameras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameras != null) {
            cameras.close();
        }
    }

    private void loadCameras() {
        // active = 2 marks the inactive cameras; HomeFragment shows the active = 1 rows.
        String where = "(active = 2)";

        // A cursor is a collection of rows returned from the query methods of the Camera class.
        // Close the existing cursor to prevent memory leaks.
        if (cameras != null) {
            cameras.close();
        }

        cameras = new Cameras(this).getCameras(where, null,
                new String[]{
                        "_id",
                        "description",
                        "model",
                        "battery",
                        "signal",
                        "voltage",
                        "status_date"
                },
                "dragsort,description");

        // moveToFirst returns false on an empty result, so the loop is skipped and the list shows
        // no rows.
        if (cameras.moveToFirst()){
            do {
                CameraBean bean = new CameraBean();
                // The column indexes resolve because these columns are named in the query's
                // projection above.
                bean.setId(cameras.getInt(cameras.getColumnIndex("_id")));
                // The row's tick box and label are bound from the bean's active value.
                bean.setActive(2);
                bean.setDescription(cameras.getString(cameras.getColumnIndex("description")));
                bean.setModel(cameras.getString(cameras.getColumnIndex("model")));
                camerasList.add(bean);
            }while (cameras.moveToNext());
        }

        adapter = new ListAdapter();
        listView.setAdapter(adapter);
    }

    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return camerasList.size();
        }

        @Override
        public Object getItem(int position) {
            return camerasList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused.
            View view = getLayoutInflater().inflate(R.layout.item_inactive, null);
            TextView des = (TextView) view.findViewById(R.id.tvCameraDesc);
            TextView module = (TextView) view.findViewById(R.id.tvCameraInfo);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            final CameraBean bean = camerasList.get(position);
            des.setText(bean.getDescription());
            module.setText(bean.getModel());
            // A value of 1 means ticked. Every bean starts at 2, so all rows first show unticked
            // with "Receive Photos".
            checkBox.setChecked(bean.getActive() == 1);
            checkBox.setText(bean.getActive() == 1 ? "Receiving Photos" : "Receive Photos");

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The CheckBox has already toggled itself when onClick runs, so isChecked
                    // gives the new state the user chose.
                    if (checkBox.isChecked()) {
                        checkBox.setText("Receiving Photos");
                        Cameras.saveActive(bean.getId(), 1);
                        // The bean is kept in step with the database value, so re-binding the row
                        // shows the current state.
                        bean.setActive(1);
                    } else {
                        checkBox.setText("Receive Photos");
                        Cameras.saveActive(bean.getId(), 2);
                        bean.setActive(2);
                    }
                }
            });

            return view;
        }
    }
}
