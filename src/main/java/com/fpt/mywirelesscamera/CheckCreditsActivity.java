/*
 * Shows the account's credit balance and its credit history. onCreate sends a CREDIT_HISTORY
 * request at once. When result is 1, processFinish puts the credits number in the header and uses
 * Gson to turn the "hist" text into a list of CreditHistory. The inner adapter then draws that
 * list into the scrolling list, inflating a new row for each entry. Any other result leaves the
 * screen as it was.
 */
package com.fpt.mywirelesscamera;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fpt.mywirelesscamera.bean.CreditHistory;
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

public class CheckCreditsActivity extends AppCompatActivity implements IAsyncResponse{
    private ImageView back;
    private TextView credit;
    /**
     * Starts empty and is replaced as a whole when a reply is parsed. The adapter reads it through
     * the outer instance, so it always sees the current list.
     */
    private List<CreditHistory> list = new ArrayList<>();
    private ListViewForScroll listViewForScroll;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_credits);
        back = (ImageView)findViewById(R.id.back);
        credit = (TextView)findViewById(R.id.credit);
        listViewForScroll = (ListViewForScroll)findViewById(R.id.list);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckCreditsActivity.this.finish();
            }
        });
        WirelessAPI_Task task = new WirelessAPI_Task(this);
        task.callback = this;
        task.execute(WirelessAPI_Task.CREDIT_HISTORY);
    }

    @Override
    public void processFinish(int request, int result, String data) {
        // Only result 1 is handled; any other value shows no message and changes nothing.
        if (result == 1){
            try {
                JSONObject jsonObject = new JSONObject(data);
                // getString gives the hist value as text, which Gson parses separately below. If
                // hist is absent, this throws before the balance is touched, and the catch shows
                // the not-loaded toast.
                String history = jsonObject.getString("hist");
                // Appending empty text turns the integer into a string; setText(int) would instead
                // treat the number as a resource id.
                credit.setText(jsonObject.getInt("credits") + "");
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // CreditHistory objects rather than generic maps.
                this.list = new Gson().fromJson(history,new TypeToken<List<CreditHistory>>(){}.getType());
                // A fresh adapter is attached after each reply instead of notifying an existing
                // one.
                CreditAdapter adapter = new CreditAdapter();
                listViewForScroll.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showToast(getString(R.string.history_not_loaded));
            }
        }
    }

    class CreditAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the list is empty; otherwise it returns the entry at that
            // position.
            return list.size()>0?list.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow list order, not the entries.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = CheckCreditsActivity.this.getLayoutInflater();
            // A row is inflated on every call and convertView is ignored, so no rows are reused
            // while scrolling.
            View view = inflater.inflate(R.layout.item_credit,null);
            TextView camera = (TextView)view.findViewById(R.id.camera);
            TextView begin = (TextView)view.findViewById(R.id.begin);
            TextView end = (TextView)view.findViewById(R.id.end);
            CreditHistory creditHistory = list.get(position);
            // The camera description is shown when present; an empty or null description falls
            // back to the camera id.
            if (TextUtils.isEmpty(creditHistory.getCamera_desc())){
                camera.setText(creditHistory.getCamera_id());
            }else {
                camera.setText(creditHistory.getCamera_desc());
            }
            begin.setText(creditHistory.getBegin());
            end.setText(creditHistory.getEnd());
            return view;
        }
    }
}
