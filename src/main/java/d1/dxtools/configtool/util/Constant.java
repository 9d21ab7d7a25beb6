/*
 * Holds values shared across the tool: the message bundle, name and version, the data folder, a
 * date-time format, and integer event codes passed to EventService.fire to tell listeners what
 * changed.
 */
package d1.dxtools.configtool.util;

import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

public class Constant {

    /**
     * Starts as null, so it must be assigned before UpdateDeviceService looks up any messages.
     */
    public static ResourceBundle bundle = null;

    // 软件名称
    public final static String APP_NAME = "config_tool";

    // 版本号
    public final static String VERSION = "1.0.5";

    public final static Integer MENU_CHANGE = 0;
    public final static Integer DEVICE_MODEL_REFRESH = 1;
    public final static Integer CONFIG_TYPE_REFRESH = 2;
    public final static Integer QRCODE_REFRESH = 3;
    public final static Integer USER_COUNT_REFRESH = 5;
    public final static Integer STATUS_MQTT_CHANGE = 6;
    public final static Integer LIMIT_LIST_REMOVE_FIRST = 7;
    public final static Integer COPIED = 10;
    public final static Integer I18N_REFRESH = 11;
    public final static Integer UPDATE_DEVICE_COM_CONNECT_RESULT_REFRESH = 12;
    public final static Integer UPDATE_DEVICE_COM_INSTALL_PROGRESS_REFRESH = 13;

    /**
     * A relative path, so it resolves against the working directory as ./data/config_tool.
     */
    public static String DATA_ROOT = "./data/" + APP_NAME;

    // 定义日期时间格式
    public static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
