/*
 * Caches values in Redis as JSON strings and reads them back. setCacheObject serializes a value
 * with the application's ObjectMapper and writes it with a time-to-live. getCacheObject reads the
 * string and maps it to the requested class. JSON failures surface as unchecked exceptions that
 * name the key: IllegalArgumentException when writing and IllegalStateException when reading.
 * expire and deleteCacheObject turn the template's Boolean result into a plain boolean.
 */
package com.talnorel.common.redis.service;

import java.time.Duration;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 缓存工具类
 *
 * 缓存对象以 JSON 形式存储，读取时按给定类型还原。
 */
@Component
public class RedisService {

    @Autowired
    private StringRedisTemplate redisTemplate;

    /** 应用的 JSON 映射器（已注册 Java 时间类型，忽略未知字段） */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 缓存对象并设置有效时间
     *
     * @param key 缓存的键
     * @param value 缓存的值
     * @param timeout 有效时间
     */
    public <T> void setCacheObject(final String key, final T value, final Duration timeout) {
        try {
            // Value and time-to-live are passed in one call, so the key is not left without an
            // expiry between two steps.
            redisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(value), timeout);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("缓存对象序列化失败: " + key, e);
        }
    }

    /**
     * 获取缓存对象
     *
     * @param key 缓存的键
     * @param clazz 对象类型
     * @return 缓存的对象，不存在返回 null
     */
    public <T> T getCacheObject(final String key, final Class<T> clazz) {
        String json = redisTemplate.opsForValue().get(key);
        // A key that is missing or has expired gives null here rather than an exception.
        if (json == null) {
            return null;
        }
        try {
            // Maps the stored JSON onto clazz; JSON that no longer fits the class fails here, and
            // the key is named in the message.
            return objectMapper.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("缓存对象反序列化失败: " + key, e);
        }
    }

    /**
     * 设置有效时间
     *
     * @param key 缓存的键
     * @param timeout 有效时间
     * @return true-设置成功，false-键不存在
     */
    public boolean expire(final String key, final Duration timeout) {
        // Boolean.TRUE.equals turns a null result into false as well as a false one.
        return Boolean.TRUE.equals(redisTemplate.expire(key, timeout));
    }

    /**
     * 删除缓存对象
     *
     * @param key 缓存的键
     * @return true-已删除，false-键不存在
     */
    public boolean deleteCacheObject(final String key) {
        return Boolean.TRUE.equals(redisTemplate.delete(key));
    }

    /**
     * 获取匹配模式的键
     *
     * @param pattern 键模式，如 upload:session:*
     * @return 键集合
     */
    public Set<String> keys(final String pattern) {
        // Runs the Redis KEYS match, so upload:session:* returns every key with that prefix.
        return redisTemplate.keys(pattern);
    }
}
