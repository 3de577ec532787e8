/*
 * Unchecked exception that records which chunk failed its size check together with the expected
 * and actual byte lengths, so handlers can read the numbers directly.
 */
package com.talnorel.file.exception;

/**
 * 分片大小不匹配异常
 *
 */
public class ChunkSizeMismatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 分片索引 */
    private final Integer chunkIndex;

    /** 期望大小 */
    private final Long expected;

    /** 实际大小 */
    private final Long actual;

    public ChunkSizeMismatchException(Integer chunkIndex, Long expected, Long actual) {
        // For index 3 with expected 5242880 and actual 1000, the message is "分片 3 大小不匹配，期望:
        // 5242880 字节，实际: 1000 字节".
        super("分片 " + chunkIndex + " 大小不匹配，期望: " + expected + " 字节，实际: " + actual + " 字节");
        this.chunkIndex = chunkIndex;
        this.expected = expected;
        this.actual = actual;
    }

    public Integer getChunkIndex() {
        return chunkIndex;
    }

    public Long getExpected() {
        return expected;
    }

    public Long getActual() {
        return actual;
    }
}
