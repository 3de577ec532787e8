/*
 * Exercises the resumable upload endpoints on the started application, with real Redis and disk
 * storage. MockMvc wraps only the controller bean, so requests skip the license interceptor. Each
 * test uploads a new random 2560-byte file, which splits into two 1024-byte chunks and one
 * 512-byte chunk, so MD5 values differ and a merge in one test cannot turn another test's init
 * into an instant upload. Helpers build the init, chunk and generic calls; ok and fail check R's
 * code and unwrap data or msg. Later tests also reach into the session managers, Redis and the
 * cleanup task to check expiry.
 */
package com.talnorel.file.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Random;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talnorel.common.redis.service.RedisService;
import com.talnorel.file.domain.UploadSession;
import com.talnorel.file.domain.UploadStatus;
import com.talnorel.file.service.ChunkStorageService;
import com.talnorel.file.service.ISysFileService;
import com.talnorel.file.service.UploadSessionManager;
import com.talnorel.file.task.ExpiredSessionCleanupTask;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.scheduling.config.FixedRateTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 断点续传各接口：经启动后的应用（真实 Redis 与磁盘），在许可证校验之后直接调用控制器
 */
@SpringBootTest
@ActiveProfiles("test")
class ResumableUploadControllerTest {

    /** 测试配置的分片大小 */
    private static final int CHUNK = 1024;

    /**
     * The controller bean from the context, wired to its real services.
     */
    @Autowired
    private ResumableUploadController controller;

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private ChunkStorageService chunkStorage;

    @Autowired
    private ISysFileService sysFileService;

    @Autowired
    private UploadSessionManager sessionManager;

    /**
     * A second, in-memory manager selected by qualifier, alongside the default manager that reads
     * the sessions kept in Redis.
     */
    @Autowired
    @Qualifier("inMemoryUploadSessionManager")
    private UploadSessionManager inMemoryManager;

    @Autowired
    private RedisService redisService;

    @Autowired
    private ExpiredSessionCleanupTask cleanupTask;

    /**
     * Lets a test check that the cleanup schedule is registered.
     */
    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    /**
     * A plain mapper used only to build request bodies and parse responses.
     */
    private final ObjectMapper json = new ObjectMapper();

    private MockMvc mvc;

    /** 随机内容，各测试的 MD5 互不相同：两个整块加半块，共 3 片 */
    private byte[] file;

    @BeforeEach
    void setUp() {
        // standaloneSetup leaves out the context's interceptors, so the license check does not
        // apply here.
        mvc = MockMvcBuilders.standaloneSetup(controller).build();
        // 2048 + 512 = 2560 bytes, so slice(2) is 512 bytes long.
        file = new byte[CHUNK * 2 + CHUNK / 2];
        new Random().nextBytes(file);
    }

    @Test
    void initOpensSessionAndResumesIt() throws Exception {
        JsonNode vo = ok(init(file, 3));
        String sessionId = vo.get("sessionId").asText();
        // Session ids are 32 characters long.
        assertEquals(32, sessionId.length());
        assertEquals(CHUNK, vo.get("chunkSize").asLong());
        assertFalse(vo.get("instantUpload").asBoolean());

        chunk(sessionId, 1, slice(1));
        // A second init with the same MD5 finds the open session and returns it with the chunks
        // received so far, here only [1].
        JsonNode resumed = ok(init(file, 3));
        assertEquals(sessionId, resumed.get("sessionId").asText());
        assertEquals("[1]", resumed.get("uploadedChunks").toString());
    }

    @Test
    void chunkIsStoredAndCountedOnce() throws Exception {
        String sessionId = ok(init(file, 3)).get("sessionId").asText();
        chunk(sessionId, 0, slice(0));
        // Sending chunk 0 twice still counts as one, because the session keeps indexes in a set.
        JsonNode vo = ok(chunk(sessionId, 0, slice(0)));
        assertEquals(1, vo.get("uploadedCount").asInt());
        assertEquals(3, vo.get("totalChunks").asInt());
        assertFalse(vo.get("mergeable").asBoolean());
        assertTrue(chunkStorage.chunkExists(sessionId, 0));
    }

