package com.talnorel.common.security.feign;

import com.talnorel.common.core.domain.R;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 许可证服务
 *
 * 地址由 license.server-url 配置。
 */
@FeignClient(contextId = "remoteLicenseService", name = "license-server", url = "${license.server-url}")
public interface RemoteLicenseService {

    /**
     * 校验模块许可证
     *
     * @param moduleCode 模块编码
     * @return data 为 true 表示已获许可，否则 msg 说明原因
     */
    @GetMapping("/license/check")
    R<Boolean> checkLicense(@RequestParam("moduleCode") String moduleCode);
}
