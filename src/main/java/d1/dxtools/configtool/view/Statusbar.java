/*
 * Bottom bar with an MQTT status text on the right and a temporary "Copied:" message on the left.
 * It listens to three events: STATUS_MQTT_CHANGE stores the reported state, COPIED shows the
 * copied value and starts a one second reset timer, and I18N_REFRESH calls the same color hook as
 * the MQTT event.
 */
package d1.dxtools.configtool.view;

import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import static d1.dxtools.configtool.util.Constant.*;

public class Statusbar extends BorderPane implements ICallbackObject {

    private final Text mqttText;

    private boolean mqttIsOk = false;

    private Text copiedText;

    /**
     * One shared timer, so overlapping copies never schedule separate clears.
     */
    private final PauseTransition copiedTextReset = new PauseTransition(javafx.util.Duration.seconds(1));


    public Statusbar() {
        this.setPadding(new Insets(5, 5,5,5));
        HBox box = new HBox();
        box.setSpacing(10);
        box.setPadding(new Insets(5, 5,5,5));
        mqttText = new Text();
        box.getChildren().addAll(mqttText);
        box.setAlignment(Pos.CENTER);
        this.setRight(box);
        this.copiedText = new Text();
        this.setLeft(this.copiedText);
        copiedTextReset.setOnFinished(event -> {
            copiedText.setText("");
        });
        EventService.getInstance().on(new Integer[]{
                STATUS_MQTT_CHANGE,
                COPIED,
                I18N_REFRESH
        }, this);
    }

    private void changeColor() {
    }

    @Override
    public void invoke(Integer event, Object obj) {
        if (STATUS_MQTT_CHANGE.equals(event)) {
            // The payload must be a Boolean; a null payload throws a NullPointerException on
            // unboxing.
            mqttIsOk = (boolean) obj;
            changeColor();
        } else if (COPIED.equals(event)) {
            // The payload is appended as text, so a payload of "ABC" shows "Copied: ABC".
            copiedText.setText("Copied: " + obj);
            // Every COPIED event restarts the one timer, which clears the text one second after the
            // last copy.
            copiedTextReset.playFromStart();
        } else if (I18N_REFRESH.equals(event)) {
            changeColor();
        }
    }
}
