/*
 * Mutable record for one online client row, built through setters. Host, ip, mac, type and the
 * current upload and download values start as null. The two limit strings start empty and the
 * three flags start false, so a fresh entry reads as not limited, not self and not blacked.
 */
package dvt.com.router.api2.adapter.router_controll_view;

/**
 * An online client in the data flow list. Speed limits are "" when not limited.
 */
public class DataFlowOnlineList {
    private String host;
    private String ip;
    private String mac;
    /**
     * These start as "" rather than null, so callers can show or compare a limit without a null
     * check.
     */
    private String limitUpload = "";
    private String limitDownload = "";
    private String upload;
    private String download;
    private String type;
    /**
     * This flag is separate from the limit strings: setting a limit value does not change it, so
     * callers must update both together.
     */
    private boolean isLimited = false;
    private boolean isSelf = false;
    private boolean isBlacked = false;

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

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLimitUpload() {
        return limitUpload;
    }

    public void setLimitUpload(String limitUpload) {
        this.limitUpload = limitUpload;
    }

    public String getLimitDownload() {
        return limitDownload;
    }

    public void setLimitDownload(String limitDownload) {
        this.limitDownload = limitDownload;
    }

    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLimited() {
        return isLimited;
    }

    public void setIsLimited(boolean isLimited) {
        this.isLimited = isLimited;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    public boolean isBlacked() {
        return isBlacked;
    }

    public void setIsBlacked(boolean isBlacked) {
        this.isBlacked = isBlacked;
    }
}
