/*
 * Builds the top bar: a header image and one menu button per bundle key on the left, and a
 * language menu and an about button on the right. Clicking a menu button highlights it, resets the
 * others, and fires MENU_CHANGE with that button's index. Picking a language writes the choice
 * through ConfigService and shows an info dialog whose text comes from the bundle. The toolbar
 * only handles I18N_REFRESH, relabelling the menu buttons.
 */
package d1.dxtools.configtool.view;

import d1.dxtools.configtool.service.ConfigService;
import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;
import d1.dxtools.configtool.util.UIHelper;
import d1.dxtools.configtool.util.i18nHelper;
import d1.dxtools.configtool.view.dialog.AboutDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import static d1.dxtools.configtool.util.Constant.*;
import static d1.dxtools.configtool.util.i18nHelper.languages;

public class MainToolbar extends BorderPane implements ICallbackObject {
    private Scene scene;

    private final List<Button> buttonList = new ArrayList<>();

    private final MenuButton i18nButton;

    private final Map<String, Object> i18nUis = new HashMap<>();

    /**
     * Bundle keys for the menu buttons; their count sets how many buttons exist, and each position
     * is the index sent with MENU_CHANGE.
     */
    private final String[] menus = {
            "menu.deviceModel", "menu.update"
    };

    public MainToolbar() {
        this.setStyle("-fx-border-color: lightgray transparent transparent transparent; -fx-border-width: 1px 0 0 0;");
        this.setPadding(new Insets(2, 2, 2, 2));
        HBox rightBox = new HBox();
        rightBox.setSpacing(10);
        rightBox.setAlignment(Pos.CENTER_RIGHT);
        Button aboutButton = UIHelper.getIconButton("/resource/about.png");
        aboutButton.setOnAction(event -> {
            AboutDialog aboutDialog = new AboutDialog();
            aboutDialog.showAndWait();

        });
        ImageView i18nView = new ImageView(new Image("/resource/i18n.png"));
        i18nButton = new MenuButton("", i18nView);
        for (String key : languages.keySet()) {
            i18nButton.getItems().add(createMenuItem(languages.get(key), key));
        }
        // The button text starts as the display name of the locale stored in the config.
        i18nButton.setText(i18nHelper.getLanguage(ConfigService.getInstance().getConfig().getLocale()));
        rightBox.getChildren().addAll(i18nButton, aboutButton);
        Image icon = new Image("/resource/header.png");
        ImageView imageView = new ImageView(icon);

        HBox boxLeft = new HBox();
        boxLeft.setSpacing(10);
        boxLeft.setAlignment(Pos.CENTER);
        boxLeft.getChildren().add(imageView);
        // Indexed in step with menus, so there must be at least as many icons as menus or the loop
        // throws; menus[1] "menu.update" gets "/resource/device.png".
        String[] icons = new String[]{
                "user", "device", "permission", "permissionlog", "accesslog", "setting"
        };
        for (int i = 0; i < menus.length; i++) {
            Button menuButton = UIHelper.getIconTextButton("/resource/" + icons[i] + ".png", menus[i], 14, i18nUis);
            menuButton.setStyle("-fx-background-color: white; -fx-border-color: gray;");
            // The loop index travels as user data and becomes the MENU_CHANGE payload, which
            // MainView uses to pick the centre pane.
            menuButton.setUserData(i);
            menuButton.setOnAction(event ->
                    handleButtonClick((Button) event.getSource(), buttonList));
            buttonList.add(menuButton);
            boxLeft.getChildren().add(menuButton);
        }
        // The first button starts highlighted to match MainView, which shows pane 0 at startup.
        buttonList.get(0).setStyle("-fx-background-color: lightblue; -fx-border-color: gray;");
        this.setLeft(boxLeft);
        this.setRight(rightBox);

        EventService.getInstance().on(I18N_REFRESH, this);
    }

    private MenuItem createMenuItem(String label, String value) {
        MenuItem menuItem = new MenuItem(label);
        menuItem.setOnAction(event -> {
            // The label changes at once, while the new bundle is only written through the service
            // here.
            i18nButton.setText(label);
            ConfigService.getInstance().updateBundle(value);
            UIHelper.showInfoDialog(DeviceModelPane.class, bundle.getString("i18n.restart"));
        });
        return menuItem;
    }

    /**
     * Buttons are matched by identity; clicking the already highlighted button still fires
     * MENU_CHANGE again.
     */
    private void handleButtonClick(Button clickedButton, List<Button> buttonList) {
        for (Button button : buttonList) {
            if (button == clickedButton) {
                button.setStyle("-fx-background-color: lightblue; -fx-border-color: gray;");
            } else {
                button.setStyle("-fx-background-color: white; -fx-border-color: gray;");
            }
        }
        EventService.getInstance().fire(MENU_CHANGE, clickedButton.getUserData());
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    @Override
    public void invoke(Integer event, Object obj) {
        if (I18N_REFRESH.equals(event)) {
            UIHelper.updateI18nText(i18nUis);
        }
    }
}
