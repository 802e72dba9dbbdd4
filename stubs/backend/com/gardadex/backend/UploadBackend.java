/*
 * Stand-in for the app's back end and for the two cloud storages (OSS-style and S3-style) that
 * HZUploadService sends parts to, none of which can be had here. It serves all three on loopback
 * through MockWebServer: hands out tokens, plans uploads, checks every signature, stores parts
 * and merges them into files under `storage`.
 */
package com.gardadex.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class UploadBackend extends Dispatcher {
    private static final String INFO_PATH = "/api/uploads";
    private static final String PART_PATH = "/api/uploads/part";
    private static final String COMPLETE_PATH = "/api/uploads/complete/";
    private static final String ACCESS_ID = "stand-in-access-id";

    /** Which storage the upload info sends parts to: local (the back end's own), aliyun or aws. */
    public volatile String cloudType = "local";
    /** The merged files, each under its upload id. */
    public final File storage;

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Map<String, String> skByToken = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> policyByKey = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public UploadBackend(File storage) throws IOException {
        this.storage = storage;
        server.setDispatcher(this);
        server.start();
    }

    /** The back end's address, as the app's basePath. */
    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getRequestUrl().encodedPath();
            byte[] body = request.getBody().readByteArray();
            if (path.equals("/api/init")) {
                String token = UUID.randomUUID().toString();
                String sk = UUID.randomUUID().toString();
                skByToken.put(token, sk);
                return json(200, "{\"token\":\"" + token + "\",\"sk\":\"" + sk + "\"}");
            }
            if (path.equals("/oss") || path.equals("/s3")) {
                return storagePost(form(request, body), path.equals("/oss"));
            }
            if (!signed(request, body)) {
                return error(401, "signature refused");
            }
            if (path.equals(INFO_PATH) && request.getMethod().equals("POST")) {
                return plan(request, gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            }
            if (path.equals(PART_PATH)) {
                Map<String, FileItem> form = form(request, body);
                objects.put(key(form.get("upload_id").getString(), form.get("part_now").getString()), form.get("file").get());
                return json(200, "{}");
            }
            if (path.startsWith(COMPLETE_PATH) && request.getMethod().equals("PUT")) {
                return complete(request, path.substring(COMPLETE_PATH.length()));
            }
            return error(404, "no such endpoint");
        } catch (Exception e) {
            return error(400, String.valueOf(e));
        }
    }

    /** The upload info: one list entry per part, each saying where it goes and how it is signed. */
    private MockResponse plan(RecordedRequest request, JsonObject info) throws Exception {
        long total = Long.parseLong(info.get("total_size").getAsString());
        int partSize = Integer.parseInt(info.get("part_size").getAsString());
        if (total <= 0) {
            return error(400, "empty file");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        int partNum = (int) ((total + partSize - 1) / partSize);
        String host = "http://" + request.getHeader("Host");
        JsonObject data = new JsonObject();
        data.addProperty("upload_id", id);
        data.addProperty("part_num", partNum);
        data.addProperty("part_size", partSize);
        data.addProperty("cloud_type", cloudType);
        data.addProperty("complete_url", COMPLETE_PATH);
        data.addProperty("filename", info.get("filename").getAsString());
        uploads.put(id, data);

        JsonArray list = new JsonArray();
        for (int part = 1; part <= partNum; part++) {
            JsonObject entry = new JsonObject();
            entry.addProperty("size", Math.min(partSize, total - (long) (part - 1) * partSize));
            entry.addProperty("dir", id + "/");
            entry.addProperty("filename", String.valueOf(part));
            String key = key(id, String.valueOf(part));
            String policy = Base64.getEncoder().encodeToString(
                    ("{\"conditions\":[[\"eq\",\"$key\",\"" + key + "\"]]}").getBytes(StandardCharsets.UTF_8));
            if (cloudType.contains("aliyun")) {
                entry.addProperty("host", host + "/oss");
                entry.addProperty("accessid", ACCESS_ID);
                entry.addProperty("policy", policy);
                entry.addProperty("signature", sign(policy, true));
                entry.addProperty("callback", "");
                policyByKey.put(key, policy);
            } else if (cloudType.contains("aws")) {
                String date = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").format(new java.util.Date());
                entry.addProperty("host", host + "/s3");
                entry.addProperty("policy", policy);
                entry.addProperty("xamzalgorithm", "AWS4-HMAC-SHA256");
                entry.addProperty("xamzdate", date);
                entry.addProperty("xamzcredential", ACCESS_ID + "/" + date.substring(0, 8) + "/local/s3/aws4_request");
                entry.addProperty("xamzSignature", sign(policy, false));
                policyByKey.put(key, policy);
            } else {
                entry.addProperty("host", host + PART_PATH);
            }
            list.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.add("list", list);
        return json(200, reply.toString());
    }

    /** A storage's form post: taken only with the key's own policy and its signature. */
    private MockResponse storagePost(Map<String, FileItem> form, boolean oss) throws Exception {
        String key = form.get("key").getString();
        String policy = form.get("policy").getString();
        // The OSSAccessKeyId and x-amz-credential fields are never read here, while OSS and S3
        // check the access key a post names.
        String signature = form.get(oss ? "Signature" : "x-amz-Signature").getString();
        // OSS and S3 evaluate the policy's conditions and expiration; this only checks that the
        // policy is the exact string issued for that key.
        if (!policy.equals(policyByKey.get(key)) || !signature.equals(sign(policy, oss))) {
            return error(403, "policy or signature refused");
        }
        objects.put(key, form.get("file").get());
        FileItem status = form.get("success_action_status");
        // Only a status of 200 gives 200 here, so 201 gives 204; OSS and S3 answer 201 with an XML
        // body when asked for it.
        return new MockResponse().setResponseCode(status != null && status.getString().equals("200") ? 200 : 204);
    }

    /** Joins the parts in order into one file named like the original. */
    private MockResponse complete(RecordedRequest request, String id) throws IOException {
        JsonObject upload = uploads.get(id);
        if (upload == null) {
            return error(400, "no such upload");
        }
        String filename = upload.get("filename").getAsString();
        File merged = new File(storage, id + "/" + filename);
        merged.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(merged)) {
            for (int part = 1; part <= upload.get("part_num").getAsInt(); part++) {
                byte[] bytes = objects.get(key(id, String.valueOf(part)));
                if (bytes == null) {
                    merged.delete();
                    return error(400, "part " + part + " missing");
                }
                out.write(bytes);
            }
        }
        String path = id + "/" + filename;
        JsonObject data = new JsonObject();
        data.addProperty("path", path);
        data.addProperty("url", "http://" + request.getHeader("Host") + "/files/" + path);
        data.addProperty("origin_filename", filename);
        data.addProperty("upload_id", id);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return json(200, reply.toString());
    }

    /**
     * The signature the app must send: Base64 of the MD5 hex of
     * "METHOD/sk/timestamp/host+path?sorted params", the params taken from the query for GET,
     * DELETE and multipart POST, and from the JSON body otherwise.
     */
    private boolean signed(RecordedRequest request, byte[] body) throws Exception {
        String token = request.getHeader("Authorization");
        String sk = token == null ? null : skByToken.get(token);
        if (sk == null) {
            return false;
        }
        HttpUrl url = request.getRequestUrl();
        Map<String, Object> params = new TreeMap<>();
        String method = request.getMethod();
        String type = String.valueOf(request.getHeader("Content-Type"));
        if (method.equals("PUT") || method.equals("POST") && !type.startsWith("multipart")) {
            if (body.length > 0) {
                Map<String, Object> json = gson.fromJson(new String(body, StandardCharsets.UTF_8),
                        new TypeToken<HashMap<String, Object>>() { }.getType());
                params.putAll(json);
            }
        } else {
            for (String name : url.queryParameterNames()) {
                params.put(name, url.queryParameter(name));
            }
        }
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            joined.append(joined.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
        }
        String signedString = method + "/" + sk + "/" + request.getHeader("X-Hztimestmps") + "/"
                + request.getHeader("Host") + url.encodedPath() + "?" + joined;
        String md5 = hex(MessageDigest.getInstance("MD5").digest(signedString.getBytes(StandardCharsets.UTF_8)));
        String expected = Base64.getEncoder().encodeToString(md5.getBytes(StandardCharsets.UTF_8));
        return expected.equals(request.getHeader("X-Signingkey"));
    }

    private String sign(String policy, boolean oss) throws Exception {
        String algorithm = oss ? "HmacSHA1" : "HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        // OSS signs the Base64 policy with HMAC-SHA1 keyed by the secret, as here. S3's Signature
        // Version 4 instead derives its HMAC-SHA256 key from the secret, date, region and service,
        // which the aws branch here skips.
        mac.init(new SecretKeySpec(secret, algorithm));
        byte[] digest = mac.doFinal(policy.getBytes(StandardCharsets.UTF_8));
        return oss ? Base64.getEncoder().encodeToString(digest) : hex(digest);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String key(String id, String part) {
        return id + "/" + part;
    }

    private static Map<String, FileItem> form(final RecordedRequest request, final byte[] body) throws Exception {
        Map<String, List<FileItem>> items = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
            @Override
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            @Override
            public String getContentType() {
                return request.getHeader("Content-Type");
            }

            @Override
            public int getContentLength() {
                return body.length;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        });
        Map<String, FileItem> form = new HashMap<>();
        for (Map.Entry<String, List<FileItem>> item : items.entrySet()) {
            form.put(item.getKey(), item.getValue().get(0));
        }
        return form;
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error_msg", message);
        return json(code, body.toString());
    }
}
