package com.taltavik.rvs.viewer.bean;

/**
 * A record file kept in the cloud, named by its eid. Times are "yyyy-MM-dd HH:mm:ss".
 */
public class CloudFileInfo {
    private String eid;
    private String startTime;
    private String endTime;

    public CloudFileInfo(String eid, String startTime, String endTime) {
        this.eid = eid;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getEid() {
        return eid;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
