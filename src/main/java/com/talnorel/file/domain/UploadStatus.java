/*
 * Lifecycle states of an upload session; each constant carries the lowercase code sent to clients,
 * so MERGEABLE is reported as mergeable.
 */
package com.talnorel.file.domain;

/**
 * 上传会话状态
 *
 */
public enum UploadStatus {

    /** 上传中 */
    UPLOADING("uploading"),

    /** 分片已齐，可合并 */
    MERGEABLE("mergeable"),

    /** 已完成 */
    COMPLETED("completed"),

    /** 已取消 */
    CANCELLED("cancelled");

    /** 状态编码 */
    private final String code;

    UploadStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
