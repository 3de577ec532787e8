/*
 * Unchecked exception that lists the chunk indexes still absent, as reported by the merge
 * endpoint.
 */
package com.talnorel.file.exception;

import java.util.List;

/**
 * 缺失分片异常
 *
 */
public class MissingChunksException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 缺失的分片索引列表 */
    private final List<Integer> missingChunks;

    public MissingChunksException(List<Integer> missingChunks) {
        // The list's toString is embedded, so [2, 5] appears in the text, and the same list
        // reference is stored without copying.
        super("存在缺失分片: " + missingChunks);
        this.missingChunks = missingChunks;
    }

    public List<Integer> getMissingChunks() {
        return missingChunks;
    }
}
