/*
 * Stores uploads on local disk under file.path and returns a URL path under file.prefix for each
 * one. uploadFile names every file with a random UUID plus the original extension, so two uploads
 * with the same name never share a file. downloadFile reads a stored file back by that generated
 * name.
 */
package com.talnorel.file.service.impl;

import com.talnorel.file.service.ISysFileService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 本地文件存储服务实现
 *
 * 文件保存在 {file.path}/{fileId}，fileId 为随机名加原扩展名，同名文件互不覆盖；
 * 返回的访问URL为 {file.prefix}/{fileId}，由 ResourcesConfig 映射到同一文件。
 */
@Service
public class LocalSysFileServiceImpl implements ISysFileService {

    private static final Logger log = LoggerFactory.getLogger(LocalSysFileServiceImpl.class);

    /** 上传文件存储在本地的根路径 */
    @Value("${file.path}")
    private String localFilePath;

    /** 资源映射路径 前缀 */
    @Value("${file.prefix}")
    private String localFilePrefix;

    @Override
    public String uploadFile(MultipartFile file) throws Exception {
        String extension = StringUtils.getFilenameExtension(file.getOriginalFilename());
        // For example, report.pdf becomes 32 hex digits followed by .pdf; a name with no extension
        // gets none.
        String fileId = UUID.randomUUID().toString().replace("-", "") + (extension == null ? "" : "." + extension);
        Path target = Paths.get(localFilePath, fileId);
        // Creates the storage folder on first use; a folder that already exists is not an error.
        Files.createDirectories(target.getParent());
        file.transferTo(target);
        log.info("文件已保存: name={}, path={}", file.getOriginalFilename(), target);
        // The URL is the prefix plus the generated name, for example /statics/<name>; the original
        // file name does not appear in it.
        return localFilePrefix + "/" + fileId;
    }

    @Override
    public byte[] downloadFile(String fileId) throws Exception {
        // fileId is the part of the URL after the prefix and slash; a missing file makes
        // Files.readAllBytes throw.
        return Files.readAllBytes(Paths.get(localFilePath, fileId));
    }
}
