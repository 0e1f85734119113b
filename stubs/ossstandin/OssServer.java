/*
 * Stand-in for the Aliyun OSS server and the game's STS token server (neither can be had here):
 * a small server on loopback. GET /sts answers the token URL with temporary credentials; a PUT of
 * /BUCKET/KEY (the SDK's path style for an IP endpoint) stores the body as DIR/BUCKET/KEY and
 * answers with its ETag, a request id and the CRC64 of what it received.
 */
package ossstandin;

import com.alibaba.sdk.android.oss.common.utils.CRC64;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class OssServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final File dir;
    private volatile boolean refusing;

    public OssServer(File dir) {
        this.dir = dir;
        server.setDispatcher(this);
    }

    /** Port 0 takes a free one. */
    public void start(int port) throws IOException {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port);
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public String tokenUrl() {
        return endpoint() + "/sts";
    }

    /** From now on every upload is answered 403 AccessDenied, as for a token without write rights. */
    public void refuseUploads(boolean refuse) {
        refusing = refuse;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The query is dropped, so a PUT of one multipart part is stored as the whole object,
        // unlike OSS.
        String path = request.getPath().split("\\?")[0];
        if ("GET".equals(request.getMethod()) && path.equals("/sts")) {
            return token();
        }
        if (!"PUT".equals(request.getMethod()) || path.indexOf('/', 1) < 0) {
            return error(405, "MethodNotAllowed", "only token requests and object uploads are served");
        }
        if (refusing) {
            return error(403, "AccessDenied", "the server refuses uploads");
        }
        // Every PUT is stored without checking its signature, unlike OSS, which answers a request
        // with a wrong signature with 403.
        try {
            byte[] body = request.getBody().readByteArray();
            File file = new File(dir, path.substring(1));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            CRC64 crc = new CRC64();
            crc.update(body, body.length);
            String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
            System.out.println("OSS stored " + file.getPath() + " (" + body.length + " bytes)");
            return new MockResponse()
                    .setHeader("ETag", "\"" + md5 + "\"")
                    .setHeader("x-oss-request-id", UUID.randomUUID().toString())
                    .setHeader("x-oss-hash-crc64ecma", Long.toUnsignedString(crc.getValue()));
        } catch (Exception e) {
            return error(500, "InternalError", String.valueOf(e));
        }
    }

    private static MockResponse token() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiration = format.format(new Date(System.currentTimeMillis() + 3600_000L));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(
                "{\"StatusCode\":200,\"AccessKeyId\":\"STS." + UUID.randomUUID() + "\",\"AccessKeySecret\":\""
                        + UUID.randomUUID() + "\",\"SecurityToken\":\"" + UUID.randomUUID()
                        + "\",\"Expiration\":\"" + expiration + "\"}");
    }

    private static MockResponse error(int status, String code, String message) {
        String requestId = UUID.randomUUID().toString();
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/xml")
                .setHeader("x-oss-request-id", requestId)
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                        + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }
}
