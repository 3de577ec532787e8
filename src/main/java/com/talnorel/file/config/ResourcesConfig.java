/*
 * Maps a configured URL prefix onto a local storage directory so stored files are served directly,
 * and lets any origin fetch those same URLs with GET.
 */
package com.talnorel.file.config;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 通用配置
 *
 */
@Configuration
public class ResourcesConfig implements WebMvcConfigurer {
    /**
     * 上传文件存储在本地的根路径
     */
    @Value("${file.path}")
    private String localFilePath;

    /**
     * 资源映射路径 前缀
     */
    @Value("${file.prefix}")
    public  String localFilePrefix;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        /** 本地文件上传路径 */
        registry.addResourceHandler(localFilePrefix + "/**").addResourceLocations("file:"+localFilePath+File.separator);
    }


    /**
     * 添加允许跨域的路径配置
     *
     * @param registry 跨域配置注册服务类
     */
    @Override
    public void addCorsMappings(CorsRegistry registry) {
        registry.addMapping(localFilePrefix + "/**")
                .allowedOrigins("*")
                .allowedMethods("GET");
    }

}
