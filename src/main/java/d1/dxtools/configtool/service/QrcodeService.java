/*
 * Builds QR code content from a QrcodeModel and keeps per-id history and favourite lists of such
 * models. Each list is persisted as a JSON file named <kind>_<id>.json in the qrcode folder under
 * the data root. Lists are loaded lazily on first access per id and cached in memory, and every
 * add or delete rewrites the whole file from the cached list. Stored entries are JSON round-trip
 * copies, so later edits to the caller's model do not change them.
 */
package d1.dxtools.configtool.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import d1.dxtools.configtool.model.PropertyModel;
import d1.dxtools.configtool.model.QrcodeModel;
import d1.dxtools.configtool.util.Constant;
import d1.dxtools.configtool.util.LimitedSizeList;
import d1.dxtools.configtool.util.MiscHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QrcodeService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static volatile QrcodeService instance = null;

    private final String ROOT = Constant.DATA_ROOT + File.separator + "qrcode" + File.separator;

    /**
     * History lists per id, each wrapped in a LimitedSizeList created with a limit of 20.
     */
    private Map<String, LimitedSizeList<QrcodeModel>> allHis = new HashMap<>();

    private Map<String, ObservableList<QrcodeModel>> allFav = new HashMap<>();

    private QrcodeService() {

    }

    public static QrcodeService getInstance() {
        if (instance == null) {
            synchronized (QrcodeService.class) {
                if (instance == null) {
                    instance = new QrcodeService();
                }
            }
        }
        return instance;
    }

    /**
     * Writes only properties that are checked and have non-empty text, keyed by their map key;
     * numeric ones go in as integers. Example: a checked numeric "12" under key a and an unchecked
     * b give {"a":12}. Numeric text that is not a valid int makes Integer.parseInt throw
     * NumberFormatException.
     */
    public JSONObject buildQrcode(QrcodeModel qrcodeModel) {
        JSONObject object = new JSONObject();
        Map<String, PropertyModel> modelMap = qrcodeModel.getPropertiesModelList();
        for (String id : modelMap.keySet()) {
            PropertyModel pm = modelMap.get(id);
            if (!pm.isIsCheck() || StringUtils.isEmpty(pm.getValue())) continue;
            if (pm.isIsNumber()) {
                object.put(id, Integer.parseInt(pm.getValue()));
            } else {
                object.put(id, pm.getValue());
            }
        }
        return object;
    }

    /**
     * The prefix depends on isPass, then the action type and the code are appended, and the
     * signature covers the whole prefixed text. Example: isPass false, actionType 3 and code abc
     * give __VGS__3abc__ followed by sign(key, "__VGS__3abc").
     */
    public String buildSecurityQrcode(int actionType, boolean isPass,
                                      String key, String code) throws NoSuchAlgorithmException, InvalidKeyException {
        String pre = isPass ? "__VGC__" : "__VGS__";
        pre = pre + actionType;
        code = pre + code;
        return code + "__" + MiscHelper.sign(key, code);
    }

    public LimitedSizeList<QrcodeModel> getHistories(String id) {
        if (!allHis.containsKey(id)) {
            List<QrcodeModel> list = load(id, "his");
            allHis.put(id, new LimitedSizeList<>(FXCollections.observableList(list), 20));
        }
        return allHis.get(id);
    }

    public ObservableList<QrcodeModel> getFavorites(String id) {
        if (!allFav.containsKey(id)) {
            List<QrcodeModel> list = load(id, "fav");
            allFav.put(id, FXCollections.observableList(list));
        }
        return allFav.get(id);
    }

    /**
     * A missing file gives an empty list silently; other read or parse errors are logged and also
     * give an empty list.
     */
    private List<QrcodeModel> load(String id, String pre) {
        String file = ROOT + pre + "_" + id + ".json";
        try {
            String content = FileUtils.readFileToString(new File(file), StandardCharsets.UTF_8);
            return JSON.parseObject(content, new TypeReference<List<QrcodeModel>>() {
            });
        } catch (Exception e) {
            if (!(e instanceof FileNotFoundException)) {
                logger.error("failed to parse " + file, e);
            }
            return new ArrayList<>();
        }
    }

    private void save(String id, String pre, Object object) {
        String file = ROOT + pre + "_" + id + ".json";
        try {
            // DisableCircularReferenceDetect makes fastjson write repeated references out in full
            // instead of as $ref markers, so each entry reads back as its own object.
            String jsonString = JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.PrettyFormat);
            FileUtils.writeStringToFile(new File(file), jsonString, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Failed to save " + file, e);
        }
    }

    public void addHis(String id, QrcodeModel qrcodeModel) {
        // The caller's model is stamped with the current time before copying, so the caller sees
        // the new time as well.
        qrcodeModel.setTime(MiscHelper.timestampSecondToTime(MiscHelper.getSecondTimestamp()));
        LimitedSizeList<QrcodeModel> list = getHistories(id);
        // The JSON round trip gives an independent copy, so later edits to the caller's model
        // leave the stored entry unchanged.
        QrcodeModel copied = JSONObject.parseObject(JSON.toJSONString(qrcodeModel), QrcodeModel.class);
        list.add(copied);
        // Saves a snapshot of the whole list after the add.
        save(id, "his", new ArrayList<>(list.getList()));
    }

    public void addFav(String id, QrcodeModel qrcodeModel, String name) {
        qrcodeModel.setTime(MiscHelper.timestampSecondToTime(MiscHelper.getSecondTimestamp()));
        qrcodeModel.setName(name);
        ObservableList<QrcodeModel> list = getFavorites(id);
        QrcodeModel copied = JSONObject.parseObject(JSON.toJSONString(qrcodeModel), QrcodeModel.class);
        list.add(copied);
        save(id, "fav", new ArrayList<>(list));
    }

    /**
     * Matches by name, not identity: removes the first favourite whose name equals the given
     * model's name, then stops. The file is rewritten even when nothing matched.
     */
    public void delFav(String id, QrcodeModel model) {
        ObservableList<QrcodeModel> list = getFavorites(id);
        Iterator<QrcodeModel> iterator = list.iterator();
        while (iterator.hasNext()) {
            QrcodeModel item = iterator.next();
            if (item.getName().equals(model.getName())) {
                iterator.remove();
                break;
            }
        }
        save(id, "fav", new ArrayList<>(list));
    }
}
