/*
 * Wraps a JavaFX observable list capped at maxSize, 20 by default, with the newest item at index
 * 0. When the list is full, add removes the last (oldest) item and fires LIMIT_LIST_REMOVE_FIRST
 * with it.
 */
package d1.dxtools.configtool.util;

import d1.dxtools.configtool.service.EventService;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class LimitedSizeList<T> {
    private final ObservableList<T> list;
    private final int maxSize;

    public LimitedSizeList(ObservableList<T> list, int maxSize) {
        this.list = list;
        this.maxSize = maxSize;
    }

    public LimitedSizeList(int maxSize) {
        this.list = FXCollections.observableArrayList();
        this.maxSize = maxSize;
    }

    public LimitedSizeList() {
        this(20);
    }


    public void add(T element) {
        // Only one item is removed per add, so a passed-in list that is already over maxSize stays
        // over it.
        if (list.size() >= maxSize) {
            T oldest = list.remove(list.size() - 1); // 移除最后一个元素
            // 通知
            EventService.getInstance().fire(Constant.LIMIT_LIST_REMOVE_FIRST, oldest);
        }
        list.add(0, element); // 在列表开头添加元素
    }

    public ObservableList<T> getList() {
        return list;
    }

}
