/*
 * Fetches the user's purchase history from the server and lists each entry's date, description and
 * credits. The back image closes the screen. onCreate starts a WirelessAPI_Task with this activity
 * as its callback. processFinish then parses the "hist" array from the response with Gson and
 * attaches a new adapter.
 */
package com.fpt.mywirelesscamera;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fpt.mywirelesscamera.bean.PurchaseHistory;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.utils.ToastUtils;
import com.fpt.mywirelesscamera.view.ListViewForScroll;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryActivity extends AppCompatActivity implements IAsyncResponse {
    private ImageView back;
    private ListViewForScroll listViewForScroll;
    /**
     * Starts empty and is replaced by the parsed list. The adapter reads this field each time it
     * is called, not a copy.
     */
    private List<PurchaseHistory> list = new ArrayList<>();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);

        back = (ImageView) findViewById(R.id.back);
        listViewForScroll = (ListViewForScroll) findViewById(R.id.list);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WirelessAPI_Task task = new WirelessAPI_Task(this);
        task.callback = this;
        task.execute(WirelessAPI_Task.PURCHASE_HISTORY);
    }

    @Override
    public void processFinish(int request, int result, String data) {
        // Only a result of 1 is parsed. Any other result leaves the screen with no list and no
        // message.
        if (result == 1) {
            try {
                JSONObject object = new JSONObject(data);
                String history = object.getString("hist");
                Gson gson = new Gson();
                // The TypeToken keeps the List<PurchaseHistory> element type, which Gson needs to
                // build typed objects and not generic maps.
                list = gson.fromJson(history, new TypeToken<List<PurchaseHistory>>() {
                }.getType());
                PurchaseAdapter adapter = new PurchaseAdapter();
                listViewForScroll.setAdapter(adapter);

            } catch (JSONException e) {
                e.printStackTrace();
                // Bad JSON, or a response without the "hist" key, ends up here, and the user sees
                // a not-loaded toast.
                ToastUtils.showToast(getString(R.string.history_not_loaded));
            }
        }
    }

    class PurchaseAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.size() > 0 ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            View item = getLayoutInflater().inflate(R.layout.item_purchase, null);
            TextView date = (TextView) item.findViewById(R.id.date);
            TextView desc = (TextView) item.findViewById(R.id.description);
            TextView credit = (TextView) item.findViewById(R.id.credits);
            PurchaseHistory purchase = list.get(position);
            date.setText(purchase.getTrans_date());
            desc.setText(purchase.getDescription());
            // Turns the credits value into a string, so the call is setText with text and not the
            // overload that takes a resource ID.
            credit.setText("" + purchase.getCredits());
            return item;
        }
    }
}
