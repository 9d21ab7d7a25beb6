/*
 * Lays out the device update screen as a tab pane with a COM tab and a USB tab, each holding its
 * own pane; the COM pane gets the stage for its file chooser. The pane subscribes to device-model,
 * config-type, user-count and i18n refresh events, and invoke acts only on I18N_REFRESH.
 */
package d1.dxtools.configtool.view;

import d1.dxtools.configtool.model.DeviceModel;
import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.UIHelper;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDevicePane extends BorderPane implements ICallbackObject {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private TableView<DeviceModel> tableView;
    private final Map<String, Object> i18nUis = new HashMap<>();

    public UpdateDevicePane(Stage stage) {
        BorderPane centerPane = new BorderPane();
        centerPane.setPadding(new Insets(1,1,1,3));
        centerPane.setStyle("-fx-border-color: transparent lightgray lightgray lightgray; -fx-border-width: 0 1 1 1;");
        centerPane.setCenter(getCenterPane(stage));
        setCenter(centerPane);
        EventService.getInstance().on(new Integer[]{Constant.DEVICE_MODEL_REFRESH, Constant.CONFIG_TYPE_REFRESH,
                Constant.USER_COUNT_REFRESH, Constant.I18N_REFRESH}, this);
    }

    /**
     * The order of tabTitles decides the tabs, so index 0 holds the COM pane and index 1 the USB
     * pane.
     */
    public TabPane getCenterPane(Stage stage) {
        String[] tabTitles = {" COM", " USB"};
        TabPane tabPane = new TabPane();

        Tab[] tab = new Tab[tabTitles.length];
        for (int i = 0; i < tabTitles.length; i++) {
            tab[i] = new Tab();
            tab[i].setClosable(false);
            // The icon path comes from the trimmed, lowercased title, so " COM" gives
            // "/resource/com.png", while the label keeps its leading space.
            tab[i].setGraphic(UIHelper.getIconText("/resource/" + tabTitles[i].trim().toLowerCase() + ".png", tabTitles[i], 16));
            tabPane.getTabs().add(tab[i]);
        }

        // Tab 1 Content
        UpdateDeviceComPane tab1Content = new UpdateDeviceComPane(stage);
        tab[0].setContent(tab1Content);

        // Tab 2 Content
        UpdateDeviceUsbPane tab2Content = new UpdateDeviceUsbPane();
        tab[1].setContent(tab2Content);

        return tabPane;
    }

    @Override
    public void invoke(Integer id, Object param) {
        // Re-texts whatever widgets were recorded in i18nUis.
        if(Constant.I18N_REFRESH.equals(id)) {
            UIHelper.updateI18nText(i18nUis);
        }
    }
}
