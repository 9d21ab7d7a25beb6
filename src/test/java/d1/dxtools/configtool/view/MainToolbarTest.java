/*
 * Drives the toolbar's language menu in the started application: choose picks a menu item by its
 * label, fires it and returns the text of the dialog that follows. The test then checks that
 * notice, the menu caption, a retranslated label and the saved config file. The finally block
 * switches back to English, so later tests see English texts even when an assertion fails.
 */
package d1.dxtools.configtool.view;

import d1.dxtools.configtool.util.Constant;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import static d1.dxtools.configtool.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

class MainToolbarTest {

    private static String choose(MenuButton menu, String language) throws Exception {
        // orElseThrow fails the test with NoSuchElementException when no item carries exactly that
        // label.
        MenuItem item = fx(() -> menu.getItems().stream().filter(i -> language.equals(i.getText())).findFirst().orElseThrow());
        // runLater only queues the fire on the FX application thread, so this thread goes straight
        // on to dismiss and reads the dialog the handler opens.
        Platform.runLater(item::fire);
        return dismiss();
    }

    @Test
    void choosingALanguageSavesItAndRetranslatesRegisteredTexts() throws Exception {
        Node root = start().getScene().getRoot();
        MainToolbar toolbar = fx(() -> find(root, MainToolbar.class, t -> true));
        MenuButton menu = fx(() -> find(toolbar, MenuButton.class, m -> true));
        File config = new File(Constant.DATA_ROOT + "/config/config.json");
        try {
            // The menu offers eleven languages.
            assertEquals(11, fx(() -> menu.getItems().size()));
            assertEquals("Die Sprache wurde geändert. Starten Sie das Werkzeug neu, um sie überall zu übernehmen.",
                    choose(menu, "Deutsch"));
            assertEquals("Deutsch", fx(menu::getText));
            assertNotNull(fx(() -> find(toolbar, Label.class, l -> "Gerätemodell".equals(l.getText()))));
            assertTrue(FileUtils.readFileToString(config, StandardCharsets.UTF_8).contains("\"de\""));
        } finally {
            assertEquals("The language has changed. Restart the tool to apply it everywhere.", choose(menu, "English"));
        }
        assertNotNull(fx(() -> find(toolbar, Label.class, l -> "Device model".equals(l.getText()))));
        assertTrue(FileUtils.readFileToString(config, StandardCharsets.UTF_8).contains("\"en\""));
    }
}
