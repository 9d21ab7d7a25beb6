/*
 * Holds the state of one QR code being composed: function type, security code, generated text, a
 * flag choosing the secure prefix, and a map of per-property models. Time and name are plain
 * fields used by history and favourite entries. The observable fields let views bind directly.
 * QrcodeService turns the checked properties into JSON, signs text for secure codes, and stores
 * copies of this model as history and favourites. refresh copies a stored entry back into the live
 * model.
 */
package d1.dxtools.configtool.model;

import d1.dxtools.configtool.util.MiscHelper;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * @desc 二维码模型
 */
public class QrcodeModel {

    /**
     * 时间
     */
    private String time;

    /**
     * 功能类型
     */
    private final IntegerProperty type = new SimpleIntegerProperty(0);

    /**
     * 安全码
     */
    private final StringProperty security = new SimpleStringProperty("1234567887654321");

    /**
     * 收藏时的名称
     */
    private String name;

    /**
     * 二维码内容
     */
    private final StringProperty qrcodeText = new SimpleStringProperty();

    /**
     * 决定安全二维码使用的前缀
     */
    private final BooleanProperty isPass = new SimpleBooleanProperty(false);

    /**
     * 属性模型列表
     */
    private final Map<String, PropertyModel> propertiesModelList = new HashMap<>();

    /**
     * Stamps the creation time with the current time in seconds, formatted by MiscHelper.
     */
    public QrcodeModel() {
        time = MiscHelper.timestampSecondToTime(MiscHelper.getSecondTimestamp());
    }

    /**
     * Updates the observable fields in place instead of replacing objects, so existing bindings
     * stay attached; name and time are not copied. Properties are refreshed only for ids that are
     * already in this map and also in the source. With this map holding {a, b} and the source {b,
     * c}, only b is updated and c is not added.
     */
    public void refresh(QrcodeModel model) {
        this.setType(model.getType());
        this.setSecurity(model.getSecurity());
        this.setQrcodeText(model.getQrcodeText());
        this.setIsPass(model.isIsPass());

        for (String id : propertiesModelList.keySet()) {
            if (model.propertiesModelList.containsKey(id)) {
                propertiesModelList.get(id).refresh(model.propertiesModelList.get(id));
            }
        }
    }

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type.get();
    }

    public IntegerProperty typeProperty() {
        return type;
    }

    public void setType(int type) {
        this.type.set(type);
    }

    public String getSecurity() {
        return security.get();
    }

    public StringProperty securityProperty() {
        return security;
    }

    public void setSecurity(String security) {
        this.security.set(security);
    }

    public boolean isIsPass() {
        return isPass.get();
    }

    public BooleanProperty isPassProperty() {
        return isPass;
    }

    public void setIsPass(boolean isPass) {
        this.isPass.set(isPass);
    }

    /**
     * Returns the live map, not a copy, so callers that add or remove entries change this model
     * directly.
     */
    public Map<String, PropertyModel> getPropertiesModelList() {
        return propertiesModelList;
    }

    public String getQrcodeText() {
        return qrcodeText.get();
    }

    public StringProperty qrcodeTextProperty() {
        return qrcodeText;
    }

    public void setQrcodeText(String qrcodeText) {
        this.qrcodeText.set(qrcodeText);
    }

}
