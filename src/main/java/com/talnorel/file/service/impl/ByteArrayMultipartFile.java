/*
 * Adapts an in-memory byte array to Spring's MultipartFile, so merged chunk data can be passed to
 * a file service that takes an upload. Every method reads the array given to the constructor.
 */
package com.talnorel.file.service.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.springframework.web.multipart.MultipartFile;

/**
 * 基于字节数组的 MultipartFile
 *
 * 用于将合并后的文件数据交给文件存储服务。
 */
public class ByteArrayMultipartFile implements MultipartFile {

    /** 参数名 */
    private final String name;

    /** 原始文件名 */
    private final String originalFilename;

    /** 内容类型 */
    private final String contentType;

    /** 文件数据 */
    private final byte[] content;

    public ByteArrayMultipartFile(String name, String originalFilename, String contentType, byte[] content) {
        this.name = name;
        this.originalFilename = originalFilename;
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOriginalFilename() {
        return originalFilename;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isEmpty() {
        // Empty only for a zero-length array.
        return content.length == 0;
    }

    @Override
    public long getSize() {
        return content.length;
    }

    @Override
    public byte[] getBytes() {
        // Returns the held array itself, so a caller that modifies it also modifies this file's
        // content.
        return content;
    }

    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream starting at position 0, so the content can be read any
        // number of times.
        return new ByteArrayInputStream(content);
    }

    @Override
    public void transferTo(File dest) throws IOException {
        // Files.write creates dest or truncates it. A Path argument does not reach this method; it
        // goes to MultipartFile's default transferTo(Path), which reads getInputStream.
        Files.write(dest.toPath(), content);
    }
}
