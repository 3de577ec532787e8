/*
 * Keeps upload sessions in Redis under two keys each, upload:session:{id} holding the session
 * object and upload:identifier:{fileIdentifier} holding the id, so several instances share one
 * view. Both keys get a TTL of sessionExpireHours at creation, and each updateSession renews both
 * TTLs, so an idle session disappears when Redis expires it. removeSession deletes the index key
 * only while that key still names the session being removed. cleanExpiredSessions only looks at
 * completed or cancelled sessions.
 */
package com.talnorel.file.service.impl;

import com.talnorel.common.redis.service.RedisService;
import com.talnorel.file.config.ResumableUploadConfig;
import com.talnorel.file.domain.UploadSession;
import com.talnorel.file.domain.UploadStatus;
import com.talnorel.file.service.UploadSessionManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Redis会话管理器实现
 * 
 * 基于Redis存储会话数据，适用于多实例集群部署。
 * 利用Redis自动过期机制实现会话过期清理。
 */
@Service
@Primary
public class RedisUploadSessionManager implements UploadSessionManager {

    private static final Logger log = LoggerFactory.getLogger(RedisUploadSessionManager.class);

    /**
     * Redis key前缀：会话数据
     */
    private static final String SESSION_KEY_PREFIX = "upload:session:";

    /**
     * Redis key前缀：文件标识索引
     */
    private static final String IDENTIFIER_KEY_PREFIX = "upload:identifier:";

    @Autowired
    private RedisService redisService;

    @Autowired
    private ResumableUploadConfig config;

    @Override
    public UploadSession createSession(String fileName, Long fileSize, String fileIdentifier, 
            Integer totalChunks, Long chunkSize) {
        // Uses the same 32-character hex id scheme as the in-memory manager; the id appears in the
        // Redis key and is used as the chunk directory name.
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        
        UploadSession session = new UploadSession();
        session.setSessionId(sessionId);
        session.setFileName(fileName);
        session.setFileSize(fileSize);
        session.setFileIdentifier(fileIdentifier);
        session.setTotalChunks(totalChunks);
        session.setChunkSize(chunkSize);
        session.setStatus(UploadStatus.UPLOADING);

        // 存储到Redis，设置过期时间
        Duration expire = Duration.ofHours(config.getSessionExpireHours());
        redisService.setCacheObject(getSessionKey(sessionId), session, expire);
        // Writing the index key overwrites any earlier session id for this file, so identifier
        // lookups reach the newest session.
        redisService.setCacheObject(getIdentifierKey(fileIdentifier), sessionId, expire);

        log.info("创建上传会话: sessionId={}, fileName={}, fileSize={}, totalChunks={}", 
                sessionId, fileName, fileSize, totalChunks);
        return session;
    }

    /**
     * A null result covers both an unknown id and a session whose key has already expired.
     */
    @Override
    public UploadSession getSession(String sessionId) {
        // Redis自动过期，无需手动检查
        return redisService.getCacheObject(
                getSessionKey(sessionId), 
                UploadSession.class);
    }

    @Override
    public UploadSession findByFileIdentifier(String fileIdentifier) {
        // The id found here is resolved through getSession, so an index entry whose session key is
        // already gone yields null.
        String sessionId = redisService.getCacheObject(
                getIdentifierKey(fileIdentifier), 
                String.class);
        
        if (sessionId == null) {
            return null;
        }
        
        return getSession(sessionId);
    }

    @Override
    public void updateSession(UploadSession session) {
        // The update time is stored inside the session for cleanExpiredSessions; the TTL reset
        // below is what keeps the keys alive.
        session.setUpdateTime(LocalDateTime.now());
        
        // 更新Redis，刷新过期时间
        Duration expire = Duration.ofHours(config.getSessionExpireHours());
        redisService.setCacheObject(getSessionKey(session.getSessionId()), session, expire);
        // Only the index key's TTL is renewed and its value is left as it is, so if a newer
        // session for the same file owns the index, this call extends that newer mapping.
        redisService.expire(getIdentifierKey(session.getFileIdentifier()), expire);
        
        log.debug("更新会话: sessionId={}, uploadedChunks={}, status={}", 
                session.getSessionId(), session.getUploadedCount(), session.getStatus());
    }

    @Override
    public void removeSession(String sessionId) {
        // The session must be read before its key is deleted, because the identifier key comes
        // from the stored fileIdentifier; it is deleted only while it still names this session. If
        // the session is already gone, only the session key delete runs and the index key is left
        // to its TTL.
        UploadSession session = getSession(sessionId);
        if (session != null && sessionId.equals(redisService.getCacheObject(
                getIdentifierKey(session.getFileIdentifier()), String.class))) {
            redisService.deleteCacheObject(getIdentifierKey(session.getFileIdentifier()));
        }
        redisService.deleteCacheObject(getSessionKey(sessionId));
        log.info("删除会话: sessionId={}", sessionId);
    }

    @Override
    public int cleanExpiredSessions() {
        int cleanedCount = 0;
        
        // 扫描并清理已完成或已取消的会话
        Set<String> sessionKeys = redisService.keys(SESSION_KEY_PREFIX + "*");
        // keys matches every session key by its prefix pattern; a null result counts as no
        // sessions.
        if (sessionKeys != null) {
            for (String key : sessionKeys) {
                UploadSession session = redisService.getCacheObject(key, UploadSession.class);
                // Sessions still uploading or mergeable are skipped and left to their TTL. A
                // finished one is removed only once its stored update time is older than
                // sessionExpireHours; an update at 10:00 with 24 hours means removal after 10:00
                // the next day.
                if (session != null && (session.getStatus() == UploadStatus.COMPLETED || 
                        session.getStatus() == UploadStatus.CANCELLED)) {
                    // 检查是否超过过期时间
                    LocalDateTime expireTime = session.getUpdateTime()
                            .plusHours(config.getSessionExpireHours());
                    if (LocalDateTime.now().isAfter(expireTime)) {
                        // The id is taken from the stored session, not from the key text;
                        // removeSession then reads the session again to locate its index key.
                        removeSession(session.getSessionId());
                        cleanedCount++;
                    }
                }
            }
        }
        
        if (cleanedCount > 0) {
            log.info("清理过期会话: count={}", cleanedCount);
        }
        return cleanedCount;
    }

    /**
     * 生成会话Redis key
     * 
     * @param sessionId 会话ID
     * @return Redis key
     */
    private String getSessionKey(String sessionId) {
        // Builds upload:session:{sessionId}, the same prefix that cleanExpiredSessions scans for.
        return SESSION_KEY_PREFIX + sessionId;
    }

    /**
     * 生成文件标识索引Redis key
     * 
     * @param fileIdentifier 文件标识
     * @return Redis key
     */
    private String getIdentifierKey(String fileIdentifier) {
        // Builds upload:identifier:{fileIdentifier}, so each file identifier maps to at most one
        // session id at a time.
        return IDENTIFIER_KEY_PREFIX + fileIdentifier;
    }
}
