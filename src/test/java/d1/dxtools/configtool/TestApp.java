package d1.dxtools.configtool;

import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.view.MainView;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Starts the program once per test JVM through MainView.main, as a user does, with its data in a
 * temporary folder, and drives its UI from the test thread.
 */
public final class TestApp {

    private static Stage stage;

    public static synchronized Stage start() throws Exception {
        assumeFalse("aarch64".equals(System.getProperty("os.arch")),
                "no JavaFX that JFoenix 9.0.10 works with has Arm natives, so the FX toolkit can't start here");
        if (stage == null) {
            Constant.DATA_ROOT = Files.createTempDirectory("configtool").resolve(Constant.APP_NAME).toString();
            Thread main = new Thread(() -> MainView.main(new String[0]));
            main.setDaemon(true);
            main.start();
            stage = await(() -> fx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && ((Stage) w).getTitle() != null)
                    .map(w -> (Stage) w).findFirst().orElse(null)));
        }
        return stage;
    }

    /**
     * Runs on the FX thread and waits for the result.
     */
    public static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    public static void fx(Runnable task) throws Exception {
        fx(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Fires the button without waiting, for buttons that open a modal dialog.
     */
    public static void click(Button button) {
        Platform.runLater(button::fire);
    }

    /**
     * Polls until the value is neither null nor false, for at most 20 seconds; the FX toolkit
     * may not be up yet.
     */
    public static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T result = null;
            try {
                result = value.call();
            } catch (IllegalStateException e) {
                // toolkit not initialized yet
            }
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(50);
        }
        return fail("timed out");
    }

    /**
     * The pane of the dialog that is showing now.
     */
    public static DialogPane dialog() throws Exception {
        return await(() -> fx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null)));
    }

    /**
     * Presses the dialog button whose text is given (null: the first), then waits until it closes.
     */
    public static void press(DialogPane pane, String text) throws Exception {
        fx(() -> {
            ButtonBar bar = (ButtonBar) pane.lookup(".button-bar");
            ((Button) bar.getButtons().stream().filter(b -> text == null || text.equals(((Button) b).getText()))
                    .findFirst().orElseThrow()).fire();
        });
        await(() -> fx(() -> pane.getScene() == null || !pane.getScene().getWindow().isShowing()));
    }

    /**
     * Reads the header of the next dialog and closes it.
     */
    public static String dismiss() throws Exception {
        DialogPane pane = dialog();
        String header = pane.getHeaderText();
        press(pane, null);
        return header;
    }

    /**
     * The first node under root of the type that matches.
     */
    public static <T> T find(Node root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test(type.cast(root))) return type.cast(root);
        if (root instanceof Parent) {
            for (Node child : ((Parent) root).getChildrenUnmodifiable()) {
                T found = find(child, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
