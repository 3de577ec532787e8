/*
 * Request body of the init call: the client's file name, size in bytes, MD5 identifier and chunk
 * count, bound from JSON through the setters. The fields are boxed, so any field missing from the
 * JSON stays null.
 */
package com.talnorel.file.domain.vo;

/**
 * 初始化上传请求
 *
 */
public class InitUploadRequest {

    /** 文件名 */
    private String fileName;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 文件标识（MD5） */
    private String fileIdentifier;

    /** 总分片数 */
    private Integer totalChunks;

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

    /**
     * A count that does not fit the file size is refused at init; in the tests, 2560 bytes with
     * 1024-byte chunks accepts only 3.
     */
    public Integer getTotalChunks() {
        return totalChunks;
    }

    public void setTotalChunks(Integer totalChunks) {
        this.totalChunks = totalChunks;
    }
}
