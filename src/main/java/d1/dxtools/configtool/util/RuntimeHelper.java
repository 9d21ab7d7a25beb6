/*
 * Detects the operating system once from os.name when the class loads, then starts platform
 * commands that kill a process, run a command line or open a file. Each launcher returns true once
 * the process has started, without waiting for it to finish. It returns false on an unrecognized
 * system or if starting the process throws.
 */
package d1.dxtools.configtool.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeHelper {
    private static final Logger logger = LoggerFactory.getLogger(RuntimeHelper.class);

    private static boolean isWindows = false;
    private static boolean isLinux = false;
    private static boolean isMac = false;

    static {
        // Substring checks run once here: win for Windows, nux or nix for Linux, and mac for
        // macOS. The flags never change afterwards.
        String os = System.getProperty("os.name").toLowerCase();
        isWindows = os.contains("win");
        isLinux = os.contains("nux") || os.contains("nix");
        isMac = os.contains("mac");
    }

    public static boolean isWindows() {
        return isWindows;
    }
    public static String getOs() {
        // Linux is checked first, and an unrecognized system gives an empty string.
        if (isLinux()) {
            return "linux";
        } else if (isWindows) {
            return "win";
        } else if (isMac()) {
            return "mac";
        } else {
            return "";
        }
    }

    public static boolean isLinux() {
        return isLinux;
    }

    public static boolean isMac() {
        return isMac;
    }

    public static boolean killPid(String pid) {
        try {
            // taskkill /F and kill -9 force the process to end. true means only that the command
            // started, not that the process existed.
            if (isWindows()) {
                // pid 作为独立参数传递，不经过 shell 解析
                Runtime.getRuntime().exec(new String[]{"taskkill", "/F", "/PID", pid});
                return true;
            } else if (isLinux() || isMac()) {
                Runtime.getRuntime().exec(new String[]{"kill", "-9", pid});
                return true;
            }
        } catch (Exception e) {
            logger.error("killPid failed:", e);
        }

        return false;
    }

    public static boolean exec(String path) {
        try {
            // The path goes through cmd /C or sh -c, so it is read as a full command line, with
            // its arguments and shell syntax.
            if (isWindows()) {
                Runtime.getRuntime().exec(new String[]{"cmd", "/C", path});
                return true;
            } else if (isLinux() || isMac()) {
                Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", path});
                return true;
            }
        } catch (Exception e) {
            logger.error("exec failed:", e);
        }

        return false;
    }

    public static boolean open(String path) {
        try {
            if (isWindows()) {
                Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", path});
                return true;
            } else if (isLinux() || isMac()) {
                // Linux opens the file with xdg-open and macOS with /usr/bin/open. On any other
                // system these methods return false without running anything.
                Runtime.getRuntime().exec(new String[]{isLinux() ? "xdg-open" : "/usr/bin/open", path});
                return true;
            }
        } catch (Exception e) {
            logger.error("open failed:", e);
        }

        return false;
    }
}
