/*
 * Stores each uploaded chunk as its own file under the configured temporary directory, in a
 * subdirectory named by the session id, with the file named by the chunk index. Chunk 3 of session
 * abc, for example, lands at {tempChunkPath}/abc/3. getChunkPath and getSessionChunkDir build
 * every path the other methods use. deleteChunks removes a session's whole directory once the
 * session is merged or cancelled.
 */
package com.talnorel.file.service.impl;

import com.talnorel.file.config.ResumableUploadConfig;
import com.talnorel.file.service.ChunkStorageService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 本地磁盘分片存储服务实现
 * 
 * 将临时分片保存到本地文件系统，目录结构：{tempChunkPath}/{sessionId}/{chunkIndex}。
 */
@Service
public class LocalChunkStorageServiceImpl implements ChunkStorageService {

    private static final Logger log = LoggerFactory.getLogger(LocalChunkStorageServiceImpl.class);

    @Autowired
    private ResumableUploadConfig config;

    @Override
    public void storeChunk(String sessionId, Integer chunkIndex, byte[] data) throws IOException {
        // The write opens with CREATE and TRUNCATE_EXISTING, so uploading the same index again
        // replaces the earlier bytes instead of appending to them.
        Path chunkPath = getChunkPath(sessionId, chunkIndex);
        
        // 确保父目录存在
        Files.createDirectories(chunkPath.getParent());
        
        // 写入分片数据
        Files.write(chunkPath, data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        
        log.debug("分片存储成功: sessionId={}, chunkIndex={}, size={}", sessionId, chunkIndex, data.length);
    }

    @Override
    public byte[] readChunk(String sessionId, Integer chunkIndex) throws IOException {
        Path chunkPath = getChunkPath(sessionId, chunkIndex);
        
        // A missing chunk file becomes an IOException, which mergeChunks reports as a merge
        // failure.
        if (!Files.exists(chunkPath)) {
            throw new IOException("分片不存在: sessionId=" + sessionId + ", chunkIndex=" + chunkIndex);
        }
        
        return Files.readAllBytes(chunkPath);
    }

    @Override
    public boolean chunkExists(String sessionId, Integer chunkIndex) {
        Path chunkPath = getChunkPath(sessionId, chunkIndex);
        return Files.exists(chunkPath);
    }

    @Override
    public void deleteChunks(String sessionId) throws IOException {
        Path sessionDir = getSessionChunkDir(sessionId);
        
        // A session that never stored a chunk has no directory, so this returns quietly instead of
        // failing.
        if (!Files.exists(sessionDir)) {
            log.debug("会话分片目录不存在，无需删除: sessionId={}", sessionId);
            return;
        }
        
        // 递归删除目录及其所有文件
        try (Stream<Path> walk = Files.walk(sessionDir)) {
            // Reverse path order puts each file ahead of its parent directory, so directories are
            // already empty when their turn comes. A failed delete is only logged, and the walk
            // goes on.
            walk.sorted(Comparator.reverseOrder())
                .forEach(path -> {
                    try {
                        Files.delete(path);
                    } catch (IOException e) {
                        log.warn("删除文件失败: {}", path, e);
                    }
                });
        }
        
        log.info("会话分片已清理: sessionId={}", sessionId);
    }

    @Override
    public Path getChunkPath(String sessionId, Integer chunkIndex) {
        // The index becomes its decimal string as the file name, for example 0, 1, 2.
        return Paths.get(config.getTempChunkPath(), sessionId, String.valueOf(chunkIndex));
    }

    @Override
    public Path getSessionChunkDir(String sessionId) {
        return Paths.get(config.getTempChunkPath(), sessionId);
    }
}
