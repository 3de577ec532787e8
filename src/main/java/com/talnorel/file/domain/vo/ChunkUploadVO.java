/*
 * Returned after a chunk is stored, it reports how many of the expected chunks have arrived and
 * whether all of them are present, meaning a merge can now be requested.
 */
package com.talnorel.file.domain.vo;

/**
 * 分片上传响应
 *
 */
public class ChunkUploadVO {

    /** 已上传分片数 */
    private Integer uploadedCount;

    /** 总分片数 */
    private Integer totalChunks;

    /** 是否可合并（所有分片已上传） */
    private Boolean mergeable;

    public Integer getUploadedCount() {
        return uploadedCount;
    }

    public void setUploadedCount(Integer uploadedCount) {
        this.uploadedCount = uploadedCount;
    }

    public Integer getTotalChunks() {
        return totalChunks;
    }

    public void setTotalChunks(Integer totalChunks) {
        this.totalChunks = totalChunks;
    }

    /**
     * Boolean wrapper, so a flag that was never set reads as null rather than false.
     */
    public Boolean getMergeable() {
        return mergeable;
    }

    public void setMergeable(Boolean mergeable) {
        this.mergeable = mergeable;
    }
}
