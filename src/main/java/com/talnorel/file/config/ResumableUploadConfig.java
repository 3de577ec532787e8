/*
 * Holds the limits for chunked, resumable uploads, bound from properties under resumable.upload,
 * and each property left unset keeps the default in its field initialiser. Spring's binder fills
 * the fields through the setters, so a key such as resumable.upload.chunk-size ends up in
 * setChunkSize. The default chunk size works out to 5 × 1024 × 1024 = 5,242,880 bytes.
 */
package com.talnorel.file.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 断点续传配置
 *
 */
@Configuration
@ConfigurationProperties(prefix = "resumable.upload")
public class ResumableUploadConfig {

    /**
     * 分片大小（字节），默认5MB
     */
    private Long chunkSize = 5L * 1024 * 1024;

    /**
     * 最大文件大小（字节），默认2GB
     */
    private Long maxFileSize = 2L * 1024 * 1024 * 1024;

    /**
     * 会话过期小时数，默认24小时
     */
    private Integer sessionExpireHours = 24;

    /**
     * 临时分片存储路径
     */
    private String tempChunkPath = "./temp/chunks";

    /**
     * 清理任务执行间隔（分钟），默认60分钟
     */
    private Integer cleanupIntervalMinutes = 60;

    public Long getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Long chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * The default is 2,147,483,648 bytes, one more than Integer.MAX_VALUE, so it is computed with
     * long literals and held as Long; the same product in int arithmetic would overflow.
     */
    public Long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(Long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public Integer getSessionExpireHours() {
        return sessionExpireHours;
    }

    public void setSessionExpireHours(Integer sessionExpireHours) {
        this.sessionExpireHours = sessionExpireHours;
    }

    public String getTempChunkPath() {
        return tempChunkPath;
    }

    public void setTempChunkPath(String tempChunkPath) {
        this.tempChunkPath = tempChunkPath;
    }

    public Integer getCleanupIntervalMinutes() {
        return cleanupIntervalMinutes;
    }

    public void setCleanupIntervalMinutes(Integer cleanupIntervalMinutes) {
        this.cleanupIntervalMinutes = cleanupIntervalMinutes;
    }
}
