package com.talnorel.common.swagger.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.talnorel.common.swagger.config.SwaggerUiConfig;

import org.springframework.context.annotation.Import;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * 开启 Swagger2 接口文档：/v2/api-docs 与 /swagger-ui/index.html
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnableSwagger2
@Import(SwaggerUiConfig.class)
public @interface EnableCustomSwagger2 {
}
