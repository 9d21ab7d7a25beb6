/*
 * Describes the value of one TSL property: its type, unit, default and, for enum types, the
 * allowed items. The default is kept as text whatever the type, and enumValue may stay null for
 * types other than enum.
 */
package d1.dxtools.configtool.model.template;

import java.util.List;

/**
 * @desc 物模型属性的数据定义
 */
public class TSLModelData {

    /**
     * 数据类型："string"、"number" 或 "enum"
     */
    private String type;

    private String unit;

    private String defaultValue;

    /**
     * 仅 enum 类型使用
     */
    private List<TSLModelEnum> enumValue;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<TSLModelEnum> getEnumValue() {
        return enumValue;
    }

    public void setEnumValue(List<TSLModelEnum> enumValue) {
        this.enumValue = enumValue;
    }
}
