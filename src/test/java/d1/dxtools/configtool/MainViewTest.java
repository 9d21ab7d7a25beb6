/*
 * Starts the program and checks its window title, then that the toolbar buttons switch the page
 * shown in the innermost BorderPane of the main layout.
 */
package d1.dxtools.configtool;

import d1.dxtools.configtool.view.DeviceModelPane;
import d1.dxtools.configtool.view.MainToolbar;
import d1.dxtools.configtool.view.UpdateDevicePane;

import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static d1.dxtools.configtool.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

class MainViewTest {

    @Test
    void startsWithTitleAndSwitchesPages() throws Exception {
        Stage stage = start();
        assertTrue(stage.isShowing());
        assertEquals("Config Tool V1.0.5", fx(stage::getTitle));
        // The page sits in the center of a BorderPane nested three deep from the scene root; this
        // cast chain breaks if that layout changes.
        BorderPane center = fx(() -> (BorderPane) ((BorderPane) ((BorderPane) stage.getScene().getRoot()).getCenter()).getCenter());
        MainToolbar toolbar = fx(() -> find(stage.getScene().getRoot(), MainToolbar.class, t -> true));
        Button update = fx(() -> buttonWithText(toolbar, "Update"));
        Button model = fx(() -> buttonWithText(toolbar, "Device model"));

        assertInstanceOf(DeviceModelPane.class, fx(center::getCenter));
        // run waits until fire has finished on the FX thread, so the page has changed before the
        // next check reads it.
        run(update::fire);
        assertInstanceOf(UpdateDevicePane.class, fx(center::getCenter));
        run(model::fire);
        assertInstanceOf(DeviceModelPane.class, fx(center::getCenter));
    }
}
