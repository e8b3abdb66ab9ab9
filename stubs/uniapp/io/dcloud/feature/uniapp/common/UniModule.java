// Stand-in for the uni-app host's SDK, which no registry serves: the host sets mUniSDKInstance
// to the page it serves before it calls a module's @UniJSMethod methods.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
