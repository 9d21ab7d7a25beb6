/*
 * One TSL property: id, display name, description, an access mode in type and a data definition.
 * This type field holds only the access mode; the value's own type lives in data, so the two type
 * fields must not be mixed up.
 */
package d1.dxtools.configtool.model.template;

/**
 * @desc 物模型属性
 */
public class TSLModelProperty {

    private String id;

    private String name;

    /**
     * 读写类型，"r" 为只读
     */
    private String type;

    private String desc;

    private TSLModelData data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public TSLModelData getData() {
        return data;
    }

    public void setData(TSLModelData data) {
        this.data = data;
    }
}
