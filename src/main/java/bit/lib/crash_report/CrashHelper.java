package bit.lib.crash_report;

import android.content.Context;

import bit.lib.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stores a crash report where the crash screen reads it: absolutePath + "/vm/.errorTrace.txt".
 */
public class CrashHelper {
    private static final String TAG = "CrashHelper";

    public void SaveAsFile(String report, Context context, String absolutePath) {
        File dir = new File(absolutePath, "vm");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, ".errorTrace.txt"))) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "report not saved: " + e.getMessage());
        }
    }
}
