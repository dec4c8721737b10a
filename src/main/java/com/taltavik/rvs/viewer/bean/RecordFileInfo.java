package com.taltavik.rvs.viewer.bean;

/**
 * A record file on a streamer's SD card. Times are "yyyy-MM-dd HH:mm:ss"; the type is an
 * RvsRecordType value.
 */
public class RecordFileInfo {
    private String fileName;
    private String startTime;
    private String endTime;
    private int recordType;

    public RecordFileInfo(String fileName, String startTime, String endTime, int recordType) {
        this.fileName = fileName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.recordType = recordType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getRecordType() {
        return recordType;
    }
}
