/*
 * Asks for one mandatory favorite name. The OK button rejects an empty field with a warning and
 * keeps the dialog open; otherwise it stores the typed text as the dialog result and closes.
 */
package d1.dxtools.configtool.view.dialog;

import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.UIHelper;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.StringUtils;

/**
 * 添加收藏夹对话框。
 *
 */
public class AddFavoriteDialog extends Dialog {

    public AddFavoriteDialog(){
        this.setTitle(Constant.bundle.getString("tsl.favorite.add"));

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(8);
        grid.setHgap(10);

        Label nameLabel = UIHelper.createMandatoryLabel(Constant.bundle.getString("tsl.favorite.addname"),true);
        GridPane.setConstraints(nameLabel, 0, 0);
        TextField nameInput = new TextField();
        GridPane.setConstraints(nameInput, 1, 0);
        grid.getChildren().addAll(nameLabel,nameInput);

        Button okButton = UIHelper.buildDialog(this.getClass(),this,true, grid);
        //设置点击OK按钮的事件响应
        okButton.setOnAction(event -> {
            if(StringUtils.isEmpty(nameInput.getText())){
                UIHelper.showWarningDialog(AddFavoriteDialog.class, Constant.bundle.getString("tsl.favorite.warn.empty"));
                return ;
            }
            // The result is set before close so that a caller reading the dialog's result gets the
            // name; the raw Dialog type is what lets a String be stored here.
            this.setResult(nameInput.getText());
            close();
        });
    }

}
