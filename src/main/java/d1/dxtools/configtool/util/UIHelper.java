/*
 * Static helpers that build and set up the JavaFX controls used by the rest of the program: alerts
 * and dialogs that share a window icon and localized titles, icon buttons, labels, text fields,
 * table columns and a QR code image. Localized text comes from Constant.bundle by key. The
 * overloads that take an i18nUis map also store the new node under that key, so updateI18nText can
 * later read each key again and reset the text in place. For this to work, a view keeps one map
 * and calls updateI18nText after the bundle is switched. Columns from createCopyColumn use the
 * nested CopyingCellFactory, whose cells copy their value to the system clipboard on double click
 * and fire a COPIED event through EventService.
 */
package d1.dxtools.configtool.util;

import com.google.zxing.WriterException;
import com.jfoenix.controls.JFXButton;

import d1.dxtools.configtool.service.EventService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and the class keeps no state of its own; each i18n overload writes only
 * into the map the caller passes in.
 */
public class UIHelper {
    /**
     * The pane's window is cast to Stage, so the dialog must already have its window. The logo is
     * resolved through the given class, and each call appends one more icon rather than replacing
     * the list.
     */
    public static void setDialogLogo(Class cl, Dialog dialog) {
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(cl.getResource("/resource/logo.png").toString()));
    }

    /**
     * Replaces the button types with a single localized cancel button and can add an OK button. It
     * then sets the logo, gives the content node a light gray 1px border and puts it in the pane
     * with 2px side padding. OK is a plain Button, not a ButtonType, so pressing it neither closes
     * the dialog nor sets a result. The caller wires its action through the returned button, which
     * is null when isOk is false.
     */
    public static Button buildDialog(Class cl, Dialog dialog, boolean isOk, Node node) {
        ButtonType buttonTypeCancel = new ButtonType(Constant.bundle.getString("dialog.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(buttonTypeCancel);
        Button okButton = null;
        if (isOk) {
            ButtonBar buttonBar = (ButtonBar) dialog.getDialogPane().lookup(".button-bar");
            okButton = new Button(Constant.bundle.getString("dialog.ok"));
            // LEFT button data makes the bar lay OK out on the left, apart from the cancel button.
            buttonBar.setButtonData(okButton, ButtonBar.ButtonData.LEFT);
            buttonBar.getButtons().addAll(okButton);
        }
        setDialogLogo(cl, dialog);
        node.setStyle("-fx-border-color: lightgray; -fx-border-width: 1px");
        dialog.getDialogPane().setPadding(new Insets(0, 2, 0, 2));
        dialog.getDialogPane().setContent(node);
        return okButton;
    }

    /**
     * Shows a modal error alert with the message as header text and blocks until it is closed. The
     * warning and info variants below differ only in alert type and title key. Because showAndWait
     * is used, each must run on the JavaFX application thread, which is why UpdaterHelper calls
     * them through Platform.runLater.
     */
    public static void showErrorDialog(Class cl, String text) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(Constant.bundle.getString("dialog.title.error"));
        alert.setHeaderText(text);
        setDialogLogo(cl, alert);
        alert.showAndWait();
    }

    public static void showWarningDialog(Class cl, String text) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(Constant.bundle.getString("dialog.title.warning"));
        alert.setHeaderText(text);
        setDialogLogo(cl, alert);
        alert.showAndWait();
    }

    /**
     * Checks the values in order and stops at the first null or empty one. It shows the warning
     * text at the same index and returns false, so text must be at least as long as value. A null
     * array gives false with no dialog, an empty array gives true, and a blank " " counts as
     * filled. Example: value {"a", ""} with text {"Name?", "Port?"} shows "Port?" and returns
     * false.
     */
    public static boolean validateNotEmpty(Class cl, String[] value, String[] text) {
        if (value == null) return false;
        for (int i = 0; i < value.length; i++) {
            if (value[i] == null || value[i].isEmpty()) {
                showWarningDialog(cl, text[i]);
                return false;
            }
        }
        return true;
    }

    public static void showInfoDialog(Class cl, String text) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(Constant.bundle.getString("dialog.title.info"));
        alert.setHeaderText(text);
        setDialogLogo(cl, alert);
        alert.showAndWait();
    }

    /**
     * Blocks on a confirmation alert with literal Yes and No buttons, not taken from the bundle.
     * onConfirm runs on the calling thread only when the Yes button type is returned; any other
     * response, or none, skips it.
     */
    public static void showConfirmDialog(Class cl, String title, String content, Runnable onConfirm) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(Constant.bundle.getString("dialog.title.confirm"));
        alert.setHeaderText(title);
        alert.setContentText(content);
        setDialogLogo(cl, alert);
        ButtonType buttonTypeYes = new ButtonType("Yes", ButtonBar.ButtonData.YES);
        ButtonType buttonTypeNo = new ButtonType("No", ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);
        alert.showAndWait().ifPresent(response -> {
            if (response == buttonTypeYes) {
                onConfirm.run();
            }
        });
    }

    /**
     * The icon is read as a classpath resource through UIHelper, so a name without a leading / is
     * resolved against this class's package. The icon sits left of the text label in a centered
     * HBox, which puts the label at child index 1.
     */
    public static HBox getIconText(String png, String text, int size){
        Image icon = new Image(UIHelper.class.getResourceAsStream(png));
        ImageView imageView = new ImageView(icon);

        HBox hbox = new HBox();
        Label textLabel = new Label(text);
        textLabel.setFont(new Font("Segoe UI", size));

        hbox.getChildren().addAll(imageView, textLabel);
        hbox.setAlignment(Pos.CENTER);
        return hbox;
    }

    /**
     * The button has no text of its own; the icon and label box from getIconText is its only
     * content.
     */
    public static Button getIconTextButton(String png, String text, int size){
        JFXButton button = new JFXButton();
        button.setGraphic(getIconText(png, text, size));
        return button;
    }

    /**
     * The label at index 1 of the graphic box is registered, not the button, because the button
     * carries no text; updateI18nText then reaches it through the Labeled branch.
     */
    public static Button getIconTextButton(String png, String i18n, int size, Map<String, Object> i18nUis){
        JFXButton button = new JFXButton();
        button.setGraphic(getIconText(png, Constant.bundle.getString(i18n), size));
        i18nUis.put(i18n, ((HBox)button.getGraphic()).getChildren().get(1));
        return button;
    }

    /**
     * A narrow field capped at 100 pixels wide, using the shared small font.
     */
    public static TextField getFilterTextField(){
        TextField field = new TextField();
        field.setFont(getSmallFont());
        field.setMaxWidth(100);
        return field;
    }

    /**
     * Unlike getIconText, the image is loaded from a URL string by the Image constructor, which
     * looks a plain path up on the classpath itself. The icon is centered in an HBox used as the
     * graphic of a flat JFoenix button.
     */
    public static Button getIconButton(String png){
        JFXButton button = new JFXButton();
        button.setButtonType(JFXButton.ButtonType.FLAT);
        Image icon = new Image(png);
        ImageView imageView = new ImageView(icon);

        HBox hbox = new HBox();
        hbox.getChildren().addAll(imageView);
        hbox.setAlignment(Pos.CENTER);

        button.setGraphic(hbox);
        return button;
    }

    /**
     * Only editing is turned off, so the text can still be selected and copied; the light gray
     * background marks it as read-only.
     */
    public static TextField getUnEditTextField(String text){
        TextField field = new TextField(text);
        field.setEditable(false);
        field.setStyle("-fx-background-color: lightgray; -fx-opacity: 1;");
        return field;
    }

    public static Button getIconButton(String png, String tip){
        Button button = getIconButton(png);
        button.setTooltip(new Tooltip(tip));
        return button;
    }

    /**
     * The Tooltip itself goes into the map, so a language switch changes the tip while the icon
     * stays.
     */
    public static Button getIconButton(String png, String tipi18n, Map<String, Object> i18nUis){
        Button button = getIconButton(png);
        button.setTooltip(new Tooltip(Constant.bundle.getString(tipi18n)));
        i18nUis.put(tipi18n, button.getTooltip());
        return button;
    }

    /**
     * This and the getters below each build one control with text from the bundle and register it
     * under the key. If a key is put twice into the same map, only the last control is kept, and
     * the earlier one stops following language changes.
     */
    public static Label getLabel(String i18n, Map<String, Object> i18nUis){
        Label label = new Label(Constant.bundle.getString(i18n));
        i18nUis.put(i18n, label);
        return label;
    }

    public static RadioButton getRadioButton(String i18n, Map<String, Object> i18nUis){
        RadioButton button = new RadioButton(Constant.bundle.getString(i18n));
        i18nUis.put(i18n, button);
        return button;
    }

    public static Text getText(String i18n, Map<String, Object> i18nUis){
        Text text = new Text(Constant.bundle.getString(i18n));
        i18nUis.put(i18n, text);
        return text;
    }

    public static Button getButton(String i18n, Map<String, Object> i18nUis){
        Button button = new Button(Constant.bundle.getString(i18n));
        i18nUis.put(i18n, button);
        return button;
    }

    /**
     * Here the key's text becomes the prompt text, not the content, and updateI18nText resets the
     * prompt the same way.
     */
    public static TextField getTextField(String i18n, Map<String, Object> i18nUis){
        TextField text = new TextField();
        text.setPromptText(Constant.bundle.getString(i18n));
        i18nUis.put(i18n, text);
        return text;
    }

    /**
     * The filter tests the whole text after each edit. The field holds only an optional leading
     * minus, digits, and at most one dot followed by digits. Partial entries such as "", "-", "."
     * and "3." pass, so typing can go through them. An edit giving "1.2.3" or "1a" is rejected,
     * and the text stays as it was.
     */
    public static TextField getNumberTextField(){
        TextField numberField = new TextField();
        TextFormatter<String> textFormatter = new TextFormatter<>(change -> {
            String newText = change.getControlNewText();
            if (newText.matches("-?\\d*(\\.\\d*)?")) {
                return change;
            } else {
                return null; // Reject the change
            }
        });
        numberField.setTextFormatter(textFormatter);
        return numberField;
    }

    public static Font getSmallFont(){
        return new Font("Segoe UI", 12);
    }

    /**
     * When mandatory, a new empty Label is returned whose graphic is an HBox with a red star
     * before the text label. The returned label's own text is therefore empty, and the visible
     * text lives in the inner label. Otherwise the plain text label is returned.
     */
    public static Label createMandatoryLabel(String text, boolean mandatory) {
        Label label = new Label(text);
        if (mandatory) {
            Label star = new Label("*");
            star.setTextFill(Color.RED);
            HBox hBox = new HBox(star, label);
            return new Label() {
                {
                    setGraphic(hBox);
                }
            };
        }
        return label;
    }

    /**
     * The inner text label is registered rather than the returned wrapper, so a language switch
     * updates the words next to the star while the wrapper keeps its graphic.
     */
    public static Label createMandatoryLabel(String i18n, boolean mandatory, Map<String, Object> i18nUis) {
        Label label = new Label(Constant.bundle.getString(i18n));
        i18nUis.put(i18n, label);
        if (mandatory) {
            Label star = new Label("*");
            star.setTextFill(Color.RED);
            HBox hBox = new HBox(star, label);
            return new Label() {
                {
                    setGraphic(hBox);
                }
            };
        }
        return label;
    }

    /**
     * The label is followed by the icon, scaled to exactly 16 by 16 since ratio is not preserved.
     * The tooltip goes on the whole box and only when tip is neither null nor empty.
     */
    public static HBox getIconLabel(String text, String iconName, String tip){
        Label label = new Label(text);
        ImageView icon = new ImageView(new Image(UIHelper.class.getResourceAsStream(iconName)));
        icon.setFitHeight(16);
        icon.setFitWidth(16);
        HBox hbox = new HBox(label, icon);
        hbox.setAlignment(Pos.CENTER);
        if (!StringUtils.isEmpty(tip)){
            Tooltip tooltip = new Tooltip(tip);
            Tooltip.install(hbox, tooltip);
        }
        return hbox;
    }

    /**
     * PropertyValueFactory reads the named property of each row item by reflection, through a
     * property method or a getter. The cell factory makes every cell a copying cell.
     */
    public static <T> TableColumn<T, String> createCopyColumn(String title, String property, int minWidth){
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        column.setCellFactory(new CopyingCellFactory<>());
        column.setMinWidth(minWidth);
        return column;
    }

    public static <T> TableColumn<T, String> createCopyColumn(String i18n, String property, int minWidth, Map<String, Object> i18nUis){
        TableColumn<T, String> column = createCopyColumn(Constant.bundle.getString(i18n), property, minWidth);
        i18nUis.put(i18n, column);
        return column;
    }

    /**
     * Same as createCopyColumn but with the default cells and with the value type S left to the
     * caller.
     */
    public static <T, S> TableColumn<T, S> createColumn(String title, String property, int minWidth){
        TableColumn<T, S> column = new TableColumn<>(title);
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        column.setMinWidth(minWidth);
        return column;
    }

    public static <T, S> TableColumn<T, S> createColumn(String i18n, String property, int minWidth, Map<String, Object> i18nUis){
        TableColumn<T, S> column = createColumn(Constant.bundle.getString(i18n), property, minWidth);
        i18nUis.put(i18n, column);
        return column;
    }

    /**
     * Creates a localized column with no value factory or width, leaving both to the caller.
     */
    public static <T, S> TableColumn<T, S> createColumn(String i18n, Map<String, Object> i18nUis){
        TableColumn<T, S> column = new TableColumn(Constant.bundle.getString(i18n));
        i18nUis.put(i18n, column);
        return column;
    }

    /**
     * Reads each stored key again from Constant.bundle and writes the text back into the stored
     * object, so it changes something only after the bundle has been replaced. The instanceof
     * chain sends Label, Button and RadioButton through Labeled, and it sets the prompt for
     * TextField, which is not Labeled. Objects of any other type are skipped.
     */
    public static void updateI18nText(Map<String, Object> i18nUis) {
        for (String key : i18nUis.keySet()) {
            Object item = i18nUis.get(key);
            String text = Constant.bundle.getString(key);
            if (item instanceof Labeled) {
                ((Labeled) item).setText(text);
            } else if(item instanceof Text){
                ((Text) item).setText(text);
            } else if(item instanceof TableColumn){
                ((TableColumn) item).setText(text);
            } else if(item instanceof Tooltip){
                ((Tooltip) item).setText(text);
            } else if(item instanceof TextField){
                ((TextField) item).setPromptText(text);
            }
        }
    }

    /**
     * Each call returns a new CopyingCell, because a table asks its factory for a separate cell
     * for each row it shows.
     */
    public static class CopyingCellFactory<S, T> implements javafx.util.Callback<TableColumn<S, T>, TableCell<S, T>> {
        @Override
        public TableCell<S, T> call(TableColumn<S, T> param) {
            return new CopyingCell<>();
        }
    }

    /**
     * Shows the item's toString() and copies that same text on a double click.
     */
    public static class CopyingCell<S, T> extends TableCell<S, T> {
        public CopyingCell() {
            setOnMouseClicked((MouseEvent event) -> {
                // Acts only on a double click; single clicks and clicks on rows with no item keep
                // the normal selection behavior. The event text is cut through
                // MiscHelper.truncateString with a limit of 10.
                if (event.getClickCount() == 2 && !isEmpty()) {
                    T cellValue = getItem();
                    Clipboard clipboard = Clipboard.getSystemClipboard();
                    ClipboardContent content = new ClipboardContent();
                    content.putString(cellValue.toString());
                    clipboard.setContent(content);
                    EventService.getInstance().fire(Constant.COPIED, MiscHelper.truncateString(cellValue.toString(), 10));
                }
            });
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            // super.updateItem runs first so the cell's item and empty state are current. Reused
            // cells are cleared when empty or null, or they would keep showing another row's text.
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                setText(item.toString());
            }
        }
    }

    /**
     * Encodes content as a 300 by 300 QR image in memory and feeds the bytes straight into a
     * JavaFX Image, without touching the disk. Encoder and I/O exceptions go to the caller, and
     * the view then keeps its old image.
     */
    public static void generateQrcode(ImageView imageView, String content) throws IOException, WriterException {
        ByteArrayOutputStream qrCodeStream = MiscHelper.generateQRCode(content,300, 300);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(qrCodeStream.toByteArray());
        Image image = new Image(inputStream);
        imageView.setImage(image);
    }
}
