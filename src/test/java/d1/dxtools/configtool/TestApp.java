package d1.dxtools.configtool;

import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.view.MainToolbar;
import d1.dxtools.configtool.view.MainView;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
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

    private static String server;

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

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts the stand-in server stubs/server.py on the port with the given arguments after it,
     * stopped when the tests end, and waits until it listens.
     */
    public static Process startServer(int port, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/server.py", String.valueOf(port)));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return null;
            }
        });
        return process;
    }

    /**
     * The stand-in server on stubs/, started once, with the program's TSL address pointed at it.
     */
    public static synchronized void server() throws Exception {
        if (server == null) {
            int port = freePort();
            startServer(port);
            server = "http://127.0.0.1:" + port;
            System.setProperty("configtool.tsl.url", server + "/dop/webadmin/tsl/findById?id=");
        }
    }

    /**
     * Starts the program if needed and shows the page of this toolbar button; returns the root.
     */
    public static Node show(String menu) throws Exception {
        Node root = start().getScene().getRoot();
        run(() -> buttonWithText(find(root, MainToolbar.class, t -> true), menu).fire());
        return root;
    }

    /**
     * Runs on the FX thread and waits for the result.
     */
    public static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    public static void run(Runnable task) throws Exception {
        fx(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Fires the button without waiting, for buttons that open a modal dialog.
     */
    public static void click(ButtonBase button) {
        Platform.runLater(button::fire);
    }

    /**
     * Selects the row and clicks it once, without waiting.
     */
    public static void clickRow(TableView<?> table, int index) {
        Platform.runLater(() -> {
            table.getSelectionModel().clearAndSelect(index);
            table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
    }

    /**
     * A button built by UIHelper.getIconTextButton, found by its text.
     */
    public static Button buttonWithText(Node root, String text) {
        return find(root, Button.class, b -> b.getGraphic() != null
                && find(b.getGraphic(), Label.class, l -> text.equals(l.getText())) != null);
    }

    public static Button buttonWithTip(Node root, String tip) {
        return find(root, Button.class, b -> b.getTooltip() != null && tip.equals(b.getTooltip().getText()));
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
     * The panes of the dialogs that are showing, oldest first; call on the FX thread.
     */
    public static Stream<DialogPane> showingDialogs() {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot());
    }

    /**
     * The pane of the newest dialog that is showing.
     */
    public static DialogPane dialog() throws Exception {
        return await(() -> fx(() -> showingDialogs().reduce((a, b) -> b).orElse(null)));
    }

    /**
     * The showing dialog with this header.
     */
    public static DialogPane dialog(String header) throws Exception {
        return await(() -> fx(() -> showingDialogs().filter(p -> header.equals(p.getHeaderText())).findFirst().orElse(null)));
    }

    /**
     * Fires the dialog button whose text is given (null: the first) without waiting, as it may
     * open another dialog.
     */
    public static void press(DialogPane pane, String text) throws Exception {
        Button button = fx(() -> (Button) ((ButtonBar) pane.lookup(".button-bar")).getButtons().stream()
                .filter(b -> text == null || text.equals(((Button) b).getText())).findFirst().orElseThrow());
        click(button);
    }

    public static void closed(DialogPane pane) throws Exception {
        await(() -> fx(() -> pane.getScene() == null || !pane.getScene().getWindow().isShowing()));
    }

    /**
     * Reads the header of the newest dialog and closes it.
     */
    public static String dismiss() throws Exception {
        DialogPane pane = dialog();
        String header = fx(pane::getHeaderText);
        press(pane, null);
        closed(pane);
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
