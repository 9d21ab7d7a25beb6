/*
 * Checks a remote server for another build of this application and, if the user agrees, downloads
 * and unpacks it. On Windows it then hands over to a batch script that swaps the executable once
 * the program has exited. update drives the flow: getLatestVersion fetches <app>.json into
 * ./updater/versions.json and reads <os>.latest.version. A value different from Constant.VERSION
 * leads to a confirmation, and downloadLatest does the network and disk work on a background
 * thread. Each UI step from that thread goes back through Platform.runLater, since the dialogs and
 * the progress bar belong to the JavaFX application thread.
 */
package d1.dxtools.configtool.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

import org.apache.commons.io.FileUtils;

public class UpdaterHelper {
    /**
     * All paths are relative to the working directory. The download base URL can be overridden
     * with the configtool.update.url system property, and every remote name is appended directly
     * to it.
     */
    private static final String root = "./updater/";
    private static final String app = Constant.APP_NAME;
    private static final String version = Constant.VERSION;
    private static final String downloadUrl = System.getProperty("configtool.update.url", "http://203.0.113.10:12346/download/");
    private static final String versionJson = root + "versions.json";
    private static final String tmp = root + "tmp";

    /**
     * Versions are compared as plain strings for equality, with no ordering. Only an IOException
     * from the version check is caught here; the download reports its own failures.
     */
    public static void update(ProgressBar bar){
        try {
            String latest = getLatestVersion(app);
            if (!latest.equals(version)){
                UIHelper.showConfirmDialog(UpdaterHelper.class, Constant.bundle.getString("update.title"),
                        Constant.bundle.getString("update.found") + latest + "," + Constant.bundle.getString("update.ask"),
                        () -> {
                            downloadLatest(app, latest, bar);
                        });
            }else{
                UIHelper.showInfoDialog(UpdaterHelper.class, Constant.bundle.getString("update.latest"));
            }
        } catch (IOException ex) {
            UIHelper.showWarningDialog(UpdaterHelper.class, Constant.bundle.getString("update.fail.pre") + ex.getMessage());
        }
    }

    /**
     * The manifest is saved to disk before parsing, overwriting any earlier copy. The version is
     * then read at the JSON path <os>.latest.version, where os is what RuntimeHelper.getOs
     * returns. A manifest without that entry becomes an IOException, so update shows it as a
     * failure.
     */
    public static String getLatestVersion(String app) throws IOException {
        URL url = new URL(downloadUrl + app + ".json");
        File file  = new File(versionJson);
        System.out.println(file.getAbsolutePath());
        FileUtils.copyURLToFile(url, file);
        JSONObject object = JSONObject.parseObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        String os = RuntimeHelper.getOs();
        String latest = (String) JSONPath.eval(object, os + ".latest.version");
        if (latest == null) {
            throw new IOException("no latest version for " + os);
        }
        return latest;
    }

    /**
     * Shows the bar directly, so it is called on the JavaFX thread, while the work runs on a new
     * thread. The archive name is <app>_<os>_<version>.zip: app "X", os value o and version "2.0"
     * give X_o_2.0.zip, saved under ./updater/ and unpacked into ./updater/tmp.
     */
    public static void downloadLatest(String app, String version, ProgressBar progressbar){
        progressbar.setVisible(true);
        new Thread(()->{
            try{
                String name = app + "_" + RuntimeHelper.getOs() + "_" + version + ".zip";
                URL url = new URL(downloadUrl + name);
                File file  = new File(root + name);
                FileUtils.copyURLToFile(url, file);
                MiscHelper.unzip(file, tmp);
                String script = "";
                if (RuntimeHelper.isWindows()){
                    script = createWinUpdaterScript(app);
                }

                String finalScript = script;
                // On success the info dialog blocks until it is dismissed. Only then does the
                // script start and the JVM exit, which lets the script see the process go away.
                Platform.runLater(() -> {
                    UIHelper.showInfoDialog(UpdaterHelper.class, Constant.bundle.getString("update.success"));
                    RuntimeHelper.exec(finalScript);
                    System.exit(0);
                });
            }catch (Exception ex){
                Platform.runLater(() -> {
                    UIHelper.showWarningDialog(UpdaterHelper.class, Constant.bundle.getString("update.fail"));
                });
            }finally {
                Platform.runLater(() -> {
                    progressbar.setVisible(false);
                });
            }
        }).start();
    }

    /**
     * Writes update.bat to the working directory and returns its name. The script polls tasklist
     * once a second until no <app>.exe process remains, then copies <app>.exe from the absolute
     * tmp folder over the one in the current directory, starts it and deletes itself. The copy
     * expects <app>.exe directly inside tmp, so the archive must hold it at its top level.
     */
    private static String createWinUpdaterScript(String app) throws IOException {

        String NEW_EXE_NAME = app + ".exe";
        String CURRENT_EXE_NAME = app + ".exe";
        String UPDATER_SCRIPT = "update.bat";

        // 创建批处理脚本：等待进程退出并替换文件
        String scriptContent =
                "@echo off\n" +
                        "echo Waiting for the application to exit...\n" +
                        ":loop\n" +
                        "tasklist /FI \"IMAGENAME eq " + CURRENT_EXE_NAME + "\" 2>NUL | find /I /N \"" + CURRENT_EXE_NAME + "\">NUL\n" +
                        "if \"%ERRORLEVEL%\"==\"0\" (\n" +
                        "    timeout /t 1 /nobreak > NUL\n" +
                        "    goto loop\n" +
                        ")\n" +
                        "copy /Y \"" + new File(tmp).getCanonicalPath() + "\\" + NEW_EXE_NAME + "\" \".\\" + CURRENT_EXE_NAME + "\"\n" +
                        "start " + CURRENT_EXE_NAME + "\n" +
                        "del %0"; // Delete itself

        Files.write(Paths.get(UPDATER_SCRIPT), scriptContent.getBytes());

        return UPDATER_SCRIPT;
    }

}
