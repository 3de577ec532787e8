/*
 * Exposes the chunked-upload workflow over REST and reports failures as R.fail results instead of
 * HTTP errors. A client calls init to open a session, posts each chunk with the session id and its
 * index, may poll progress, and then calls merge to assemble the file and receive its URL, or
 * cancel to drop the session. Each handler only delegates to the service. Known domain exceptions
 * are logged as warnings and their message is returned unchanged, while any other Exception is
 * logged with its stack trace and returned with the operation's name as a prefix.
 */
package com.talnorel.file.controller;

import com.talnorel.common.core.domain.R;
import com.talnorel.file.domain.vo.ChunkUploadVO;
import com.talnorel.file.domain.vo.InitUploadRequest;
import com.talnorel.file.domain.vo.UploadProgressVO;
import com.talnorel.file.domain.vo.UploadSessionVO;
import com.talnorel.file.exception.ChunkSizeMismatchException;
import com.talnorel.file.exception.FileSizeExceededException;
import com.talnorel.file.exception.FileVerificationException;
import com.talnorel.file.exception.MissingChunksException;
import com.talnorel.file.exception.SessionNotFoundException;
import com.talnorel.file.service.IResumableUploadService;
import com.talnorel.system.entity.SysFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 断点续传控制器
 *
 */
@RestController
@RequestMapping("/resumable")
public class ResumableUploadController {

    private static final Logger log = LoggerFactory.getLogger(ResumableUploadController.class);

    /**
     * Field injection, so context startup fails unless a bean implementing this interface exists.
     */
    @Autowired
    private IResumableUploadService resumableUploadService;

    /**
     * 初始化上传会话
     *
     * @param request 初始化请求
     * @return 上传会话信息
     */
    @PostMapping("/init")
    public R<UploadSessionVO> initUpload(@RequestBody InitUploadRequest request) {
        // The specific catch has to come before catch (Exception); in the reverse order it would
        // be unreachable and the class would not compile.
        try {
            // The four request values are passed on without any checks in this method.
            UploadSessionVO vo = resumableUploadService.initUpload(
                    request.getFileName(), 
                    request.getFileSize(), 
                    request.getFileIdentifier(), 
                    request.getTotalChunks()
            );
            return R.ok(vo);
        } catch (FileSizeExceededException e) {
            log.warn("文件大小超限: {}", e.getMessage());
            // The client receives the exception's own text, which states the limit in whole
            // megabytes.
            return R.fail(e.getMessage());
        } catch (Exception e) {
            log.error("初始化上传失败", e);
            // The raw exception message is appended after the prefix, and a null message produces
            // text ending in "null".
            return R.fail("初始化上传失败: " + e.getMessage());
        }
    }

    /**
     * 上传分片
     *
     * @param sessionId  上传会话ID
     * @param chunkIndex 分片索引
     * @param chunk      分片文件
     * @return 分片上传结果
     */
    @PostMapping("/chunk")
    public R<ChunkUploadVO> uploadChunk(
            @RequestParam("sessionId") String sessionId,
            @RequestParam("chunkIndex") Integer chunkIndex,
            @RequestParam("chunk") MultipartFile chunk) {
        try {
            // chunkIndex is bound from a request parameter, so a non-numeric value is rejected by
            // Spring before this method runs.
            ChunkUploadVO vo = resumableUploadService.uploadChunk(sessionId, chunkIndex, chunk);
            return R.ok(vo);
        } catch (SessionNotFoundException e) {
            log.warn("会话不存在: {}", e.getMessage());
            return R.fail(e.getMessage());
        } catch (ChunkSizeMismatchException e) {
            log.warn("分片大小不匹配: {}", e.getMessage());
            // The returned text names the chunk index along with the expected and actual byte
            // counts.
            return R.fail(e.getMessage());
        } catch (Exception e) {
            log.error("分片上传失败", e);
            return R.fail("分片上传失败: " + e.getMessage());
        }
    }

    /**
     * 查询上传进度
     *
     * @param sessionId 上传会话ID
     * @return 上传进度信息
     */
    @GetMapping("/progress")
    public R<UploadProgressVO> getProgress(@RequestParam("sessionId") String sessionId) {
        try {
            UploadProgressVO vo = resumableUploadService.getProgress(sessionId);
            return R.ok(vo);
        } catch (SessionNotFoundException e) {
            log.warn("会话不存在: {}", e.getMessage());
            return R.fail(e.getMessage());
        } catch (Exception e) {
            log.error("查询进度失败", e);
            return R.fail("查询进度失败: " + e.getMessage());
        }
    }

    /**
     * 合并分片
     *
     * @param sessionId 上传会话ID
     * @return 文件访问URL
     */
    @PostMapping("/merge")
    public R<SysFile> mergeChunks(@RequestParam("sessionId") String sessionId) {
        try {
            // The service returns only the URL, so every other field of the SysFile built here
            // keeps its default value.
            String url = resumableUploadService.mergeChunks(sessionId);
            SysFile sysFile = new SysFile();
            sysFile.setUrl(url);
            return R.ok(sysFile);
        } catch (SessionNotFoundException e) {
            log.warn("会话不存在: {}", e.getMessage());
            return R.fail(e.getMessage());
        } catch (MissingChunksException e) {
            // Only the index list goes to the log, while the client gets the full message, which
            // embeds that same list.
            log.warn("存在缺失分片: {}", e.getMissingChunks());
            return R.fail(e.getMessage());
        } catch (FileVerificationException e) {
            log.warn("文件校验失败: {}", e.getMessage());
            return R.fail(e.getMessage());
        } catch (Exception e) {
            log.error("合并分片失败", e);
            return R.fail("合并分片失败: " + e.getMessage());
        }
    }

    /**
     * 取消上传会话
     *
     * @param sessionId 上传会话ID
     * @return 操作结果
     */
    @DeleteMapping("/cancel")
    public R<Void> cancelUpload(@RequestParam("sessionId") String sessionId) {
        try {
            // A successful cancel returns R.ok() with no data.
            resumableUploadService.cancelUpload(sessionId);
            return R.ok();
        } catch (SessionNotFoundException e) {
            log.warn("会话不存在: {}", e.getMessage());
            return R.fail(e.getMessage());
        } catch (Exception e) {
            log.error("取消上传失败", e);
            return R.fail("取消上传失败: " + e.getMessage());
        }
    }
}
