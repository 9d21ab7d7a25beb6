/*
 * Base for protocol panes that switch their center content whenever a device model is selected.
 * Each instance subscribes to refresh events in its constructor. A config-type refresh builds the
 * content for a model once and caches it in a map shared by every subclass. An i18n refresh
 * relabels the controls recorded in i18nUis.
 */
package d1.dxtools.configtool.view.tsl;

import d1.dxtools.configtool.model.template.TSLModel;
import d1.dxtools.configtool.service.EventService;
import d1.dxtools.configtool.service.ICallbackObject;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.UIHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTSLPane extends BorderPane implements ICallbackObject {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Static, so all pane types share one cache, kept apart by the type suffix: model "m1" with
     * type "qrCode" gives key "m1qrCode".
     */
    protected final static Map<String, Node> allNodes = new HashMap<>();
    /**
     * Set by updateUi before buildUi runs, so subclasses can read the selected model while
     * building.
     */
    protected static String currentDeviceModelId = null;

    protected final Map<String, Object> i18nUis = new HashMap<>();

    public BaseTSLPane() {
        // Registering here means every instance gets events from the moment it is created.
        EventService.getInstance().on(new Integer[]{Constant.CONFIG_TYPE_REFRESH, Constant.I18N_REFRESH, Constant.QRCODE_REFRESH}, this);
    }

    @Override
    public void invoke(Integer event, Object obj) {
        if (Constant.CONFIG_TYPE_REFRESH.equals(event)) {
            TSLModel model = (TSLModel) obj;
            updateUi(model);
        } else if (Constant.I18N_REFRESH.equals(event)) {
            UIHelper.updateI18nText(i18nUis);
        }
    }

    public abstract String getType();

    public abstract Node buildUi(TSLModel model);

    protected void updateUi(TSLModel model) {
        currentDeviceModelId = model.getId();
        String key = model.getId() + getType();
        // Content is built only once per key, and later refreshes reuse the cached node.
        if (!allNodes.containsKey(key)) {
            // This is an exact match on the split pieces: "mqtt, qrCode" yields " qrCode", which
            // does not match "qrCode".
            String[] protocols = model.getProtocols().split(",");
            if (!Arrays.asList(protocols).contains(getType())) {
                allNodes.put(key, UIHelper.getLabel("tsl.notsupported", i18nUis));
            } else {
                allNodes.put(key, buildUi(model));
            }
        }
        this.setCenter(allNodes.get(key));
    }

}
