/*
 * Drives chunked uploads end to end by combining a session manager, a chunk store and the file
 * service. initUpload validates size and chunk count, then returns an instant-upload URL, resumes
 * a live session for the same file identifier, or creates a new one. uploadChunk checks each
 * chunk's index and size, writes it and records it in the session, and getProgress reports the
 * recorded chunks. mergeChunks requires every index from 0 to totalChunks-1, joins them in memory,
 * checks their MD5 against the file identifier, hands the result to the file service and marks the
 * session completed, while cancelUpload deletes the chunks and marks the session cancelled.
 */
package com.talnorel.file.service.impl;

import com.talnorel.file.config.ResumableUploadConfig;
import com.talnorel.file.domain.UploadSession;
import com.talnorel.file.domain.UploadStatus;
import com.talnorel.file.domain.vo.ChunkUploadVO;
import com.talnorel.file.domain.vo.UploadProgressVO;
import com.talnorel.file.domain.vo.UploadSessionVO;
import com.talnorel.file.exception.ChunkSizeMismatchException;
import com.talnorel.file.exception.FileSizeExceededException;
import com.talnorel.file.exception.FileVerificationException;
import com.talnorel.file.exception.MissingChunksException;
import com.talnorel.file.exception.SessionNotFoundException;
import com.talnorel.file.service.ChunkStorageService;
import com.talnorel.file.service.IResumableUploadService;
import com.talnorel.file.service.ISysFileService;
import com.talnorel.file.service.UploadSessionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 断点续传服务实现
 * 
 * 实现初始化、分片上传、进度查询、合并与取消的业务流程，
 * 校验分片一致性、合并最终文件、内部存储上传、利用 MD5 验证完整性。
 */
@Service
public class ResumableUploadServiceImpl implements IResumableUploadService {

    private static final Logger log = LoggerFactory.getLogger(ResumableUploadServiceImpl.class);

    @Autowired
    private ResumableUploadConfig config;

    @Autowired
    private UploadSessionManager sessionManager;

    @Autowired
    private ChunkStorageService chunkStorage;

    @Autowired
    private ISysFileService sysFileService;

    @Override
    public UploadSessionVO initUpload(String fileName, Long fileSize, String fileIdentifier, Integer totalChunks) {
        // 1. 检查文件大小是否超限
        if (fileSize > config.getMaxFileSize()) {
            throw new FileSizeExceededException(config.getMaxFileSize());
        }

        // 检查分片总数是否与文件大小匹配
        long chunkSize = config.getChunkSize();
        // maxChunks is fileSize divided by chunkSize, rounded up, with a floor of 1 for an empty
        // file. fileSize 12 and chunkSize 5 give (12 + 4) / 5 = 3, and fileSize 0 gives 1.
        // totalChunks may be lower than this, down to 1, but never higher.
        long maxChunks = Math.max(1L, (fileSize + chunkSize - 1) / chunkSize);
        if (totalChunks == null || totalChunks < 1 || totalChunks > maxChunks) {
            throw new IllegalArgumentException("分片总数无效: " + totalChunks);
        }

        UploadSessionVO vo = new UploadSessionVO();
        // The reply carries the configured chunk size in every branch, including when an existing
        // session is resumed below.
        vo.setChunkSize(config.getChunkSize());
        vo.setInstantUpload(false);

        // 2. 检查秒传（基于MD5）
        UploadSession existingSession = sessionManager.findByFileIdentifier(fileIdentifier);
        // An instant upload needs a completed session with a stored URL, and a live session is
        // resumed. Any other session, such as a cancelled one, falls through to a fresh session,
        // which takes over the identifier index.
        if (existingSession != null) {
            // 如果已完成上传，返回秒传结果
            if (existingSession.getStatus() == UploadStatus.COMPLETED && existingSession.getFileUrl() != null) {
                vo.setInstantUpload(true);
                vo.setFileUrl(existingSession.getFileUrl());
                log.info("秒传成功: fileIdentifier={}, url={}", fileIdentifier, existingSession.getFileUrl());
                return vo;
            }

            // 如果正在上传，返回已上传分片列表（断点续传）
            if (existingSession.getStatus() == UploadStatus.UPLOADING || 
                existingSession.getStatus() == UploadStatus.MERGEABLE) {
                // The resumed session keeps its own stored size and chunk count; this request's
                // name, size and totalChunks are not compared with them.
                vo.setSessionId(existingSession.getSessionId());
                vo.setUploadedChunks(new ArrayList<>(existingSession.getUploadedChunks()));
                log.info("断点续传: sessionId={}, uploadedChunks={}", 
                        existingSession.getSessionId(), existingSession.getUploadedCount());
                return vo;
            }
        }

        // 3. 创建新会话
        UploadSession session = sessionManager.createSession(
                fileName, fileSize, fileIdentifier, totalChunks, config.getChunkSize());
        vo.setSessionId(session.getSessionId());
        vo.setUploadedChunks(new ArrayList<>());
        return vo;
    }

