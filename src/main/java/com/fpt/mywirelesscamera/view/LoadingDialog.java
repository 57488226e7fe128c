/*
 * Builds a loading dialog in code. Builder collects the message and the two cancel flags, and
 * create() lays out a spinner and a text view side by side in a LinearLayout, then applies the
 * flags. The Builder keeps the text view of the dialog it created last, so setContent works only
 * after create() and changes only that dialog.
 */
package com.fpt.mywirelesscamera.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal dialog with a spinner and a message that can be changed while it shows.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String message;
        /**
         * Both flags default to true, so unless the setters are called, both back and a tap
         * outside close the dialog.
         */
        private boolean cancelable = true;
        private boolean cancelOutside = true;
        private TextView tvMessage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelOutside(boolean cancelOutside) {
            this.cancelOutside = cancelOutside;
            return this;
        }

        /** Replaces the text of the dialog that create() made. */
        public void setContent(String content) {
            if (tvMessage != null) {
                tvMessage.setText(content);
            }
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // 16 dp converted to pixels and cut to an int: density 1.5 gives 24, density 3 gives
            // 48.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);
            layout.addView(new ProgressBar(context));
            tvMessage = new TextView(context);
            tvMessage.setPadding(pad, 0, 0, 0);
            tvMessage.setText(message);
            layout.addView(tvMessage);
            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOutside);
            return dialog;
        }
    }
}
