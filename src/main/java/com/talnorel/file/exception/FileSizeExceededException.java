/*
 * Unchecked exception for a file over the allowed maximum, which it keeps in bytes.
 */
package com.talnorel.file.exception;

/**
 * 文件大小超限异常
 *
 */
public class FileSizeExceededException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 最大允许大小（字节） */
    private final Long maxSize;

    public FileSizeExceededException(Long maxSize) {
        // Integer division truncates, so 2,147,483,648 bytes shows as 2048 MB and 1,500,000 bytes
        // shows as 1 MB; a null maxSize throws on unboxing.
        super("文件大小超过限制，最大允许: " + (maxSize / 1024 / 1024) + " MB");
        this.maxSize = maxSize;
    }

    public Long getMaxSize() {
        return maxSize;
    }
}
