/*
 * Keeps the single application Configuration, loaded from config/config.json under the data root
 * and written back as pretty JSON. It also applies the configured locale to the shared resource
 * bundle and the JVM default locale. The instance is created lazily on the first getInstance call.
 * Changing the language through updateBundle saves the file, reapplies the locale and fires
 * I18N_REFRESH so listeners reload their text.
 */
package d1.dxtools.configtool.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import d1.dxtools.configtool.model.Configuration;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.i18nHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile ConfigService instance = null;

    private final String ROOT = Constant.DATA_ROOT + File.separator + "config" + File.separator;

    private Configuration config;

    /**
     * A missing file falls back to a default Configuration silently; any other read or parse error
     * is logged before the same fallback. The locale is applied last, so the bundle is set even
     * after a fallback.
     */
    private ConfigService() {
        try {
            String content = FileUtils.readFileToString(new File(ROOT + "config.json"), StandardCharsets.UTF_8);
            config = JSON.parseObject(content, Configuration.class);
        } catch (Exception e) {
            if (!(e instanceof FileNotFoundException)) {
                logger.error("failed to parse config.json", e);
            }
            config = new Configuration();
        }
        updateLocale();
    }

    public static ConfigService getInstance() {
        if (instance == null) {
            synchronized (ConfigService.class) {
                if (instance == null) {
                    instance = new ConfigService();
                }
            }
        }
        return instance;
    }

    public Configuration getConfig() {
        return config;
    }

    public void save() {
        try {
            String jsonString = JSON.toJSONString(config, SerializerFeature.PrettyFormat);
            FileUtils.writeStringToFile(new File(ROOT + "config.json"), jsonString, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("保存config.json失败", e);
        }
    }

    public void updateBundle(String value) {
        // An unchanged value returns early, skipping the write and the refresh event; value must
        // not be null. The bundle is replaced before the event fires, so listeners read the new
        // language.
        if (value.equals(config.getLocale())) return;
        config.setLocale(value);
        save();
        updateLocale();
        EventService.getInstance().fire(Constant.I18N_REFRESH, "");
    }

    private void updateLocale() {
        Locale current = i18nHelper.getLocale(config.getLocale());
        Constant.bundle = ResourceBundle.getBundle("i18n.ToolBundle", current);
        Locale.setDefault(current);
    }
}
