/*
 * Holds one configurable QR code property: an id, a text value, a flag saying the value is
 * numeric, and a checked flag. The last three are JavaFX properties so views can bind to them.
 * QrcodeService reads the checked flag, the value and the numeric flag when it builds the QR
 * payload.
 */
package d1.dxtools.configtool.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * @desc 属性模型
 */
public class PropertyModel {

    /**
     * Plain field, not observable, so bindings do not see changes to it.
     */
    private String id;

    /**
     * 属性是否为数字
     */
    private final BooleanProperty isNumber = new SimpleBooleanProperty(false);

    /**
     * 属性值
     */
    private final StringProperty value = new SimpleStringProperty();

    /**
     * 是否选中
     */
    private final BooleanProperty isCheck = new SimpleBooleanProperty();

    public PropertyModel() {

    }

    /**
     * Copies the value and both flags into this model's existing properties, so bound views update
     * in place. The id is left unchanged.
     */
    public void refresh(PropertyModel model) {
        this.setValue(model.getValue());
        this.setIsNumber(model.isIsNumber());
        this.setIsCheck(model.isIsCheck());
    }

    public boolean isIsNumber() {
        return isNumber.get();
    }

    public BooleanProperty isNumberProperty() {
        return isNumber;
    }

    public void setIsNumber(boolean isNumber) {
        this.isNumber.set(isNumber);
    }

    public PropertyModel(String id) {
        this.id = id;
    }

    public String getValue() {
        return value.get();
    }

    public StringProperty valueProperty() {
        return value;
    }

    public void setValue(String value) {
        this.value.set(value);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isIsCheck() {
        return isCheck.get();
    }

    public BooleanProperty isCheckProperty() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck.set(isCheck);
    }
}
