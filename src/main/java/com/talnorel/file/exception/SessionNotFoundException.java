/*
 * Unchecked exception for an unknown or expired session, keeping the id only inside its message.
 */
package com.talnorel.file.exception;

/**
 * 会话不存在异常
 *
 */
public class SessionNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SessionNotFoundException(String sessionId) {
        super("上传会话不存在或已过期: " + sessionId);
    }
}
