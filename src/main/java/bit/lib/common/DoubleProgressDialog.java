package bit.lib.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import bit.lib.R;

/**
 * A progress dialog with two bars: the steps of a load, and the items of the current step.
 */
public class DoubleProgressDialog extends AlertDialog {
    private ProgressBar mProgress;
    private ProgressBar mSecondaryProgress;
    private TextView mProgressNumber;
    private TextView mProgressPercent;
    private TextView mSecondaryProgressNumber;
    private TextView mSecondaryProgressPercent;

    public DoubleProgressDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_double_progress, null);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mProgressNumber = (TextView) view.findViewById(R.id.progress_number);
        mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);
        mSecondaryProgress = (ProgressBar) view.findViewById(R.id.secondaryProgress);
        mSecondaryProgressNumber = (TextView) view.findViewById(R.id.secondary_progress_number);
        mSecondaryProgressPercent = (TextView) view.findViewById(R.id.secondary_progress_percent);
        setView(view);
    }

    public void setMax(int max) {
        mProgress.setMax(max);
        showNumbers(mProgress, mProgressNumber, mProgressPercent);
    }

    public void setProgress(int value) {
        mProgress.setProgress(value);
        showNumbers(mProgress, mProgressNumber, mProgressPercent);
    }

    public void setSecondaryMax(int max) {
        mSecondaryProgress.setMax(max);
        showNumbers(mSecondaryProgress, mSecondaryProgressNumber, mSecondaryProgressPercent);
    }

    public void setSecondaryProgress(int value) {
        mSecondaryProgress.setProgress(value);
        showNumbers(mSecondaryProgress, mSecondaryProgressNumber, mSecondaryProgressPercent);
    }

    public void setIndeterminate(boolean indeterminate) {
        mProgress.setIndeterminate(indeterminate);
        mSecondaryProgress.setIndeterminate(indeterminate);
    }

    private static void showNumbers(ProgressBar bar, TextView number, TextView percent) {
        number.setText(bar.getProgress() + "/" + bar.getMax());
        percent.setText(bar.getMax() > 0 ? (100 * bar.getProgress() / bar.getMax()) + "%" : "");
    }
}
