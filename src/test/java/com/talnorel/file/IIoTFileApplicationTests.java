/*
 * Starts the whole application with the test profile and checks the web stack around the license
 * interceptor. A JDK HttpServer on a free port answers every license check as not licensed, and
 * its address becomes license.server-url before the context is built. MockMvc built from the full
 * context shows that /resumable and /v2/api-docs are refused with 403 while /statics is served
 * without a check. The docs test calls the Swagger controller on its own so the interceptor cannot
 * refuse it.
 */
package com.talnorel.file;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import springfox.documentation.swagger2.web.Swagger2ControllerWebMvc;

/**
 * 完整 Web 栈：许可证校验拒绝 /resumable 请求、放行 /statics，以及 API 文档
 */
@SpringBootTest
@ActiveProfiles("test")
class IIoTFileApplicationTests {

    /** 回答“未获许可”的许可证服务器 */
    private static HttpServer licenseServer;

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private Swagger2ControllerWebMvc swagger2Controller;

    private MockMvc mvc;

    @DynamicPropertySource
    static void licenseServerUrl(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 asks for any free port; the server starts inside the @DynamicPropertySource
        // method because the property needs the real port before the context exists.
        licenseServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        licenseServer.createContext("/license/check", exchange -> {
            // Echoes the query string into msg, so the test can see which moduleCode was sent, for
            // example moduleCode=system.
            byte[] body = ("{\"code\":500,\"msg\":\"未授权: " + exchange.getRequestURI().getQuery() + "\",\"data\":false}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The HTTP status is 200; the refusal is carried in the body as code 500 and data
            // false.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        licenseServer.start();
        registry.add("license.server-url", () -> "http://localhost:" + licenseServer.getAddress().getPort());
    }

    @AfterAll
    static void stopLicenseServer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        licenseServer.stop(0);
    }

    @BeforeEach
    void setUp() {
        // webAppContextSetup applies the registered interceptors and resource handlers, which a
        // standalone setup would leave out.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    void unlicensedRequestIsRefusedBeforeTheController() throws Exception {
        // The expected msg combines the interceptor's prefix, the server's text and the echoed
        // query, so this test also confirms that the configured module code is system.
        mvc.perform(get("/resumable/progress").param("sessionId", "any"))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("许可证校验未通过: 未授权: moduleCode=system"));
        // The docs path is not excluded, so through the full stack it is refused too.
        mvc.perform(get("/v2/api-docs")).andExpect(status().isForbidden());
    }

    @Test
    void staticsAreServedWithoutLicenceCheck() throws Exception {
        // Writes into the folder that the test profile serves under /statics, so the request below
        // finds this file without a license check.
        Path stored = Paths.get("target/test-data/files/licence-free.txt");
        Files.createDirectories(stored.getParent());
        Files.write(stored, "served".getBytes(StandardCharsets.UTF_8));
        mvc.perform(get("/statics/licence-free.txt"))
                .andExpect(status().isOk())
                .andExpect(content().string("served"));
    }

    @Test
    void apiDocsListTheResumableEndpoints() throws Exception {
        // A standalone setup around the Swagger controller bypasses the interceptors, so the
        // documentation can be read even though the license server refuses everything.
        MockMvc docs = MockMvcBuilders.standaloneSetup(swagger2Controller).build();
        String body = docs.perform(get("/v2/api-docs")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // Each endpoint must appear as a quoted path key, such as "/resumable/init".
        for (String path : new String[] { "init", "chunk", "progress", "merge", "cancel" }) {
            assertThat(body, containsString("\"/resumable/" + path + "\""));
        }
    }
}
