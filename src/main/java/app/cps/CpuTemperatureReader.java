/*
 * Scans the thermal zone directories and keeps the zones whose type looks like a CPU or SoC
 * sensor. It converts each readable temperature to degrees and returns the maximum. Every read
 * failure becomes a skipped zone or a null result, never an exception.
 */
package app.cps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * CPU temperature from the kernel's thermal zones (/sys/class/thermal/thermal_zone*). Many
 * devices do not let apps read them; the reader then has no value.
 */
public final class CpuTemperatureReader {

    private static final String THERMAL_DIR = "/sys/class/thermal";

    private CpuTemperatureReader() {}

    /**
     * The highest temperature in °C among the zones whose type names the CPU (e.g. "cpu-0-0",
     * "cpuss-0", "mtktscpu", "soc_thermal"), or null when no such zone can be read.
     */
    public static Double read() {
        // listFiles gives null when the directory is missing or cannot be listed, and the next
        // check turns that into no value.
        File[] zones = new File(THERMAL_DIR).listFiles((dir, name) -> name.startsWith("thermal_zone"));
        if (zones == null) {
            return null;
        }
        Double highest = null;
        for (File zone : zones) {
            String type = readLine(new File(zone, "type"));
            if (type == null || !isCpuZone(type)) {
                continue;
            }
            Double celsius = toCelsius(readLine(new File(zone, "temp")));
            // A zone whose temp file is unreadable or not a number is skipped, so one bad zone
            // does not hide the others.
            if (celsius != null && (highest == null || celsius > highest)) {
                highest = celsius;
            }
        }
        return highest;
    }

    private static boolean isCpuZone(String type) {
        String name = type.toLowerCase(Locale.ROOT);
        // Matching is case-insensitive and by substring, so "soc_thermal" and "mtktscpu" both
        // count.
        return name.contains("cpu") || name.contains("soc");
    }

    /**
     * Most kernels report millidegrees (45000 is 45 °C), some whole degrees (45), so values of
     * 1000 and more are divided by 1000.
     */
    private static Double toCelsius(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            double value = Double.parseDouble(raw.trim());
            // Example: "45000" gives 45.0, "-1500" gives -1.5, and "45" stays 45.0.
            return Math.abs(value) >= 1000 ? value / 1000 : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
