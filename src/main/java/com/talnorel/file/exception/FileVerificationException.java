/*
 * Unchecked exception for a merged file whose MD5 differs from the identifier given at init; its
 * message carries both digests.
 */
package com.talnorel.file.exception;

/**
 * 文件校验失败异常
 *
 */
public class FileVerificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message names both MD5 values, so the client can tell that the merged bytes differ from
     * the identifier it sent at init.
     */
    public FileVerificationException(String expected, String actual) {
        super("文件MD5校验失败，期望: " + expected + "，实际: " + actual);
    }
}
