/*
 * 许可证服务器替身（stand-in），不是真正的许可证服务器。
 *
 * 真正的许可证服务器在此无法获得。本替身对每个模块都拒绝许可，
 * 因此文件服务在它之下只提供 /statics 文件，其余请求一律 403。
 *
 * 运行：java stubs/LicenseServerStub.java [端口，默认 9301]
 * 接口：GET /license/check?moduleCode=XXX -> {"code":500,"msg":"...","data":false}
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9301;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/license/check", exchange -> {
            String moduleCode = "";
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("moduleCode=")) {
                        moduleCode = URLDecoder.decode(pair.substring("moduleCode=".length()), StandardCharsets.UTF_8);
                    }
                }
            }
            String msg = "模块 " + moduleCode + " 未获许可（许可证服务器替身拒绝所有模块）";
            byte[] body = ("{\"code\":500,\"msg\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"data\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("许可证服务器替身已启动（拒绝所有模块）: http://localhost:" + port);
    }
}
