/*
 * Groups TSL properties under a group id and display name; TSLModel holds a list of these, and
 * each carries its own list of properties, left null until set.
 */
package d1.dxtools.configtool.model.template;

import java.util.List;

/**
 * @desc 物模型属性分组
 */
public class TSLModelPropertyGroup {

    private String groupId;

    private String groupName;

    private List<TSLModelProperty> properties;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<TSLModelProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<TSLModelProperty> properties) {
        this.properties = properties;
    }
}
