/*
 * Declares the "usb" key that BaseTSLPane looks for in a model's comma-separated protocol list.
 */
package d1.dxtools.configtool.view.tsl;

import d1.dxtools.configtool.model.template.TSLModel;

import javafx.scene.Node;

public class UsbPane extends BaseTSLPane {

    @Override
    public String getType() {
        return "usb";
    }

    @Override
    public Node buildUi(TSLModel model) {
        return null;
    }
}
