/*
 * One enum item of a TSL property: a key paired with the text shown for it.
 */
package d1.dxtools.configtool.model.template;

/**
 * @desc 枚举项：key 写入二维码，value 显示给用户
 */
public class TSLModelEnum {

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
