package com.talnorel.common.swagger.config;

import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Swagger UI 页面映射
 *
 * 由 @EnableCustomSwagger2 导入，将 /swagger-ui/** 映射到 springfox-swagger-ui 的页面资源。
 */
public class SwaggerUiConfig implements WebMvcConfigurer {

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The trailing slash on the location makes request paths below /swagger-ui/ resolve inside
        // that folder.
        registry.addResourceHandler("/swagger-ui/**")
                .addResourceLocations("classpath:/META-INF/resources/webjars/springfox-swagger-ui/");
    }
}
