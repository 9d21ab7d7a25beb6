/*
 * Shows a two-field form for a device model's ID and name, bound both ways to a DeviceModel so
 * that typing edits the object directly. The OK button validates the input. In add mode it then
 * checks for a duplicate ID and adds the model through DeviceModelService; in edit mode it calls
 * editDeviceModel on the already-changed object. The dialog closes only after those steps get
 * through without returning early.
 */
package d1.dxtools.configtool.view.dialog;

import d1.dxtools.configtool.model.DeviceModel;
import d1.dxtools.configtool.service.DeviceModelService;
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
 * 添加或编辑设备型号对话框
 *
 */
public class AddEditDeviceModelDialog extends Dialog<DeviceModel>{

    /**
     * In add mode the passed deviceModel is ignored and a fresh DeviceModel is bound instead. In
     * edit mode deviceModel must be non-null because the fields bind straight to it.
     */
    public AddEditDeviceModelDialog(boolean isAdd,DeviceModel deviceModel){
        if(isAdd)
            deviceModel = new DeviceModel();
        this.setTitle(isAdd? Constant.bundle.getString("deviceModel.add"):Constant.bundle.getString("deviceModel.edit"));
        // The OK handler needs an effectively final reference, since deviceModel may be
        // reassigned above.
        final DeviceModel finalDeviceModel = deviceModel;

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(8);
        grid.setHgap(10);

        Label idLabel = UIHelper.createMandatoryLabel("ID: ",true);
        GridPane.setConstraints(idLabel, 0, 0);
        TextField idInput = new TextField();
        if(!isAdd)
            idInput.setEditable(false);//对于已有型号的id，不允许修改
        // Because the binding is bidirectional, in edit mode the passed model changes as the user
        // types, even if the dialog is later cancelled without pressing OK.
        idInput.textProperty().bindBidirectional(deviceModel.idProperty());
        GridPane.setConstraints(idInput, 1, 0);

        Label nameLabel = UIHelper.createMandatoryLabel(Constant.bundle.getString("deviceModel.name"),false);
        GridPane.setConstraints(nameLabel, 0, 1);
        TextField nameInput = new TextField();
        nameInput.textProperty().bindBidirectional(deviceModel.nameProperty());
        GridPane.setConstraints(nameInput, 1, 1);

        // The children are added name first, but the grid constraints decide placement, so the ID
        // row still appears above the name row.
        grid.getChildren().addAll(nameLabel,nameInput,idLabel,idInput);

        // buildDialog hands back the OK button, and setOnAction below sets its handler; each early
        // return in that handler leaves the dialog open so the user can correct the input.
        Button okButton = UIHelper.buildDialog(this.getClass(),this,true, grid);
        //设置点击OK按钮的事件响应
        okButton.setOnAction(event -> {
            if(StringUtils.isEmpty(finalDeviceModel.getId())){
                UIHelper.showWarningDialog(AddEditDeviceModelDialog.class, Constant.bundle.getString("deviceModel.warn.id.noempty"));
                return ;
            }
            if(StringUtils.isEmpty(finalDeviceModel.getName())){
                // This runs before the add or edit, so a saved model never has an empty name; for
                // example, ID "M1" with an empty name is stored with name "M1".
                finalDeviceModel.setName(finalDeviceModel.getId());//如果Name为空，自动用id填充
            }
            if(isAdd){
                //判断ID是否已经存在
                DeviceModel result = DeviceModelService.getInstance().findById(finalDeviceModel.getId());
                // A non-null result means the ID is already taken; nothing is added and the dialog
                // stays open.
                if(result != null){
                    UIHelper.showWarningDialog(AddEditDeviceModelDialog.class, Constant.bundle.getString("deviceModel.warn.id.exist"));
                    return ;
                }
                try{
                    DeviceModelService.getInstance().addDeviceModel(finalDeviceModel);
                }
                catch (Exception ex){
                    // Any exception from addDeviceModel is shown with the ID appended, and the
                    // dialog stays open.
                    UIHelper.showErrorDialog(AddEditDeviceModelDialog.class, ex.getLocalizedMessage() + ",ID=" + finalDeviceModel.getId());
                    return ;
                }
            }
            else{
                // No model is passed here; the bound object already carries the edits, and its ID
                // cannot have changed because that field is read-only in edit mode.
                DeviceModelService.getInstance().editDeviceModel();
            }
            close();
        });

    }
}
