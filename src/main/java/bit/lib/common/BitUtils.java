package bit.lib.common;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import bit.lib.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions shared by the parsers, stores and screens: text to numbers with defaults, money and
 * quantity texts, ISO 8601 dates and times, and the time gone since an order was opened.
 */
@SuppressLint("SimpleDateFormat")
public class BitUtils {
    private static String currency = "";

    public static long Str2Long(String s) {
        return Str2Long(s, 0L);
    }

    public static Long Str2Long(String s, Long defValue) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static int Str2Integer(String s) {
        return Str2Integer(s, 0);
    }

    public static Integer Str2Integer(String s, Integer defValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static float Str2Float(String s, float defValue) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * "1" and "true" give true, "0" and "false" give false, anything else the default.
     */
    public static boolean Str2Boolean(String s, boolean defValue) {
        if (s == null) {
            return defValue;
        }
        String v = s.trim();
        if (v.equals("1") || v.equalsIgnoreCase("true")) {
            return true;
        }
        if (v.equals("0") || v.equalsIgnoreCase("false")) {
            return false;
        }
        return defValue;
    }

    /**
     * Whole numbers lose their fraction: 2.0 gives "2", 2.5 gives "2.5".
     */
    public static String Float2String(float value) {
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    public static void setCurrency(String value) {
        currency = (value == null) ? "" : value;
    }

    public static String MoneyFormat(float value) {
        String money = String.format(Locale.US, "%.2f", value);
        return currency.isEmpty() ? money : money + " " + currency;
    }

    public static float round(float value, int digits) {
        return new BigDecimal(Float.toString(value)).setScale(digits, RoundingMode.HALF_UP).floatValue();
    }

    public static String toPrint(Object value) {
        return String.valueOf(value);
    }

    /**
     * Seconds since the epoch.
     */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Date parse(String pattern, String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date ISO8601DateStr2Date(String text) {
        return parse("yyyy-MM-dd", text);
    }

    /**
     * A time of day on 1970-01-01, so that stored times compare as numbers.
     */
    public static Date ISO8601TimeStr2Date(String text) {
        return parse("HH:mm:ss", text);
    }

    public static Date ISO8601DateTimeStr2Date(String text) {
        return parse("yyyy-MM-dd HH:mm:ss", text);
    }

    public static String Date2ISO8601DateStr(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String Date2ISO8601TimeStr(Date date) {
        return new SimpleDateFormat("HH:mm:ss").format(date);
    }

    /**
     * Hours and minutes gone, with the days in front once a day has passed.
     */
    public static String TimeGoneFormat(long seconds, Resources res) {
        long minutes = Math.max(seconds, 0) / 60;
        long hours = minutes / 60;
        if (hours >= 24) {
            return res.getString(R.string.time_gone_format_days, hours / 24, hours % 24, minutes % 60);
        }
        return res.getString(R.string.time_gone_format, hours, minutes % 60);
    }
}
