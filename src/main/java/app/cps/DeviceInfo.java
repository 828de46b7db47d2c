/*
 * Collects device facts for reporting and for grading performance: Build fields, locale, display,
 * battery, memory and storage come from Android services, while CPU core count, frequency and SoC
 * name are parsed from /sys and /proc files. The file readers take the first digits they find and
 * fall back to -1, 0 or an empty string on failure. getDeviceLevel combines getMemLevel (from
 * /proc/meminfo via getMemTotalMb) with getCpuLevel (from getCpuMaxFreqMhz, which loops over
 * getCpuCoreCount) into a grade from 1 to 4. Several methods read the context held by SdkManager,
 * so it must be set first.
 */
package app.cps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import log.Logger;
import app.account.SdkManager;

import org.json.JSONObject;

/**
 * 设备信息采集工具类
 * 功能：提供设备硬件/软件信息的采集方法
 * 核心能力：
 *   - 设备基础信息（品牌、型号、系统版本等）
 *   - 硬件信息（CPU/内存/屏幕规格）
 *   - 存储信息
 */
public class DeviceInfo {
    /**
     * 过滤系统CPU核心目录的文件过滤器（/sys/devices/system/cpu/cpuN）
     * 逻辑：
     *   - 匹配以"cpu"开头且后缀为数字的目录（如cpu0/cpu3）
     *   - 排除非数字后缀目录（如cpufreq）
     */
    private static final FileFilter cpuFileFilter = new FileFilter() {
        // Example: cpu0 and cpu12 pass, while cpufreq and cpuidle fail at their fourth character;
        // a bare "cpu" also passes, because the digit loop runs zero times.
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            // 基础过滤：文件名必须以"cpu"开头
            if (!name.startsWith("cpu")) {
                return false;
            }
            // "cpu"之后的字符必须全为数字
            for (int i = 3; i < name.length(); i++) {
                if (!Character.isDigit(name.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Reads at most the first 1024 bytes in a single read, so a key lying beyond that is not
     * found. At each line start it compares bytes with the key; on a full match it passes the
     * index of the key's last character to parseLeadingInt, which takes the first digit run on
     * that line. E.g. "cpu MHz\t: 1804.800" yields 1804, since the dot ends the run. Returns -1
     * when nothing matches or the read fails.
     */
    private static int findNumberAfterKey(String key, FileInputStream fis) {
        byte[] buffer = new byte[1024];
        try {
            int len = fis.read(buffer);
            for (int i = 0; i < len; i++) {
                // 检查行首位置（文件开头或换行符后）
                if ((buffer[i] == '\n' || i == 0)) {
                    if (buffer[i] == '\n') {
                        i++;
                    }
                    int keyStart = i;
                    for (int j = keyStart; j < len; j++) {
                        // 逐字符匹配键名
                        if (buffer[j] != key.charAt(j - keyStart)) break;
                        // 匹配完整键名后提取数值
                        if (j - keyStart == key.length() - 1) {
                            return parseLeadingInt(buffer, j);
                        }
                    }
                }
            }
        } catch (IOException | NumberFormatException ex) {
            // 忽略异常，返回默认值
        }
        return -1;
    }

    /**
     * 获取设备存储空间信息（外部存储）
     * 返回单位：MB（兆字节）
     */
    public static StorageInfo getStorageInfo() {
        // Integer division truncates to whole MB, e.g. 1,610,612,735 bytes gives 1535.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long totalBytes = stat.getTotalBytes();
        long availableBytes = stat.getAvailableBytes();

        StorageInfo info = new StorageInfo();
        info.totalMb = (int) (totalBytes / (1024 * 1024));
        info.availableMb = (int) (availableBytes / (1024 * 1024));
        return info;
    }

    /**
     * 提取字符串中首个连续数字（用于解析CPU属性值）
     * @return 成功返回数值，失败返回-1（如未找到数字）
     */
    private static int parseLeadingInt(byte[] bytes, int start) {
        // Scans from start up to the first newline or the end of the array; the first digit opens
        // a run that ends at the next non-digit. The run is decoded with the String constructor
        // that takes a high byte of 0, so each byte maps directly to one char.
        for (int i = start; i < bytes.length && bytes[i] != '\n'; i++) {
            if (Character.isDigit(bytes[i])) {
                int end = i + 1;
                while (end < bytes.length && Character.isDigit(bytes[end])) end++;
                return Integer.parseInt(new String(bytes, 0, i, end - i));
            }
        }
        return -1;
    }

    public static String getSdkVersionName() {
        String version = "12";
        // Maps API levels 24 to 33 to release labels, with 31 to 33 all giving "12"; any other
        // level takes the default and returns "13", so the initial value is always overwritten.
        switch (Build.VERSION.SDK_INT) {
            case 31:
            case 32:
            case 33:
                version = "12";
                break;
            case 30:
                version = "11";
                break;
            case 29:
                version = "10.0";
                break;
            case 28:
                version = "9";
                break;
            case 27:
                version = "8.1";
                break;
            case 26:
                version = "8.0";
                break;
            case 25:
                version = "7.1";
                break;
            case 24:
                version = "7.0";
                break;
            default:
                version = "13";
                break;
        }
        return version;
    }

    public static int getBatteryLevel(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without installing a receiver; the raw EXTRA_LEVEL is returned, -1 if absent, and is not
        // divided by EXTRA_SCALE.
        Intent batteryStatus = context.registerReceiver(null, filter);
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    public static String getBoard() {
        return android.os.Build.BOARD;
    }

    /**
     * 获取CPU最大频率（单位：MHz）
     * @return CPU最大频率，若无法获取则返回 -1
     */
    public static int getCpuMaxFreqMhz() {
        int cpuMaxFreq=-1;
        try {
            int maxFreq=-1;
            // Each core's cpuinfo_max_freq is in kHz and the largest is kept; the core count is
            // fetched again on every pass, and a count of -1 skips the loop.
            for(int i=0;i<getCpuCoreCount();i++)
            {
                String loc="/sys/devices/system/cpu/";
                loc=loc+"cpu"+i+"/cpufreq/cpuinfo_max_freq";
                File fpath=new File(loc);
                // Missing or unreadable files are skipped rather than failing the whole scan.
                if(!fpath.exists()) continue;
                if(!fpath.canRead()) continue;

                byte[] buf=new byte[128];

                FileInputStream fin=new FileInputStream(fpath);
                try {
                    // Only the leading digits are parsed, e.g. "2841600\n" gives 2841600 kHz; a
                    // file with no leading digit parses an empty string, throws
                    // NumberFormatException, and only that core is skipped.
                    fin.read(buf);
                    int idx = 0;
                    while (Character.isDigit(buf[idx])&&idx<buf.length) idx+=1;
                    String curfreqStr = new String(buf, 0, idx);
                    int curfreq = Integer.parseInt(curfreqStr);
                    if (curfreq > maxFreq) maxFreq = curfreq;
                } catch (NumberFormatException e) {
                }
                finally {
                    fin.close();
                }
            }

            // Fallback when no core file gave a value: "cpu MHz" is scaled by 1000 into kHz so the
            // final division restores MHz, e.g. 1804 becomes 1804000 and then 1804; a missing key
            // gives -1000, which fails the comparison and leaves -1.
            if(maxFreq==-1) {
                FileInputStream fin = new FileInputStream("/proc/cpuinfo");
                try {
                    int curfreq = findNumberAfterKey("cpu MHz", fin);
                    curfreq = curfreq * 1000;
                    if (curfreq > maxFreq) maxFreq = curfreq;
                } finally {
                    fin.close();
                }
            }
            // Assigned only after every read succeeded, so an IOException from any file makes the
            // whole result -1 even if some core was already read.
            cpuMaxFreq=maxFreq;
        } catch (IOException e) {
            // 读取失败时返回-1
        }

        // 结果单位转换（kHz -> MHz）
        return cpuMaxFreq>0 ? (cpuMaxFreq/1000) : cpuMaxFreq;
    }



    /**
     * 读取系统fs文件并转换为数值（用于解析CPU信息）
     * @param fileLocation 系统文件路径
     * @return 成功返回数值，失败返回-1
     */
    private static int readSysIntFile(String fileLocation) {
        InputStream is = null;
        try {
            is = new FileInputStream(fileLocation);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            // Only the first line matters; it is passed to parseCpuRange.
            String line = buf.readLine();
            buf.close();
            return parseCpuRange(line);
        } catch (IOException  ex) {
            return -1;
        } finally {
            if (is!= null) {
                try {
                    is.close();
                } catch (IOException  ignored) {}
            }
        }
    }
    /**
     * 解析CPU范围字符串（如"0-3"表示4核）
     * @return 核心数（如0-3 → 4核）
     */
    private static int parseCpuRange(String range) {
        // Only a range starting at 0 with one dash matches the whole string, e.g. "0-7" gives 8
        // cores; "0", "1-3" and "0-3,5" all give -1.
        if (range != null && range.matches("0-[\\d]+$")) {
            return Integer.valueOf(range.substring(2)) + 1;
        } else {
            return -1;
        }
    }

    public static String getCountry2() {
        return Locale.getDefault().getCountry();
    }

    /**
     * 获取SoC信息（厂商/型号）
     * 兼容性处理：
     *   - Android 12+ 直接读取Build.SOC_MANUFACTURER/MODEL
     *   - Android 11及以下解析/proc/cpuinfo的Hardware字段
     */
    public static String getSocInfo()
    {
        // API 31 and up exposes the SoC fields directly on Build.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("soc_manufacturer", Build.SOC_MANUFACTURER);
                jsonObject.put("soc_model", Build.SOC_MODEL);
                return jsonObject.toString();
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }
        else {
            try(FileReader fr=new FileReader("/proc/cpuinfo");
                BufferedReader br=new BufferedReader(fr);)
            {
                // Without a "Hardware" line, "unknown" is used for both manufacturer and model.
                String line="unknown";
                while(true)
                {
                    String row=br.readLine();
                    if(row==null) break;
                    if(row.contains("Hardware"))
                    {
                        // The text after the last colon of the first line containing "Hardware" is
                        // kept, trimmed.
                        int index=row.lastIndexOf(":");
                        line=row.substring(index+1).trim();
                        break;
                    }
                }
                br.close();fr.close();

                // Split on single spaces: the first token is the manufacturer and the last is the
                // model, e.g. "Vendor Chip X1" gives Vendor and X1; a one-word value fills both
                // fields with that word.
                String[] tokens=line.split(" ");
                JsonHelper reply=new JsonHelper();
                if(tokens.length<1)
                    return "";

                String manufacturer=tokens[0];
                int len=tokens.length;
                String model=tokens[len-1];

                reply.putString("soc_manufacturer",manufacturer);
                reply.putString("soc_model",model);
                return reply.toString();

            } catch (IOException e) {
                Logger.logUnhandled(e);
            }
        }
        return "";
    }
    public static String getHardwareName()
    {
        try
        {
            FileReader fr=new FileReader("/proc/cpuinfo");
            BufferedReader br=new BufferedReader(fr);
            while(true)
            {
                String row=br.readLine();
                if(row==null) break;
                if(row.contains("Hardware"))
                {
                    // Returns the untrimmed text after the first colon, leading space included,
                    // from the first line containing "Hardware" or "model name", whichever comes
                    // first.
                    return row.split(":")[1];
                }
                if(row.contains("model name"))
                {
                    return row.split(":")[1];
                }

            }
            br.close();
            return "";

        } catch (IOException e) {
            Logger.logUnhandled(e);
        }
        return "";
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static Point getScreenSize() {
        WindowManager wm = (WindowManager) SdkManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        // getRealSize reports the full display in pixels, not reduced by system bars.
        display.getRealSize(screenSize);
        return screenSize;
    }

    public static String getLanguage2() {
        // Uses only the language of the first locale in the user's preference list.
        return LocaleList.getDefault().get(0).getLanguage();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getCpuCoreCount() {
        int core = -1;
        try {
            // Sources are tried in order: possible, then present, then a count of cpuN
            // directories; a null listing throws NullPointerException, which is caught, and -1 is
            // returned.
            core = readSysIntFile("/sys/devices/system/cpu/possible");
            if(core == -1){
                core = readSysIntFile("/sys/devices/system/cpu/present");
            }
            if(core == -1) {
                core = new File("/sys/devices/system/cpu/").listFiles(cpuFileFilter).length;// 回退到文件数
            }
        } catch(SecurityException | NullPointerException e){
        }
        return core;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static int getTotalPssMb() {
        ActivityManager am = (ActivityManager) SdkManager.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        int myPid = android.os.Process.myPid();

        // Only this process is queried, so the loop returns on its first entry, converting total
        // PSS from kB to MB; an empty array gives 0.
        Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[] {myPid });
        for (Debug.MemoryInfo pidMemoryInfo : memInfo) {
            return (int) pidMemoryInfo.getTotalPss()/1024;
        }
        return 0;
    }

    public static int getMaxRefreshRate() {
        WindowManager wm = (WindowManager) SdkManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        float maxRefreshRate = 0;
        // The highest refresh rate over all supported modes is rounded, e.g. 119.88 gives 120.
        for (Display.Mode mode :display.getSupportedModes()) {
            float refreshRate = mode.getRefreshRate();
            if (refreshRate >= maxRefreshRate) {
                maxRefreshRate = refreshRate;
            }
        }
        return Math.round(maxRefreshRate);
    }

    public static String getLocaleTag() {
        // Language and country are joined, e.g. zh and TW give "zh-TW", mapped to "tw"; any other
        // pair, including zh with an empty country, gives "en".
        String curLocale = getLanguage2() + "-" + getCountry2();
        String localeTag;
        switch (curLocale) {
            case "zh-CN":
                localeTag = "cn";
                break;
            case "zh-TW":
            case "zh-HK":
                localeTag = "tw";
                break;
            case "th-TH":
                localeTag = "thai";
                break;
            case "id-ID":
                localeTag = "indo";
                break;
            default:
                localeTag = "en";
                break;
        }
        return localeTag;
    }

    public static String getAvailableStorageBytes(Context context) {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long freeInternal = stat.getAvailableBytes();
            // Unlike getStorageInfo, this returns raw bytes as a string, and "0" on failure.
            return String.valueOf(freeInternal);
        } catch (Exception e) {
            Logger.logUnhandled(e);
            return "0";
        }
    }

    public static int getMemTotalMb() {
        Context context = SdkManager.getInstance().getContext();
        long totalMem = 0;
        String mem_info = "";
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(fileReader, 8192);
            // 首行为MemTotal，单位kB
            String[] arrayOfString = localBufferedReader.readLine().split("\\s+");
            if (arrayOfString.length >= 2) {
                totalMem = Integer.valueOf(arrayOfString[1]);
                mem_info = totalMem + "";
                Logger.debugWithTag("mem_info",mem_info);
                totalMem = new Long(totalMem / 1024);
            }
            localBufferedReader.close();
        } catch (IOException localIOException) {
            // 读取失败时返回0
        }
        return (int) totalMem;
    }

    /**
     * Both fields are whole MB, truncated by getStorageInfo.
     */
    public static class StorageInfo {
        public int totalMb;
        public int availableMb;
    }

    /**
     * 华为鸿蒙系统判断
     * 检测依据：
     *   1. 尝试通过反射获取华为专属类
     *   2. 调用BuildEx.getOsBrand方法
     *   3. 匹配返回值是否为"harmony"
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is static, so the Class object passed as receiver is ignored; any
            // failure, including the class being absent, returns false.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equals(osBrand);
        } catch (Exception e) {
            Logger.debugWithTag("a",e.getMessage());
            return false;
        }
    }

    /**
     * 特殊CPU判断（基于SoC名称与厂商名称）
     */
    public static Boolean isSpecialCpu(String socModel) {
        // Case-insensitive substring checks, first on the given SoC name and then on
        // Build.MANUFACTURER; socModel must not be null.
        String socModelLower = socModel.toLowerCase();
        if (socModelLower.contains("intel") || socModelLower.contains("amd")) {
            return true;
        } else if (getManufacturer().toLowerCase().contains("netease")){
            return true;
        }
        return false;
    }

    private static int getCpuLevel()
    {
        // MHz thresholds of 1600, 2000 and 2500: e.g. 2400 gives level 3, and an unknown frequency
        // of -1 gives level 1.
        int cpuFreq=getCpuMaxFreqMhz();
        if(cpuFreq<=1600)
            return 1;
        if(cpuFreq<=2000)
            return 2;
        if(cpuFreq<=2500)
            return 3;
        return 4;
    }

    /**
     * 设备性能评级（1-4级）
     * 规则：内存或CPU等级为1时为1级；内存为2级时按CPU等级取2或3级；
     * 其余情况CPU等级不低于3为4级，否则为3级
     */
    public static int getDeviceLevel()
    {
        // Examples: memory 3 with CPU 2 gives 3; memory 2 with CPU 4 gives 3; memory 4 with CPU 3
        // gives 4.
        int mem_level=getMemLevel();
        int cpu_level=getCpuLevel();
        if(mem_level<=1 || cpu_level<=1)
            return 1;
        if(mem_level==2)
        {
            if(cpu_level<=2)
                return 2;
            else
                return 3;
        }
        if(cpu_level<=2)
            return 3;
        return 4;
    }

    /**
     * 内存等级（1-4级）
     */
    private static int getMemLevel()
    {
        // MB thresholds: 3700 gives 2 and 7680 gives 4; a failed read returns 0 and so gives 1.
        long mem_mb=getMemTotalMb();
        if(mem_mb<=3000) return 1;
        if(mem_mb<=4000) return 2;
        if(mem_mb<=6000) return 3;
        return 4;

    }
}
