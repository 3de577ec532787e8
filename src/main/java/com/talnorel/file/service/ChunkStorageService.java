package com.talnorel.file.service;

import java.io.IOException;
import java.nio.file.Path;

/**
 * 分片存储服务接口
 * 
 * 负责临时分片在磁盘上的读写操作，支持按 sessionId 与 chunkIndex 定位。
 */
public interface ChunkStorageService {

    /**
     * 存储分片到磁盘
     * 
     * @param sessionId 会话ID
     * @param chunkIndex 分片索引
     * @param data 分片数据
     * @throws IOException 存储失败时抛出
     */
    void storeChunk(String sessionId, Integer chunkIndex, byte[] data) throws IOException;

    /**
     * 读取分片数据
     * 
     * @param sessionId 会话ID
     * @param chunkIndex 分片索引
     * @return 分片数据
     * @throws IOException 读取失败时抛出
     */
    byte[] readChunk(String sessionId, Integer chunkIndex) throws IOException;

    /**
     * 检查分片是否存在
     * 
     * @param sessionId 会话ID
     * @param chunkIndex 分片索引
     * @return true-存在，false-不存在
     */
    boolean chunkExists(String sessionId, Integer chunkIndex);

    /**
     * 删除会话的所有分片
     * 
     * @param sessionId 会话ID
     * @throws IOException 删除失败时抛出
     */
    void deleteChunks(String sessionId) throws IOException;

    /**
     * 获取分片文件的完整路径
     * 
     * @param sessionId 会话ID
     * @param chunkIndex 分片索引
     * @return 分片文件路径
     */
    Path getChunkPath(String sessionId, Integer chunkIndex);

    /**
     * 获取会话分片目录
     * 
     * @param sessionId 会话ID
     * @return 会话目录路径
     */
    Path getSessionChunkDir(String sessionId);
}
