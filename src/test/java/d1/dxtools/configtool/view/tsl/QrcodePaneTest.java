/*
 * Tests the QRCode page of the GW100 device model. open makes sure the model exists, selects its
 * row on the Device model page, and keeps the page's controls in static fields found by position:
 * action box, key field and pass box at the top; editable JSON text, read-only code and image in
 * the centre; and history and favourites tables on the right. Each test sets controls, presses a
 * generate button and checks the JSON, the code (the signed string, two underscores, then its
 * HMAC-SHA256 in hex), and the image decoded with ZXing. The tests share the page and the stored
 * GW100 history and favourites.
 */
package d1.dxtools.configtool.view.tsl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import d1.dxtools.configtool.model.DeviceModel;
import d1.dxtools.configtool.model.QrcodeModel;
import d1.dxtools.configtool.service.DeviceModelService;
import d1.dxtools.configtool.service.QrcodeService;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.view.DeviceModelPane;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static d1.dxtools.configtool.TestApp.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The QRCode page of the GW100 model (from the TSL stand-in), through QrcodePane and QrcodeService.
 */
class QrcodePaneTest {

    private static BorderPane page;
    private static ComboBox<String> action;
    private static TextField key;
    private static CheckBox pass;
    private static TextArea text;
    private static TextArea code;
    private static ImageView image;
    private static TableView<QrcodeModel> history;
    private static TableView<QrcodeModel> favourites;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void open() throws Exception {
        server();
        Node root = show("Device model");
        DeviceModelService service = DeviceModelService.getInstance();
        // GW100 is added only when the service does not have it yet, so reruns reuse the stored
        // model.
        if (service.findById("GW100") == null) {
            DeviceModel model = new DeviceModel();
            model.setId("GW100");
            fx(() -> {
                service.addDeviceModel(model);
                return null;
            });
        }
        DeviceModelPane models = await(() -> fx(() -> find(root, DeviceModelPane.class, p -> true)));
        TableView<DeviceModel> table = await(() -> fx(() -> find(models, TableView.class, t -> true)));
        // The QrcodePane is looked up only after the GW100 row is selected.
        clickRow(table, fx(() -> table.getItems().indexOf(service.findById("GW100"))));
        QrcodePane qrcode = fx(() -> find(models, QrcodePane.class, p -> true));
        // The wait ends once the pane's centre is a BorderPane, and until then the lambda returns
        // null.
        page = await(() -> fx(() -> qrcode.getCenter() instanceof BorderPane p ? p : null));
        run(() -> {
            action = find(page.getTop(), ComboBox.class, c -> true);
            key = find(page.getTop(), TextField.class, t -> true);
            pass = find(page.getTop(), CheckBox.class, c -> true);
            // The two text areas differ only in editability: the editable one holds the JSON, and
            // the read-only one holds the generated code.
            text = find(page.getCenter(), TextArea.class, t -> t.isEditable());
            code = find(page.getCenter(), TextArea.class, t -> !t.isEditable());
            image = find(page.getCenter(), ImageView.class, i -> true);
            // getRowIndex returns an Integer that is unboxed for the comparison; history sits in
            // row 0 and favourites in row 1 of the right-hand grid.
            history = find(page.getRight(), TableView.class, t -> GridPane.getRowIndex(t) == 0);
            favourites = find(page.getRight(), TableView.class, t -> GridPane.getRowIndex(t) == 1);
        });
    }

    /**
     * The controls in the row of the property whose label starts with name: check box, field.
     */
    private static List<Node> property(String name) {
        // Each property group is a titled pane whose content is a grid with one row per property.
        for (Node node : page.lookupAll(".titled-pane")) {
            GridPane grid = (GridPane) ((TitledPane) node).getContent();
            // Matching by prefix lets callers pass only the start of a label.
            Label label = find(grid, Label.class, l -> l.getText().startsWith(name));
            if (label != null) {
                Integer row = GridPane.getRowIndex(label);
                // Columns 1 and 3 are dropped, which leaves the row's check box at index 0 and its
                // input control at index 1, as the callers cast them.
                return grid.getChildren().stream().filter(n -> row.equals(GridPane.getRowIndex(n))
                        && GridPane.getColumnIndex(n) != 1 && GridPane.getColumnIndex(n) != 3).toList();
            }
        }
        // fail throws, so this return only satisfies the compiler when no group has the label.
        return fail("no property " + name);
    }

