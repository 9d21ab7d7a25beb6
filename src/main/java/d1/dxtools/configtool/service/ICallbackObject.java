package d1.dxtools.configtool.service;

/**
 * Callback taking an event id and the object fired with it; both are reference types, so both may
 * be null.
 */
public interface ICallbackObject {
    void invoke(Integer event, Object obj);
}
