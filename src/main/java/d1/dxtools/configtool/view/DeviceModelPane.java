/*
 * Shows the device model list on the left and a tab pane of protocol editors in the centre. The
 * table is bound to the list held by DeviceModelService, and the buttons above it add, edit,
 * delete or re-download the TSL of the selected model through dialogs and that service. A single
 * click on a different row looks up that model's TSLModel and broadcasts it with
 * CONFIG_TYPE_REFRESH through EventService. The pane subscribes to four events, but its invoke
 * handler only acts on the model refresh and language refresh events, redrawing the table and
 * relabelling its header.
 */
package d1.dxtools.configtool.view;

import d1.dxtools.configtool.model.DeviceModel;
import d1.dxtools.configtool.model.template.TSLModel;
import d1.dxtools.configtool.service.DeviceModelService;
import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;
import d1.dxtools.configtool.util.UIHelper;
import d1.dxtools.configtool.view.dialog.AddEditDeviceModelDialog;
import d1.dxtools.configtool.view.tsl.BlePane;
import d1.dxtools.configtool.view.tsl.ComPane;
import d1.dxtools.configtool.view.tsl.HttpPane;
import d1.dxtools.configtool.view.tsl.MqttPane;
import d1.dxtools.configtool.view.tsl.QrcodePane;
import d1.dxtools.configtool.view.tsl.TcpPane;
import d1.dxtools.configtool.view.tsl.UdpPane;
import d1.dxtools.configtool.view.tsl.UsbPane;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static d1.dxtools.configtool.util.Constant.*;

public class DeviceModelPane extends BorderPane implements ICallbackObject {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private TableView<DeviceModel> tableView;
    /**
     * Handed to UIHelper.createColumn when the name column is built and to UIHelper.updateI18nText
     * on I18N_REFRESH, so the column header can be relabelled when the language changes.
     */
    private final Map<String, Object> i18nUis = new HashMap<>();

    /**
     * The model whose TSL was last loaded by a click; while a click hits this same model nothing
     * is reloaded, and it is reset to null after a failed load.
     */
    private DeviceModel currentDeviceModel = null;

    public DeviceModelPane() {
        BorderPane centerPane = new BorderPane();
        centerPane.setPadding(new Insets(1, 1, 1, 3));
        centerPane.setStyle("-fx-border-color: transparent lightgray lightgray lightgray; -fx-border-width: 0 1 1 1;");
        centerPane.setCenter(getCenterPane());

        BorderPane modelPane = new BorderPane();
        modelPane.setTop(getModelHeader());
        modelPane.setPadding(new Insets(1, 3, 1, 1));
        modelPane.setCenter(getDeviceModelView());
        setLeft(modelPane);
        setCenter(centerPane);

        // Must run after getDeviceModelView, because that is where tableView is created; since
        // setItems takes the ObservableList the service returns, changes made to that same list
        // show in the table without further calls here.
        tableView.setItems(DeviceModelService.getInstance().getDeviceModels());

        // Only DEVICE_MODEL_REFRESH and I18N_REFRESH have a branch in invoke, so the other two
        // events reach this pane and are ignored.
        EventService.getInstance().on(new Integer[]{
                DEVICE_MODEL_REFRESH,
                CONFIG_TYPE_REFRESH,
                USER_COUNT_REFRESH,
                I18N_REFRESH
        }, this);
    }

