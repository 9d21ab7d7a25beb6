/*
 * Checks that each language code in i18nHelper.languages has its own properties bundle, and that
 * every bundle but English has the same keys as the base bundle with a translated title.
 */
package d1.dxtools.configtool.util;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class i18nHelperTest {

    private static Properties read(String name) throws Exception {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(i18nHelper.class.getResourceAsStream("/i18n/" + name + ".properties"), StandardCharsets.UTF_8));
        return properties;
    }

    @Test
    void everyOfferedLanguageHasItsOwnBundleWithEveryKey() throws Exception {
        Properties base = read("ToolBundle");
        // With no fallback to the default locale, a missing file for the locale resolves to the
        // base bundle, whose language is empty, so the language check fails.
        ResourceBundle.Control own = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
        for (String code : i18nHelper.languages.keySet()) {
            Locale locale = i18nHelper.getLocale(code);
            ResourceBundle bundle = ResourceBundle.getBundle("i18n.ToolBundle", locale, own);
            assertEquals(locale.getLanguage(), bundle.getLocale().getLanguage(), code);
            if (code.equals("en")) continue;
            // bundle.getLocale() names the file that was found, e.g. zh_CN gives
            // ToolBundle_zh_CN.properties.
            Properties translated = read("ToolBundle_" + bundle.getLocale());
            assertEquals(base.keySet(), translated.keySet(), code);
            // A title equal to the base one marks an untranslated copy.
            assertNotEquals(base.getProperty("app.title"), translated.getProperty("app.title"), code);
        }
    }
}