    private static void generate(String button) throws Exception {
        run(() -> buttonWithText(page, button).fire());
    }

    private static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Each MAC byte becomes two lower-case hex digits, so the result is 64 characters long.
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String decode(Image qr) throws Exception {
        int w = (int) qr.getWidth(), h = (int) qr.getHeight();
        int[] pixels = new int[w * h];
        // Copies the pixels row by row as ARGB ints, with w as the scanline stride, into the array
        // ZXing reads.
        qr.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), pixels, 0, w);
        // HybridBinarizer turns the luminance into black and white; decode throws if no code is
        // found, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    void generateBuildsJsonSignedCodeAndImage() throws Exception {
        run(() -> {
            // Server port is only ticked, so it keeps its current value, which the expected JSON
            // shows as 1883.
            for (String name : List.of("IP address", "Server port", "Address mode", "Device name")) {
                ((CheckBox) property(name).get(0)).setSelected(true);
            }
            ((TextField) property("IP address").get(1)).setText("10.1.1.1");
            ((TextField) property("Device name").get(1)).setText("");
            ((ComboBox<String>) property("Address mode").get(1)).setValue("Static");
            // With action index 1 and pass ticked, the expected code starts with __VGC__1.
            action.getSelectionModel().select(1);
            key.setText("k1");
            pass.setSelected(true);
        });
        generate("Generate");
        JSONObject json = JSON.parseObject(fx(text::getText));
        // Comparing parsed objects ignores key order, and Static is expected as net.mode "0".
        assertEquals(JSON.parseObject("{\"net.ip\":\"10.1.1.1\",\"net.port\":1883,\"net.mode\":\"0\"}"), json);
        // The text area shows the JSON over several lines, while the signed string uses the
        // compact form from toJSONString.
        assertTrue(fx(text::getText).contains("\n"));
        String signed = "__VGC__1" + JSON.toJSONString(json);
        // The code is the signed string, two underscores, and the HMAC of the signed string under
        // key k1.
        assertEquals(signed + "__" + hmac("k1", signed), fx(code::getText));
        assertEquals(fx(code::getText), decode(fx(image::getImage)));
    }

    @Test
    void generateFromTextUsesTheEditedJsonAndRefusesOtherText() throws Exception {
        run(() -> {
            action.getSelectionModel().select(0);
            key.setText("k2");
            pass.setSelected(false);
            // The spaced text is signed in compact form, {"a":1}, under prefix __VGS__0, with
            // action 0 and pass cleared.
            text.setText("{\"a\": 1}");
        });
        generate("Generate from text");
        assertEquals("__VGS__0{\"a\":1}__" + hmac("k2", "__VGS__0{\"a\":1}"), fx(code::getText));
        assertEquals(fx(code::getText), decode(fx(image::getImage)));

        run(() -> text.setText("not json"));
        // click and dismiss are used because invalid text opens an error dialog instead of
        // updating the code.
        click(fx(() -> buttonWithText(page, "Generate from text")));
        assertEquals("The text is not valid JSON", dismiss());

        // Empty text clears the code and puts the emptyqrcode.png resource back as the image.
        run(() -> text.setText(""));
        generate("Generate from text");
        assertEquals("", fx(code::getText));
        assertTrue(fx(() -> image.getImage().getUrl()).endsWith("/resource/emptyqrcode.png"));
    }

    @Test
    void historyKeepsTheNewestTwentyAndSkipsAnUnchangedCode() throws Exception {
        run(() -> text.setText("{\"n\":0}"));
        // Generates twenty-one codes with keys key0 to key20; the newest is stored first and the
        // list keeps twenty, so key0 drops out.
        for (int i = 0; i < 21; i++) {
            String k = "key" + i;
            run(() -> key.setText(k));
            generate("Generate from text");
        }
        int size = fx(() -> history.getItems().size());
        // Generating again with the same text and key gives an unchanged code, which must not add
        // an entry.
        generate("Generate from text");
        assertEquals(size, fx(() -> history.getItems().size()));
        assertEquals(20, size);
        // The newest entry comes first: key20 at the top and key1 at the end.
        assertEquals("key20", fx(() -> history.getItems().get(0).getSecurity()));
        assertEquals("key1", fx(() -> history.getItems().get(19).getSecurity()));

        // A second QrcodeService, built through its declared no-argument constructor opened with
        // setAccessible, must report the same twenty GW100 entries, newest first.
        Constructor<QrcodeService> restart = QrcodeService.class.getDeclaredConstructor();
        restart.setAccessible(true);
        List<QrcodeModel> saved = restart.newInstance().getHistories("GW100").getList();
        assertEquals(20, saved.size());
        assertEquals("key20", saved.get(0).getSecurity());
        // The saved entry keeps its property values as well as the code, with net.mode stored as
        // "0".
        assertEquals("0", saved.get(0).getPropertiesModelList().get("net.mode").getValue());
    }

    @Test
    void favouritesAreNamedAddedAndDeleted() throws Exception {
        run(() -> text.setText("{\"fav\":1}"));
        generate("Generate from text");
        // The history button that has a tooltip is the one that asks for a favourite's name.
        Button star = fx(() -> find(history, Button.class, b -> b.getTooltip() != null));
        click(star);
        DialogPane dialog = dialog();
        // Pressing OK with an empty name shows an error, and the name dialog stays open for the
        // second try.
        press(dialog, "OK");
        assertEquals("The name must not be empty", dismiss());
        run(() -> find(dialog.getContent(), TextField.class, t -> true).setText("mine"));
        press(dialog, "OK");
        closed(dialog);
        File file = new File(Constant.DATA_ROOT + "/qrcode/fav_GW100.json");
        // The favourite may reach the table after the dialog closes, so the test waits for an
        // entry named mine.
        QrcodeModel favourite = await(() -> fx(() -> favourites.getItems().stream()
                .filter(f -> "mine".equals(f.getName())).findFirst().orElse(null)));
        assertEquals("{\"fav\":1}", favourite.getQrcodeText());
        assertTrue(FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains("\"mine\""));

        // The delete button is found through its table cell: the button's grandparent must be the
        // cell on the favourite's own row.
        Button delete = await(() -> fx(() -> find(favourites, Button.class, b -> b.getTooltip() != null
                && b.getParent().getParent() instanceof javafx.scene.control.TableCell<?, ?> c && c.getIndex() == favourites.getItems().indexOf(favourite))));
        run(delete::fire);
        // Deleting removes the entry both from the table and from fav_GW100.json.
        assertFalse(fx(() -> favourites.getItems().contains(favourite)));
        assertFalse(FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains("\"mine\""));
    }

    @Test
    void clickingAHistoryRowLoadsItBack() throws Exception {
        run(() -> {
            key.setText("back");
            pass.setSelected(true);
            action.getSelectionModel().select(1);
            text.setText("{\"back\":1}");
        });
        generate("Generate from text");
        run(() -> {
            key.setText("other");
            pass.setSelected(false);
            action.getSelectionModel().select(0);
            text.setText("{}");
        });
        // Row 0 is the newest entry, the one just generated with key back.
        clickRow(history, 0);
        // The wait returns the key only once it reads back, since loading the row may land after
        // the click.
        assertEquals("back", await(() -> fx(() -> "back".equals(key.getText()) ? key.getText() : null)));
        assertTrue(fx(pass::isSelected));
        assertEquals(1, fx(() -> action.getSelectionModel().getSelectedIndex()));
        assertEquals("{\"back\":1}", fx(text::getText));
        // Loading a row restores the key, pass box, action and text, but leaves the code empty and
        // shows the empty image again.
        assertEquals("", fx(code::getText));
        assertTrue(fx(() -> image.getImage().getUrl()).endsWith("/resource/emptyqrcode.png"));
    }
}