    private HBox getModelHeader() {
        HBox box = new HBox();
        box.setAlignment(Pos.CENTER_LEFT);
        box.setSpacing(3);
        box.setPadding(new Insets(1, 1, 1, 1));
        Button addButton = UIHelper.getIconButton("/resource/addmodel.png", bundle.getString("deviceModel.tip.add"));
        // The dialog is modal and nothing here touches the table afterwards, so a new row can only
        // appear through the shared list or a later DEVICE_MODEL_REFRESH.
        addButton.setOnAction(event -> {
            AddEditDeviceModelDialog deviceModelDialog = new AddEditDeviceModelDialog(true, null);
            deviceModelDialog.showAndWait();
        });
        Button editButton = UIHelper.getIconButton("/resource/editmodel.png", bundle.getString("deviceModel.tip.edit"));
        editButton.setOnAction(event -> {
            DeviceModel item = tableView.getSelectionModel().getSelectedItem();
            // Edit, delete and update all need a selected row and show the same warning when there
            // is none.
            if (item == null) {
                UIHelper.showWarningDialog(this.getClass(), bundle.getString("deviceModel.warn.selectone"));
                return;
            }
            AddEditDeviceModelDialog deviceModelDialog = new AddEditDeviceModelDialog(false, item);
            deviceModelDialog.showAndWait();

        });
        Button delButton = UIHelper.getIconButton("/resource/delmodel.png",bundle.getString("deviceModel.tip.del"));
        delButton.setOnAction(event -> {
            DeviceModel item = tableView.getSelectionModel().getSelectedItem();
            if (item == null) {
                UIHelper.showWarningDialog(this.getClass(), bundle.getString("deviceModel.warn.selectone"));
                return;
            }
            // The row is removed by the service, which owns the list the table shows.
            DeviceModelService.getInstance().delDeviceModel(item);
        });

        Button updateButton = UIHelper.getIconButton("/resource/updatemodel.png", bundle.getString("deviceModel.tip.update"));
        updateButton.setOnAction(event -> {
            DeviceModel item = tableView.getSelectionModel().getSelectedItem();
            if (item == null) {
                UIHelper.showWarningDialog(this.getClass(), bundle.getString("deviceModel.warn.selectone"));
                return;
            }
            try {
                // A failure is shown with the model id appended, so a message "timeout" for id 42
                // reads "timeout,ID=42".
                DeviceModelService.getInstance().downloadTSL(item.getId(), true);
                UIHelper.showInfoDialog(DeviceModelPane.class, bundle.getString("deviceModel.info.restart"));
            } catch (Exception e) {
                UIHelper.showErrorDialog(DeviceModelPane.class, e.getLocalizedMessage() + ",ID=" + item.getId());
            }
        });
        box.getChildren().addAll(addButton, editButton, delButton, updateButton);
        return box;
    }

    private TableView<DeviceModel> getDeviceModelView() {
        tableView = new TableView<>();
        tableView.setPrefHeight(300);
        tableView.setPrefWidth(200);
        TableColumn<DeviceModel, String> nameColumn = UIHelper.createColumn("deviceModel.table.name", i18nUis);
        nameColumn.setPrefWidth(180);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameColumn.setSortable(false);
        tableView.getColumns().addAll(nameColumn);

        // Loading is tied to mouse clicks, not selection changes, so moving the selection with the
        // keyboard loads nothing; the second event of a double click has a count of 2 and is
        // skipped.
        tableView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 1) {
                DeviceModel current = tableView.getSelectionModel().getSelectedItem();
                if (current == null || current.equals(currentDeviceModel)) return;
                // Assigned before the lookup and cleared again when the load fails, so that
                // clicking the same row retries it.
                currentDeviceModel = current;
                try {
                    TSLModel tslModel = DeviceModelService.getInstance().findTSLModelById(currentDeviceModel.getId());
                    // Hands the loaded TSLModel to every listener of CONFIG_TYPE_REFRESH.
                    EventService.getInstance().fire(CONFIG_TYPE_REFRESH, tslModel);
                } catch (Exception e) {
                    logger.error("Failed to open model", e);
                    UIHelper.showErrorDialog(DeviceModelPane.class, e.getLocalizedMessage() + ",ID=" + currentDeviceModel.getId());
                    currentDeviceModel = null;
                    return;
                }
            }
        });
        return tableView;
    }

    /**
     * Tab content below is set by index, so the order of titles must match the setContent calls.
     * The icon path is derived from the title, e.g. " QRCode" becomes "/resource/qrcode.png". The
     * leading space only pads the label away from the icon.
     */
    public TabPane getCenterPane() {
        String[] titles = new String[]{
                " QRCode", " MQTT", " HTTP", " TCP", " UDP", " COM", " USB", " BLE"
        };
        TabPane tabPane = new TabPane();
        Tab[] tabs = new Tab[titles.length];
        for (int i = 0; i < titles.length; i++) {
            tabs[i] = new Tab();
            tabs[i].setClosable(false);
            tabs[i].setGraphic(UIHelper.getIconText("/resource/" + titles[i].trim().toLowerCase() + ".png", titles[i], 16));
            tabPane.getTabs().add(tabs[i]);
        }
        // The eight content panes are all created up front, once, when this pane is constructed.
        tabs[0].setContent(new QrcodePane());
        tabs[1].setContent(new MqttPane());
        tabs[2].setContent(new HttpPane());
        tabs[3].setContent(new TcpPane());
        tabs[4].setContent(new UdpPane());
        tabs[5].setContent(new ComPane());
        tabs[6].setContent(new UsbPane());
        tabs[7].setContent(new BlePane());
        return tabPane;
    }

    @Override
    public void invoke(Integer event, Object obj) {
        // refresh redraws the existing cells from their items; a language change first relabels
        // the column header, then redraws.
        if (DEVICE_MODEL_REFRESH.equals(event)) {
            tableView.refresh();
        } else if (I18N_REFRESH.equals(event)) {
            UIHelper.updateI18nText(i18nUis);
            tableView.refresh();
        }
    }
}
