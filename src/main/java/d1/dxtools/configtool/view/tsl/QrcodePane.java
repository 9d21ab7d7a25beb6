/*
 * Builds a form that assembles a QR code payload from a device model's writable properties and
 * renders it. buildUi lays out four regions around one shared qrcodeModel: top controls for action
 * type, security key and pass flag; left property editors bound into the model; a center JSON
 * editor with the image; and right history and favorites tables taken from QrcodeService for the
 * current model id. The build buttons turn the model into JSON, pass it through
 * QrcodeService.buildSecurityQrcode, show the resulting text and image, and record changed codes
 * in history. Clicking a table row loads that entry back into qrcodeModel and clears the old
 * output.
 */
package d1.dxtools.configtool.view.tsl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import d1.dxtools.configtool.model.PropertyModel;
import d1.dxtools.configtool.model.QrcodeModel;
import d1.dxtools.configtool.model.template.TSLModel;
import d1.dxtools.configtool.model.template.TSLModelEnum;
import d1.dxtools.configtool.model.template.TSLModelProperty;
import d1.dxtools.configtool.model.template.TSLModelPropertyGroup;
import d1.dxtools.configtool.service.QrcodeService;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.UIHelper;
import d1.dxtools.configtool.view.dialog.AddFavoriteDialog;
import d1.dxtools.configtool.view.dialog.HelpDialog;

