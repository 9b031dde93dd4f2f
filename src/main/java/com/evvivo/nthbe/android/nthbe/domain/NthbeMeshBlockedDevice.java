/*
 * Holds one blocked mesh device as an immutable value. A null device or name is stored as an empty
 * string, so equals() and getName() never meet null. getName() falls back to the device when there
 * is no name, while equals() and hashCode() use the stored name. Two entries that display alike
 * can therefore still differ.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.Objects;

/**
 * One blocked mesh device.
 */
public final class NthbeMeshBlockedDevice {

    private final long id;
    private final String device;
    private final String name;
    /** When the device was blocked, in seconds. */
    private final long blockedAtSeconds;

    public NthbeMeshBlockedDevice(long id, String device, String name, long blockedAtSeconds) {
        this.id = id;
        this.device = device != null ? device : "";
        this.name = name != null ? name : "";
        this.blockedAtSeconds = blockedAtSeconds;
    }

    public long getId() {
        return id;
    }

    public String getDevice() {
        return device;
    }

    /** The name, or the device when there is no name. */
    public String getName() {
        // An empty name, including one passed as null, shows the device instead; when both are
        // empty the result is empty.
        return name.isEmpty() ? device : name;
    }

    public long getBlockedAtSeconds() {
        return blockedAtSeconds;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NthbeMeshBlockedDevice)) {
            return false;
        }
        NthbeMeshBlockedDevice blocked = (NthbeMeshBlockedDevice) other;
        return id == blocked.id
                && blockedAtSeconds == blocked.blockedAtSeconds
                && device.equals(blocked.device)
                && name.equals(blocked.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, device, name, blockedAtSeconds);
    }
}
