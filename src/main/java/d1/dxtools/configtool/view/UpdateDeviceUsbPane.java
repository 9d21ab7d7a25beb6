/*
 * Builds the USB update tab. The top row holds a file path field and a choose button that fills
 * the field with the picked file's absolute path, and the bottom row holds connect and update
 * buttons. The pane subscribes only to I18N_REFRESH, which makes invoke re-text the buttons
 * recorded in i18nUis through UIHelper.
 */
package d1.dxtools.configtool.view;

import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.UIHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDeviceUsbPane extends BorderPane implements ICallbackObject {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Collects the buttons built by UIHelper.getButton so that invoke can update their text.
     */
    private final Map<String, Object> i18nUis = new HashMap<>();

    private TextField filePathField;
    private FileChooser fileChooser;

    public UpdateDeviceUsbPane() {
        TitledPane titledPane = new TitledPane();
        titledPane.setText("");
        titledPane.setExpanded(true); // 确保标题窗格是展开的
        titledPane.setCollapsible(false); // 禁止折叠
        titledPane.setContent(getBorderPane());
        setTop(titledPane);
        EventService.getInstance().on(new Integer[]{Constant.I18N_REFRESH}, this);
    }

    private BorderPane getBorderPane() {
        BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(10, 1, 1, 3));
        borderPane.setStyle("-fx-border-color: transparent lightgray lightgray lightgray; -fx-border-width: 0 1 1 1;");

        filePathField = new TextField();
        // The prompt and the choose button use the same bundle key, updateDevice.choose.
        filePathField.setPromptText(Constant.bundle.getString("updateDevice.choose"));
        filePathField.setStyle("-fx-pref-width: 300px;");
        fileChooser = new FileChooser();

        Button btnChoose = UIHelper.getButton("updateDevice.choose", i18nUis);
        btnChoose.setOnAction(e -> {
            // The constructor takes no stage, so a fresh Stage is made to own the file dialog and
            // is closed once the dialog returns.
            Stage stage = new Stage();
            File selectedFile = fileChooser.showOpenDialog(stage);
            // Cancelling returns null and leaves the current path in place.
            if (selectedFile != null) {
                filePathField.setText(selectedFile.getAbsolutePath());
            }
            stage.close();
        });
        HBox hBoxTop = new HBox(10, filePathField, btnChoose);
        hBoxTop.setSpacing(10);

        Button btnConnect = UIHelper.getButton("updateDevice.connect", i18nUis);
        btnConnect.setOnAction(e -> {
        });

        Button btnUpdate = UIHelper.getButton("updateDevice.update", i18nUis);
        btnUpdate.setOnAction(e -> {
        });

        HBox hBoxBottom = new HBox(10);
        hBoxBottom.setPadding(new Insets(10));
        hBoxBottom.getChildren().addAll(btnConnect, btnUpdate);
        // Keeps the two bottom buttons vertically centred and aligned to the left.
        hBoxBottom.setAlignment(Pos.CENTER_LEFT);

        borderPane.setTop(hBoxTop);
        borderPane.setBottom(hBoxBottom);
        return borderPane;
    }

    @Override
    public void invoke(Integer id, Object param) {
        // Any other id is ignored.
        if(Constant.I18N_REFRESH.equals(id)) {
            UIHelper.updateI18nText(i18nUis);
        }
    }
}
