/*
 * Keeps upload sessions in two concurrent maps inside this process: one from session id to
 * session, and one from file identifier to the latest session id for that file. createSession
 * fills both maps, and removeSession clears both. getSession and findByFileIdentifier read through
 * the id map and hide sessions whose last update is older than the configured number of hours.
 * Expired sessions stay in memory until cleanExpiredSessions removes them, and completed or
 * cancelled sessions are never treated as expired.
 */
package com.talnorel.file.service.impl;

import com.talnorel.file.config.ResumableUploadConfig;
import com.talnorel.file.domain.UploadSession;
import com.talnorel.file.domain.UploadStatus;
import com.talnorel.file.service.UploadSessionManager;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 内存会话管理器实现
 * 
 * 基于 ConcurrentHashMap 实现，适用于单机部署。
 * 会话数据存储在内存中，重启后数据丢失。
 */
@Service("inMemoryUploadSessionManager")
public class InMemoryUploadSessionManager implements UploadSessionManager {

    private static final Logger log = LoggerFactory.getLogger(InMemoryUploadSessionManager.class);

    /**
     * 会话存储：sessionId -> UploadSession
     */
    private final Map<String, UploadSession> sessionMap = new ConcurrentHashMap<>();

    /**
     * 文件标识索引：fileIdentifier -> sessionId
     */
    private final Map<String, String> identifierIndex = new ConcurrentHashMap<>();

    /**
     * Supplies sessionExpireHours, which is read again on every expiry check.
     */
    @Autowired
    private ResumableUploadConfig config;

    @Override
    public UploadSession createSession(String fileName, Long fileSize, String fileIdentifier, 
            Integer totalChunks, Long chunkSize) {
        // The id is a random UUID with its hyphens removed, a 32-character hex string that the
        // chunk store also uses as the session's directory name.
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        
        UploadSession session = new UploadSession();
        session.setSessionId(sessionId);
        session.setFileName(fileName);
        session.setFileSize(fileSize);
        session.setFileIdentifier(fileIdentifier);
        session.setTotalChunks(totalChunks);
        session.setChunkSize(chunkSize);
        session.setStatus(UploadStatus.UPLOADING);

        sessionMap.put(sessionId, session);
        // A later session for the same file identifier replaces the earlier mapping here, so
        // findByFileIdentifier only reaches the newest session.
        identifierIndex.put(fileIdentifier, sessionId);

        log.info("创建上传会话: sessionId={}, fileName={}, fileSize={}, totalChunks={}", 
                sessionId, fileName, fileSize, totalChunks);
        return session;
    }

    @Override
    public UploadSession getSession(String sessionId) {
        UploadSession session = sessionMap.get(sessionId);
        // Expiry is checked lazily here: an expired session is hidden from callers but stays in
        // the map until cleanExpiredSessions removes it.
        if (session != null && isSessionExpired(session)) {
            log.info("会话已过期: sessionId={}", sessionId);
            return null;
        }
        return session;
    }

    @Override
    public UploadSession findByFileIdentifier(String fileIdentifier) {
        String sessionId = identifierIndex.get(fileIdentifier);
        if (sessionId == null) {
            return null;
        }
        // Resolving through getSession means an index entry that points at an expired session also
        // yields null.
        return getSession(sessionId);
    }

    @Override
    public void updateSession(UploadSession session) {
        // Stamping the update time here keeps an active session alive, since expiry is counted
        // from this value.
        session.setUpdateTime(LocalDateTime.now());
        sessionMap.put(session.getSessionId(), session);
        log.debug("更新会话: sessionId={}, uploadedChunks={}, status={}", 
                session.getSessionId(), session.getUploadedCount(), session.getStatus());
    }

    @Override
    public void removeSession(String sessionId) {
        UploadSession session = sessionMap.remove(sessionId);
        if (session != null) {
            // Only while the index still names this session; a newer session for the same file
            // keeps its entry.
            identifierIndex.remove(session.getFileIdentifier(), sessionId);
            log.info("删除会话: sessionId={}", sessionId);
        }
    }

    @Override
    public int cleanExpiredSessions() {
        int cleanedCount = 0;
        // ConcurrentHashMap iterators allow removal during iteration, so removeSession can run
        // inside this loop.
        for (Map.Entry<String, UploadSession> entry : sessionMap.entrySet()) {
            UploadSession session = entry.getValue();
            if (isSessionExpired(session)) {
                removeSession(entry.getKey());
                cleanedCount++;
            }
        }
        if (cleanedCount > 0) {
            log.info("清理过期会话: count={}", cleanedCount);
        }
        return cleanedCount;
    }

    /**
     * 检查会话是否过期
     * 
     * @param session 上传会话
     * @return true-已过期，false-未过期
     */
    private boolean isSessionExpired(UploadSession session) {
        // Finished and cancelled sessions never expire here. For the rest, a last update at 10:00
        // with a 24-hour setting expires only after 10:00 the next day.
        if (session.getStatus() == UploadStatus.COMPLETED || 
            session.getStatus() == UploadStatus.CANCELLED) {
            return false;
        }
        LocalDateTime expireTime = session.getUpdateTime()
                .plusHours(config.getSessionExpireHours());
        return LocalDateTime.now().isAfter(expireTime);
    }
}