import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class QrcodePane extends BaseTSLPane {

    /**
     * One model shared by every region. The top, left and center controls write into it through
     * bindings, and table clicks overwrite it through refresh.
     */
    private QrcodeModel qrcodeModel = new QrcodeModel();
    private ImageView qrcodeImageView;
    private TextArea qrcodeArea;

    /**
     * Holds the last generated code, so that building the same output twice in a row adds only one
     * history entry.
     */
    private String lastQrcode = "";

    /**
     * Placeholder image shown whenever the output is cleared.
     */
    private Image emptyImage = new Image("/resource/emptyqrcode.png");

    @Override
    public String getType() {
        return "qrCode";
    }

    @Override
    public Node buildUi(TSLModel model) {

        BorderPane pane = new BorderPane();
        pane.setPadding(new Insets(2, 2, 2, 2));

        List<TSLModelPropertyGroup> groups = model.getProperty();
        // getCenterPane must run before any clearImageView call, because it creates both
        // qrcodeImageView and qrcodeArea. The table handlers that clear the output only fire on
        // later clicks.
        pane.setTop(getTopPane());
        pane.setLeft(buildProperties(groups));

        pane.setCenter(getCenterPane());
        pane.setRight(getRightPane());

        return pane;
    }

    /**
     * Places the history table in grid row 0 and the favorites table below it in row 1, both for
     * currentDeviceModelId.
     */
    public GridPane getRightPane() {
        GridPane gridPane = new GridPane();

        TableView<QrcodeModel> historyTableView = new TableView<>();
        historyTableView.setPrefHeight(315);
        historyTableView.setMinWidth(200);
        // updateUi sets currentDeviceModelId before buildUi runs, so this loads the history of the
        // model being built.
        historyTableView.setItems(QrcodeService.getInstance().getHistories(currentDeviceModelId).getList());

        TableColumn<QrcodeModel, String> hNameColumn = UIHelper.createColumn("tsl.history.table.name", i18nUis);
        hNameColumn.setMinWidth(180);
        // History rows are labelled by their time property, while favorite rows further down use
        // name.
        hNameColumn.setCellValueFactory(new PropertyValueFactory<>("time"));
        hNameColumn.setSortable(false);

        TableColumn<QrcodeModel, String> hActionColumn = new TableColumn<>(" ");
        // Each cell creates its button once. The click reads the row through getIndex at that
        // moment, so a reused cell acts on whichever row it currently shows.
        hActionColumn.setCellFactory(column -> {
            return new TableCell<QrcodeModel, String>() {

                private final Button favoriteButton = UIHelper.getIconButton("/resource/favorite.png", "tsl.favorite.add", i18nUis);

                {
                    favoriteButton.setOnAction(event -> {
                        QrcodeModel model = getTableView().getItems().get(this.getIndex());
                        // Only a String result saves a favorite; any other dialog result is
                        // ignored.
                        new AddFavoriteDialog().showAndWait().ifPresent(result -> {
                            if (result instanceof String) {
                                QrcodeService.getInstance().addFav(currentDeviceModelId, model, (String) result);
                            }
                        });
                    });
                }

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty cells drop the button, so blank rows below the data show nothing.
                    if (empty) {
                        setGraphic(null);
                    } else {
                        HBox buttons = new HBox(favoriteButton);
                        setGraphic(buttons);
                    }
                }
            };
        });
        hActionColumn.setMinWidth(30);

        historyTableView.getColumns().addAll(hNameColumn, hActionColumn);

        historyTableView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 1) {

                // Loading an entry into qrcodeModel updates every bound control. The image and
                // code text are then cleared because they no longer match the form.
                qrcodeModel.refresh(historyTableView.getSelectionModel().getSelectedItem());
                clearImageView();
            }
        });

        GridPane.setConstraints(historyTableView, 0, 0);

        TableView<QrcodeModel> favoriteTableView = new TableView<>();
        favoriteTableView.setPrefHeight(315);
        TableColumn<QrcodeModel, String> fNameColumn = UIHelper.createColumn("tsl.favorite.table.name", i18nUis);
        fNameColumn.setMinWidth(180);
        fNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        fNameColumn.setSortable(false);

        TableColumn<QrcodeModel, String> fActionColumn = new TableColumn<>(" ");
        fActionColumn.setCellFactory(column -> {
            return new TableCell<QrcodeModel, String>() {

                private final Button delButton = UIHelper.getIconButton("/resource/del.png", "tsl.favorite.del", i18nUis);

                {
                    delButton.setOnAction(event -> {
                        QrcodeModel model = getTableView().getItems().get(this.getIndex());
                        // Deletion is keyed by the current model id together with the row's entry.
                        QrcodeService.getInstance().delFav(currentDeviceModelId, model);
                    });
                }

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        HBox buttons = new HBox(delButton);
                        setGraphic(buttons);
                    }
                }
            };
        });
        fActionColumn.setMinWidth(30);

        favoriteTableView.getColumns().addAll(fNameColumn, fActionColumn);
        favoriteTableView.setItems(QrcodeService.getInstance().getFavorites(currentDeviceModelId));
        favoriteTableView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 1) {
                qrcodeModel.refresh(favoriteTableView.getSelectionModel().getSelectedItem());
                clearImageView();
            }
        });


        GridPane.setConstraints(favoriteTableView, 0, 1);

        gridPane.getChildren().addAll(historyTableView, favoriteTableView);

        return gridPane;
    }


    public HBox getTopPane() {
        // The position in this array becomes the model's type: property is 0 and method is 1.
        final String[] actions = {Constant.bundle.getString("tsl.action.property"), Constant.bundle.getString("tsl.action.method")};

        HBox hbox = new HBox();
        hbox.setPadding(new Insets(1, 2, 1, 2));
        hbox.setSpacing(3);
        hbox.setStyle("-fx-border-color: skyblue; -fx-border-width: 1px");
        Label typeLabel = new Label(Constant.bundle.getString("tsl.action.type"));
        final ComboBox<String> action = new ComboBox<String>(FXCollections.observableArrayList(actions));
        action.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) -> {
            qrcodeModel.typeProperty().set(newVal.intValue());
        });
        // Mirrors the model's type back into the combo box, so loading a history entry shows that
        // entry's action.
        qrcodeModel.typeProperty().addListener((obs, oldVal, newVal) -> {
            action.getSelectionModel().select(newVal.intValue());
        });

        // The selected index changes from -1 to 0, which fires the listener above and sets the
        // model's type to 0.
        action.getSelectionModel().select(0);


        Label textLabel = new Label(Constant.bundle.getString("tsl.qrcode.security.key"));
        TextField keyTextfield = new TextField();
        keyTextfield.textProperty().bindBidirectional(qrcodeModel.securityProperty());

        CheckBox isPassCheckbox = new CheckBox(Constant.bundle.getString("tsl.qrcode.ispass"));
        isPassCheckbox.selectedProperty().bindBidirectional(qrcodeModel.isPassProperty());

        hbox.getChildren().addAll(typeLabel, action, textLabel, keyTextfield, isPassCheckbox);
        hbox.setAlignment(Pos.CENTER_LEFT);
        return hbox;
    }

    public BorderPane getCenterPane() {
        BorderPane center = new BorderPane();

        Button build = UIHelper.getIconTextButton("/resource/buildqrcode.png", "tsl.qrcode.generate1", 14, i18nUis);
        // Regenerates the JSON text from the current model fields, replacing any manual edits, and
        // then renders it.
        build.setOnAction(event -> {
            JSONObject codeObj = QrcodeService.getInstance().buildQrcode(qrcodeModel);
            // Pretty-printed for editing; generate compacts it again before encoding.
            qrcodeModel.setQrcodeText(JSON.toJSONString(codeObj, SerializerFeature.PrettyFormat));
            generate();
        });

        BorderPane imagePane = new BorderPane();
        center.setStyle("-fx-border-color: lightgray; -fx-border-width: 1px");
        qrcodeImageView = new ImageView();
        imagePane.setMaxWidth(300);
        imagePane.setMaxHeight(300);
        imagePane.setCenter(qrcodeImageView);

        BorderPane textPane = new BorderPane();
        textPane.setStyle("-fx-border-color: lightgray transparent transparent transparent; -fx-border-width: 1 0 0 0;");
        Button buildInArea = UIHelper.getIconTextButton("/resource/buildqrcode.png", "tsl.qrcode.generate2", 14, i18nUis);
        // Renders the text exactly as edited; empty text clears the output instead.
        buildInArea.setOnAction(event -> {
            if (StringUtils.isEmpty(qrcodeModel.getQrcodeText())) {
                clearImageView();
            } else {
                generate();
            }
        });

        TextArea textArea = new TextArea();
        textArea.setWrapText(true);
        textArea.textProperty().bindBidirectional(qrcodeModel.qrcodeTextProperty());


        qrcodeArea = new TextArea();
        // qrcodeImageView was created above and qrcodeArea just now, and clearImageView writes to
        // both.
        clearImageView();
        qrcodeArea.setEditable(false);
        qrcodeArea.setWrapText(true);
        qrcodeArea.setMaxWidth(200);

        textPane.setBottom(buildInArea);
        textPane.setCenter(textArea);
        textPane.setRight(qrcodeArea);

        center.setCenter(imagePane);
        center.setBottom(textPane);
        center.setTop(build);

        return center;
    }


    private void clearImageView() {
        qrcodeImageView.setImage(emptyImage);
        qrcodeArea.setText("");
    }

    private void generate() {
        try {
            // Parsing and reserialising compacts the pretty-printed text, and malformed JSON
            // raises a JSONException that is handled below.
            String code = JSON.toJSONString(JSONObject.parseObject(qrcodeModel.getQrcodeText()));
            // The code is built from the action type, the pass flag, the security key and the
            // compact JSON together.
            String securityCode = QrcodeService.getInstance().buildSecurityQrcode(qrcodeModel.getType(), qrcodeModel.isIsPass(), qrcodeModel.getSecurity(), code);
            qrcodeArea.setText(securityCode);

            // only a changed code is added to the history
            if (!lastQrcode.equals(securityCode)) {
                QrcodeService.getInstance().addHis(currentDeviceModelId, qrcodeModel);
            }

            UIHelper.generateQrcode(qrcodeImageView, securityCode);
            lastQrcode = securityCode;
        } catch (Exception e) {

            // Only JSON format errors open a dialog; every failure is logged.
            if (e instanceof com.alibaba.fastjson.JSONException) {
                UIHelper.showErrorDialog(QrcodePane.class, Constant.bundle.getString("tsl.qrcode.error.jsonformat"));
            }
            logger.error("Failed to build Qrcode:", e);
        }
    }

    private ScrollPane buildProperties(List<TSLModelPropertyGroup> groups) {

        // index is not reset per group, so row numbers continue across groups. Two groups with 2
        // and 3 writable properties use rows 0-1 and 2-4.
        int index = 0;
        VBox vBox = new VBox();
        ScrollPane scrollPane = new ScrollPane(vBox);

        for (TSLModelPropertyGroup group : groups) {
            TitledPane pane = new TitledPane();
            vBox.getChildren().add(pane);
            pane.setText(group.getGroupName());
            pane.setExpanded(false);

            GridPane grid = new GridPane();
            String groupId = group.getGroupId();

            for (TSLModelProperty property : group.getProperties()) {
                if (property.getType().equals("r")) { //read-only properties are skipped
                    continue;
                }
                // The key joins the group and property ids, e.g. "g1" and "temp" give "g1.temp".
                // computeIfAbsent reuses an existing entry for that key.
                String id = groupId + "." + property.getId();
                PropertyModel propertyModel = qrcodeModel.getPropertiesModelList().computeIfAbsent(id, k -> new PropertyModel(id));
                CheckBox box = new CheckBox();
                box.selectedProperty().bindBidirectional(propertyModel.isCheckProperty());
                GridPane.setConstraints(box, 0, index);
                grid.getChildren().add(box);


                // A unit "cm" on a property named Height gives the label "Height(cm): ", while a
                // null or empty unit adds nothing.
                String unit = StringUtils.defaultString(property.getData().getUnit());
                if (!StringUtils.isEmpty(unit)) {
                    unit = "(" + unit + ")";
                }
                Label propertyName = new Label(property.getName() + unit + ": ");
                GridPane.setConstraints(propertyName, 1, index);
                grid.getChildren().add(propertyName);

                Node propertyField = null;
                // Only string, number and enum get an input control.
                String dataType = property.getData().getType();
                if (dataType.equals("string")) {
                    propertyField = new TextField();
                } else if (dataType.equals("number")) {
                    // Marks the entry as numeric in the model.
                    propertyModel.setIsNumber(true);
                    propertyField = UIHelper.getNumberTextField();
                } else if (dataType.equals("enum")) {
                    List<String> values = property.getData().getEnumValue().stream().map(TSLModelEnum::getValue).collect(Collectors.toList());
                    propertyField = new ComboBox<String>(FXCollections.observableList(values));
                }

                if (propertyField instanceof TextField) {
                    ((TextField) propertyField).setPrefWidth(200);
                    ((TextField) propertyField).textProperty().bindBidirectional(propertyModel.valueProperty());
                } else if (propertyField instanceof ComboBox) {
                    ComboBox<String> comboBox = (ComboBox<String>) propertyField;
                    comboBox.setPrefWidth(200);
                    // the combo box shows enum values while the model stores the matching keys
                    comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            for (TSLModelEnum item : property.getData().getEnumValue()) {
                                if (newValue.equals(item.getValue())) {
                                    propertyModel.valueProperty().set(item.getKey());
                                }
                            }
                        }
                    });

                    // Converts a model key into the displayed value, stopping at the first match.
                    // This is how defaults and loaded entries appear in the combo box.
                    propertyModel.valueProperty().addListener((observable, oldValue, newValue) -> {
                        for (TSLModelEnum item : property.getData().getEnumValue()) {
                            if (newValue.equals(item.getKey())) {
                                comboBox.setValue(item.getValue());
                                break;
                            }
                        }
                    });
                }

                // Applied after the bindings and listeners exist, so the control shows the
                // default. It also overwrites any value a reused entry already held.
                String defaultValue = property.getData().getDefaultValue();
                if (!StringUtils.isEmpty(defaultValue)) {
                    propertyModel.setValue(defaultValue);
                }

                GridPane.setConstraints(propertyField, 2, index);
                grid.getChildren().add(propertyField);

                Button helpButton = UIHelper.getIconButton("/resource/help.png");
                // The description is stored on the button and read back from the event source when
                // clicked.
                helpButton.setUserData(property.getDesc());
                helpButton.setOnAction(event -> new HelpDialog((String) ((Button) event.getSource()).getUserData()).showAndWait());
                GridPane.setConstraints(helpButton, 3, index);
                grid.getChildren().add(helpButton);

                index++;
            }
            pane.setContent(grid);
        }
        return scrollPane;
    }
}
