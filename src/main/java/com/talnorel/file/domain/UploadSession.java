/*
 * Holds the state of one chunked upload: the file facts from init, the chunk size, the set of
 * chunk indexes received, a status and, after merge, the file URL. addUploadedChunk is the only
 * method that changes status itself, moving UPLOADING to MERGEABLE once the count reaches
 * totalChunks; every other transition is set from outside. The object is cached as JSON, so the
 * derived getters carry @JsonIgnore to keep them out of the stored form.
 */
package com.talnorel.file.domain;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.TreeSet;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 上传会话
 *
 */
public class UploadSession {

    /** 会话ID */
    private String sessionId;

    /** 文件名 */
    private String fileName;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 文件标识（MD5） */
    private String fileIdentifier;

    /** 总分片数 */
    private Integer totalChunks;

    /** 分片大小（字节） */
    private Long chunkSize;

    /** 已上传分片索引，有序且重复上传只计一次（JSON 还原时经 getter 填入） */
    private Set<Integer> uploadedChunks = new TreeSet<>();

    /** 会话状态 */
    private UploadStatus status;

    /** 合并后的文件访问URL */
    private String fileUrl;

    /** 最后更新时间，创建时即为创建时间，过期规则以此计算 */
    private LocalDateTime updateTime = LocalDateTime.now();

    /**
     * 记录已上传分片，所有分片到齐后状态变为 MERGEABLE
     *
     * @param chunkIndex 分片索引
     */
    public void addUploadedChunk(Integer chunkIndex) {
        // The set ignores a repeated index, so sending chunk 0 twice leaves the count at 1.
        uploadedChunks.add(chunkIndex);
        // Only an UPLOADING session moves forward; a CANCELLED or COMPLETED session keeps its
        // status even if chunks still arrive.
        if (status == UploadStatus.UPLOADING && isMergeable()) {
            status = UploadStatus.MERGEABLE;
        }
    }

    @JsonIgnore
    public int getUploadedCount() {
        return uploadedChunks.size();
    }

    @JsonIgnore
    public boolean isMergeable() {
        // Compares the count, not which indexes are present, so it holds only if every index added
        // is in 0 to totalChunks-1; for example, 3 of 3 gives true. totalChunks must be set,
        // because a null is unboxed here.
        return uploadedChunks.size() >= totalChunks;
    }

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

    public String getFileIdentifier() {
        return fileIdentifier;
    }

    public void setFileIdentifier(String fileIdentifier) {
        this.fileIdentifier = fileIdentifier;
    }

    public Integer getTotalChunks() {
        return totalChunks;
    }

    public void setTotalChunks(Integer totalChunks) {
        this.totalChunks = totalChunks;
    }

    public Long getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Long chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Returns the live TreeSet rather than a copy, in ascending order; changes made through it
     * change the session.
     */
    public Set<Integer> getUploadedChunks() {
        return uploadedChunks;
    }

    public UploadStatus getStatus() {
        return status;
    }

    public void setStatus(UploadStatus status) {
        this.status = status;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