    @Override
    public ChunkUploadVO uploadChunk(String sessionId, Integer chunkIndex, MultipartFile chunkData) {
        // 1. 检查会话是否存在
        UploadSession session = sessionManager.getSession(sessionId);
        // A cancelled or completed session takes no more chunks.
        if (session == null || session.getStatus() == UploadStatus.CANCELLED
                || session.getStatus() == UploadStatus.COMPLETED) {
            throw new SessionNotFoundException(sessionId);
        }

        // 检查分片索引是否在范围内
        if (chunkIndex == null || chunkIndex < 0 || chunkIndex >= session.getTotalChunks()) {
            throw new IllegalArgumentException("分片索引无效: " + chunkIndex);
        }

        // 2. 检查分片大小是否正确
        boolean isLastChunk = (chunkIndex == session.getTotalChunks() - 1);
        // Every chunk except the last must be exactly the session's chunkSize. The last chunk may
        // be shorter, but not longer than what remains of the file.
        if (!isLastChunk) {
            long expectedSize = session.getChunkSize();
            long actualSize = chunkData.getSize();
            if (actualSize != expectedSize) {
                throw new ChunkSizeMismatchException(chunkIndex, expectedSize, actualSize);
            }
        } else {
            // The product is computed as a long, and the floor of 0 covers an empty file. With
            // fileSize 12, chunkSize 5, totalChunks 3 and index 2, 12 - 10 = 2 bytes remain, so a
            // 3-byte last chunk is rejected.
            long remainingSize = Math.max(0L,
                    session.getFileSize() - chunkIndex * session.getChunkSize());
            long actualSize = chunkData.getSize();
            if (actualSize > remainingSize) {
                throw new ChunkSizeMismatchException(chunkIndex, remainingSize, actualSize);
            }
        }

        // The chunk file is written before its index is recorded and saved, so a failed write
        // leaves the stored session unchanged.
        try {
            // 3. 存储分片
            chunkStorage.storeChunk(sessionId, chunkIndex, chunkData.getBytes());

            // 4. 更新会话状态
            session.addUploadedChunk(chunkIndex);
            sessionManager.updateSession(session);

            // 5. 返回上传状态
            ChunkUploadVO vo = new ChunkUploadVO();
            vo.setUploadedCount(session.getUploadedCount());
            vo.setTotalChunks(session.getTotalChunks());
            vo.setMergeable(session.isMergeable());

            log.debug("分片上传成功: sessionId={}, chunkIndex={}, progress={}/{}", 
                    sessionId, chunkIndex, vo.getUploadedCount(), vo.getTotalChunks());
            return vo;

        } catch (IOException e) {
            log.error("分片存储失败: sessionId={}, chunkIndex={}", sessionId, chunkIndex, e);
            throw new RuntimeException("分片存储失败", e);
        }
    }

    @Override
    public UploadProgressVO getProgress(String sessionId) {
        UploadSession session = sessionManager.getSession(sessionId);
        // Unlike uploadChunk, this accepts sessions in any status, including completed and
        // cancelled ones.
        if (session == null) {
            throw new SessionNotFoundException(sessionId);
        }

        UploadProgressVO vo = new UploadProgressVO();
        vo.setSessionId(session.getSessionId());
        vo.setFileName(session.getFileName());
        vo.setFileSize(session.getFileSize());
        vo.setTotalChunks(session.getTotalChunks());
        vo.setUploadedChunks(new ArrayList<>(session.getUploadedChunks()));
        vo.setStatus(session.getStatus().getCode());

        // 计算进度百分比
        int percent = (int) (session.getUploadedCount() * 100.0 / session.getTotalChunks());
        // The percentage is truncated: 3 of 7 chunks gives 300 / 7 = 42.86, reported as 42.
        vo.setProgressPercent(percent);

        return vo;
    }

