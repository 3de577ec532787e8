package com.talnorel.file.service;

import com.talnorel.file.domain.UploadSession;

/**
 * 上传会话管理器接口
 * 
 * 负责上传会话的创建、查询、更新、删除与过期清理。
 */
public interface UploadSessionManager {

    /**
     * 创建上传会话
     * 
     * @param fileName 文件名
     * @param fileSize 文件大小（字节）
     * @param fileIdentifier 文件标识（MD5）
     * @param totalChunks 总分片数
     * @param chunkSize 分片大小（字节）
     * @return 上传会话
     */
    UploadSession createSession(String fileName, Long fileSize, String fileIdentifier, Integer totalChunks, Long chunkSize);

    /**
     * 查询会话
     * 
     * 通过会话 ID 获取会话信息。
     * 
     * @param sessionId 会话ID
     * @return 上传会话，不存在返回 null
     */
    UploadSession getSession(String sessionId);

    /**
     * 通过文件标识查找会话
     * 
     * 通过文件 MD5 查找已存在的会话。
     * 
     * @param fileIdentifier 文件标识（MD5）
     * @return 上传会话，不存在返回 null
     */
    UploadSession findByFileIdentifier(String fileIdentifier);

    /**
     * 更新会话
     * 
     * 更新会话的状态、已上传分片列表等信息。
     * 
     * @param session 上传会话
     */
    void updateSession(UploadSession session);

    /**
     * 删除会话
     * 
     * 清理会话及相关索引。
     * 
     * @param sessionId 会话ID
     */
    void removeSession(String sessionId);

    /**
     * 清理过期会话
     * 
     * 清理已过期的会话，释放资源。
     * 
     * @return 清理的会话数量
     */
    int cleanExpiredSessions();
}
