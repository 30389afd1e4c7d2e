/*
 * Plain data holder for one blacklisted client, filled field by field through setters. mac, host,
 * ip and type start as null. isSelf starts as false until setIsSelf changes it.
 */
package dvt.com.router.api2.adapter.router_controll_view;

/**
 * A blacklisted client (router's AccessControlHostList entry: mac,host,ip,type).
 */
public class DataFlowBlackIPList {
    private String mac;
    private String host;
    private String ip;
    private String type;
    private boolean isSelf = false;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }
}