    @Test
    void progressListsChunksPercentAndStatus() throws Exception {
        String sessionId = ok(init(file, 3)).get("sessionId").asText();
        // Chunks may arrive out of order; progress lists them in ascending order as [0,2].
        chunk(sessionId, 2, slice(2));
        chunk(sessionId, 0, slice(0));
        JsonNode vo = ok(call(get("/resumable/progress").param("sessionId", sessionId)));
        assertEquals("[0,2]", vo.get("uploadedChunks").toString());
        // 2 of 3 chunks gives 66, which shows the percent is cut down, not rounded to 67.
        assertEquals(66, vo.get("progressPercent").asInt());
        assertEquals("uploading", vo.get("status").asText());

        chunk(sessionId, 1, slice(1));
        vo = ok(call(get("/resumable/progress").param("sessionId", sessionId)));
        assertEquals(100, vo.get("progressPercent").asInt());
        // The third chunk moves the status from uploading to mergeable.
        assertEquals("mergeable", vo.get("status").asText());
    }

    @Test
    void mergeStoresFileServedUnderStaticsAndEnablesInstantUpload() throws Exception {
        String sessionId = uploadAll();
        String url = ok(call(post("/resumable/merge").param("sessionId", sessionId))).get("url").asText();
        assertTrue(url.startsWith("/statics/"));
        // A successful merge removes the session's chunk folder.
        assertFalse(Files.exists(chunkStorage.getSessionChunkDir(sessionId)));

        // 下载经完整 Web 栈：/statics 不做许可证校验，允许跨域 GET
        MockMvc web = MockMvcBuilders.webAppContextSetup(context).build();
        // The Origin header makes the response include the CORS allow header checked below.
        byte[] served = web.perform(get(url).header("Origin", "http://client.example"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", "*"))
                .andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(file, served);
        // The bytes stored under the generated name match the original file.
        assertArrayEquals(file, sysFileService.downloadFile(url.substring("/statics/".length())));

        // An init with the same content after a merge is an instant upload: there is no session
        // id, and the URL is the earlier one.
        JsonNode instant = ok(init(file, 3));
        assertTrue(instant.get("instantUpload").asBoolean());
        assertEquals(url, instant.get("fileUrl").asText());
        assertTrue(instant.get("sessionId").isNull());
    }

    @Test
    void storedFilesOfTheSameNameDoNotOverwrite() throws Exception {
        // Two stores of same.txt with different bytes get different URLs, and the first file still
        // holds its own byte.
        String first = sysFileService.uploadFile(new MockMultipartFile("f", "same.txt", null, new byte[] { 1 }));
        String second = sysFileService.uploadFile(new MockMultipartFile("f", "same.txt", null, new byte[] { 2 }));
        assertFalse(first.equals(second));
        assertArrayEquals(new byte[] { 1 }, sysFileService.downloadFile(first.substring("/statics/".length())));
    }

    @Test
    void cancelDeletesChunksAndMarksCancelled() throws Exception {
        String sessionId = ok(init(file, 3)).get("sessionId").asText();
        chunk(sessionId, 0, slice(0));
        // Cancel deletes the chunk folder but keeps the session readable, with status CANCELLED.
        ok(call(delete("/resumable/cancel").param("sessionId", sessionId)));
        assertFalse(Files.exists(chunkStorage.getSessionChunkDir(sessionId)));
        assertEquals(UploadStatus.CANCELLED, sessionManager.getSession(sessionId).getStatus());

        // 已取消的会话不再续传，同一文件重新开会话
        assertFalse(sessionId.equals(ok(init(file, 3)).get("sessionId").asText()));
    }

    @Test
    void initRejectsOversizedFileAndBadChunkCount() throws Exception {
        // 1 MiB plus one byte is over the test limit. The size is what gets refused, since 1025
        // chunks of 1024 bytes would otherwise fit that size.
        assertEquals("文件大小超过限制，最大允许: 1 MB", fail(init(1024 * 1024 + 1, "big", 1025)));
        // 0 and 4 are both refused for 2560 bytes at 1024 bytes per chunk, which needs exactly 3.
        assertEquals("初始化上传失败: 分片总数无效: 0", fail(init(file, 0)));
        assertEquals("初始化上传失败: 分片总数无效: 4", fail(init(file, 4)));
    }

    @Test
    void chunkRejectsBadIndexWrongSizeAndUnknownSession() throws Exception {
        String sessionId = ok(init(file, 3)).get("sessionId").asText();
        // Index 3 is outside 0 to 2.
        assertEquals("分片上传失败: 分片索引无效: 3", fail(chunk(sessionId, 3, slice(2))));
        // Every chunk except the last must be exactly CHUNK bytes, and the last must be the
        // remainder, 2560 - 2048 = 512.
        assertEquals("分片 0 大小不匹配，期望: 1024 字节，实际: 512 字节", fail(chunk(sessionId, 0, slice(2))));
        assertEquals("分片 2 大小不匹配，期望: 512 字节，实际: 1024 字节", fail(chunk(sessionId, 2, slice(0))));
        // An unknown session id gives the same message on chunk, progress and cancel.
        assertEquals("上传会话不存在或已过期: nope", fail(chunk("nope", 0, slice(0))));
        assertEquals("上传会话不存在或已过期: nope", fail(call(get("/resumable/progress").param("sessionId", "nope"))));
        assertEquals("上传会话不存在或已过期: nope", fail(call(delete("/resumable/cancel").param("sessionId", "nope"))));
    }

    @Test
    void mergeRejectsMissingChunksAndMd5Mismatch() throws Exception {
        String sessionId = ok(init(file, 3)).get("sessionId").asText();
        chunk(sessionId, 1, slice(1));
        // With only chunk 1 present, merge reports 0 and 2 as missing.
        assertEquals("存在缺失分片: [0, 2]", fail(call(post("/resumable/merge").param("sessionId", sessionId))));

        // 分片齐全但内容与 fileIdentifier 不符：报告两个 MD5，分片保留
        chunk(sessionId, 0, slice(0));
        // Changing the first byte keeps the size right, so the chunk is accepted and only the MD5
        // check at merge catches it.
        byte[] wrongLast = slice(2);
        wrongLast[0]++;
        chunk(sessionId, 2, wrongLast);
        byte[] merged = file.clone();
        // The changed byte sits at 2 * CHUNK in the merged data, where chunk 2 starts, so this
        // copy has the MD5 that the merge computes.
        merged[2 * CHUNK]++;
        assertEquals("文件MD5校验失败，期望: " + DigestUtils.md5DigestAsHex(file) + "，实际: "
                + DigestUtils.md5DigestAsHex(merged),
                fail(call(post("/resumable/merge").param("sessionId", sessionId))));
        // A failed MD5 check leaves the chunks on disk.
        assertTrue(chunkStorage.chunkExists(sessionId, 2));
    }

    @Test
    void cleanupTaskRemovesExpiredFinishedSessionsFromRedis() throws Exception {
        // The cleanup task must be scheduled at a fixed rate of one hour, 60 * 60000 ms.
        assertTrue(scheduledTasks.getScheduledTasks().stream()
                .anyMatch(t -> t.getTask() instanceof FixedRateTask
                        && ((FixedRateTask) t.getTask()).getInterval() == 60 * 60000L));

        String done = uploadAll();
        ok(call(post("/resumable/merge").param("sessionId", done)));
        // 同一文件取消后重开：清理旧会话不能删掉新会话的索引
        String identifier = "md5-" + System.nanoTime();
        String cancelled = ok(init(1, identifier, 1)).get("sessionId").asText();
        ok(call(delete("/resumable/cancel").param("sessionId", cancelled)));
        // After cancel, init with the same identifier opens a new session, and the identifier
        // lookup now points to that new session.
        String uploading = ok(init(1, identifier, 1)).get("sessionId").asText();
        // Ages all three sessions 25 hours into the past while they stay in Redis.
        age(done);
        age(cancelled);
        age(uploading);

        // Called directly instead of waiting for the schedule.
        cleanupTask.cleanupExpiredSessions();
        assertNull(sessionManager.getSession(done));
        // Removing the completed session also removes its identifier lookup, so the same file is
        // no longer an instant upload.
        assertNull(sessionManager.findByFileIdentifier(DigestUtils.md5DigestAsHex(file)));
        // 上传中的会话交给 Redis 的过期时间处理
        assertNotNull(sessionManager.getSession(uploading));
        assertNull(sessionManager.getSession(cancelled));
        // Cleaning up the cancelled session must not drop the lookup that now belongs to the newer
        // uploading session.
        assertEquals(uploading, sessionManager.findByFileIdentifier(identifier).getSessionId());
    }

    @Test
    void inMemoryManagerExpiresOnlyUnfinishedSessions() {
        UploadSession uploading = inMemoryManager.createSession("a", 1L, "md5-a", 1, 1L);
        UploadSession completed = inMemoryManager.createSession("b", 1L, "md5-b", 1, 1L);
        // The returned objects are the ones the in-memory manager holds, so changing status and
        // time here changes the stored state.
        completed.setStatus(UploadStatus.COMPLETED);
        assertNotNull(inMemoryManager.getSession(uploading.getSessionId()));
        uploading.setUpdateTime(LocalDateTime.now().minusHours(25));
        completed.setUpdateTime(LocalDateTime.now().minusHours(25));

        // An UPLOADING session past the expiry is already hidden from getSession before any
        // cleanup runs.
        assertNull(inMemoryManager.getSession(uploading.getSessionId()));
        // 过期后同一文件重开的会话，在清理旧会话后仍可续传
        UploadSession newer = inMemoryManager.createSession("a", 1L, "md5-a", 1, 1L);
        // Only the expired uploading session is counted; the completed one is kept.
        assertEquals(1, inMemoryManager.cleanExpiredSessions());
        assertEquals(newer.getSessionId(), inMemoryManager.findByFileIdentifier("md5-a").getSessionId());
        assertNotNull(inMemoryManager.getSession(completed.getSessionId()));
    }

    /** 将 Redis 中会话的更新时间改到过期时长之前 */
    private void age(String sessionId) {
        // Reads the session, moves updateTime back 25 hours and writes it under the
        // upload:session: key. The one-hour TTL keeps Redis from expiring it during the test.
        UploadSession session = sessionManager.getSession(sessionId);
        session.setUpdateTime(LocalDateTime.now().minusHours(25));
        redisService.setCacheObject("upload:session:" + sessionId, session, Duration.ofHours(1));
    }

    private String uploadAll() throws Exception {
        String sessionId = ok(init(file, 3)).get("sessionId").asText();
        for (int i = 0; i < 3; i++) {
            chunk(sessionId, i, slice(i));
        }
        return sessionId;
    }

    private byte[] slice(int index) {
        // Chunk i covers bytes from i * CHUNK up to the next boundary, cut off at the file's end;
        // slice(2) is bytes 2048 to 2560.
        return Arrays.copyOfRange(file, index * CHUNK, Math.min(file.length, (index + 1) * CHUNK));
    }

    private JsonNode init(byte[] data, int totalChunks) throws Exception {
        // Uses the content's MD5 in hex as the file identifier, which is the value merge verifies
        // against.
        return init(data.length, DigestUtils.md5DigestAsHex(data), totalChunks);
    }

    private JsonNode init(long fileSize, String fileIdentifier, int totalChunks) throws Exception {
        // The file name contains a space and non-ASCII characters.
        String body = json.createObjectNode().put("fileName", "测试 文件.bin").put("fileSize", fileSize)
                .put("fileIdentifier", fileIdentifier).put("totalChunks", totalChunks).toString();
        return call(post("/resumable/init").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JsonNode chunk(String sessionId, int index, byte[] data) throws Exception {
        // The multipart part is named chunk, and the session id and index are sent as plain
        // parameters.
        return call(multipart("/resumable/chunk").file(new MockMultipartFile("chunk", data))
                .param("sessionId", sessionId).param("chunkIndex", String.valueOf(index)));
    }

    private JsonNode call(RequestBuilder request) throws Exception {
        // Every response, failures included, must be HTTP 200, because the outcome is carried in
        // R's code; the body is read as UTF-8 for the Chinese messages.
        return json.readTree(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
    }

    private static JsonNode ok(JsonNode r) {
        // Passes the whole body as the assertion message, so a failure shows the server's msg.
        assertEquals(200, r.get("code").asInt(), r.toString());
        return r.get("data");
    }

    private static String fail(JsonNode r) {
        // Expects FAIL (500) and returns msg, so tests can compare the exact error text.
        assertEquals(500, r.get("code").asInt(), r.toString());
        return r.get("msg").asText();
    }
}
