/*
 * Shows dpk installation progress driven entirely by events. The constructor subscribes to the
 * install-progress event, and invoke picks an action from the payload's type. An Exception shows
 * its message in red, a Double is taken as a fraction from 0 to 1 and shown both as a percentage
 * and as the bar value, and an Integer marks completion. Each UI change is queued onto the JavaFX
 * thread.
 */
package d1.dxtools.configtool.view.dialog;

import com.jfoenix.controls.JFXProgressBar;

import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.UIHelper;

import java.text.DecimalFormat;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.text.Font;

/**
 * 安装dpk时的进度对话框
 *
 */
public class InstallDpkDialog extends Dialog implements ICallbackObject {

    /**
     * These are kept as fields because invoke updates them long after the constructor returns.
     */
    private final Label tipLabel;
    private final JFXProgressBar bar;

    public InstallDpkDialog() {
        this.setTitle(Constant.bundle.getString("updateDevice.com.dlg.install"));
        ButtonType buttonTypeCancel = new ButtonType(Constant.bundle.getString("dialog.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().setAll(buttonTypeCancel);
        UIHelper.setDialogLogo(this.getClass(),this);

        javafx.scene.layout.VBox dialogVBox = new javafx.scene.layout.VBox(10);
        dialogVBox.setPadding(new Insets(20));

        this.bar = new JFXProgressBar();
        bar.setPrefWidth(320);
        bar.setProgress(0);
        bar.setVisible(true);

        // The label stays empty until the first progress event, so the dialog opens with only a
        // bar at 0.
        tipLabel = new Label();
        tipLabel.setFont(Font.font(18));

        dialogVBox.getChildren().addAll(tipLabel,bar);
        dialogVBox.setStyle("-fx-border-color: lightgray; -fx-border-width: 1px;");

        getDialogPane().setPadding(new Insets(0,2,0,2));
        getDialogPane().setContent(dialogVBox);

        EventService.getInstance().on(new Integer[]{
                Constant.UPDATE_DEVICE_COM_INSTALL_PROGRESS_REFRESH
        },this);

    }

    /**
     * 事件处理在此方法中完成。
     *
     * @param event    事件id
     * @param obj 参数：有些事件可能会有参数，通过obj传递
     */
    @Override
    public void invoke(Integer event, Object obj) {
        if(Constant.UPDATE_DEVICE_COM_INSTALL_PROGRESS_REFRESH.equals(event)){
            if(obj instanceof Exception){
                Platform.runLater(()->{
                    tipLabel.setStyle("-fx-text-fill: red;");
                    tipLabel.setText("Error:" + ((Exception)obj).getMessage());
                });
            }
            else if(obj instanceof Double){
                Platform.runLater(()->{
                    // For example, a payload of 0.456 formats as "45.6%": the pattern multiplies
                    // by 100 and keeps one decimal, so the text and the bar agree only for
                    // fractions from 0 to 1.
                    DecimalFormat df = new DecimalFormat("#0.0%");
                    String percent = df.format(obj);
                    // Resetting the colour to black undoes the red from an earlier error if
                    // progress events resume.
                    tipLabel.setStyle("-fx-text-fill: black;");
                    tipLabel.setText(percent);
                    bar.setProgress((Double)obj);
                });
            }
            else if(obj instanceof Integer){
                Platform.runLater(()->{
                    tipLabel.setStyle("-fx-text-fill: green;");
                    tipLabel.setText(Constant.bundle.getString("updateDevice.com.dlg.installend"));
                    // Completion forces the bar to full even if the last Double was below 1.0.
                    bar.setProgress(1.0);
                });
            }
        }
    }
}
