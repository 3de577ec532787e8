/*
 * Reads moduleCode and excludePaths from the @EnableRemoteLicenseValidation that imported this
 * class, then registers this same instance as an MVC interceptor on every path except the excluded
 * ones. For each client request, preHandle asks the license server through RemoteLicenseService.
 * Only a reply with code 200 and data true lets the request reach its handler. A null reply, any
 * other reply, or an exception is logged and answered with status 403 and an R.fail JSON body.
 * setImportMetadata must run before addInterceptors, because that is where the exclude list gets
 * filled.
 */
package com.talnorel.common.security.config;

import java.nio.charset.StandardCharsets;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talnorel.common.core.domain.R;
import com.talnorel.common.security.annotation.EnableRemoteLicenseValidation;
import com.talnorel.common.security.feign.RemoteLicenseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ImportAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 远程许可证校验配置
 *
 * 由 @EnableRemoteLicenseValidation 导入，从注解读取 moduleCode 与 excludePaths，
 * 为其余所有请求注册校验拦截器：许可证服务器拒绝或无法访问时，请求在进入控制器前以 403 拒绝。
 */
public class RemoteLicenseValidationConfig implements WebMvcConfigurer, ImportAware, HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RemoteLicenseValidationConfig.class);

    /** 模块编码 */
    private String moduleCode;

    /** 不校验的路径 */
    private String[] excludePaths;

    /** 延迟注入：Feign 客户端依赖 MVC 配置，而本类正是 MVC 配置的一部分 */
    @Lazy
    @Autowired
    private RemoteLicenseService remoteLicenseService;

    /**
     * Writes the refusal body in the same JSON form as the application's other responses.
     */
    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
        // Spring calls this because the class is pulled in through @Import and implements
        // ImportAware; importMetadata describes the class that carries the annotation.
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(
                importMetadata.getAnnotationAttributes(EnableRemoteLicenseValidation.class.getName()));
        moduleCode = attributes.getString("moduleCode");
        excludePaths = attributes.getStringArray("excludePaths");
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The configurer and the interceptor are the same object, so preHandle sees the fields set
        // at import time. With no excludePaths the array is empty and every path is checked.
        registry.addInterceptor(this).addPathPatterns("/**").excludePathPatterns(excludePaths);
    }

    /**
     * Makes one license call per checked client request and returns false to stop the chain
     * whenever the request is refused.
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        // 只校验客户端发来的请求本身；其错误页转发（/error）等内部分派沿用原请求的结果
        if (request.getDispatcherType() != DispatcherType.REQUEST) {
            return true;
        }
        String reason;
        try {
            R<Boolean> result = remoteLicenseService.checkLicense(moduleCode);
            // All three parts must hold. For example, a reply of {code:500, msg:"x", data:false}
            // fails and gives the reason "许可证校验未通过: x".
            if (result != null && result.getCode() == R.SUCCESS && Boolean.TRUE.equals(result.getData())) {
                return true;
            }
            reason = "许可证校验未通过: " + (result == null ? "许可证服务器无应答" : result.getMsg());
        } catch (Exception e) {
            // Network errors, timeouts and decode errors from the Feign call are not passed on;
            // each becomes a refusal, so when the server cannot be reached, every checked request
            // is refused.
            reason = "许可证服务器无法访问: " + e.getMessage();
        }
        log.warn("请求已拒绝: uri={}, {}", request.getRequestURI(), reason);
        // The HTTP status is 403, while the code inside the R body is FAIL (500); the tests expect
        // both.
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The encoding has to be set before getWriter is called, or the Chinese reason text would
        // not be written as UTF-8.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(objectMapper.writeValueAsString(R.fail(reason)));
        return false;
    }
}
