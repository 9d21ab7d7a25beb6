/*
 * Drives the update check from the about dialog against the stub server, writing the version file
 * it serves before each check. The three tests run in their declared order and share one server:
 * the first two vary the served version, and the last stops the server, so it must stay last.
 */
package d1.dxtools.configtool.util;

import d1.dxtools.configtool.view.MainToolbar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static d1.dxtools.configtool.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The about dialog's version link, against a download stand-in whose version file the test writes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdaterHelperTest {

    private static Path root;
    private static Process server;

    @BeforeAll
    static void serve() throws Exception {
        root = Files.createTempDirectory("download");
        Files.createDirectory(root.resolve("download"));
        int port = freePort();
        // The server serves root, and the update URL points at its download folder, so the
        // config_tool.json written there is what the program fetches.
        server = startServer(port, root.toString());
        System.setProperty("configtool.update.url", "http://127.0.0.1:" + port + "/download/");
    }

    private static void latest(String version) throws Exception {
        // Writes the file keyed by this OS, e.g. {"<os>":{"latest":{"version":"1.0.6"}}} for
        // version 1.0.6.
        FileUtils.writeStringToFile(root.resolve("download/config_tool.json").toFile(),
                "{\"" + RuntimeHelper.getOs() + "\":{\"latest\":{\"version\":\"" + version + "\"}}}", StandardCharsets.UTF_8);
    }

    /**
     * Opens the about dialog and clicks its version link; returns the about dialog.
     */
    private static DialogPane checkFromAbout() throws Exception {
        Node root = start().getScene().getRoot();
        MainToolbar toolbar = fx(() -> find(root, MainToolbar.class, t -> true));
        // The first button in the toolbar's right part opens the about dialog; click does not
        // wait, as the dialog is modal and would block a waiting FX call.
        click(fx(() -> find(toolbar.getRight(), Button.class, b -> true)));
        DialogPane about = dialog();
        Hyperlink link = fx(() -> find(about, Hyperlink.class, h -> true));
        // The link shows the running version, 1.0.5, and clicking it starts the check against the
        // served file.
        assertEquals("1.0.5", fx(link::getText));
        click(link);
        return about;
    }

    @Test
    @Order(1)
    void aboutShowsTheToolAndTheSameVersionIsLatest() throws Exception {
        latest("1.0.5");
        DialogPane about = checkFromAbout();
        assertEquals("You already have the latest version", dismiss());
        for (String text : new String[]{"Config Tool", "Developer: d1 dxtools", "Licence: for use with d1 devices only"}) {
            // The labels are checked after the result dialog closes, since the about dialog stays
            // open beneath it.
            assertNotNull(fx(() -> find(about, Label.class, l -> text.equals(l.getText()))), text);
        }
        press(about, "Cancel");
        closed(about);
    }

    @Test
    @Order(2)
    void aNewerVersionIsOfferedAndNoDownloadsNothing() throws Exception {
        latest("1.0.6");
        assertEquals("1.0.6", UpdaterHelper.getLatestVersion("config_tool"));
        File zip = new File("updater/config_tool_" + RuntimeHelper.getOs() + "_1.0.6.zip");
        // Any zip left by an earlier run is deleted, so the final check proves that answering No
        // downloads nothing.
        FileUtils.deleteQuietly(zip);
        DialogPane about = checkFromAbout();
        DialogPane confirm = dialog();
        assertEquals("New version found: 1.0.6,download and install it?", fx(confirm::getContentText));
        press(confirm, "No");
        closed(confirm);
        assertFalse(zip.exists());
        press(about, "Cancel");
        closed(about);
    }

    @Test
    @Order(3)
    void aServerThatIsDownGivesTheReason() throws Exception {
        server.destroy();
        // waitFor makes sure the port is closed before the check, so the connection is refused
        // rather than racing the shutdown.
        server.waitFor();
        DialogPane about = checkFromAbout();
        assertEquals("Failed to check for updates: Connection refused", dismiss());
        press(about, "Cancel");
        closed(about);
    }
}
