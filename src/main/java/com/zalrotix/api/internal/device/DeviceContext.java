/*
 * Immutable record of device model, OS API level, app package name and device type;
 * DeviceContextFactory fills it from the running device, and client registration sends the model,
 * level and type.
 */
package com.zalrotix.api.internal.device;

/**
 * What the SDK tells its server about the device and the app.
 */
public final class DeviceContext {

    private final String model;
    /**
     * The platform API level as an int, not a version name.
     */
    private final int osVersion;
    private final String packageName;
    private final String deviceType;

    public DeviceContext(final String model, final int osVersion, final String packageName, final String deviceType) {
        this.model = model;
        this.osVersion = osVersion;
        this.packageName = packageName;
        this.deviceType = deviceType;
    }

    public String getModel() {
        return model;
    }

    public int getOsVersion() {
        return osVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
