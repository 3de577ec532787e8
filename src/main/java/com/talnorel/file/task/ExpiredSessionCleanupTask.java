/*
 * Periodically has the upload session manager remove expired upload sessions and logs how many
 * were removed. The rate is resumable.upload.cleanup-interval-minutes (default 60) times 60000
 * milliseconds, so 60 gives 3600000 ms.
 */
package com.talnorel.file.task;

import com.talnorel.file.service.UploadSessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 过期会话清理定时任务
 */
@Component
@EnableScheduling
public class ExpiredSessionCleanupTask {
    
    private static final Logger log = LoggerFactory.getLogger(ExpiredSessionCleanupTask.class);
    
    @Autowired
    private UploadSessionManager sessionManager;
    
    /**
     * 定期清理过期会话
     * 默认每1小时执行一次，可通过配置文件调整
     */
    @Scheduled(fixedRateString = "#{${resumable.upload.cleanup-interval-minutes:60} * 60000}")
    public void cleanupExpiredSessions() {
        log.info("开始清理过期上传会话...");
        
        // Any exception from the cleanup is logged here with its stack trace instead of reaching
        // the scheduler.
        try {
            int cleanedCount = sessionManager.cleanExpiredSessions();
            
            // A zero count is logged only at debug level, so info output shows only runs that
            // removed something.
            if (cleanedCount > 0) {
                log.info("过期会话清理完成，共清理 {} 个会话", cleanedCount);
            } else {
                log.debug("没有需要清理的过期会话");
            }
            
        } catch (Exception e) {
            log.error("清理过期会话时发生错误", e);
        }
    }
}
