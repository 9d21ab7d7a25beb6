/*
 * Starts the JavaFX application and lays out the window with the toolbar on top, a swappable
 * centre area and the status bar at the bottom. MENU_CHANGE carries an index that selects which
 * prebuilt pane fills the centre, and I18N_REFRESH resets the window title from the bundle.
 * Closing the window ends the whole process.
 */
package d1.dxtools.configtool.view;

import d1.dxtools.configtool.service.ConfigService;
import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;

import java.util.Objects;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static d1.dxtools.configtool.util.Constant.*;

public class MainView extends Application implements ICallbackObject {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Six slots, of which start fills only 0 and 1; an index of 2 to 5 sets an empty centre, and
     * any index of 6 or more throws.
     */
    private Node[] panes = new Node[6];

    private BorderPane centerPane;
    private Stage mainStage;

    public static void main(String[] args) {
        // Runs before launch so that the config, including the locale the toolbar reads, is ready
        // when start builds the UI.
        ConfigService.getInstance(); //初始化配置
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        mainStage = stage;
        BorderPane pane = new BorderPane();

        BorderPane main = new BorderPane();
        main.setPadding(new Insets(1, 2, 2, 2));
        main.setCenter(pane);

        MainToolbar toolbar = new MainToolbar();
        pane.setTop(toolbar);
        centerPane = new BorderPane();
        centerPane.setStyle("-fx-border-color: lightgray transparent transparent transparent; -fx-border-width: 1px 0 0 0;");
        centerPane.setPadding(new Insets(2, 5, 2, 5));

        pane.setCenter(centerPane);
        panes[0] = new DeviceModelPane();
        panes[1] = new UpdateDevicePane(stage);
        centerPane.setCenter(panes[0]);
        int mainHeight = 800;
        int mainWidth = 1440;

        Statusbar statusbar = new Statusbar();
        pane.setBottom(statusbar);
        Scene scene = new Scene(main, mainWidth, mainHeight);
        toolbar.setScene(scene);
        stage.setScene(scene);
        // requireNonNull makes a missing logo resource fail at startup with a NullPointerException
        // instead of passing null to Image.
        stage.getIcons().add(new Image(Objects.requireNonNull(MainView.class.getResourceAsStream("/resource/logo.png"))));
        stage.show();
        stage.resizableProperty().setValue(Boolean.TRUE);
        // System.exit stops the JVM, including any threads still running, rather than only closing
        // the window.
        stage.setOnCloseRequest(event -> {
            System.exit(0);
        });
        // updateUi reads mainStage, so it must run after the stage is stored.
        updateUi();

        // Subscribes only after the panes exist; a MENU_CHANGE fired before this point would not
        // reach this view.
        EventService.getInstance().on(new Integer[]{
                MENU_CHANGE,
                I18N_REFRESH
        }, this);
    }

    public void invoke(Integer event, Object obj) {
        if (MENU_CHANGE.equals(event)) {
            // Unboxes the Integer the toolbar sends as button user data; any other payload type
            // throws ClassCastException.
            int index = (int) obj;
            centerPane.setCenter(panes[index]);
        }
        if (I18N_REFRESH.equals(event)) {
            updateUi();
        }
    }

    private void updateUi() {
        mainStage.setTitle(bundle.getString("app.title") + " V" + VERSION);
    }
}
