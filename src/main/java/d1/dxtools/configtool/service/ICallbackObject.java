package d1.dxtools.configtool.service;

/**
 * Callback taking an index and an error; both are reference types, so both may be null.
 */
public interface ICallbackObject {
    void invoke(Integer index, Object error);
}
