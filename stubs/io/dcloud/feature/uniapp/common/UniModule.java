// Stand-in of the host app runtime (served by no registry): the base class of a JS module. The host
// sets mUniSDKInstance before it calls the module.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
