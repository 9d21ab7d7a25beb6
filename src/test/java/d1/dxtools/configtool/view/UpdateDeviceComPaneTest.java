/*
 * Exercises the COM tab of the Update page against serial devices made with socat. open starts two
 * stub devices, shows the page, and keeps the port combo box and file field in static fields that
 * all tests share. The tests run in @Order order and build on each other: the first chooses
 * ttyUSB81, the third opens and connects it, and the fourth and fifth use that connection. The
 * seventh closes it, moves to ttyUSB82 and leaves that port closed for the eighth. Most steps
 * click a button and compare the text of the dialog that follows.
 */
package d1.dxtools.configtool.view;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static d1.dxtools.configtool.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The COM tab of the Update page against stubs/device.py on socat pseudo-terminals linked under
 * /dev (root is needed for the links).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateDeviceComPaneTest {

    /**
     * Holds every socat process started, including the one added by the eighth test, so stop can
     * destroy them all.
     */
    private static final List<Process> devices = new CopyOnWriteArrayList<>();
    private static UpdateDeviceComPane pane;
    private static ComboBox<String> port;
    private static TextField file;

    /**
     * Starts socat with a pseudo-terminal behind /dev/NAME joined to the other address.
     */
    private static void device(String name, String address) throws Exception {
        // inheritIO sends socat's output to the test console, and the process is recorded before
        // the wait so it is still stopped if the link never appears.
        devices.add(new ProcessBuilder("socat", "PTY,raw,echo=0,link=/dev/" + name, address).inheritIO().start());
        // socat makes the link after start returns, so the test waits for it before anything uses
        // the port.
        await(() -> new File("/dev/" + name).exists());
    }

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void open() throws Exception {
        device("ttyUSB81", "EXEC:python3 stubs/device.py");
        // The second stub gets the argument 58, which the seventh test expects back as the code in
        // the install dialog's error.
        device("ttyUSB82", "EXEC:python3 stubs/device.py 58");
        Node root = show("Update");
        pane = await(() -> fx(() -> find(root, UpdateDeviceComPane.class, p -> true)));
        // Waits until the pane has its Open button, since button and the lookups below search the
        // pane's current children.
        await(() -> fx(() -> button("Open")));
        // The port combo box is the one placed in grid row 1 of the pane.
        port = fx(() -> find(pane, ComboBox.class, c -> Integer.valueOf(1).equals(GridPane.getRowIndex(c))));
        file = fx(() -> find(pane, TextField.class, t -> "Choose file".equals(t.getPromptText())));
    }

    @AfterAll
    static void stop() {
        // Destroys every recorded socat process once all tests have run.
        devices.forEach(Process::destroy);
    }

    private static Button button(String text) {
        return find(pane, Button.class, b -> text.equals(b.getText()));
    }

    /**
     * Clicks the pane's button and reads the dialog that follows.
     */
    private static String use(String text) throws Exception {
        click(fx(() -> button(text)));
        return dismiss();
    }

    private static void choose(String name) throws Exception {
        // Refresh has to list the new link before it can be chosen, and the assertion fails the
        // test otherwise.
        run(() -> button("Refresh").fire());
        assertTrue(fx(() -> port.getItems().contains(name)));
        run(() -> port.setValue(name));
    }

    @Test
    @Order(1)
    void refreshListsTheDeviceAndKeepsTheChoice() throws Exception {
        // Open stays disabled while no port is chosen.
        assertTrue(fx(() -> button("Open").isDisabled()));
        choose("ttyUSB81");
        assertFalse(fx(() -> button("Open").isDisabled()));
        // A second refresh must keep ttyUSB81 selected rather than clearing the choice.
        run(() -> button("Refresh").fire());
        assertEquals("ttyUSB81", fx(port::getValue));
    }

    @Test
    @Order(2)
    void connectInfoAndModeWantAnOpenPort() throws Exception {
        for (String action : List.of("Connect", "Get info", "Set mode")) {
            // The port is still closed here, so each action reports the same error, and the action
            // name serves as the failure message.
            assertEquals("Operation failed:The port is not open", use(action), action);
        }
    }

    @Test
    @Order(3)
    void connectClosesTheWaitingDialogAndEnablesUpdate() throws Exception {
        assertEquals("Operation succeeded", use("Open"));
        // After Open, Update stays disabled until Connect succeeds.
        assertTrue(fx(() -> button("Update").isDisabled()));
        click(fx(() -> button("Connect")));
        DialogPane connected = dialog("The device is connected");
        // While the connected dialog shows, no open dialog may still hold the waiting label, so
        // the waiting dialog must be closed once the device answers.
        assertFalse(fx(() -> showingDialogs().anyMatch(p -> p.getContent() != null
                && find(p.getContent(), Label.class, l -> "Waiting for the device to answer...".equals(l.getText())) != null)));
        press(connected, null);
        closed(connected);
        assertFalse(fx(() -> button("Update").isDisabled()));
    }

    @Test
    @Order(4)
    void setModeIsShownByGetInfo() throws Exception {
        // The mode combo box is the one that offers Prod, and its value is what Set mode sends.
        run(() -> find(pane, ComboBox.class, c -> c.getItems().contains("Prod")).setValue("Prod"));
        assertEquals("Operation succeeded", use("Set mode"));
        String info = use("Get info");
        // Get info reports the mode in lower case, spread over more than one line.
        assertTrue(info.contains("\"mode\":\"prod\""), info);
        assertTrue(info.contains("\n"), info);
    }

    @Test
    @Order(5)
    void installSendsTheFileWithProgress() throws Exception {
        byte[] firmware = new byte[20000];
        // The fixed seed makes the 20000 bytes the same on every run.
        new Random(7).nextBytes(firmware);
        Path path = Files.createTempFile("firmware", ".bin");
        Files.write(path, firmware);
        run(() -> file.setText(path.toString()));
        click(fx(() -> button("Update")));
        DialogPane install = dialog();
        Label tip = fx(() -> find(install.getContent(), Label.class, l -> true));
        List<String> shown = new CopyOnWriteArrayList<>();
        // The listener records every tip text, so a percentage shown only while sending is caught
        // even though the wait below ends on the final text.
        run(() -> tip.textProperty().addListener((o, before, now) -> shown.add(now)));
        await(() -> fx(() -> "Install finished".equals(tip.getText())));
        assertTrue(shown.stream().anyMatch(t -> t.endsWith("%")), shown.toString());
        // The bar ends full, at 1.0.
        assertEquals(1.0, fx(() -> find(install.getContent(), ProgressBar.class, b -> true).getProgress()));
        press(install, null);
        closed(install);

        String info = use("Get info");
        assertTrue(info.contains("\"size\":20000"), info);
        // The SHA-256 of the written bytes, as lower-case hex from HexFormat.of, must appear in
        // the info, which ties the reported file to exactly what was sent.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(firmware));
        assertTrue(info.contains(sha256), info);
    }

    @Test
    @Order(6)
    void installWantsAReadableFile() throws Exception {
        // An empty field and a path that cannot be read are refused with different messages.
        run(() -> file.setText(""));
        assertEquals("Operation failed:No file has been chosen", use("Update"));
        run(() -> file.setText("/nonexistent/firmware.bin"));
        assertEquals("Operation failed:The file can't be read", use("Update"));
    }

    @Test
    @Order(7)
    void aRefusedFrameIsShownInTheInstallDialog() throws Exception {
        // Closes ttyUSB81, open since the third test, before switching to the stub started with
        // 58.
        assertEquals("Operation succeeded", use("Close"));
        choose("ttyUSB82");
        assertEquals("Operation succeeded", use("Open"));
        Path path = Files.createTempFile("firmware", ".bin");
        // Ten zero bytes are enough because the stub refuses the frame, and the wait ends on the
        // error text carrying 58.
        Files.write(path, new byte[10]);
        run(() -> file.setText(path.toString()));
        click(fx(() -> button("Update")));
        DialogPane install = dialog();
        Label tip = fx(() -> find(install.getContent(), Label.class, l -> true));
        await(() -> fx(() -> "Error:58 cmd received error".equals(tip.getText())));
        press(install, null);
        closed(install);
        // Leaves the port closed for the eighth test.
        assertEquals("Operation succeeded", use("Close"));
    }

    @Test
    @Order(8)
    void infoLongerThanOneKilobyteIsRead() throws Exception {
        // The test answers as the device, on a second pseudo-terminal joined to /dev/ttyUSB83.
        File other = Files.createTempDirectory("device").resolve("tty").toFile();
        // socat joins /dev/ttyUSB83 to a second pseudo-terminal linked at the temporary path,
        // which the test then reads and writes as the device.
        device("ttyUSB83", "PTY,raw,echo=0,link=" + other);
        // device waits only for the /dev link, so the link at the other end is awaited too.
        await(other::exists);
        choose("ttyUSB83");
        assertEquals("Operation succeeded", use("Open"));
        // The payload is 12 bytes of opening text, 1100 letters and 2 closing bytes, 1114 in all,
        // which is more than one kilobyte.
        String modules = "m".repeat(1100);
        byte[] payload = ("{\"modules\":\"" + modules + "\"}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The payload length goes little-endian into the last two header bytes: 1114 is 0x045A,
        // written as 0x5A and then 0x04.
        frame.writeBytes(new byte[]{0x55, (byte) 0xAA, 0x50, 0, (byte) payload.length, (byte) (payload.length >> 8)});
        frame.writeBytes(payload);
        byte xor = 0;
        // The closing byte is the XOR of every header and payload byte before it.
        for (byte b : frame.toByteArray()) xor ^= b;
        frame.write(xor);
        try (RandomAccessFile device = new RandomAccessFile(other, "rw")) {
            click(fx(() -> button("Get info")));
            // Reads the six bytes the pane sends for Get info before answering, so the reply
            // follows the request.
            device.readFully(new byte[6]);
            device.write(frame.toByteArray());
        }
        // The dialog is read after the device file is closed, once the whole frame has been
        // written.
        String info = dismiss();
        assertTrue(info.contains(modules), info);
        assertEquals("Operation succeeded", use("Close"));
    }
}
