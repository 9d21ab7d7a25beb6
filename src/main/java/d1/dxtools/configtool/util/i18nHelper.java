/*
 * Maps language codes to Java locales and to each language's name in its own script, with a static
 * map of the offered codes for selection lists. Codes are matched without regard to case. A bare
 * language code and its country form give the same result in both methods, e.g. "FR" and "fr_FR"
 * both give Locale.FRANCE and "Français". The two switches differ at the edges: getLocale falls
 * back to the default locale for unknown codes, while getLanguage returns an empty string, for
 * pt_br too.
 */
package d1.dxtools.configtool.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class i18nHelper {
    /**
     * Keys use the underscore form with the country in upper case, which both methods accept since
     * they lowercase their input. Being a HashMap, it iterates in no set order.
     */
    public static Map<String, String> languages = new HashMap<>() {{
        put("en", "English");
        put("zh_CN", "简体中文");
        put("zh_TW", "繁體中文");
        put("es", "Español");
        put("fr", "Français");
        put("de", "Deutsch");
        put("ja", "日本語");
        put("pt", "Português");
        put("ko", "한국어");
        put("it", "Italiano");
        put("ru", "Русский");
    }};

    /**
     * A null or unmatched code gives the JVM default locale; es, ru and pt are built from language
     * tags with a region. Example: "zh_TW" lowercases to "zh_tw" and gives Locale.TAIWAN, while
     * the hyphen form "zh-TW" matches nothing and falls to the default.
     */
    public static Locale getLocale(String languageCode) {
        if (languageCode == null) {
            return Locale.getDefault();
        }
        Locale currentLocale;
        switch (languageCode.toLowerCase()) {
            case "en": // English
            case "en_us":
                currentLocale = Locale.US;
                break;
            case "zh": // Chinese
            case "zh_cn":
                currentLocale = Locale.CHINA;
                break;
            case "zh_tw":
                currentLocale = Locale.TAIWAN;
                break;
            case "en_gb":
                currentLocale = Locale.UK;
                break;
            case "fr": // French
            case "fr_fr":
                currentLocale = Locale.FRANCE;
                break;
            case "de": // German
            case "de_de":
                currentLocale = Locale.GERMANY;
                break;
            case "ja": // Japanese
            case "ja_jp":
                currentLocale = Locale.JAPAN;
                break;
            case "ko": // Korean
            case "ko_kr":
                currentLocale = Locale.KOREA;
                break;
            case "es": // Spanish
            case "es_es":
                currentLocale = Locale.forLanguageTag("es-ES");
                break;
            case "it": // Italian
            case "it_it":
                currentLocale = Locale.ITALY;
                break;
            case "ru": // Russian
            case "ru_ru":
                currentLocale = Locale.forLanguageTag("ru-RU");
                break;
            case "pt": // Portuguese
            case "pt_pt":
                currentLocale = Locale.forLanguageTag("pt-PT");
                break;
            case "pt_br": // Brazilian Portuguese
                currentLocale = Locale.forLanguageTag("pt-BR");
                break;
            default:
                currentLocale = Locale.getDefault();
                break;
        }
        return currentLocale;
    }

    /**
     * There is no null check here, so a null code throws NullPointerException from toLowerCase.
     * en_gb shares "English" with en and en_us, and unmatched codes give an empty string.
     */
    public static String getLanguage(String languageCode) {
        switch (languageCode.toLowerCase()) {
            case "en": // English
            case "en_us":
            case "en_gb":
                return "English";
            case "zh": // Chinese
            case "zh_cn":
                return "简体中文";
            case "zh_tw":
                return "繁體中文";
            case "fr": // French
            case "fr_fr":
                return "Français";
            case "de": // German
            case "de_de":
                return "Deutsch";
            case "ja": // Japanese
            case "ja_jp":
                return "日本語";
            case "ko": // Korean
            case "ko_kr":
                return "한국어";
            case "es": // Spanish
            case "es_es":
                return "Español";
            case "it": // Italian
            case "it_it":
                return "Italiano";
            case "ru": // Russian
            case "ru_ru":
                return "Русский";
            case "pt": // Portuguese
            case "pt_pt":
                return "Português";
            default:
                return "";
        }
    }
}
