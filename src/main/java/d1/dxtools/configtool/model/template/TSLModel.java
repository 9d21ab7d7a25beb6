/*
 * Root of a parsed TSL: its id, the raw comma-separated protocol list and the property groups.
 * Data runs down from here to each group's properties, each property's data definition and, for
 * enums, its items; every field stays null until its setter is called.
 */
package d1.dxtools.configtool.model.template;

import java.util.List;

/**
 * @desc 物模型（TSL），由服务器下载的 JSON 解析而来
 */
public class TSLModel {

    private String id;

    /**
     * 支持的协议，逗号分隔，如 "mqtt,qrCode"
     */
    private String protocols;

    /**
     * 属性分组
     */
    private List<TSLModelPropertyGroup> property;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProtocols() {
        return protocols;
    }

    public void setProtocols(String protocols) {
        this.protocols = protocols;
    }

    public List<TSLModelPropertyGroup> getProperty() {
        return property;
    }

    public void setProperty(List<TSLModelPropertyGroup> property) {
        this.property = property;
    }
}
