/*
 * Shows a waiting message and a progress bar while a serial connection is attempted, and closes
 * itself when the connect-result event arrives. The constructor subscribes the dialog to that one
 * event through EventService, and invoke then schedules the close on the JavaFX thread. The user
 * can also leave early with the cancel button.
 */
package d1.dxtools.configtool.view.dialog;

import com.jfoenix.controls.JFXProgressBar;

import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.UIHelper;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.text.Font;

/**
 * 设置设备时的串口连接对话框
 *
 */
public class ConnectDeviceDialog extends Dialog implements ICallbackObject {

    public ConnectDeviceDialog() {
        this.setTitle(Constant.bundle.getString("updateDevice.com.dlg.title"));
        ButtonType buttonTypeCancel = new ButtonType(Constant.bundle.getString("dialog.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().setAll(buttonTypeCancel);
        UIHelper.setDialogLogo(this.getClass(),this);

        javafx.scene.layout.VBox dialogVBox = new javafx.scene.layout.VBox(10);
        dialogVBox.setPadding(new Insets(20));

        JFXProgressBar bar = new JFXProgressBar();
        bar.setPrefWidth(320);
        bar.setVisible(true);

        Label tipLabel = new Label(Constant.bundle.getString("updateDevice.com.dlg.tip"));
        tipLabel.setFont(Font.font(18));

        dialogVBox.getChildren().addAll(tipLabel,bar);
        dialogVBox.setStyle("-fx-border-color: lightgray; -fx-border-width: 1px;");

        getDialogPane().setPadding(new Insets(0,2,0,2));
        getDialogPane().setContent(dialogVBox);

        // The subscription is made in the constructor, so the dialog is listening from the moment
        // it is created, before it is shown.
        EventService.getInstance().on(new Integer[]{
                Constant.UPDATE_DEVICE_COM_CONNECT_RESULT_REFRESH
        },this);
    }

    @Override
    public void invoke(Integer event, Object obj) {
        // The payload obj is ignored, so any connect result closes the dialog, whatever it
        // reports.
        if(Constant.UPDATE_DEVICE_COM_CONNECT_RESULT_REFRESH.equals(event)){
            // The close is queued with runLater rather than called directly, so it runs on the
            // JavaFX thread whichever thread fires the event.
            Platform.runLater(this::close);
        }
    }
}
