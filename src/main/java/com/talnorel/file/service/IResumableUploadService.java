package com.talnorel.file.service;

import com.talnorel.file.domain.vo.ChunkUploadVO;
import com.talnorel.file.domain.vo.UploadProgressVO;
import com.talnorel.file.domain.vo.UploadSessionVO;

import org.springframework.web.multipart.MultipartFile;

/**
 * 断点续传服务接口
 * 
 * 管理分片上传生命周期：初始化会话、接收分片、查询进度、合并与取消上传。
 */
public interface IResumableUploadService {

    /**
     * 初始化上传会话
     * 
     * 流程：检查 MD5 秒传 -> 查找已有会话 -> 创建新会话。
     * 
     * @param fileName 文件名
     * @param fileSize 文件大小（字节）
     * @param fileIdentifier 文件标识（MD5）
     * @param totalChunks 总分片数
     * @return 会话信息
     */
    UploadSessionVO initUpload(String fileName, Long fileSize, String fileIdentifier, Integer totalChunks);

    /**
     * 上传单个分片
     * 
     * 接收分片数据并更新会话状态，支持重复上传覆盖。
     * 
     * @param sessionId 会话ID
     * @param chunkIndex 分片索引（从0开始）
     * @param chunkData 分片数据
     * @return 上传状态（已上传数量、是否可合并）
     */
    ChunkUploadVO uploadChunk(String sessionId, Integer chunkIndex, MultipartFile chunkData);

    /**
     * 查询上传进度
     * 
     * 获取当前已上传分片列表以及进度百分比。
     * 
     * @param sessionId 会话ID
     * @return 进度信息（已上传分片列表、总分片数、进度百分比）
     */
    UploadProgressVO getProgress(String sessionId);

    /**
     * 合并分片
     * 
     * 校验完整性 -> 合并分片 -> MD5 校验 -> 内部存储上传 -> 清理临时文件。
     * 
     * @param sessionId 会话ID
     * @return 文件访问URL
     */
    String mergeChunks(String sessionId);

    /**
     * 取消上传
     * 
     * 清理分片并将会话标记为已取消。
     * 
     * @param sessionId 会话ID
     */
    void cancelUpload(String sessionId);
}
