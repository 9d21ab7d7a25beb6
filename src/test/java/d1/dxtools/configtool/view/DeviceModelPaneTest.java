/*
 * Exercises the device model page end to end: adding, showing the QR code page, editing,
 * downloading the TSL again, the no-selection messages, a model whose TSL fails and deleting,
 * checking both the table and the files under DATA_ROOT/device. The seven tests run in declared
 * order and share state: GW100 from the first is used by later ones, and the last reads model.json
 * back to confirm the saved list.
 */
package d1.dxtools.configtool.view;

import d1.dxtools.configtool.model.DeviceModel;
import d1.dxtools.configtool.service.DeviceModelService;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.view.tsl.QrcodePane;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.control.DialogPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static d1.dxtools.configtool.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Device models through DeviceModelPane and its dialogs, against the TSL stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceModelPaneTest {

    private static DeviceModelService service;
    private static DeviceModelPane pane;
    private static TableView<DeviceModel> table;

    @BeforeAll
    static void open() throws Exception {
        // The TSL stub must be running and the TSL address set before the page downloads anything.
        server();
        Node root = show("Device model");
        service = DeviceModelService.getInstance();
        pane = await(() -> fx(() -> find(root, DeviceModelPane.class, p -> true)));
        table = await(() -> fx(() -> find(pane, TableView.class, t -> true)));
        // Removes GW100 and SN200 if already present, so adding GW100 is not refused as a
        // duplicate; removal runs on the FX thread as it changes the table's items.
        for (String id : List.of("GW100", "SN200")) {
            if (service.findById(id) != null) run(() -> service.delDeviceModel(service.findById(id)));
        }
    }

    private static File file(String name) {
        return new File(Constant.DATA_ROOT + "/device/" + name);
    }

    private static DialogPane openDialog(String tip) throws Exception {
        // click does not wait because the dialog is modal; dialog() then polls for the newest
        // showing dialog.
        click(fx(() -> buttonWithTip(pane, tip)));
        return dialog();
    }

    private static TextField field(DialogPane dialog, int row) {
        // Fields are picked by grid row: row 0 holds the ID and row 1 the name in the add and edit
        // dialogs.
        return find(dialog.getContent(), TextField.class, t -> GridPane.getRowIndex(t) == row);
    }

    private static void select(String id) throws Exception {
        // Finds the row of the exact instance findById returns, then selects and clicks it without
        // waiting, as the click may open an error dialog.
        clickRow(table, fx(() -> table.getItems().indexOf(service.findById(id))));
    }

    @Test
    @Order(1)
    void addRefusesEmptyUnknownAndTakenIdsAndAddsAKnownOne() throws Exception {
        DialogPane dialog = openDialog("Add a device model");
        press(dialog, "OK");
        assertEquals("The ID must not be empty", dismiss());
        // An error leaves the add dialog open beneath the message, so the same dialog is reused
        // and finally cancelled.
        run(() -> field(dialog, 0).setText("NOPE"));
        press(dialog, "OK");
        assertEquals("Failed to download the TSL,ID=NOPE", dismiss());
        assertNull(service.findById("NOPE"));
        press(dialog, "Cancel");
        closed(dialog);

        DialogPane add = openDialog("Add a device model");
        run(() -> field(add, 0).setText("GW100"));
        press(add, "OK");
        closed(add);
        // With no name entered, the name defaults to the ID, and both model.json and the
        // downloaded GW100_tm.json are written.
        DeviceModel model = service.findById("GW100");
        assertEquals("GW100", model.getName());
        assertTrue(fx(() -> table.getItems().contains(model)));
        assertTrue(FileUtils.readFileToString(file("model.json"), StandardCharsets.UTF_8).contains("\"GW100\""));
        assertTrue(file("GW100_tm.json").isFile());

        DialogPane again = openDialog("Add a device model");
        run(() -> field(again, 0).setText("GW100"));
        press(again, "OK");
        assertEquals("A device model with this ID already exists", dismiss());
        press(again, "Cancel");
        closed(again);
    }

    @Test
    @Order(2)
    void openingAModelShowsItsQrcodePageOrNotSupported() throws Exception {
        // SN200 is added straight through the service, on the FX thread, without the add dialog or
        // a name.
        fx(() -> {
            DeviceModel sensor = new DeviceModel();
            sensor.setId("SN200");
            service.addDeviceModel(sensor);
            return null;
        });
        QrcodePane qrcode = fx(() -> find(pane, QrcodePane.class, p -> true));
        select("GW100");
        // A Label in the center means the page is not built yet, so the check waits until
        // something else replaces it.
        Node page = await(() -> fx(() -> qrcode.getCenter() instanceof Label ? null : qrcode.getCenter()));
        assertEquals(List.of("Network", "System"), fx(() -> page.lookupAll(".titled-pane").stream()
                .map(n -> ((TitledPane) n).getText()).collect(Collectors.toList())));
        List<String> labels = fx(() -> page.lookupAll(".label").stream().map(n -> ((Label) n).getText()).collect(Collectors.toList()));
        assertTrue(labels.contains("Report interval(s): "));
        assertTrue(labels.contains("Device name: "));
        // The page shows fields for some properties and not for others; MAC address must not
        // appear.
        assertFalse(labels.contains("MAC address: "));

        select("SN200");
        // For this model the center becomes a Label with the not-supported message instead of a
        // page.
        assertEquals("This device model does not support this protocol",
                await(() -> fx(() -> qrcode.getCenter() instanceof Label l ? l.getText() : null)));
    }

    @Test
    @Order(3)
    void editChangesTheNameAndSavesIt() throws Exception {
        select("GW100");
        DialogPane dialog = openDialog("Edit the selected device model");
        run(() -> field(dialog, 1).setText("Gateway"));
        press(dialog, "OK");
        closed(dialog);
        assertEquals("Gateway", service.findById("GW100").getName());
        assertTrue(FileUtils.readFileToString(file("model.json"), StandardCharsets.UTF_8).contains("\"Gateway\""));
    }

    @Test
    @Order(4)
    void updateDownloadsTheTslAgain() throws Exception {
        // Overwriting the TSL file with {} means the "protocols" check below passes only if the
        // update downloaded it again.
        FileUtils.writeStringToFile(file("GW100_tm.json"), "{}", StandardCharsets.UTF_8);
        select("GW100");
        click(fx(() -> buttonWithTip(pane, "Download the selected model's TSL again")));
        assertEquals("The TSL has been updated. Restart the tool to use it.", dismiss());
        assertTrue(FileUtils.readFileToString(file("GW100_tm.json"), StandardCharsets.UTF_8).contains("\"protocols\""));
    }

    @Test
    @Order(5)
    void editDeleteAndUpdateWantASelection() throws Exception {
        // With nothing selected, each of the three buttons must answer with the same message.
        run(() -> table.getSelectionModel().clearSelection());
        for (String tip : List.of("Edit the selected device model", "Delete the selected device model",
                "Download the selected model's TSL again")) {
            click(fx(() -> buttonWithTip(pane, tip)));
            assertEquals("Please select one device model", dismiss());
        }
    }

    @Test
    @Order(6)
    void aModelWhoseTslCannotBeLoadedShowsAnError() throws Exception {
        DeviceModel gone = new DeviceModel();
        gone.setId("GONE");
        // GONE enters the list without the service's add, and the stub has no TSL for it, so
        // selecting it fails the download.
        fx(() -> service.getDeviceModels().add(gone));
        select("GONE");
        assertEquals("Failed to download the TSL,ID=GONE", dismiss());
        // Deleted so the service's list again matches what the last test reads back from
        // model.json.
        run(() -> service.delDeviceModel(gone));
    }

    @Test
    @Order(7)
    void deleteRemovesTheRowAndTheListIsReadBackAtStart() throws Exception {
        select("SN200");
        // run waits for fire to finish, since deleting opens no dialog here.
        run(() -> buttonWithTip(pane, "Delete the selected device model").fire());
        assertNull(service.findById("SN200"));
        assertFalse(FileUtils.readFileToString(file("model.json"), StandardCharsets.UTF_8).contains("SN200"));

        // A second instance built through the private constructor loads model.json from disk, like
        // a restart would; its list must equal the live one in order.
        Constructor<DeviceModelService> restart = DeviceModelService.class.getDeclaredConstructor();
        restart.setAccessible(true);
        List<String> saved = restart.newInstance().getDeviceModels().stream()
                .map(m -> m.getId() + "=" + m.getName()).collect(Collectors.toList());
        assertEquals(service.getDeviceModels().stream().map(m -> m.getId() + "=" + m.getName())
                .collect(Collectors.toList()), saved);
        assertTrue(saved.contains("GW100=Gateway"));
    }
}
