/*
 * Shows the entries held in Log.logSB as one text block, one entry per line, and keeps the view
 * scrolled to the newest line; with no entries it shows only a short toast.
 */
package com.bit.mobilewaiter.forms;

import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import bit.lib.common.Log;

import com.bit.mobilewaiter.R;

public class LogActivity extends DefaultActivity {

    private ScrollView scroller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "create logActivity");

        setContentView(R.layout.log);

        TextView LogView = (TextView) findViewById(R.id.tvLog);

        int size = Log.logSB.size();
        // Cleared first so the loop below appends each entry and a newline into an empty view.
        LogView.setText("");
        scroller = (ScrollView) findViewById(R.id.scrollView1);
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                LogView.append(Log.logSB.get(i));
                LogView.append("\n");
            }

            // The scroll waits for layout, when the text's full height is known; the listener is
            // never removed, so each later layout pass scrolls to the bottom again.
            scroller.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            // Posting queues the scroll to run after the current layout pass has
                            // finished.
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                    });
        } else {
            CustomToast(R.layout.bit_toast_light, context, res.getString(R.string.empty_list), Toast.LENGTH_SHORT, BigSize).show();
        }

    }

    public void dataChanged(int code) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in both onStart and onResume, so the model's change listener is set again
        // whenever the activity comes back to the front.
        model.setIDataChanged(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        model.setIDataChanged(this);
    }
}
