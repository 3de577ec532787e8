/*
 * Response of the init call. On a normal start it carries a session id, the server's chunk size
 * and the chunks already received, so the client can resume. On an instant upload, sessionId is
 * null and fileUrl points to the file stored earlier with the same MD5.
 */
package com.talnorel.file.domain.vo;

import java.util.List;

/**
 * 上传会话响应
 *
 */
public class UploadSessionVO {

    /** 会话ID（秒传时为空） */
    private String sessionId;

    /** 分片大小（字节） */
    private Long chunkSize;

    /** 已上传分片索引 */
    private List<Integer> uploadedChunks;

    /** 是否秒传 */
    private Boolean instantUpload;

    /** 秒传时的文件访问URL */
    private String fileUrl;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Long getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Long chunkSize) {
        this.chunkSize = chunkSize;
    }

    public List<Integer> getUploadedChunks() {
        return uploadedChunks;
    }

    public void setUploadedChunks(List<Integer> uploadedChunks) {
        this.uploadedChunks = uploadedChunks;
    }

    /**
     * True when no chunks need to be sent; the tests read it as false for both a fresh session and
     * a resumed one.
     */
    public Boolean getInstantUpload() {
        return instantUpload;
    }

    public void setInstantUpload(Boolean instantUpload) {
        this.instantUpload = instantUpload;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
