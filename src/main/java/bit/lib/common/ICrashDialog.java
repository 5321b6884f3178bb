/*
 * Contract for showing a crash dialog within a given context.
 */
package bit.lib.common;

import android.content.Context;

public interface ICrashDialog {
    void showCrashDialog(Context context);
}
