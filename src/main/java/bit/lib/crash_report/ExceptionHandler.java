/*
 * Collects app, device and storage details plus the stack traces of an uncaught exception into one
 * text report, saves it through CrashHelper and may show a crash dialog. uncaughtException drives
 * the flow: RecoltInformations fills the info fields, CreateInformationString reads them into
 * text, and the cause chain is appended after the main trace. The fields are the state shared by
 * those two calls, so the string must be built after collection or it prints null and 0. A dialog
 * appears only after setmCrashDialog has supplied one.
 */
package bit.lib.crash_report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import bit.lib.common.ICrashDialog;
import bit.lib.common.Log;
import bit.lib.manager.BitSettingsManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {


    private Context myContext;
    /**
     * Passed unchanged to CrashHelper.SaveAsFile as the place to write each report.
     */
    private String absolutePath = "";

    //======= Information collected ===========
    private String   VersionName;
    private int      VersionCode;
    private String   PackageName;
    private String   FilePath;
    private String   PhoneModel;
    private String   AndroidVersion;
    private String   Board;
    private String   Brand;
    private String   Device;
    private String   Display;
    private String   FingerPrint;
    private String   Host;
    private String   ID;
    private String   Model;
    private String   Product;
    private String   Tags;
    private long     Time;
    private String   Type;
    private String   User;

    private String ServerVer;
    private String Company;


    private static final String TAG = "ExceptionHandler";

    /**
     * Stays null unless setmCrashDialog is called; while null, the handler saves the report but
     * shows nothing.
     */
    private ICrashDialog mCrashDialog = null;

    public ExceptionHandler(Context context, String absolutePath) {
        this.myContext = context;
        this.absolutePath = absolutePath;

    }

    public long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both factors are widened to long before multiplying: 1,000,000 free blocks of 4096 bytes
        // give 4,096,000,000, which would overflow int.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    public long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The same product, but over every block of the data partition, so the result is the
        // partition's total size in bytes.
        return (long) stat.getBlockCount() * (long) stat.getBlockSize();
    }

    //====================== Get Info =========================
    void RecoltInformations(Context context){

        PackageManager pm = context.getPackageManager();
        BitSettingsManager sm = new BitSettingsManager();
        PackageInfo pi;
        try {

            // If the package lookup throws NameNotFoundException, every assignment below is
            // skipped and the fields keep their earlier values (null or 0 on a first crash), which
            // the report then prints.
            pi          = pm.getPackageInfo(context.getPackageName(),0);
            VersionName = pi.versionName;
            VersionCode = pi.versionCode;
            PackageName = pi.packageName;
            FilePath    = context.getFilesDir().getAbsolutePath();
            PhoneModel  = android.os.Build.MODEL;
            AndroidVersion = android.os.Build.VERSION.RELEASE;
            Board       = android.os.Build.BOARD;
            Brand       = android.os.Build.BRAND;
            Device      = android.os.Build.DEVICE;
            Display     = android.os.Build.DISPLAY;
            FingerPrint = android.os.Build.FINGERPRINT;
            Host        = android.os.Build.HOST;
            ID          = android.os.Build.ID;
            Model       = android.os.Build.MODEL;
            Product     = android.os.Build.PRODUCT;
            Tags        = android.os.Build.TAGS;
            Time        = android.os.Build.TIME;
            Type        = android.os.Build.TYPE;
            User        = android.os.Build.USER;

            // A setting missing from preferences comes back as the empty string, so the report
            // shows the label with nothing after it rather than null.
            Company      = sm.getStringSetting(myContext, BitSettingsManager.PARAMETER_COMPANY_NAME, "");
            ServerVer    =  sm.getStringSetting(myContext, BitSettingsManager.PARAMETER_SERVER_VER, "");



        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, e.getMessage());
        }

    }

    public String CreateInformationString(){

        String ReturnVal = "" ;
        // The fields are read as they stand, and string concatenation renders any field not yet
        // set by RecoltInformations as "null" or 0.
        ReturnVal =  "Version : " + VersionName+" ("+VersionCode+")" + "\n";
        ReturnVal += "Package : " + PackageName + "\n" ;
        ReturnVal +=  "FilePath : " + FilePath + "\n" ;
        ReturnVal +=  "Phone Model" + PhoneModel + "\n" ;
        ReturnVal +=  "Android Version : " + AndroidVersion + "\n" ;
        ReturnVal +=  "Board : " + Board + "\n" ;
        ReturnVal +=  "Brand : " + Brand + "\n" ;
        ReturnVal +=  "Device : " + Device + "\n" ;
        ReturnVal +=  "Display : " + Display + "\n" ;
        ReturnVal +=  "Finger Print : " + FingerPrint + "\n" ;
        ReturnVal +=  "Host : " + Host + "\n" ;
        ReturnVal +=  "ID : " + ID + "\n" ;
        ReturnVal +=  "Model : " + Model + "\n" ;
        ReturnVal +=  "Product : " + Product + "\n" ;
        ReturnVal +=  "Tags : " + Tags + "\n" ;
        ReturnVal +=  "Time : " + Time + "\n" ;
        ReturnVal +=  "Type : " + Type + "\n" ;
        ReturnVal +=  "User : " + User + "\n" ;
        // Both memory sizes are measured in bytes at call time and are not kept in fields.
        ReturnVal +=  "Total Internal memory : " + getTotalInternalMemorySize() + "\n" ;
        ReturnVal +=  "Available Internal memory : " + getAvailableInternalMemorySize() + "\n" ;
        ReturnVal += "\n";
        ReturnVal +=  "Company : " + Company + "\n" ;
        ReturnVal +=  "Server version : " + ServerVer + "\n" ;

        return  ReturnVal;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        Log.i(TAG, "report exception");

        // This must run before CreateInformationString below, which only reads the fields this
        // call fills.
        RecoltInformations(myContext);

        StringBuilder Report = new StringBuilder();

        Date CurDate = new Date();

        Report.append("Error Report collected on : ");
        Report.append(CurDate.toString());
        Report.append("\n");
        Report.append("\n");
        Report.append("Informations :");
        Report.append("\n");
        Report.append("==============");
        Report.append("\n");
        Report.append("\n");
        Report.append(CreateInformationString());
        Report.append("\n\n");
        Report.append("Stack : \n");
        Report.append("======= \n");
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // The trace is printed through the PrintWriter into the StringWriter so it can be appended
        // as text; the same writer pair is reused for the causes.
        exception.printStackTrace(printWriter);
        String stacktrace = result.toString();


        Report.append(stacktrace);


        Throwable cause = exception.getCause();

        // The cause heading is written once, and only when at least one cause exists.
        if(cause != null){
            Report.append("\n");
            Report.append("Cause : \n");
            Report.append("======= \n");
        }

        while(cause != null) {
            // Each cause's trace is appended alone, so the buffer is emptied first.
            result.getBuffer().setLength(0);
            cause.printStackTrace(printWriter);
            Report.append(result.toString());
            cause = cause.getCause();
        }
        // The writer is closed only after the loop, so it stays usable for every cause.
        printWriter.close();

        Report.append("****  End of current Report ***");
        String res = Report.toString();

        CrashHelper crashHelper = new CrashHelper();
        // Saving comes before the dialog, so the report is written even when no dialog is set.
        crashHelper.SaveAsFile(res, myContext, absolutePath);
        Log.i(TAG, "start dialog activity");
        if (mCrashDialog != null) {
            mCrashDialog.showCrashDialog(myContext);
        }
    }

    public void setmCrashDialog(ICrashDialog mCrashDialog) {
        this.mCrashDialog = mCrashDialog;
    }
}
