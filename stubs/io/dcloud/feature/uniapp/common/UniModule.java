package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime (served by no registry): the base of a module; the host sets mUniSDKInstance.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
