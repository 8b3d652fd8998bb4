/*
 * STAND-IN for three servers that can't be had here: the monitoring centre (centre/...), the
 * download server (download/...) and the data-exchange centre (de/...). One JDK HTTP server on
 * 127.0.0.1 speaks their side of the agent's protocol for real: it RSA-decrypts the aesKey (or a
 * whole RSA body), AES-decrypts the payload, checks xAuthSign against the md5 key and xAuthNonce,
 * and answers in the {state, msg, data} envelope the agent reads. Everything it serves comes from a
 * data folder:
 *   issued.json     {"issuedInfoList":[...], "issuedConfigV2List":[...]}; a task without calcDate
 *                   matches every date. Status reports change the tasks in memory only.
 *   taskConfig.json, taskInfo.json (arrays), tableInfo.json (object keyed by table name)
 *   download/<projectCode>/<ods table>/<yyyy-MM-dd | any | yyyy-MM>/  plain *.parquet files and
 *                   data_quantity.txt; served as ods_<t>_<date>.zip (each file AES-encrypted with the
 *                   table's secKey under pdate=<date>/) and data_quantity_<date>.txt
 *   de/<projectCode>/<targetTable>/<calcDate>/  files of the data-exchange centre (uploads land here)
 * Heartbeats, running logs, fail mails, downloads, download reports and task reports are kept and
 * printed.
 * Start: CentreStandIn <port> <dataDir>; its keys are read from stubs/centre/centre.properties
 * (or the file named by -Dcentre.config).
 */
