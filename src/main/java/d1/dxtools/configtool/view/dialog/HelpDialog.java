/*
 * Shows caller-supplied help text at the top of a bordered area at least 400 by 300 pixels, with a
 * single cancel button that closes the dialog.
 */
package d1.dxtools.configtool.view.dialog;

import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.UIHelper;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;

/**
 * 帮助对话框
 *
 */
public class HelpDialog extends Dialog {

    public HelpDialog(String content) {
        this.setTitle(Constant.bundle.getString("dialog.help"));

        ButtonType buttonTypeCancel = new ButtonType(Constant.bundle.getString("dialog.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().setAll(buttonTypeCancel);
        UIHelper.setDialogLogo(this.getClass(),this);

        BorderPane center = new BorderPane();
        center.setMinWidth(400);
        center.setMinHeight(300);
        Text text = new Text(content);
        // Wrapping at 390, just under the pane's 400 minimum width, keeps long lines inside the
        // border instead of widening the dialog.
        text.setWrappingWidth(390);
        center.setTop(text);
        center.setStyle("-fx-border-color: lightgray; -fx-border-width: 1px;");

        getDialogPane().setPadding(new Insets(0,2,0,2));
        getDialogPane().setContent(center);
    }
}
