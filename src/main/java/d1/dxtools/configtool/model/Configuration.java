package d1.dxtools.configtool.model;

/**
 * @desc 工具配置，保存在 config.json
 */
public class Configuration {

    /**
     * 语言代码，如 "en"、"zh_CN"；a key of i18nHelper.languages
     */
    private String locale = "en";

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