package stub.centre;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import iflytek.edu.bigdata.util.security.AESEncryptUtil;
import iflytek.edu.bigdata.util.security.DataSecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CentreStandIn {

    private final File dataDir;
    private final PrivateKey privateKey;
    private final String md5Key;
    private final List<JSONObject> issuedInfoList;
    private final List<JSONObject> issuedConfigList;
    private HttpServer server;

    public final List<JSONObject> heartbeats = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> runningLogs = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> failMails = Collections.synchronizedList(new ArrayList<>());
    public final List<String> downloads = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> downloadReports = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> taskReports = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        new CentreStandIn(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("[centre stand-in] listening on 127.0.0.1:" + args[0] + ", data " + args[1]);
    }

    public CentreStandIn(File dataDir) throws Exception {
        this.dataDir = dataDir;
        Properties config = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(
                System.getProperty("centre.config", "stubs/centre/centre.properties")), StandardCharsets.UTF_8)) {
            config.load(in);
        }
        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(config.getProperty("private_key").trim())));
        this.md5Key = config.getProperty("md5_key");
        JSONObject issued = readJson("issued.json", new JSONObject());
        this.issuedInfoList = jsonObjects(issued.getJSONArray("issuedInfoList"));
        this.issuedConfigList = jsonObjects(issued.getJSONArray("issuedConfigV2List"));
    }

    public void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, envelope(false, "stand-in error: " + e, null));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The issued task with this id, as the stand-in holds it now. */
    public JSONObject task(String taskId) {
        synchronized (issuedInfoList) {
            return issuedInfoList.stream().filter(t -> taskId.equals(t.getString("taskId"))).findFirst().orElse(null);
        }
    }

    public void addTask(JSONObject task, JSONObject config) {
        synchronized (issuedInfoList) {
            issuedInfoList.add(task);
            if (config != null) {
                issuedConfigList.add(config);
            }
        }
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (path.endsWith("/upload/syncCompressFile")) {
            handleUpload(exchange, contentType, raw);
            return;
        }
        String body = URLDecoder.decode(new String(raw, StandardCharsets.UTF_8), "UTF-8");
        if (!body.startsWith("{") && !body.startsWith("[")) {
            body = rsaDecrypt(body);
        }
        String nonce = exchange.getRequestHeaders().getFirst("xAuthNonce");
        String sign = exchange.getRequestHeaders().getFirst("xAuthSign");
        if (!DataSecurityUtil.checkSignature(Arrays.asList(body, nonce, md5Key), sign)) {
            System.out.println("[centre stand-in] " + path + ": signature check failed");
            reply(exchange, envelope(false, "signature check failed", null));
            return;
        }
        JSONObject request = JSON.parseObject(body);
        Key aesKey = request.containsKey("aesKey") ? AESEncryptUtil.getKey(rsaDecrypt(request.getString("aesKey"))) : null;
        Object payload = request;
        for (String field : new String[]{"requestData", "dataDetail", "fileInfo"}) {
            if (request.containsKey(field)) {
                payload = JSON.parse(AESEncryptUtil.decryptByKey(request.getString(field), aesKey));
            }
        }
        String route = path.substring(path.indexOf('/', 1) + 1);
        String service = path.substring(1, path.indexOf('/', 1));
        System.out.println("[centre stand-in] " + path + " <- " + JSON.toJSONString(payload));
        switch (service + "/" + route) {
            case "centre/task/sendHeart":
                heartbeats.add((JSONObject) payload);
                reply(exchange, envelope(true, "ok", null));
                break;
            case "centre/task/reportTaskRunningLog":
                runningLogs.add((JSONObject) payload);
                reply(exchange, envelope(true, "ok", null));
                break;
            case "centre/issued/sendFailMail":
                failMails.add((JSONObject) payload);
                reply(exchange, envelope(true, "ok", null));
                break;
            case "centre/task/reportTaskInfo":
                taskReports.add(payload);
                reply(exchange, envelope(true, "ok", null));
                break;
            case "centre/issued/reportIssuedInfo":
                applyIssuedReport((JSONArray) payload);
                reply(exchange, envelope(true, "ok", null));
                break;
            case "centre/issued/getPrepareSuccessIssuedInfoV2":
                answer(exchange, aesKey, issuedTasks((JSONObject) payload).toJSONString());
                break;
            case "centre/issued/getPrepareSuccessIssuedInfo":
                answer(exchange, aesKey, JSON.toJSONString(issuedConfigList));
                break;
            case "centre/task/getTaskConfig":
                answer(exchange, aesKey, readJson("taskConfig.json", new JSONArray()).toJSONString());
                break;
            case "centre/task/getTaskInfo":
                answer(exchange, aesKey, taskInfo((JSONObject) payload).toJSONString());
                break;
            case "centre/task/getTaskTableInfo":
                JSONObject tableInfo = readJson("tableInfo.json", new JSONObject()).getJSONObject(((JSONObject) payload).getString("tt"));
                answer(exchange, aesKey, tableInfo == null ? null : tableInfo.toJSONString());
                break;
            case "download/isReadyForDownload":
                JSONObject ready = (JSONObject) payload;
                reply(exchange, envelope(tableDir(ready.getString("projectCode"), ready) != null
                        || tableDir("public", ready) != null, "ok", null));
                break;
            case "download/getDownloadListInfo":
                downloadList(exchange, aesKey, (JSONObject) payload);
                break;
            case "download/toDownloadFile":
                downloads.add(((JSONObject) payload).getString("fileName"));
                replyBytes(exchange, downloadFile((JSONObject) payload));
                break;
            case "download/insertDownloadInfoList":
                downloadReports.add((JSONObject) payload);
                reply(exchange, envelope(true, "ok", "{}"));
                break;
            case "de/down/getDownloadListInfo":
                deFileList(exchange, aesKey, (JSONObject) payload);
                break;
            case "de/down/toDownloadFile":
                JSONObject want = (JSONObject) payload;
                File file = new File(deDir(want), want.getString("fileName"));
                replyBytes(exchange, file.isFile() && file.getParentFile().equals(deDir(want)) ? Files.readAllBytes(file.toPath()) : null);
                break;
            default:
                reply(exchange, envelope(false, "unknown path " + path, null));
        }
    }

    /** A centre answer: data is AES-encrypted with the request's key and holds detailData and its md5. */
    private void answer(HttpExchange exchange, Key aesKey, String detailData) throws Exception {
        if (detailData == null) {
            reply(exchange, envelope(false, "no data", null));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("detailData", detailData);
        data.put("md5", DataSecurityUtil.signature(Collections.singletonList(detailData)));
        reply(exchange, envelope(true, "ok", AESEncryptUtil.encryptByKey(data.toJSONString(), aesKey)));
    }

    private JSONObject issuedTasks(JSONObject query) {
        JSONArray tasks = new JSONArray();
        JSONArray configs = new JSONArray();
        synchronized (issuedInfoList) {
            for (JSONObject task : issuedInfoList) {
                String calcDate = task.getString("calcDate");
                String projectCode = task.getString("projectCode");
                if (query.getInteger("taskStatus").equals(task.getInteger("taskStatus"))
                        && (calcDate == null || calcDate.equals(query.getString("calcDate")))
                        && (projectCode == null || projectCode.equals(query.getString("projectCode")))) {
                    tasks.add(task.clone());
                    issuedConfigList.stream().filter(c -> c.getInteger("id").equals(task.getInteger("configId"))
                            && !configs.contains(c)).forEach(configs::add);
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("issuedInfoList", tasks);
        result.put("issuedConfigV2List", configs);
        return result;
    }

    private void applyIssuedReport(JSONArray reports) {
        synchronized (issuedInfoList) {
            for (int i = 0; i < reports.size(); i++) {
                JSONObject report = reports.getJSONObject(i);
                JSONObject task = task(report.getString("taskId"));
                if (task == null) {
                    continue;
                }
                for (String field : new String[]{"taskStatus", "serviceIp", "tableCount", "updateTime"}) {
                    if (report.get(field) != null) {
                        task.put(field, report.get(field));
                    }
                }
                System.out.println("[centre stand-in] task " + task.getString("taskId") + " -> status " + task.get("taskStatus")
                        + " (serviceIp " + task.get("serviceIp") + ", tableCount " + task.get("tableCount") + ")");
            }
        }
    }

    private JSONArray taskInfo(JSONObject query) {
        JSONArray result = new JSONArray();
        for (JSONObject info : jsonObjects(readJson("taskInfo.json", new JSONArray()))) {
            if (matches(info, "taskId", query.get("ti")) && matches(info, "calcDate", query.get("cd"))
                    && matches(info, "targetDatabase", query.get("td")) && matches(info, "taskStatus", query.get("ts"))) {
                result.add(info);
            }
        }
        return result;
    }

    private static boolean matches(JSONObject row, String field, Object wanted) {
        return wanted == null || String.valueOf(wanted).equals(row.getString(field));
    }

    /** The folder that serves this table for the date: the date itself, then "any", then the month. */
    private File tableDir(String projectCode, JSONObject request) {
        File base = new File(dataDir, "download/" + projectCode + "/" + request.getString("tableName"));
        String calcDate = request.getString("calcDate");
        for (String name : new String[]{calcDate, "any", calcDate.substring(0, 7)}) {
            if (new File(base, name).isDirectory()) {
                return new File(base, name);
            }
        }
        return null;
    }

    /** The date the served files are named by: the day, or the month for a monthly folder. */
    private static String partFlag(File dir, String calcDate) {
        return dir.getName().length() == 7 ? calcDate.substring(0, 7) : calcDate;
    }

    private void downloadList(HttpExchange exchange, Key aesKey, JSONObject request) throws Exception {
        File dir = tableDir(request.getString("projectCode"), request);
        if (dir == null) {
            reply(exchange, envelope(false, "no files for " + request, null));
            return;
        }
        String flag = partFlag(dir, request.getString("calcDate"));
        String table = request.getString("tableName");
        JSONArray list = new JSONArray();
        list.add(fileEntry(table + "_" + flag + ".zip", zip(dir, table, flag).length));
        list.add(fileEntry("data_quantity_" + flag + ".txt", quantity(dir).length));
        reply(exchange, envelope(true, "ok", AESEncryptUtil.encryptByKey(list.toJSONString(), aesKey)));
    }

    private byte[] downloadFile(JSONObject request) throws Exception {
        File dir = tableDir(request.getString("projectCode"), request);
        String table = request.getString("tableName");
        String flag = dir == null ? null : partFlag(dir, request.getString("calcDate"));
        if (dir == null) {
            return null;
        } else if (request.getString("fileName").equals(table + "_" + flag + ".zip")) {
            return zip(dir, table, flag);
        } else if (request.getString("fileName").equals("data_quantity_" + flag + ".txt")) {
            return quantity(dir);
        }
        return null;
    }

    private static JSONObject fileEntry(String fileName, long fileSize) {
        JSONObject entry = new JSONObject();
        entry.put("fileName", fileName);
        entry.put("fileSize", fileSize);
        return entry;
    }

    private static byte[] quantity(File dir) throws Exception {
        return Files.readAllBytes(new File(dir, "data_quantity.txt").toPath());
    }

    /** The zip the agent downloads: each parquet file AES-encrypted with the table's secKey. */
    private byte[] zip(File dir, String table, String flag) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AESEncryptUtil.getByteKey(secKey(table)), "AES"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".parquet"));
            Arrays.sort(files);
            for (File file : files) {
                zip.putNextEntry(new ZipEntry("pdate=" + flag + "/" + file.getName()));
                zip.write(cipher.doFinal(Files.readAllBytes(file.toPath())));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** secKey of the issued config whose table downloads as this ods table. */
    private String secKey(String odsTable) {
        synchronized (issuedInfoList) {
            for (JSONObject config : issuedConfigList) {
                String name = config.getString("tableName");
                String ods = name.startsWith("dw_") ? name.replace("dw_", "ods_") : "ods_" + name;
                if (ods.equals(odsTable)) {
                    return config.getString("secKey");
                }
            }
        }
        throw new IllegalStateException("no issued config for " + odsTable);
    }

    private File deDir(JSONObject request) {
        return new File(dataDir, "de/" + request.getString("projectCode") + "/" + request.getString("targetTable")
                + "/" + request.getString("calcDate"));
    }

    private void deFileList(HttpExchange exchange, Key aesKey, JSONObject request) throws Exception {
        JSONArray list = new JSONArray();
        File[] files = deDir(request).listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            list.add(fileEntry(file.getName(), file.length()));
        }
        reply(exchange, envelope(true, "ok", AESEncryptUtil.encryptByKey(list.toJSONString(), aesKey)));
    }

    /** Upload to the data-exchange centre: multipart file, xAuthData (RSA), xAuthNonce, xAuthSign. */
    private void handleUpload(HttpExchange exchange, String contentType, byte[] raw) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(raw, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(raw, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(raw, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            parts.put(name, Arrays.copyOfRange(raw, headerEnd + 4, next - 2));
            fileNames.put(name, attribute(headers, "filename"));
            start = next;
        }
        String data = rsaDecrypt(new String(parts.get("xAuthData"), StandardCharsets.UTF_8));
        String nonce = new String(parts.get("xAuthNonce"), StandardCharsets.UTF_8);
        if (!DataSecurityUtil.checkSignature(Arrays.asList(data, nonce, md5Key), new String(parts.get("xAuthSign"), StandardCharsets.UTF_8))) {
            reply(exchange, envelope(false, "signature check failed", null));
            return;
        }
        JSONObject info = JSON.parseObject(data);
        File dir = deDir(info);
        String fileName = new File(fileNames.get("file")).getName();
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), parts.get("file"));
        System.out.println("[centre stand-in] upload " + info + " -> " + new File(dir, fileName));
        reply(exchange, envelope(true, "ok", null));
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        return at < 0 ? null : headers.substring(at + name.length() + 3, headers.indexOf('"', at + name.length() + 3));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Decrypts RSA text made by RSAEncryptUtil.encodeRSA: Base64 of concatenated key-sized blocks. */
    private String rsaDecrypt(String text) throws Exception {
        byte[] data = Base64.getDecoder().decode(text.trim());
        int block = ((RSAKey) privateKey).getModulus().bitLength() / 8;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String envelope(boolean state, String msg, Object data) {
        JSONObject result = new JSONObject();
        result.put("state", state);
        result.put("msg", msg);
        result.put("data", data);
        return result.toJSONString();
    }

    private static void reply(HttpExchange exchange, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void replyBytes(HttpExchange exchange, byte[] bytes) throws java.io.IOException {
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T readJson(String name, T empty) {
        File file = new File(dataDir, name);
        try {
            return file.isFile() ? (T) JSON.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : empty;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> jsonObjects(JSONArray array) {
        List<JSONObject> list = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
