/*
 * Static helpers that turn the app's raw values into display text and back: second-based
 * timestamps and durations, seven-character weekday bit strings, byte counts and speeds, device
 * names and type codes, and locale-derived tags and country codes. Most methods read localized
 * labels through the passed Context's resources. A few read the shared
 * MeshApplication.currentMeshIdText or the default Locale instead. Device and whitelist naming
 * follow one precedence order, and compareWhiteEntities sorts whitelist entries by the names it
 * produces. applyInputFilters installs filters on an EditText that reject whole insertions by
 * character set and byte length.
 */
package com.belvevex.network.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.app.DeviceEntity;
import com.belvevex.network.entity.app.WhiteEntity;
import com.taotronics.router.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class FormatUtils {

    /**
     * Matches the whole input only when every character is an ASCII letter, digit, dot,
     * underscore, percent, at sign, plus or hyphen. The star quantifier lets an empty string
     * match, so deletions pass the email filter.
     */
    private static Pattern emailPattern = Pattern.compile("[A-Z0-9a-z._%@+\\-]*");

    /**
     * Formats a Unix time given in seconds with SimpleDateFormat in the device's default time
     * zone. It uses "yyyy-MM-dd HH:mm" when isYearFormat is true and "MM/dd HH:mm" otherwise.
     */
    public static String formatTimestamp(long timestamp, boolean isYearFormat) {
        SimpleDateFormat format;
        // The argument is in seconds and Date takes milliseconds; the product is computed in long,
        // so realistic timestamps do not overflow.
        Date date = new Date(timestamp * 1000);
        if (isYearFormat)
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        else
            format = new SimpleDateFormat("MM/dd HH:mm");
        return format.format(date);
    }


    /**
     * Produces the same output as formatTimestamp for the same arguments: seconds in, text in the
     * default time zone out.
     */
    public static String formatTimestampAlt(long timestamp, boolean isYearFormat) {
        SimpleDateFormat format;
        Date date = new Date(timestamp * 1000);
        if (isYearFormat)
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        else
            format = new SimpleDateFormat("MM/dd HH:mm");
        return format.format(date);
    }

    /**
     * Whether the timestamp (in seconds) lies within the last three days.
     */
    public static boolean isWithinThreeDays(long timestamp) {
        // Holds the milliseconds elapsed since the given second-based time. A negative value means
        // the time lies in the future and yields false.
        long checkedSeconds = System.currentTimeMillis() - timestamp * 1000;
        if (checkedSeconds >= 0) {
            // Three days in milliseconds is 259,200,000, which still fits in an int. A time
            // exactly three days old still counts as within.
            long criticalSeconds = 3 * 24 * 3600 * 1000;
            if (checkedSeconds <= criticalSeconds) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breaks a second count into days, hours and minutes, each followed by its localized unit
     * label. Units that are zero are skipped and leftover seconds are dropped; only counts below
     * 60 are shown in seconds. Example: 90061 gives 1 day, the 3661 left give 1 hour, and the 61
     * left give 1 minute, rendered as "1"+day+"1"+hour+"1"+minute.
     */
    public static String formatDuration(long seconds, Context context) {
        StringBuilder durStr = new StringBuilder();
        if (seconds >= 60) {
            if (seconds >= 24 * 60 * 60) {
                durStr.append(seconds / (24 * 60 * 60));
                durStr.append(context.getResources().getString(R.string.fra_node_list_day));
                seconds %= 24 * 60 * 60;
            }
            if (seconds >= 60 * 60) {
                durStr.append(seconds / (60 * 60));
                durStr.append(context.getResources().getString(R.string.fra_node_list_hour));
                seconds %= 60 * 60;
            }
            if (seconds >= 60) {
                durStr.append(seconds / 60);
                durStr.append(context.getResources().getString(R.string.fra_node_list_minute));
            }
        } else {
            // Reached for counts under a minute, including zero and negative values, which are
            // printed as they are with the seconds label.
            durStr.append(seconds);
            durStr.append(context.getResources().getString(R.string.fra_node_list_seconds));
        }
        return durStr.toString();
    }

    public static String formatDurationShort(long seconds, Context context) {
        // -1 marks a unit that was not reached, so the checks below use greater-than-zero to tell
        // which units exist.
        int day = -1, hour = -1;
        int min = -1;
        if (seconds >= 24 * 60 * 60) {
            day = (int) (seconds / (24 * 60 * 60));
            seconds %= 24 * 60 * 60;
        }
        if (seconds >= 60 * 60) {
            hour = (int) (seconds / (60 * 60));
            seconds %= 60 * 60;
        }
        if (seconds >= 60) {
            min = (int) (seconds / 60);
        }
        // Shows at most the two largest adjacent units: days with hours, or hours with minutes.
        // Days with zero hours return days alone even when minutes remain, so 86460 seconds gives
        // just one day. Example: 3700 seconds gives hour 1 with 100 seconds left, then minute 1,
        // for the result "1"+hour+"1"+minute.
        if (day > 0) {
            if (hour > 0) {
                return day + context.getResources().getString(R.string.fra_node_list_day)
                        + hour + context.getResources().getString(R.string.fra_node_list_hour);
            }
            return day + context.getResources().getString(R.string.fra_node_list_day);
        }
        if (hour > 0) {
            if (min > 0) {
                return hour + context.getResources().getString(R.string.fra_node_list_hour)
                        + min + context.getResources().getString(R.string.fra_node_list_minute);
            }
            return hour + context.getResources().getString(R.string.fra_node_list_hour);
        }
        if (min > 0) {
            return min + context.getResources().getString(R.string.fra_node_list_minute);
        }
        // Anything under one minute, including zero and negative input, collapses to "0" with the
        // minute label.
        return "0" + context.getResources().getString(R.string.fra_node_list_minute);
    }

    /**
     * Convert a 7-character bit string to a List<String> of day indices like [0, 1, 6].
     */
    public static List<String> getWeekdaysFromBits(String days) {
        // Each character i that is '1' adds the string form of i, so "1000011" yields
        // ["0","5","6"]. Any other character leaves that day out, and characters past the seventh
        // are ignored.
        List<String> weekdays = new ArrayList<>();
        if (TextUtils.isEmpty(days))
            return weekdays;

        // Strings shorter than seven characters give an empty list rather than a partial one.
        if (days.length() < 7)
            return weekdays;

        if ('1' == days.charAt(0)) weekdays.add("0");
        if ('1' == days.charAt(1)) weekdays.add("1");
        if ('1' == days.charAt(2)) weekdays.add("2");
        if ('1' == days.charAt(3)) weekdays.add("3");
        if ('1' == days.charAt(4)) weekdays.add("4");
        if ('1' == days.charAt(5)) weekdays.add("5");
        if ('1' == days.charAt(6)) weekdays.add("6");

        return weekdays;
    }

    /**
     * Inverse of getWeekdaysFromBits: position i of the seven-character result is '1' when the
     * list contains the string i. Entries other than "0" to "6" are ignored, and duplicates have
     * no extra effect; for example ["0","6"] gives "1000001".
     */
    public static String weekdaysToBits(List<String> weekdays) {
        // A null or empty list returns "" rather than "0000000". getWeekdaysFromBits also reads ""
        // back as an empty list.
        if (weekdays == null || weekdays.size() == 0)
            return "";

        StringBuilder dayBits = new StringBuilder();
        for (int i = 0; i < 7; ++i) {
            dayBits.append(weekdays.contains(i + "") ? "1" : "0");
        }
        return dayBits.toString();
    }

    /**
     * 描述周几，用于界面显示
     */
    public static String describeWeekdays(Context context, String daysBit) {
        // Returns an empty string for a null context, an empty input, or an input shorter than
        // seven characters.
        if (context == null) return "";

        if (TextUtils.isEmpty(daysBit)) return "";

        if (daysBit.length() < 7) return "";

        StringBuilder daysInfo = new StringBuilder();
        // Position 0 uses the seven1 label and positions 1 to 6 use one1 to six1, in bit-string
        // order, each followed by a comma.
        if ('1' == daysBit.charAt(0)) {
            daysInfo.append(context.getResources().getString(R.string.seven1));
            daysInfo.append(",");
        }
        if ('1' == daysBit.charAt(1)) {
            daysInfo.append(context.getResources().getString(R.string.one1));
            daysInfo.append(",");
        }
        if ('1' == daysBit.charAt(2)) {
            daysInfo.append(context.getResources().getString(R.string.two1));
            daysInfo.append(",");
        }
        if ('1' == daysBit.charAt(3)) {
            daysInfo.append(context.getResources().getString(R.string.three1));
            daysInfo.append(",");
        }
        if ('1' == daysBit.charAt(4)) {
            daysInfo.append(context.getResources().getString(R.string.four1));
            daysInfo.append(",");
        }
        if ('1' == daysBit.charAt(5)) {
            daysInfo.append(context.getResources().getString(R.string.five1));
            daysInfo.append(",");
        }
        if ('1' == daysBit.charAt(6)) {
            daysInfo.append(context.getResources().getString(R.string.six1));
            daysInfo.append(",");
        }

        // Drops the trailing comma added after the last label. With no bits set the builder is
        // empty and nothing is removed.
        if (daysInfo.length() > 1) {
            daysInfo.deleteCharAt(daysInfo.length() - 1);
        }

        return daysInfo.toString();
    }

    /**
     * if x < 10, return 0x;
     * if x >=10 return x.toString();
     */
    public static String padTwoDigits(int x) {
        // Any value below 10 is prefixed with "0", so 7 becomes "07". Values of 10 or more are
        // returned in full, so 123 stays "123".
        String xStr;
        if (x < 10) {
            xStr = "0" + x;
        } else {
            xStr = x + "";
        }
        return xStr;
    }

    /**
     * Gives the same result as padTwoDigits for every input.
     */
    public static String padTwoDigitsAlt(int x) {
        String xStr;
        if (x < 10) {
            xStr = "0" + x;
        } else {
            xStr = x + "";
        }
        return xStr;
    }

    /**
     * Accepts ASCII digits only; compareWhiteEntities uses it to classify the first character.
     */
    private static boolean isDigitChar(char ch) {
        if (ch >= '0' && ch <= '9') return true;
        return false;
    }

    /**
     * Accepts uppercase ASCII letters only, which is enough because compareWhiteEntities
     * upper-cases both names before classifying them.
     */
    private static boolean isLetter(char ch) {
        if (ch >= 'A' && ch <= 'Z') return true;
        return false;
    }

    public static String formatDateNoYear(Context context, Date date) {
        // The date pattern comes from a localized string resource, so the order of fields and the
        // separators follow the app's translations.
        return DateFormat.format(context.getResources().getString(R.string.format_date_no_year), date).toString();
    }

    /**
     * Speeds below 1,048,576 (1024 × 1024) are labelled KB/S and larger ones MB/S. This is the
     * same threshold that formatSpeedWithUnit and formatSpeedValue use.
     */
    public static String getSpeedUnit(long speed) {
        if (speed < 1024 * 1024) {
            return "KB/S";
        } else {
            return "MB/S";
        }
    }

    /**
     * Below the threshold it divides by 1024 and prints one decimal; above it, it divides by
     * 1048576 and prints two. For example 512000 gives "500.0KB/S" and 1572864 gives "1.50MB/S". A
     * value just under the threshold, 1048575, reads "1024.0KB/S".
     */
    public static String formatSpeedWithUnit(long speed) {
        if (speed < 1024 * 1024) {
            DecimalFormat formater = new DecimalFormat("#0.0");
            DecimalFormatSymbols symbol = new DecimalFormatSymbols();
            // Forces '.' as the decimal separator, so locales that use a comma still produce the
            // same text.
            symbol.setDecimalSeparator('.');
            formater.setDecimalFormatSymbols(symbol);
            return formater.format(1.0 * speed / 1024) + "KB/S";
        } else {
            DecimalFormat formater = new DecimalFormat("#0.00");
            DecimalFormatSymbols symbol = new DecimalFormatSymbols();
            symbol.setDecimalSeparator('.');
            formater.setDecimalFormatSymbols(symbol);
            return formater.format(1.0 * speed / (1024 * 1024)) + "MB/S";
        }
    }

    /**
     * Returns the same numbers as formatSpeedWithUnit without the unit suffix; pair it with
     * getSpeedUnit, which uses the same threshold.
     */
    public static String formatSpeedValue(long speed) {
        if (speed < 1024 * 1024) {
            DecimalFormat formater = new DecimalFormat("#0.0");
            DecimalFormatSymbols symbol = new DecimalFormatSymbols();
            symbol.setDecimalSeparator('.');
            formater.setDecimalFormatSymbols(symbol);
            return "" + formater.format(1.0 * speed / 1024);
        } else {
            DecimalFormat formater = new DecimalFormat("#0.00");
            DecimalFormatSymbols symbol = new DecimalFormatSymbols();
            symbol.setDecimalSeparator('.');
            formater.setDecimalFormatSymbols(symbol);
            return "" + formater.format(1.0 * speed / (1024 * 1024));
        }
    }

    /**
     * Picks KB, MB, GB or TB by comparing against successive powers of 1024 and prints one
     * decimal. For example 1536 gives "1.5KB" and 3221225472 gives "3.0GB". The GB-to-TB bound is
     * written as a float product and the TB divisor as a long, because 1024 to the fourth power
     * exceeds the int range.
     */
    public static String formatByteSize(long size) {
        DecimalFormat formater = new DecimalFormat("#0.0");
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        symbol.setDecimalSeparator('.');
        formater.setDecimalFormatSymbols(symbol);
        if (size < 1024 * 1024) {
            return formater.format(size * 1.0 / 1024) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return formater.format(size * 1.0 / (1024 * 1024)) + "MB";
        } else if (size < 1024f * 1024 * 1024 * 1024) {
            return formater.format(size * 1.0 / (1024 * 1024 * 1024)) + "GB";
        } else {
            return formater.format(size * 1.0 / (1024L * 1024 * 1024 * 1024)) + "TB";
        }
    }

    public static String formatFileSize(float size) {
        // Truncates any size that is not a multiple of 1024 down to whole kilobytes, so 1500
        // becomes 1024. Anything under 1024 becomes 0, and the next check then returns "".
        if (size % 1024 != 0) {
            size = (long) (size) / 1024;
            size = size * 1024;
        }

        if (size <= 0)
            return "";

        //< 1024K
        if (size < 1024 * 1024) {
            // Each branch passes the size in its own unit plus the next smaller unit, which
            // formatSizeWithUnit uses for small fractional values. For example, 1024 bytes arrives
            // as 1 with "KB" and prints "1KB".
            return formatSizeWithUnit(size / 1024, "KB", "B");
        }
        // >= 1MB and < 1024M
        else if (size < 1024 * 1024 * 1024) {
            return formatSizeWithUnit(size / 1024 / 1024, "MB", "KB");
        }
        // >= 1GB and < 1024GB
        else if (size < 1024f * 1024 * 1024 * 1024) {
            return formatSizeWithUnit(size / 1024 / 1024 / 1024, "GB", "MB");
        }
        // >= 1TB
        else {
            return formatSizeWithUnit(size / 1024 / 1024 / 1024 / 1024, "TB", "GB");
        }
    }

    /**
     * Renders a size already scaled to rightUnit. Whole values up to 10 print as they are. Up to
     * 1000, the float divide-then-multiply leaves the value about unchanged before the int cast,
     * except for whole KB, where casting before dividing rounds down to hundreds (357 becomes
     * 300). Above 1000, whole values round down to thousands (1023 becomes 1000).
     */
    private static String formatSizeWithUnit(float assumeSize, String rightUnit, String leftUnit) {
        if (assumeSize % 1 == 0) {
            if (assumeSize <= 10) {
                return (int) assumeSize + rightUnit;
            } else if (assumeSize <= 100) {
                return (int) (assumeSize / 10 * 10) + rightUnit;
            } else if (assumeSize <= 1000) {
                if ("KB".equals(rightUnit)) {
                    return (int) assumeSize / 100 * 100 + rightUnit;
                } else {
                    return (int) (assumeSize / 100 * 100) + rightUnit;
                }
            } else {
                return (int) assumeSize / 1000 * 1000 + rightUnit;
            }
        } else {
            // Fractional values up to 10 are shown in the smaller unit using a factor of 1000, not
            // 1024: 1.5 MB becomes "1500KB". When the product is not a multiple of 100 it is
            // bumped by one, so 1010 prints as 1011.
            if (assumeSize <= 10) {
                int size = (int) (assumeSize * 1000);
                if (size % 100 != 0) {
                    size++;
                }
                return size + leftUnit;
            } else if (assumeSize <= 100) {
                return (int) (assumeSize / 10 * 10) + rightUnit;
            } else if (assumeSize <= 1000) {
                // For fractional MB and GB the int cast comes before the division, which rounds
                // down to hundreds: 456.5 becomes 400. For other units only the fraction is cut
                // off.
                if ("MB".equals(rightUnit) || "GB".equals(rightUnit)) {
                    return (int) assumeSize / 100 * 100 + rightUnit;
                }
                return (int) (assumeSize / 100 * 100) + rightUnit;
            } else {
                return (int) (assumeSize / 1000 * 1000) + rightUnit;
            }
        }
    }

    /**
     * Appends a letter to the localized base name: index 1 gives "A" and index 25 gives "Y".
     * Indices below 1, and indices from 26 up, return the base name without a letter.
     */
    public static String getDiskName(Context context, int index) {
        String storeTxt = context.getResources().getString(R.string.new_disk);

        if (index < 1 || index >= 26) {
            return storeTxt;
        }
        String char_all = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        return storeTxt + char_all.substring(index - 1, index);
    }

    public static boolean isJaOrDe() {
        // Compares only the default locale's language code, so the region does not matter:
        // Japanese or German in any country returns true.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        return "ja".equalsIgnoreCase(language) || "de".equalsIgnoreCase(language);
    }

    /**
     * Get zone file name
     */
    public static String getZoneFileName() {
        // Languages other than Japanese and German, English included, fall back to the English
        // zone file.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String zoneFileName = "zone-en.properties";
        if ("en".equalsIgnoreCase(language)) {
            zoneFileName = "zone-en.properties";
        } else if ("ja".equalsIgnoreCase(language)) {
            zoneFileName = "zone-ja.properties";
        } else if ("de".equalsIgnoreCase(language)) {
            zoneFileName = "zone-de.properties";
        }
        return zoneFileName;
    }

    /**
     * 获取国家语言
     */
    public static String getSystemLanguageTag() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        String country = Locale.getDefault().getCountry();

        // Builds language-country, for example "en-US". An empty country leaves a trailing hyphen,
        // as in "en-".
        String tag = language + "-" + country;
        // For Chinese it inserts a script subtag: "Hant" when the default locale's display name
        // contains any of the four listed markers, otherwise "Hans", as in "zh-Hans-CN". The
        // display name is itself localized, so the result depends on its wording.
        if ("zh".equalsIgnoreCase(language)) {
            String displayName = Locale.getDefault().getDisplayName();
            LogUtils.error( "displayName:" + displayName);
            if (!TextUtils.isEmpty(displayName)) {
                if (displayName.contains("繁體") || displayName.contains("台灣") || displayName.contains("台湾")
                        || displayName.contains("香港")) {
                    tag = language + "-Hant-" + country;
                } else {
                    tag = language + "-Hans-" + country;
                }
            } else {
                tag = language + "-Hans-" + country;
            }
        }
        LogUtils.error( "getSystemLanguage:" + tag);
        return tag;
    }

    /**
     * month takes the zero-based Calendar constants, so Calendar.FEBRUARY, whose value is 1, means
     * February. Leap years follow the Gregorian rule: 2024 and 2000 give February 29 days, and
     * 1900 gives it 28.
     */
    public static int getDaysInMonth(int year, int month) {
        // 闰年 366天， 普通年 365 天
        boolean isLeapYear = false;
        Integer days = 28;
        if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
            isLeapYear = true;
        }
        switch (month) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                days = 31;
                break;
            case Calendar.FEBRUARY:
                if (isLeapYear) {
                    days = 29;
                } else {
                    days = 28;
                }
                break;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                days = 30;
                break;
            // A month value outside the twelve constants, such as Calendar.UNDECIMBER, gets
            // February's length for that year.
            default:
                days = isLeapYear ? 29 : 28;
                break;
        }
        return days;
    }

    public static boolean isSupportedModel() {
        // Reads the shared static MeshApplication.currentMeshIdText, so the answer changes
        // whenever that field is reassigned. A null value gives false because each literal is the
        // receiver of equals.
        return "11".equals(MeshApplication.currentMeshIdText)
                || "12".equals(MeshApplication.currentMeshIdText)
                || "100".equals(MeshApplication.currentMeshIdText);
    }

    public static boolean isModel11() {
        return "11".equals(MeshApplication.currentMeshIdText);
    }

    public static boolean isModel100() {
        return "100".equals(MeshApplication.currentMeshIdText);
    }

    /**
     * Returns the first non-empty name in this order: nickname, URL-decoded encoded host name,
     * plain host name. If none of these is set, it returns the MAC address without checking
     * whether that is empty.
     */
    public static String getDeviceDisplayName(DeviceEntity entity) {
        if (entity == null) {
            return "";
        }
        if (TextUtils.isEmpty(entity.getNickName())) {
            if (TextUtils.isEmpty(entity.getEncodeHostName())) {
                if (TextUtils.isEmpty(entity.getHostName())) {
                    return entity.getMac();
                } else {
                    return entity.getHostName();
                }
            } else {
                try {
                    // URLDecoder turns "%XX" sequences into UTF-8 characters and '+' into a space,
                    // so "My%20PC" becomes "My PC". If the checked exception is raised, the name
                    // becomes an empty string.
                    return URLDecoder.decode(entity.getEncodeHostName(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        } else {
            return entity.getNickName();
        }
    }

    /**
     * Skips the nickname: returns the decoded encoded host name when present, otherwise the raw
     * host name as stored.
     */
    public static String getDecodedHostName(DeviceEntity entity) {
        if (entity == null) {
            return "";
        }
        if (TextUtils.isEmpty(entity.getEncodeHostName())) {
            return entity.getHostName();
        } else {
            try {
                return URLDecoder.decode(entity.getEncodeHostName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Uses the same precedence as getDeviceDisplayName for whitelist entries but has no null
     * check, so the caller must pass a non-null entity.
     */
    private static String getWhiteDisplayName(WhiteEntity entity) {
        if (TextUtils.isEmpty(entity.getNickName())) {
            if (TextUtils.isEmpty(entity.getEncodeHostName())) {
                if (TextUtils.isEmpty(entity.getHostName())) {
                    return entity.getMac();
                } else {
                    return entity.getHostName();
                }
            } else {
                try {
                    return URLDecoder.decode(entity.getEncodeHostName(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        } else {
            return entity.getNickName();
        }
    }

    /**
     * 白名单客户端比较
     * 规则：字母 > 其他 > 数字
     * 1.先比较第1位字符，字母>其他>数字
     * 2.相同比较字母字典顺序，数字数值大小
     * 3.忽略大小写
     */
    public static int compareWhiteEntities(WhiteEntity lhs, WhiteEntity rhs) {
        // Names are converted with Pinyin.toPinyin using an empty separator and then upper-cased.
        // This makes Chinese characters compare by their pinyin, ignores case, and lets the
        // uppercase-only isLetter check work.
        String lhsDisplayName = com.github.promeg.pinyinhelper.Pinyin.toPinyin(getWhiteDisplayName(lhs), "").toUpperCase();
        String rhsDisplayName = com.github.promeg.pinyinhelper.Pinyin.toPinyin(getWhiteDisplayName(rhs), "").toUpperCase();

        // An empty left name sorts after everything. Because this check runs before the right side
        // is checked, two empty names also return 1.
        if (TextUtils.isEmpty(lhsDisplayName)) {
            return 1;
        }
        if (TextUtils.isEmpty(rhsDisplayName)) {
            return -1;
        }

        //0 equals; <0 lhs<rhs; >0 lhs>rhs
        int FLAG = 0;
        // Only the first character is ranked by class: letters first, then other characters, then
        // digits. From the second character on, plain char differences decide; "ABC" against "ABD"
        // returns 'C' - 'D' = -1.
        for (int i = 0; i < lhsDisplayName.length(); ++i) {
            char lhsChar = lhsDisplayName.charAt(i);
            if (i < rhsDisplayName.length()) {
                char rhsChar = rhsDisplayName.charAt(i);
                if (i == 0) {
                    // lhs is Letter
                    if (isLetter(lhsChar)) {
                        // lhs 字母，排前面
                        if (!isLetter(rhsChar)) {
                            // Example: "A1" against "_X". The left letter beats a non-letter on
                            // the right, so the left entry sorts first.
                            FLAG = -1;
                            break;
                        }
                        // rhs 字母
                        if (lhsChar != rhsChar) {
                            FLAG = lhsChar - rhsChar;
                            break;
                        }
                    }
                    // lhs is Digit
                    else if (isDigitChar(lhsChar)) {
                        // A left digit sorts after a right letter or a right other character (FLAG
                        // 1). Two digits compare by char code, which for single digits matches
                        // numeric order.
                        if (isLetter(rhsChar)) {
                            // rhs 字母排前面
                            FLAG = 1;
                            break;
                        }
                        if (isDigitChar(rhsChar)) {
                            if (lhsChar != rhsChar) {
                                FLAG = lhsChar - rhsChar;
                                break;
                            }
                        }
                        // rhs 其他字符，排前面
                        else {
                            FLAG = 1;
                            break;
                        }
                    }
                    // lhs is Others
                    else {
                        // A left other character sorts after a right letter but before a right
                        // digit; "#" against "5" returns -1.
                        if (isLetter(rhsChar)) {
                            // rhs 字母排前面
                            FLAG = 1;
                            break;
                        }
                        if (isDigitChar(rhsChar)) {
                            // lhs 其他字符排前面
                            FLAG = -1;
                            break;
                        }
                        // rhs 和 lhs 均为其他字符
                        if (lhsChar != rhsChar) {
                            FLAG = lhsChar - rhsChar;
                            break;
                        }
                    }
                } else {
                    if (lhsChar != rhsChar) {
                        FLAG = lhsChar - rhsChar;
                        break;
                    }
                }
            } else {
                // rhs is a prefix of lhs
                break;
            }
        }

        // When one name is a prefix of the other, or both are equal, the shorter one sorts first:
        // "AB" against "ABC" returns 2 - 3 = -1, and identical names return 0.
        if (FLAG == 0) {
            return lhsDisplayName.length() - rhsDisplayName.length();
        }

        return FLAG;
    }

    /**
     * Serials rejected by NetValidator.isValidSerialNumber, and valid serials not starting with
     * "5702", both return "unknown".
     */
    public static String getProductCode(String serial) {
        if (!NetValidator.isValidSerialNumber(serial)) return "unknown";

        if (serial.startsWith("5702")) {
            return "ND001";
        }

        return "unknown";
    }

    public static boolean hasSupportedPrefix(String serialNumber) {
        if (!NetValidator.isValidSerialNumber(serialNumber)) return false;
        // Takes characters 2 and 3 but tests only the first of them, so the third character of the
        // serial alone decides: '0', '1', '2' or '9' return true.
        String prefix = serialNumber.substring(2, 4);
        return prefix.startsWith("0") || prefix.startsWith("1") || prefix.startsWith("2") || prefix.startsWith("9");
    }

    public static int getDeviceIconRes(String hostName) {
        // Returns the same drawable for every host name; the argument is not read.
        return R.drawable.fra_node_device_tt;
    }

    public static boolean isUnsupportedName(String mac) {
        // Returns false for every input; the argument is not read.
        return false;
    }

    public static String getDeviceTypeName(Context context, int deviceType) {
        // Types 1 to 10 get their own label: type 1 a localized string, types 2 to 10 fixed names.
        // Any other value keeps the fallback label from act_report_scene_industry9.
        String deviceTypeName = context.getResources().getString(R.string.act_report_scene_industry9);
        switch (deviceType) {
            case 1:
                deviceTypeName = context.getResources().getString(R.string.fra_node_device_type_android);
                break;
            case 2:
                deviceTypeName = "iPad";
                break;
            case 3:
                deviceTypeName = "iPhone";
                break;
            case 4:
                deviceTypeName = "Windows";
                break;
            case 5:
                deviceTypeName = "Linux";
                break;
            case 6:
                deviceTypeName = "FreeBSD";
                break;
            case 7:
                deviceTypeName = "MacBook";
                break;
            case 8:
                deviceTypeName = "BlackBerry";
                break;
            case 9:
                deviceTypeName = "windows Phone";
                break;
            case 10:
                deviceTypeName = "SymbianOS";
                break;
        }

        return deviceTypeName;
    }

    public static boolean isFeatureDisabledQ() {
        // Returns a constant false.
        return false;
    }

    public static boolean isFeatureDisabledAd(Context context) {
        // Returns a constant false; the context is not read.
        return false;
    }

    public static boolean isFeatureDisabledAf(Context context) {
        // Returns a constant false; the context is not read.
        return false;
    }

    /**
     * Rounds up to the smallest step on a fixed 1024-based ladder: 10, 50 and 100 KB, then 1, 2,
     * 5, 10, 20, 50, 100, 200 and 500 MB, and the same steps for GB. Above that come 1024, 2048,
     * 5120, 10240, 20480 and 51200 GB, then 100, 200 and 500 TB, and anything larger is capped at
     * 1024 TB. Example: 3 MB gives 5 MB (5242880). Sizes at or below 10 KB, including zero and
     * negatives, give 10240.
     */
    public static float roundUpToPowerSize(float size) {
        if (size <= 10 * 1024) {
            return 10 * 1024;
        } else if (size <= 50 * 1024) {
            return 50 * 1024;
        } else if (size <= 100 * 1024) {
            return 100 * 1024;
        } else if (size <= 1 * 1024 * 1024) {
            return 1 * 1024 * 1024;
        } else if (size <= 2 * 1024 * 1024) {
            return 2 * 1024 * 1024;
        } else if (size <= 5 * 1024 * 1024) {
            return 5 * 1024 * 1024;
        } else if (size <= 10 * 1024 * 1024) {
            return 10 * 1024 * 1024;
        } else if (size <= 20 * 1024 * 1024) {
            return 20 * 1024 * 1024;
        } else if (size <= 50 * 1024 * 1024) {
            return 50 * 1024 * 1024;
        } else if (size <= 100 * 1024 * 1024) {
            return 100 * 1024 * 1024;
        } else if (size <= 200 * 1024 * 1024) {
            return 200 * 1024 * 1024;
        } else if (size <= 500 * 1024 * 1024) {
            return 500 * 1024 * 1024;
        } else if (size <= 1 * 1024 * 1024 * 1024) {
            return 1 * 1024 * 1024 * 1024;
        } else if (size <= 2 * 1024 * 1024 * 1024L) {
            return 2 * 1024 * 1024 * 1024L;
        } else if (size <= 5 * 1024 * 1024 * 1024L) {
            return 5 * 1024 * 1024 * 1024L;
        } else if (size <= 10 * 1024 * 1024 * 1024L) {
            return 10 * 1024 * 1024 * 1024L;
        } else if (size <= 20 * 1024 * 1024 * 1024L) {
            return 20 * 1024 * 1024 * 1024L;
        } else if (size <= 50 * 1024 * 1024 * 1024L) {
            return 50 * 1024 * 1024 * 1024L;
        } else if (size <= 100 * 1024 * 1024 * 1024L) {
            return 100 * 1024 * 1024 * 1024L;
        } else if (size <= 200 * 1024 * 1024 * 1024L) {
            return 200 * 1024 * 1024 * 1024L;
        } else if (size <= 500 * 1024 * 1024 * 1024L) {
            return 500 * 1024 * 1024 * 1024L;
        } else if (size <= 1024 * 1024 * 1024 * 1024L) {
            return 1024 * 1024 * 1024 * 1024L;
        } else if (size <= 2048L * 1024 * 1024 * 1024) {
            return 2048L * 1024 * 1024 * 1024;
        } else if (size <= 5120L * 1024 * 1024 * 1024) {
            return 5120L * 1024 * 1024 * 1024;
        } else if (size <= 10240L * 1024 * 1024 * 1024) {
            return 10240L * 1024 * 1024 * 1024;
        } else if (size <= 20480L * 1024 * 1024 * 1024) {
            return 20480L * 1024 * 1024 * 1024;
        } else if (size <= 51200L * 1024 * 1024 * 1024) {
            return 51200L * 1024 * 1024 * 1024;
        } else if (size <= 100L * 1024 * 1024 * 1024 * 1024) {
            return 100L * 1024 * 1024 * 1024 * 1024;
        } else if (size <= 200L * 1024 * 1024 * 1024 * 1024) {
            return 200L * 1024 * 1024 * 1024 * 1024;
        } else if (size <= 500L * 1024 * 1024 * 1024 * 1024) {
            return 500L * 1024 * 1024 * 1024 * 1024;
        } else {
            return 1024L * 1024 * 1024 * 1024 * 1024;
        }
    }

    /**
     * <p>
     * source表示 新输入字符的字符串
     * start表示 新字符在新Spanned的起始位置（从0开始数）
     * end表示 新字符在新Spanned的结束位置(从1开始数)
     * <p>
     * dest表示 原字符的字符串
     * dstart表示 新字符在原Spanned的起始位置（从0开始数）
     * dend表示 新字符在原Spanned的结束位置（从1开始数）
     */
    public static void applyInputFilters(final boolean numericOnly, EditText etName, Context context) {
        // Replaces the EditText's filters with two. The first rejects text containing forbidden
        // characters. The second either allows only digits up to 11 bytes or email-style
        // characters up to 64 bytes. Android runs filters in array order; each returns "" to
        // discard the whole insertion or null to keep it as typed. The context parameter is not
        // read.
        etName.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        if (containsForbiddenChars(source)) {
                            return "";
                        }
                        return null;
                    }
                },
                numericOnly ? new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Scans the full source rather than start to end. 48 to 57 are the ASCII
                        // codes of '0' to '9', and any other character drops the insertion. An
                        // empty source, as in a deletion, passes.
                        for (int i = 0; i < source.length(); i++) {
                            char c = source.charAt(i);
                            if (c >= 48 && c <= 57) continue;
                            return "";
                        }

                        // Lengths come from String.getBytes in the platform default charset, while
                        // the replaced range dend - dstart is subtracted in chars. Example:
                        // existing "1234567890" (10 bytes) plus typed "12" gives 12 > 11, so both
                        // digits are rejected rather than cut down to one.
                        int sourceSize = source.toString().getBytes().length;
                        int destSize = dest.toString().getBytes().length - (dend - dstart);
                        SpannableString spannableStr = new SpannableString(source);
                        Object[] objects = spannableStr.getSpans(0, spannableStr.length(), Object.class);

                        // When the incoming text carries an UnderlineSpan, the existing content is
                        // not counted, so only the new text is measured against the cap.
                        if (objects != null) {
                            for (Object object : objects) {
                                if (object instanceof UnderlineSpan) {
                                    destSize = 0;
                                }
                            }
                        }

                        // The replaced range is not counted, so a same-length replacement at the
                        // limit is accepted. Returning ""
                        // drops the whole insertion; null accepts it unchanged.
                        if ((sourceSize + destSize) > 11) {
                            return "";
                        }
                        return null;
                    }
                } : new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // The email pattern must match the whole source, so a single disallowed
                        // character such as a space rejects the entire insertion.
                        if (!matchesEmailChars(source)) {
                            return "";
                        }

                        int sourceSize = source.toString().getBytes().length;
                        int destSize = dest.toString().getBytes().length - (dend - dstart);
                        SpannableString spannableStr = new SpannableString(source);
                        Object[] objects = spannableStr.getSpans(0, spannableStr.length(), Object.class);

                        if (objects != null) {
                            for (Object object : objects) {
                                if (object instanceof UnderlineSpan) {
                                    destSize = 0;
                                }
                            }
                        }

                        // Uses the same byte arithmetic as the numeric branch with a 64-byte cap:
                        // 60 bytes present plus 5 typed makes 65, so the typed text is dropped.
                        if ((sourceSize + destSize) > 64) {
                            return "";
                        }
                        return null;
                    }
                },
        });
    }

    /**
     * Flags straight and curly double quotes, backslash, dollar sign, line feed and carriage
     * return anywhere in the inserted text.
     */
    private static boolean containsForbiddenChars(CharSequence source) {
        String sSource = source.toString();
        return sSource.contains("\"") || sSource.contains("“") || sSource.contains("”")
                || sSource.contains("\\") || sSource.contains("$") || sSource.contains("\n") || sSource.contains("\r");
    }

    private static boolean matchesEmailChars(CharSequence source) {
        return emailPattern.matcher(source).matches();
    }

    public static String getCountryCode(Context context) {
        String countryCode = "";
        // Tries the SIM country first; a null TelephonyManager or an empty ISO value sends control
        // to the locale fallback below.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            countryCode = telephonyManager.getSimCountryIso();
        }

        // The fallback uses the locale's country, or its language when the country is empty, which
        // is why language codes such as "ja", "zh" and "en" also appear as cases.
        if (TextUtils.isEmpty(countryCode)) {
            String country = Locale.getDefault().getCountry();
            String lowerCountry;
            if (TextUtils.isEmpty(country)) {
                lowerCountry = Locale.getDefault().getLanguage().toLowerCase();
            } else {
                lowerCountry = country.toLowerCase();
            }
            LogUtils.error( "country:" + lowerCountry);
            // Maps the lower-cased code to the app's set of codes. "de" maps to the literal "GE",
            // and anything unlisted becomes "US". Example: locale country "JP" becomes "jp" and
            // returns "JP".
            switch (lowerCountry) {
                case "us":
                    countryCode = "US";
                    break;
                case "cn":
                    countryCode = "CN";
                    break;
                case "ca":
                    countryCode = "CA";
                    break;
                case "gb":
                    countryCode = "GB";
                    break;
                case "ja":
                    countryCode = "JP";
                    break;
                case "jp":
                    countryCode = "JP";
                    break;
                case "jpn":
                    countryCode = "JP";
                    break;
                case "de":
                    countryCode = "GE";
                    break;
                case "zh":
                    countryCode = "CN";
                    break;
                case "en":
                    countryCode = "US";
                    break;
                default:
                    countryCode = "US";
            }

            return countryCode;
        }

        String mCountryIso = countryCode.toLowerCase();
        LogUtils.error( "mCountryIso:" + mCountryIso);
        // Uses the same table as the fallback without the language-only "zh" and "en" cases.
        // Unlisted codes such as "fr" give "US", while "ca" gives "CA".
        switch (mCountryIso) {
            case "us":
                countryCode = "US";
                break;
            case "cn":
                countryCode = "CN";
                break;
            case "ca":
                countryCode = "CA";
                break;
            case "gb":
                countryCode = "GB";
                break;
            case "ja":
                countryCode = "JP";
                break;
            case "jp":
                countryCode = "JP";
                break;
            case "jpn":
                countryCode = "JP";
                break;
            case "de":
                countryCode = "GE";
                break;
            default:
                countryCode = "US";
        }

        return countryCode;
    }
}
