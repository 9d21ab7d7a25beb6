package d1.dxtools.configtool;

import d1.dxtools.configtool.view.DeviceModelPane;
import d1.dxtools.configtool.view.MainToolbar;
import d1.dxtools.configtool.view.UpdateDevicePane;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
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
        BorderPane center = fx(() -> (BorderPane) ((BorderPane) ((BorderPane) stage.getScene().getRoot()).getCenter()).getCenter());
        MainToolbar toolbar = fx(() -> find(stage.getScene().getRoot(), MainToolbar.class, t -> true));
        Button update = fx(() -> find(toolbar, Label.class, l -> "Update".equals(l.getText())).getParent().getParent() instanceof Button b ? b : null);
        Button model = fx(() -> find(toolbar, Label.class, l -> "Device model".equals(l.getText())).getParent().getParent() instanceof Button b ? b : null);

        assertInstanceOf(DeviceModelPane.class, fx(center::getCenter));
        fx(update::fire);
        assertInstanceOf(UpdateDevicePane.class, fx(center::getCenter));
        fx(model::fire);
        assertInstanceOf(DeviceModelPane.class, fx(center::getCenter));
    }
}
