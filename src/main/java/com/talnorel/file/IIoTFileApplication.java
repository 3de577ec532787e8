package com.talnorel.file;

import com.talnorel.common.security.annotation.EnableIIoTFeignClients;
import com.talnorel.common.security.annotation.EnableRemoteLicenseValidation;
import com.talnorel.common.swagger.annotation.EnableCustomSwagger2;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

/**
 * 文件服务
 */
@EnableCustomSwagger2
@EnableIIoTFeignClients
@SpringBootApplication(exclude = { DataSourceAutoConfiguration.class })
@EnableRemoteLicenseValidation(moduleCode = "system", excludePaths = "/statics/**")
@ComponentScan(basePackages = "com.talnorel")
public class IIoTFileApplication {
    // Database auto-configuration is excluded, so this service starts without a datasource. The
    // scan covers all of com.talnorel, so beans from shared modules are picked up too.
    public static void main(String[] args) {
        SpringApplication.run(IIoTFileApplication.class, args);
        // This runs only after run returns, so a failed startup throws first and skips the
        // message.
        System.out.println("==========  IIoT-Cloud-PlatForm 文件服务启动成功   ==========");
    }
}
