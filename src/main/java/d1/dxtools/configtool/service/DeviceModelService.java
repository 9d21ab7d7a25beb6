/*
 * Manages the list of device models stored in device/model.json under the data root, plus the TSL
 * definition of each model. Each definition is kept as an <id>_tm.json file beside the list and
 * cached in memory once parsed. The list is observable so views can bind to it, and each add, edit
 * or delete rewrites the whole file. TSL files are fetched over HTTP only when absent locally or
 * when a refresh is requested, and findTSLModelById parses them lazily.
 */
package d1.dxtools.configtool.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import d1.dxtools.configtool.model.DeviceModel;
import d1.dxtools.configtool.model.template.TSLModel;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.MiscHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceModelService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static volatile DeviceModelService instance = null;

    private ObservableList<DeviceModel> deviceModels;

    /**
     * Parsed TSL definitions keyed by device model id; filled lazily and emptied of an id when
     * that model is deleted.
     */
    private final Map<String, TSLModel> tslModelMap = new HashMap<>();

    private final String ROOT = Constant.DATA_ROOT + File.separator + "device" + File.separator;

    /**
     * A missing file yields an empty list without logging; other errors are logged and also yield
     * an empty list.
     */
    private DeviceModelService() {
        try {
            String content = FileUtils.readFileToString(new File(ROOT + "model.json"), StandardCharsets.UTF_8);
            deviceModels = FXCollections.observableList(JSON.parseObject(content, new TypeReference<List<DeviceModel>>() {
            }));
        } catch (Exception e) {
            if (!(e instanceof FileNotFoundException)) {
                logger.error("failed to parse device.json", e);
            }
            deviceModels = FXCollections.observableArrayList();
        }
    }

    public static DeviceModelService getInstance() {
        if (instance == null) {
            synchronized (DeviceModelService.class) {
                if (instance == null) {
                    instance = new DeviceModelService();
                }
            }
        }
        return instance;
    }

    public void saveDeviceModel() {
        try {
            String jsonString = JSON.toJSONString(new ArrayList<>(deviceModels), SerializerFeature.PrettyFormat);
            FileUtils.writeStringToFile(new File(ROOT + "model.json"), jsonString, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Failed to save model.json失败", e);
        }
    }

    public ObservableList<DeviceModel> getDeviceModels() {
        return deviceModels;
    }

    /**
     * The TSL file is fetched first, so a failed download throws before the model is added or
     * saved. With refresh false, an existing local file is reused.
     */
    public void addDeviceModel(DeviceModel item) throws Exception {
        downloadTSL(item.getId(), false);
        deviceModels.add(item);
        saveDeviceModel();
    }

    /**
     * Takes no argument: callers change a model in place, then call this to persist the whole list
     * and fire DEVICE_MODEL_REFRESH so views reload.
     */
    public void editDeviceModel() {
        saveDeviceModel();
        EventService.getInstance().fire(Constant.DEVICE_MODEL_REFRESH, "");
    }

    /**
     * Drops only the in-memory TSL entry; the <id>_tm.json file stays on disk and is reused if the
     * same id is added again.
     */
    public void delDeviceModel(DeviceModel item) {
        tslModelMap.remove(item.getId());
        deviceModels.remove(item);
        saveDeviceModel();
    }

    /**
     * On a cache miss, makes sure the local file exists (downloading it if absent), then parses
     * and caches it. Later calls return the cached object without reading the file. Download or
     * parse failures propagate, and nothing is cached.
     */
    public TSLModel findTSLModelById(String id) throws Exception {
        if (!tslModelMap.containsKey(id)) {
            File file = downloadTSL(id, false);
            TSLModel tslModel = JSON.parseObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8), TSLModel.class);
            tslModelMap.put(id, tslModel);
        }
        return tslModelMap.get(id);
    }

    /**
     * Linear scan by id; returns null when no model matches.
     */
    public DeviceModel findById(String id) {
        for (DeviceModel item : deviceModels) {
            if (item.getId().equals(id)) return item;
        }
        return null;
    }

    /**
     * Downloads when the file is absent or refresh is true, appending the id to the base URL taken
     * from the configtool.tsl.url system property. A null response, or a response whose code field
     * is not 1, throws with the localized download error and leaves any existing file untouched.
     * Otherwise the string in the data field is written as the file content.
     */
    public File downloadTSL(String id, boolean refresh) throws Exception {
        File file = new File(ROOT + id + "_tm.json");
        if (!file.exists() || refresh) {
            String content = MiscHelper.doGet(System.getProperty("configtool.tsl.url", "http://tools.vendor.example/dop/webadmin/tsl/findById?id=") + id);
            if (content == null)
                throw new Exception(Constant.bundle.getString("deviceModel.error.download"));
            JSONObject obj = JSONObject.parseObject(content);
            int code = obj.getInteger("code");
            if (code != 1) {
                throw new Exception(Constant.bundle.getString("deviceModel.error.download"));
            }
            FileUtils.writeStringToFile(file, obj.getString("data"), StandardCharsets.UTF_8);
        }
        return file;
    }
}
