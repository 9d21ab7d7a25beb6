/*
 * Holds one device model as two JavaFX string properties, id and name, both null until set. The
 * property accessors allow binding, and the plain getters and setters read and write the same
 * properties, so bound controls see every change.
 */
package d1.dxtools.configtool.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * @desc 设备型号，保存在 model.json
 */
public class DeviceModel {

    /**
     * 型号ID，也是其TSL的ID
     */
    private final StringProperty id = new SimpleStringProperty();

    /**
     * 显示名称
     */
    private final StringProperty name = new SimpleStringProperty();

    public String getId() {
        return id.get();
    }

    public StringProperty idProperty() {
        return id;
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }
}