    @Override
    public String mergeChunks(String sessionId) {
        // 1. 检查会话是否存在
        UploadSession session = sessionManager.getSession(sessionId);
        if (session == null) {
            throw new SessionNotFoundException(sessionId);
        }

        // 2. 检查所有分片是否已上传
        List<Integer> missingChunks = findMissingChunks(session);
        // All missing indexes are reported together, so the client can upload exactly those and
        // retry.
        if (!missingChunks.isEmpty()) {
            throw new MissingChunksException(missingChunks);
        }

        try {
            // 3. 按顺序读取分片并合并
            byte[] mergedData = mergeChunkData(session);

            // 4. MD5校验
            String actualMd5 = calculateMd5(mergedData);
            // calculateMd5 yields lowercase hex, so the comparison ignores case and accepts an
            // uppercase identifier.
            if (!actualMd5.equalsIgnoreCase(session.getFileIdentifier())) {
                throw new FileVerificationException(session.getFileIdentifier(), actualMd5);
            }

            // 5. 存储到内部存储
            MultipartFile mergedFile = new ByteArrayMultipartFile(
                    session.getFileName(),
                    session.getFileName(),
                    "application/octet-stream",
                    mergedData
            );
            // The merged bytes are wrapped as an in-memory multipart file under the original name
            // so the regular file service can store them. Any exception it throws ends in the last
            // catch clause.
            String fileUrl = sysFileService.uploadLargeFile(mergedFile, config.getMaxFileSize());

            // 6. 更新会话状态
            session.setStatus(UploadStatus.COMPLETED);
            session.setFileUrl(fileUrl);
            // The session is marked completed with its URL before chunk cleanup, so a later
            // initUpload for the same identifier can answer with an instant upload even if cleanup
            // fails.
            sessionManager.updateSession(session);

            // 7. 清理分片
            // The file is already stored, so a failed cleanup is only logged and the merge still
            // succeeds.
            try {
                chunkStorage.deleteChunks(sessionId);
            } catch (IOException e) {
                log.warn("分片清理失败: sessionId={}", sessionId, e);
            }

            log.info("文件合并成功: sessionId={}, url={}", sessionId, fileUrl);
            return fileUrl;

        } catch (FileVerificationException e) {
            // 校验失败原样抛出，不包装为存储失败
            throw e;
        } catch (IOException e) {
            // FileVerificationException is caught first so the generic clause below does not wrap
            // it. IOException comes from reading chunks.
            log.error("文件合并失败: sessionId={}", sessionId, e);
            throw new RuntimeException("文件合并失败", e);
        } catch (Exception e) {
            log.error("文件存储失败: sessionId={}", sessionId, e);
            // Anything else, including errors from the file service or the session store, is
            // wrapped as a storage failure.
            throw new RuntimeException("文件存储失败", e);
        }
    }

    @Override
    public void cancelUpload(String sessionId) {
        UploadSession session = sessionManager.getSession(sessionId);
        if (session == null) {
            throw new SessionNotFoundException(sessionId);
        }

        // Chunks are deleted before the status changes, so if deletion throws, the session keeps
        // its previous status and the error is wrapped. The local store only logs failures on
        // single files.
        try {
            // 清理分片
            chunkStorage.deleteChunks(sessionId);

            // 更新会话状态
            session.setStatus(UploadStatus.CANCELLED);
            sessionManager.updateSession(session);

            log.info("上传已取消: sessionId={}", sessionId);

        } catch (IOException e) {
            log.error("取消上传失败: sessionId={}", sessionId, e);
            throw new RuntimeException("取消上传失败", e);
        }
    }

    /**
     * 查找缺失的分片
     * 
     * @param session 上传会话
     * @return 缺失的分片索引列表
     */
    private List<Integer> findMissingChunks(UploadSession session) {
        List<Integer> missing = new ArrayList<>();
        // Every index from 0 to totalChunks - 1 is checked; totalChunks 4 with chunks 0 and 2
        // recorded yields [1, 3].
        for (int i = 0; i < session.getTotalChunks(); i++) {
            if (!session.getUploadedChunks().contains(i)) {
                missing.add(i);
            }
        }
        return missing;
    }

    /**
     * 合并分片数据
     * 
     * @param session 上传会话
     * @return 合并后的文件数据
     * @throws IOException 读取失败时抛出
     */
    private byte[] mergeChunkData(UploadSession session) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        // Chunks are read in index order and joined in memory, so the whole file is held in one
        // byte array. A chunk file missing on disk raises IOException even if the session lists
        // that chunk.
        for (int i = 0; i < session.getTotalChunks(); i++) {
            byte[] chunkData = chunkStorage.readChunk(session.getSessionId(), i);
            outputStream.write(chunkData);
        }
        
        return outputStream.toByteArray();
    }

    /**
     * 计算MD5
     * 
     * @param data 数据
     * @return MD5值
     */
    private String calculateMd5(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x renders each digest byte as two lowercase hex digits, negative bytes
                // included, giving a 32-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5算法不可用", e);
        }
    }
}
