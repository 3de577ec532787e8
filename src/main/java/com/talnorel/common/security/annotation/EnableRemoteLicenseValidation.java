package com.talnorel.common.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.talnorel.common.security.config.RemoteLicenseValidationConfig;

import org.springframework.context.annotation.Import;

/**
 * 开启远程许可证校验
 *
 * 除 excludePaths 匹配的路径外，每个 HTTP 请求都先向许可证服务器确认 moduleCode 已获许可，未获许可时返回 403。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(RemoteLicenseValidationConfig.class)
public @interface EnableRemoteLicenseValidation {

    /**
     * 模块编码
     */
    String moduleCode();

    /**
     * 不校验的路径（Ant 风格）
     */
    String[] excludePaths() default {};
}
