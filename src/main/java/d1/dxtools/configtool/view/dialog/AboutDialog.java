/*
 * Builds a read-only About dialog with a single cancel button, showing the app name, a version
 * hyperlink, a description, developer, contact and licence text, all taken from the shared
 * resource bundle. Clicking the version link passes a hidden progress bar to UpdaterHelper.update;
 * that is the dialog's only behaviour beyond display.
 */
package d1.dxtools.configtool.view.dialog;

import com.jfoenix.controls.JFXProgressBar;

import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.UIHelper;
import d1.dxtools.configtool.util.UpdaterHelper;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * 关于对话框
 *
 */
public class AboutDialog extends Dialog {

    public AboutDialog() {
        this.setTitle(Constant.bundle.getString("dialog.about"));

        ButtonType buttonTypeCancel = new ButtonType(Constant.bundle.getString("dialog.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().setAll(buttonTypeCancel);
        UIHelper.setDialogLogo(this.getClass(),this);

        javafx.scene.layout.VBox dialogVBox = new javafx.scene.layout.VBox(10);
        dialogVBox.setPadding(new Insets(20));

        JFXProgressBar bar = new JFXProgressBar();
        // The bar starts hidden and is handed to UpdaterHelper.update on each link click, so
        // anything that call shows appears right beside the version link.
        bar.setVisible(false);

        Label nameLabel = new Label(Constant.bundle.getString("app.title"));
        nameLabel.setFont(Font.font(18));
        Label descriptionLabel = new Label(Constant.bundle.getString("app.desc"));
        HBox versionBox = new HBox();
        versionBox.setSpacing(5);
        Hyperlink versionLink = new Hyperlink(Constant.VERSION);
        versionLink.setTextFill(Color.BLUE);
        versionLink.setOnAction(event -> {
            UpdaterHelper.update(bar);
        });
        // The name label goes in this row rather than straight into dialogVBox, so the name,
        // version link and bar sit on one line above the description.
        versionBox.getChildren().addAll(nameLabel,versionLink,bar);

        Label developerLabel = new Label(Constant.bundle.getString("app.dev"));
        Label contactLabel = new Label(Constant.bundle.getString("app.contact"));
        Label copyrightLabel = new Label(Constant.bundle.getString("app.licence"));

        dialogVBox.getChildren().addAll(versionBox,descriptionLabel, developerLabel,contactLabel, copyrightLabel);
        dialogVBox.setStyle("-fx-border-color: lightgray; -fx-border-width: 1px;");

        getDialogPane().setPadding(new Insets(0,2,0,2));
        getDialogPane().setContent(dialogVBox);
    }

}
