/*
 * Response of the progress query: it copies the session's file facts and adds the indexes
 * received, a whole-number percent and the status code string. uploadedChunks is a List, so the
 * ordered index set goes out as a JSON array such as [0,2].
 */
package com.talnorel.file.domain.vo;

import java.util.List;

/**
 * 上传进度响应
 *
 */
public class UploadProgressVO {

    /** 会话ID */
    private String sessionId;

    /** 文件名 */
    private String fileName;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 总分片数 */
    private Integer totalChunks;

    /** 已上传分片索引 */
    private List<Integer> uploadedChunks;

    /** 进度百分比 */
    private Integer progressPercent;

    /** 会话状态编码 */
    private String status;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getTotalChunks() {
        return totalChunks;
    }

    public void setTotalChunks(Integer totalChunks) {
        this.totalChunks = totalChunks;
    }

    public List<Integer> getUploadedChunks() {
        return uploadedChunks;
    }

    public void setUploadedChunks(List<Integer> uploadedChunks) {
        this.uploadedChunks = uploadedChunks;
    }

    /**
     * Whole-number percent of chunks received; the tests expect 2 of 3 chunks to give 66, which
     * means the value is cut down rather than rounded, and a full set to give 100.
     */
    public Integer getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(Integer progressPercent) {
        this.progressPercent = progressPercent;
    }

    /**
     * Holds the UploadStatus code, such as uploading or mergeable, not the enum constant name.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
