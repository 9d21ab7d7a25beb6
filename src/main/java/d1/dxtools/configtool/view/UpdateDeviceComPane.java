/*
 * Builds the serial-port device update panel inside a titled pane that cannot collapse: the port
 * and line settings sit in a grid at the top, and the connect, file and update, get-info and mode
 * controls sit below. Every device action goes through the UpdateDeviceService singleton, and the
 * pane itself keeps only widget references and the connecting flag. Changing the port enables the
 * open, close, connect, get-info and set-mode buttons. The update button stays disabled until
 * invoke receives UPDATE_DEVICE_COM_CONNECT_RESULT_REFRESH. Connect and update hand their device
 * work to a ThreadManager task while a modal dialog holds the FX thread, and I18N_REFRESH events
 * re-text every widget recorded in i18nUis.
 */
package d1.dxtools.configtool.view;

import com.alibaba.fastjson.JSONObject;

import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;
import d1.dxtools.configtool.service.UpdateDeviceService;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.ThreadManager;
import d1.dxtools.configtool.util.UIHelper;
import d1.dxtools.configtool.view.dialog.ConnectDeviceDialog;
import d1.dxtools.configtool.view.dialog.InstallDpkDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDeviceComPane extends BorderPane implements ICallbackObject {

    /**
     * Used only by the background connect loop, to log a failed attempt before it stops.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Filled by UIHelper.getButton and createMandatoryLabel as each widget is made, then handed to
     * UIHelper.updateI18nText when the language changes.
     */
    private final Map<String, Object> i18nUis = new HashMap<>();

    private TextField filePathField;
    private FileChooser fileChooser;

    private Button updateButton;
    /**
     * Volatile because the FX thread clears it after the connect dialog closes, while the worker
     * loop reads it on every pass; the connect handler sets it back to true before each new loop.
     */
    private volatile boolean connecting = true;

    public UpdateDeviceComPane(Stage stage) {
        TitledPane titledPane = new TitledPane();
        titledPane.setText("");
        titledPane.setExpanded(true); // 确保标题窗格是展开的
        titledPane.setCollapsible(false); // 禁止折叠
        titledPane.setContent(getBorderPane(stage));
        setTop(titledPane);
        // One registration covers both ids, and invoke tells them apart.
        EventService.getInstance().on(new Integer[]{Constant.UPDATE_DEVICE_COM_CONNECT_RESULT_REFRESH, Constant.I18N_REFRESH}, this);
    }

    private BorderPane getBorderPane(Stage stage) {
        BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(10, 1, 1, 3));
        borderPane.setStyle("-fx-border-color: transparent lightgray lightgray lightgray; -fx-border-width: 0 1 1 1;");

        filePathField = new TextField();
        filePathField.setPromptText(Constant.bundle.getString("updateDevice.choose"));
        filePathField.setStyle("-fx-pref-width: 300px;");
        fileChooser = new FileChooser();

        Button chooseFile = new Button(" ... ");
        chooseFile.setOnAction(e -> {
            File selectedFile = fileChooser.showOpenDialog(stage);
            // A cancelled dialog returns null, so the path that was already in the field is kept.
            if (selectedFile != null) {
                filePathField.setText(selectedFile.getAbsolutePath());
            }
        });

        updateButton = UIHelper.getButton("updateDevice.update", i18nUis);
        // Enabled only by the connect-result event in invoke.
        updateButton.setDisable(true);
        updateButton.setOnAction(e -> {
            byte[] bytes;
            try {
                // Checks the file on the FX thread first; if this throws, the error and its
                // message are shown, and no task is queued and no dialog opened.
                bytes = UpdateDeviceService.getInstance().verifyInstall(filePathField.getText());
            } catch (Exception ex) {
                UIHelper.showErrorDialog(getClass(), Constant.bundle.getString("updateDevice.operate.error") + ":" + ex.getMessage());
                return;
            }
            // The transfer runs off the FX thread and reports its outcome as one progress event,
            // carrying 1 on success or the exception itself on failure.
            ThreadManager.getInstance().execute(() -> {
                try {
                    UpdateDeviceService.getInstance().sendUpdate(bytes);
                    EventService.getInstance().fire(Constant.UPDATE_DEVICE_COM_INSTALL_PROGRESS_REFRESH, 1);
                } catch (Exception ex) {
                    EventService.getInstance().fire(Constant.UPDATE_DEVICE_COM_INSTALL_PROGRESS_REFRESH, ex);
                }
            });
            InstallDpkDialog dialog = new InstallDpkDialog();
            // Blocks this handler until the install dialog is closed, while the queued task keeps
            // running.
            dialog.showAndWait();
        });

        HBox hboxFile = new HBox(10, filePathField, chooseFile, updateButton);

        GridPane gridPaneCom = new GridPane();
        gridPaneCom.setPadding(new Insets(10, 10, 10, 10));
        gridPaneCom.setVgap(8);
        gridPaneCom.setHgap(10);

        Label lblPort = UIHelper.createMandatoryLabel("updateDevice.com.port", false, i18nUis);
        GridPane.setConstraints(lblPort, 0, 1);
        ComboBox<String> cbPort = new ComboBox<>();
        // The port list is read once here, and only the Refresh button reads it again.
        cbPort.getItems().addAll(UpdateDeviceService.getInstance().getSerialPorts());
        cbPort.setPrefWidth(150);
        GridPane.setConstraints(cbPort, 1, 1);

        Button btnRefresh = UIHelper.getButton("updateDevice.refresh", i18nUis);
        btnRefresh.setOnAction(e -> {
            try {
                // Saves the current choice before clearing, so the same port can be selected again
                // after the list is reloaded; an empty or null value leaves nothing selected.
                String value = cbPort.getValue();
                cbPort.getItems().clear();
                cbPort.getItems().addAll(UpdateDeviceService.getInstance().getSerialPorts());
                if (!StringUtils.isEmpty(value)) {
                    cbPort.getSelectionModel().select(value);
                }
            } catch (Exception ex) {
                Platform.runLater(() -> UIHelper.showErrorDialog(getClass(), Constant.bundle.getString("updateDevice.operate.error")));
            }
        });
        GridPane.setConstraints(btnRefresh, 2, 1);

        Label lblBaudRate = UIHelper.createMandatoryLabel("updateDevice.com.baudRate", false, i18nUis);
        GridPane.setConstraints(lblBaudRate, 0, 2);
        ComboBox<Integer> cbBaudRate = new ComboBox<>();
        // Each settings box selects its first item, so the defaults are 115200 baud, 8 data bits,
        // "N" check bit and 1 stop bit.
        cbBaudRate.getItems().addAll(115200, 57600, 38400, 19200, 14400, 9600);
        cbBaudRate.setPrefWidth(150);
        cbBaudRate.getSelectionModel().selectFirst();
        GridPane.setConstraints(cbBaudRate, 1, 2);

        Label lblDataBit = UIHelper.createMandatoryLabel("updateDevice.com.dataBit", false, i18nUis);
        GridPane.setConstraints(lblDataBit, 0, 3);
        ComboBox<Integer> cbDataBit = new ComboBox<>();
        cbDataBit.getItems().addAll(8, 7, 6, 5);
        cbDataBit.setPrefWidth(150);
        cbDataBit.getSelectionModel().selectFirst();
        GridPane.setConstraints(cbDataBit, 1, 3);

        Label lblCheckBit = UIHelper.createMandatoryLabel("updateDevice.com.checkBit", false, i18nUis);
        GridPane.setConstraints(lblCheckBit, 0, 4);
        ComboBox<String> cbCheckBit = new ComboBox<>();
        // These strings go to start unchanged as the check-bit argument.
        cbCheckBit.getItems().addAll("N", "O", "E");
        cbCheckBit.setPrefWidth(150);
        cbCheckBit.getSelectionModel().selectFirst();
        GridPane.setConstraints(cbCheckBit, 1, 4);

        Label lblStopBit = UIHelper.createMandatoryLabel("updateDevice.com.stopBit", false, i18nUis);
        GridPane.setConstraints(lblStopBit, 0, 5);
        ComboBox<Integer> cbStopBit = new ComboBox<>();
        cbStopBit.getItems().addAll(1, 2);
        cbStopBit.setPrefWidth(150);
        cbStopBit.getSelectionModel().selectFirst();
        GridPane.setConstraints(cbStopBit, 1, 5);

        Button btnOpen = UIHelper.getButton("updateDevice.open", i18nUis);
        // Disabled until the port listener runs.
        btnOpen.setDisable(true);
        btnOpen.setOnAction(e -> {
            try {
                String port = cbPort.getValue();
                // The arguments go in the order port, baud, data bits, stop bits, check bit, which
                // is not the on-screen order, where the check-bit row sits above the stop-bit row.
                UpdateDeviceService.getInstance().start(port, cbBaudRate.getValue(), cbDataBit.getValue(),
                    cbStopBit.getValue(), cbCheckBit.getValue());
                Platform.runLater(() -> UIHelper.showInfoDialog(getClass(), Constant.bundle.getString("updateDevice.operate.success")));
            } catch (Exception ex) {
                Platform.runLater(() -> UIHelper.showErrorDialog(getClass(), Constant.bundle.getString("updateDevice.operate.error")));
            }
        });
        // Open and close share row 0, above the settings rows that start at row 1.
        GridPane.setConstraints(btnOpen, 0, 0);

        Button btnClose = UIHelper.getButton("updateDevice.close", i18nUis);
        btnClose.setDisable(true);
        btnClose.setOnAction(e -> {
            try {
                UpdateDeviceService.getInstance().end();
                Platform.runLater(() -> UIHelper.showInfoDialog(getClass(), Constant.bundle.getString("updateDevice.operate.success")));
            } catch (Exception ex) {
                Platform.runLater(() -> UIHelper.showErrorDialog(getClass(), Constant.bundle.getString("updateDevice.operate.error")));
            }
        });
        GridPane.setConstraints(btnClose, 1, 0);

        gridPaneCom.getChildren().addAll(lblPort, cbPort, btnRefresh, lblBaudRate, cbBaudRate, lblDataBit, cbDataBit, lblCheckBit, cbCheckBit, lblStopBit, cbStopBit, btnOpen, btnClose);

        Button btnConnect = UIHelper.getButton("updateDevice.connect", i18nUis);
        btnConnect.setDisable(true);
        btnConnect.setOnAction(e -> {
            try {
                // If verify throws, the outer catch shows the error and no loop starts.
                UpdateDeviceService.getInstance().verify();
                // Reset here because closing the previous connect dialog left it false.
                connecting = true;
                //反复发送连接请求，直到连接成功、出错或对话框关闭
                ThreadManager.getInstance().execute(() -> {
                    // Each pass sends one connect request and does not wait between attempts. The
                    // loop ends when sendConnect returns true, when connecting has been cleared,
                    // or on the first exception, which is logged and shown.
                    while (true) {
                        try {
                            if (connecting) {
                                boolean isCon = UpdateDeviceService.getInstance().sendConnect();
                                if (isCon) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        } catch (Exception ex) {
                            logger.error("connect error:", ex);
                            Platform.runLater(() -> UIHelper.showErrorDialog(getClass(), Constant.bundle.getString("updateDevice.operate.error") + ":" + ex.getMessage()));
                            break;
                        }
                    }
                });
                ConnectDeviceDialog dialog = new ConnectDeviceDialog();
                // Blocks the FX thread until the user closes the dialog; the loop keeps retrying
                // in the background while it is open.
                dialog.showAndWait();
                // Stops the loop at its next check, though a sendConnect already in progress is
                // allowed to finish first.
                connecting = false;
            } catch (Exception ex) {
                Platform.runLater(() -> UIHelper.showErrorDialog(getClass(), Constant.bundle.getString("updateDevice.operate.error") + ":" + ex.getMessage()));
            }
        });

        Button btnGetInfo = UIHelper.getButton("updateDevice.getinfo", i18nUis);
        btnGetInfo.setDisable(true);
        btnGetInfo.setOnAction(e -> {
            try {
                // Runs on the FX thread, and the returned text is shown in the dialog exactly as
                // received.
                String result = UpdateDeviceService.getInstance().sendGetInfo();
                UIHelper.showInfoDialog(getClass(), result);
            } catch (Exception ex) {
                Platform.runLater(() -> UIHelper.showErrorDialog(getClass(), Constant.bundle.getString("updateDevice.operate.error") + ":" + ex.getMessage()));
            }
        });

        Button btnSetMode = UIHelper.getButton("updateDevice.setModel", i18nUis);
        btnSetMode.setDisable(true);
        ComboBox<String> cbMode = new ComboBox<>();
        cbMode.getItems().addAll("Dev", "Test", "Prod", "Safe");
        cbMode.setPrefWidth(120);
        cbMode.getSelectionModel().selectFirst();
        HBox hboxMode = new HBox(10, btnSetMode, cbMode);

        btnSetMode.setOnAction(e -> {
            try {
                String value = cbMode.getValue();
                JSONObject data = new JSONObject();
                // Sends the lowercased name as JSON, for example "Prod" becomes {"mode":"prod"}.
                data.put("mode", value.toLowerCase());
                boolean re = UpdateDeviceService.getInstance().sendSetMode(data);
                // A false result shows the plain error text, while an exception, handled below,
                // adds its message.
                if(re) {
                    UIHelper.showInfoDialog(getClass(), Constant.bundle.getString("updateDevice.operate.success"));
                } else {
                    UIHelper.showErrorDialog(getClass(), Constant.bundle.getString("updateDevice.operate.error"));
                }
            } catch (Exception ex) {
                Platform.runLater(() -> UIHelper.showErrorDialog(getClass(), Constant.bundle.getString("updateDevice.operate.error") + ":" + ex.getMessage()));
            }
        });

        // Any change to the port value enables all five device buttons, including a reset caused
        // by Refresh clearing the list; no code here disables them again.
        cbPort.valueProperty().addListener((observableValue, s, t1) -> {
            btnOpen.setDisable(false);
            btnClose.setDisable(false);
            btnConnect.setDisable(false);
            btnGetInfo.setDisable(false);
            btnSetMode.setDisable(false);
        });

        borderPane.setTop(gridPaneCom);

        VBox bottom = new VBox(10);
        // Stacked top to bottom: connect, file row with update, get info, then mode.
        bottom.getChildren().addAll(btnConnect, hboxFile, btnGetInfo, hboxMode);

        borderPane.setCenter(bottom);
        return borderPane;
    }

    @Override
    public void invoke(Integer id, Object param) {
        // param is ignored for both ids. A connect result enables updating and then queues the
        // success dialog.
        if (Constant.I18N_REFRESH.equals(id)) {
            UIHelper.updateI18nText(i18nUis);
        } else if (Constant.UPDATE_DEVICE_COM_CONNECT_RESULT_REFRESH.equals(id)) {
            updateButton.setDisable(false);
            Platform.runLater(() -> {
                UIHelper.showInfoDialog(getClass(), Constant.bundle.getString("updateDevice.com.conn.success"));
            });
        }
    }
}
