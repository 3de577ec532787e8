package com.talnorel.file.service;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件信息 服务层接口
 *
 */
public interface ISysFileService {
    /**
     * Returns the file access URL; uploadLargeFile delegates here unless overridden, so merged
     * resumable uploads also end up here.
     */
    public String uploadFile(MultipartFile file) throws Exception;

    /**
     * 上传大文件（扩展方法）
     * 
     * 默认实现直接调用 uploadFile，可传递最大文件限制提示。
     * 
     * @param file 待上传的文件（通常为合并后的完整文件）
     * @param maxSize 最大文件限制（字节）
     * @return 文件访问 URL
     */
    default String uploadLargeFile(MultipartFile file, Long maxSize) throws Exception {
        return uploadFile(file);
    }

    public byte[] downloadFile(String fileId) throws Exception;
}
