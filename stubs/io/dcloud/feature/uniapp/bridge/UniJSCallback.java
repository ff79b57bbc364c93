// Stand-in of the host app runtime (served by no registry): the JS callback that the host hands
// to a module method.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * The runtime's interface also declares invoke; this stub lacks it.
     */
    void invokeAndKeepAlive(Object data);
}
