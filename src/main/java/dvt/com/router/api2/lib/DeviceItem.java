package dvt.com.router.api2.lib;

/**
 * A router in the device list: bound to the account (added) and/or reachable on the local
 * Wi-Fi (local).
 */
public class DeviceItem {
    private String mac;
    private String name;
    private boolean added = false;
    private boolean local = false;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
