/*
 * Calls the agent's helper classes directly against the test centre, a local echo server, MySQL
 * and the local file system. The calls cover the daily cleanup job, the data-exchange upload, list
 * and download calls, and signed requests. They also cover form and multipart posts, the DruidUtil
 * and DruidIssuedUtil queries, the JDBC, parquet and text writers, the archive unpackers and
 * FileUtil. Every test writes under work, which setup empties and recreates and teardown deletes.
 * Tests that change static config (file_out_path, public_key) put it back in finally, so a failed
 * assertion can't leave it changed.
 */
package iflytek.edu.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import iflytek.edu.bigdata.conf.RestClientConfig;
import iflytek.edu.bigdata.datasource.writer.JdbcAbstractWriter;
import iflytek.edu.bigdata.datasource.writer.ParquetAbstractWriter;
import iflytek.edu.bigdata.entity.TaskInfo;
import iflytek.edu.bigdata.util.FileUtil;
import iflytek.edu.bigdata.util.RandomUtils;
import iflytek.edu.bigdata.util.druid.DruidIssuedUtil;
import iflytek.edu.bigdata.util.druid.DruidUtil;
import iflytek.edu.bigdata.util.file.ParquetFileWriter;
import iflytek.edu.bigdata.util.http.HttpUtil;
import iflytek.edu.bigdata.util.http.HttpUtilNew;
import iflytek.edu.bigdata.util.http.RemoteRequest;
import iflytek.edu.bigdata.util.json.FastJSONUtil;
import iflytek.edu.bigdata.util.prop.AgentConfig;
import iflytek.edu.bigdata.util.prop.CustomConfig;
import iflytek.edu.bigdata.util.prop.PropertiesUtil;
import iflytek.edu.bigdata.util.security.AESEncryptUtil;
import iflytek.edu.bigdata.util.security.RSAEncryptUtil;
import iflytek.edu.bigdata.zip.GZipHdfs;
import iflytek.edu.bigdata.zip.UnzipDecryptHdfsPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The daily cleanup and the public calls nothing in the service calls. */
class PublicCallsTest extends AgentTestSupport {

    /**
     * Scratch folder for every file a test writes.
     */
    private final File work = new File("target/test-work/public-calls");

    @BeforeEach
    void start() throws Exception {
        startCentre();
        // Emptied and recreated, so files from an aborted run can't satisfy an assertion and tests
        // can write straight into it.
        FileUtils.deleteQuietly(work);
        work.mkdirs();
    }

    @AfterEach
    void stop() throws Exception {
        stopCentre();
        FileUtils.deleteQuietly(work);
    }

    @Test
    void dailyCleanupRemovesStAndDbOnly() throws Exception {
        String outPath = CustomConfig.file_out_path;
        // The trailing slash matters, because paths are built by appending st/ or db/ to
        // file_out_path.
        CustomConfig.file_out_path = work.getPath() + "/";
        // One file under st, one under db, and one under keep, the folder that must survive.
        for (String name : new String[]{"st/ods/a/x.zip", "db/dw/a/p.parquet", "keep/k.txt"}) {
            FileUtils.writeStringToFile(new File(work, name), "x", "UTF-8");
        }
        try {
            // Runs the first registered cron job in this thread instead of waiting for its
            // schedule; the test counts on the cleanup being first in the list.
            registeredJobs().getCronTaskList().get(0).getRunnable().run();
        } finally {
            // Restored in finally, because file_out_path is static and the other tests use the
            // real value.
            CustomConfig.file_out_path = outPath;
        }
        assertFalse(new File(work, "st").exists());
        assertFalse(new File(work, "db").exists());
        assertTrue(new File(work, "keep/k.txt").exists());
    }

    @Test
    void dataExchangeCentreUploadListAndDownload() throws Exception {
        File file = new File(work, "report.csv");
        FileUtils.writeStringToFile(file, "a,b\n1,2\n", "UTF-8");
        // The list call that follows reports the same name and byte size for the uploaded file.
        assertTrue(HttpUtil.uploadFile(file, "t_report", "2026-03-05", "task-1"));

        JSONArray list = HttpUtil.postForFileList("test_project", "2026-03-05", "t_report");
        assertEquals("report.csv", list.getJSONObject(0).getString("fileName"));
        assertEquals(file.length(), list.getJSONObject(0).getLongValue("fileSize"));

        File into = new File(work, "in");
        // The target folder is given with a trailing slash, and the file is saved under its own
        // name inside it.
        assertTrue(HttpUtil.postForDownFile("test_project", "2026-03-05", "t_report", "report.csv", into.getPath() + "/"));
        assertEquals("a,b\n1,2\n", FileUtils.readFileToString(new File(into, "report.csv"), "UTF-8"));
        // A name containing ../ is refused, and nothing is written one level up in work.
        assertFalse(HttpUtil.postForDownFile("test_project", "2026-03-05", "t_report", "../escaped.csv", into.getPath() + "/"));
        assertFalse(new File(work, "escaped.csv").exists());
        // The centre answers 404 for a file it doesn't hold: nothing is saved, nothing is returned.
        assertFalse(HttpUtil.postForDownFile("test_project", "2026-03-05", "t_report", "missing.csv", into.getPath() + "/"));
        assertFalse(new File(into, "missing.csv").exists());

        // A fresh key for each run, used for both requests below.
        String aesKey = RandomUtils.getRandomString(16);
        JSONObject fileInfo = new JSONObject();
        fileInfo.put("projectCode", "test_project");
        fileInfo.put("calcDate", "2026-03-05");
        fileInfo.put("targetTable", "t_report");
        fileInfo.put("fileName", "report.csv");
        JSONObject params = new JSONObject();
        // The usual pairing: the file info is encrypted under the AES key, and the AES key is
        // encrypted under the exchange's RSA public key.
        params.put("fileInfo", AESEncryptUtil.encryptByKey(fileInfo.toJSONString(), AESEncryptUtil.getKey(aesKey)));
        params.put("aesKey", RSAEncryptUtil.encodeRSA(aesKey, AgentConfig.de_public_key));
        // try-with-resources closes the stream; the body is the uploaded file's text.
        try (InputStream in = HttpUtil.postForBufferdStream(AgentConfig.de_down_toDownloadFile, AgentConfig.de_md5_key, params, false)) {
            assertEquals("a,b\n1,2\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        fileInfo.put("fileName", "missing.csv");
        JSONObject missing = new JSONObject();
        missing.put("fileInfo", AESEncryptUtil.encryptByKey(fileInfo.toJSONString(), AESEncryptUtil.getKey(aesKey)));
        // The RSA-encrypted key is reused, since the AES key hasn't changed.
        missing.put("aesKey", params.getString("aesKey"));
        // For a file the exchange doesn't hold, the call returns null rather than an error body.
        assertNull(HttpUtil.postForBufferdStream(AgentConfig.de_down_toDownloadFile, AgentConfig.de_md5_key, missing, false));
        JSONObject agentFile = new JSONObject();
        agentFile.put("projectCode", "test_project");
        agentFile.put("tableName", "ods_none");
        agentFile.put("calcDate", "2026-03-05");
        agentFile.put("fileName", "missing.zip");
        // The agent's own download endpoint also returns null for a missing zip.
        assertNull(HttpUtilNew.postForDownloadBufferedStream(RestClientConfig.excuteUrl + "toDownloadFile", false, agentFile));
        String data = HttpUtil.postForEntity(AgentConfig.de_down_getDownloadListInfo, AgentConfig.de_md5_key, params, false);
        // The list reply comes back encrypted with the same AES key.
        assertTrue(AESEncryptUtil.decryptByKey(data, AESEncryptUtil.getKey(aesKey)).contains("report.csv"));
        // With a wrong md5 key, postForEntity returns null.
        assertNull(HttpUtil.postForEntity(AgentConfig.de_down_getDownloadListInfo, "wrong-md5-key", params, false));
    }

    @Test
    void signedCallsReturnWhatTheCentreAnswered() throws Exception {
        // A path the test centre doesn't know. It answers with state false and an unknown-path
        // message, and each call below handles that answer in its own way.
        String url = "http://127.0.0.1:18080/centre/unknown";
        JSONObject params = new JSONObject();
        params.put("a", 1);
        // The JSONObject overload returns the centre's answer as is.
        JSONObject raw = RemoteRequest.postForEntity(url, AgentConfig.md5_key, params);
        assertFalse(raw.getBoolean("state"));
        assertTrue(raw.getString("msg").contains("unknown path"));
        // The typed overloads give null for this failed answer.
        assertNull(RemoteRequest.postForEntity(url, AgentConfig.md5_key, params, TaskInfo.class));
        assertNull(RemoteRequest.postForList(url, AgentConfig.md5_key, params, TaskInfo.class));
        // getForEntity returns the raw body text.
        assertTrue(RemoteRequest.getForEntity(url).contains("\"state\":false"));
        // The signed, keyed call still returns the centre's message text.
        String signed = HttpUtilNew.postForEntity(url, AgentConfig.md5_key, AgentConfig.public_key, params, true);
        assertTrue(signed.contains("unknown path"), signed);

        // A public key that can't encrypt: nothing goes out in plain text.
        String agentKey = AgentConfig.public_key;
        AgentConfig.public_key = "not-a-key";
        try {
            assertNull(RemoteRequest.postForEntity(url, AgentConfig.md5_key, params, false, true));
        } finally {
            // Restored in finally because public_key is static and the calls above and elsewhere
            // depend on it.
            AgentConfig.public_key = agentKey;
        }

        // A date format given to process serves that call only.
        String defaultFormat = JSON.DEFFAULT_DATE_FORMAT;
        // Date 0 formatted with the year pattern gives 1970; the pattern is passed in a map under
        // FastJSONUtil.METHOD_DATE.
        assertEquals("\"1970\"", FastJSONUtil.process(new java.util.Date(0), Collections.singletonMap(FastJSONUtil.METHOD_DATE, "yyyy")));
        // JSON.DEFFAULT_DATE_FORMAT is a static global in fastjson, so comparing it with the saved
        // value shows that process left it alone.
        assertEquals(defaultFormat, JSON.DEFFAULT_DATE_FORMAT);
    }

    @Test
    void plainHttpHelpersSendWhatTheyAreGiven() throws Exception {
        // An echo server: it answers "ok" and keeps the last request's content type and body.
        String[] received = new String[2];
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A content length of 2 matches the two bytes of ok. received is overwritten by each
            // request, so every check reads the latest one.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        echo.start();
        try {
            String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/echo";
            // Both doPost overloads send the JSON text unchanged as the body.
            assertEquals("ok", HttpUtilNew.doPost(url, "{\"a\":1}", 0));
            assertEquals("{\"a\":1}", received[1]);
            assertEquals("ok", HttpUtilNew.doPost(url, "{\"b\":2}"));
            assertEquals("{\"b\":2}", received[1]);
            // The non-ASCII body comes back intact when decoded as UTF-8, so it is sent as UTF-8.
            assertEquals("ok", HttpUtilNew.doPut(url, "<a>王芳</a>"));
            assertEquals("<a>王芳</a>", received[1]);

            // new JSONObject(true) keeps insertion order, which both the expected form string and
            // the part order depend on.
            JSONObject params = new JSONObject(true);
            params.put("curator", "王芳");
            params.put("branch", "east");
            assertEquals("ok", HttpUtilNew.postForm(url, params));
            // Form values are URL-encoded as UTF-8: each of the two characters takes three bytes,
            // giving six %XX escapes.
            assertEquals("curator=%E7%8E%8B%E8%8A%B3&branch=east", received[1]);
            // doPost with a JSONObject sends multipart form data, so the body is taken apart by
            // its boundary.
            assertEquals("ok", HttpUtilNew.doPost(url, params));
            // The boundary is cut from the Content-Type header, up to a semicolon if there is one.
            String boundary = received[0].replaceAll(".*boundary=([^;]+).*", "$1");
            Map<String, String> parts = new LinkedHashMap<>();
            for (String part : received[1].split("--" + boundary)) {
                int name = part.indexOf("name=\"");
                if (name >= 0) {
                    // In each part, the name starts 6 characters after name=" and runs to the next
                    // quote. The value starts after the blank line \r\n\r\n (4 characters) and
                    // stops before the part's trailing \r\n (2 characters). For example, the
                    // branch part yields the value east.
                    parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2));
                }
            }
            // Parts arrive in the params' insertion order, with UTF-8 text intact.
            assertEquals("{curator=王芳, branch=east}", parts.toString());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            echo.stop(0);
        }
    }

    @Test
    void mysqlQueryHelpers() throws Exception {
        mysql("DROP TABLE IF EXISTS agent_test.l4_rows");
        mysql("CREATE TABLE agent_test.l4_rows (id INT PRIMARY KEY, grp VARCHAR(8), name VARCHAR(16))");
        // Five rows in three groups: a and b hold two rows each, c holds one.
        mysql("INSERT INTO agent_test.l4_rows VALUES (1,'a','x1'),(2,'a','x2'),(3,'b','x3'),(4,'b','x4'),(5,'c','x5')");
        DruidUtil util = DruidUtil.getInstance();
        // The three distinct grp values come back, one entry for each.
        assertEquals(3, util.queryIndexKeyList("agent_test", "l4_rows", "id > 0", "grp").size());
        assertEquals(2, util.queryCount("agent_test", "l4_rows", "grp = 'b'"));
        // With 2 and 2 as the last two arguments, the result is ids 3 and 4, the third and fourth
        // rows in id order.
        List<Map<String, Object>> page = util.queryListData("agent_test", "l4_rows", Arrays.asList("id", "name"), null, 2, 2);
        assertEquals("[3, 4]", Arrays.toString(page.stream().map(r -> r.get("id")).toArray()));
        // The filter excludes id 5; with key id and the arguments 2 and 3, only id 4 comes back.
        List<Map<String, Object>> byKey = util.queryListDataWithPriKey("agent_test", "l4_rows", null, "grp <> 'c'", "id", 2, 3);
        assertEquals("[4]", Arrays.toString(byKey.stream().map(r -> r.get("id")).toArray()));
        // Key grp equal to a matches ids 1 and 2.
        assertEquals(2, util.queryListDataWithIndexKey("agent_test", "l4_rows", null, null, "grp", "a").size());
        // Column names come back in table order.
        assertEquals(Arrays.asList("id", "grp", "name"), util.findTableMeta("agent_test", "l4_rows"));
        // The name contains $1, which a Java regex replacement string reads as a group reference;
        // the calls below must still reach this exact table.
        mysql("DROP TABLE IF EXISTS agent_test.l4$1");
        mysql("CREATE TABLE agent_test.l4$1 (id INT)");
        mysql("INSERT INTO agent_test.l4$1 VALUES (1),(2)");
        assertEquals(2, util.queryCount("agent_test", "l4$1", null));
        // With zeros for the last two arguments, both rows are returned.
        assertEquals(2, util.queryListData("agent_test", "l4$1", null, null, 0, 0).size());

        DruidIssuedUtil issued = DruidIssuedUtil.getInstance();
        // Registers the MySQL source that the id-based calls below use through DB_SOURCE_ID_MYSQL.
        issued.createDataSource(mysqlSource());
        int id = CustomConfig.DB_SOURCE_ID_MYSQL;
        // The DDL names the table x, yet the created table is agent_test.l4_copy, the name given
        // by the third argument.
        assertTrue(issued.createTable(id, "CREATE TABLE x (id INT, name VARCHAR(16), created_at DATETIME)", "agent_test.l4_copy"));
        assertTrue(issued.existTable(id, "agent_test", "l4_copy"));
        File folder = new File(work, "lines");
        // One JSON array per line: the first line holds the column names and the rest hold values;
        // created_at is given in epoch milliseconds.
        FileUtils.writeStringToFile(new File(folder, "part-0.json"),
                "[\"id\",\"name\",\"created_at\"]\n[1,\"a\",1700000000000]\n[2,\"b\",1700000000000]\n", "UTF-8");
        JSONObject columnsInfo = new JSONObject();
        // Only created_at gets a type, DATETIME, so its millisecond value is stored as a
        // date-time, and the DATE checked below is that value's calendar day.
        columnsInfo.put("created_at", "DATETIME");
        assertTrue(issued.insertDataBatch(id, "agent_test.l4_copy", folder.getPath(), columnsInfo));
        assertEquals(2, issued.queryCount(id, "agent_test.l4_copy"));
        assertTrue(issued.renameTable(id, "agent_test.l4_copy", "agent_test.l4_moved"));
        // After the rename the old name is gone.
        assertFalse(issued.existTable(id, "agent_test", "l4_copy"));
        assertEquals("[[2023-11-14]]", query(MYSQL_URL, "SELECT DISTINCT DATE(created_at) FROM l4_moved").toString());
        assertTrue(issued.dropTable(id, "agent_test.l4_moved"));
        assertFalse(issued.existTable(id, "agent_test", "l4_moved"));
    }

    @Test
    void writersToMysqlParquetAndText() throws Exception {
        mysql("DROP TABLE IF EXISTS agent_test.l5_sink");
        mysql("CREATE TABLE agent_test.l5_sink (id INT, name VARCHAR(16), day DATE)");
        DruidIssuedUtil.getInstance().createDataSource(mysqlSource());
        JdbcAbstractWriter jdbc = new JdbcAbstractWriter(mysqlSource(), "agent_test.l5_sink", "id,name,day");
        jdbc.open();
        // 1500 rows are written. After the loop 1000 are in the table, and close() writes the
        // remaining 500.
        for (int i = 0; i < 1500; i++) {
            // A DATE column takes a null as NULL.
            jdbc.write(Arrays.asList(i, "n" + i, null));
        }
        assertEquals("[[1000]]", query(MYSQL_URL, "SELECT count(*) FROM l5_sink").toString());
        jdbc.close();
        assertEquals("[[1500]]", query(MYSQL_URL, "SELECT count(*) FROM l5_sink").toString());

        File out = new File(work, "parquet");
        // The last argument caps rows per file: 5 rows give 3 files of 2, 2 and 1 rows, named
        // part-000 to part-002.
        ParquetAbstractWriter parquet = new ParquetAbstractWriter(out.getPath(), Arrays.asList("id", "name"), 2);
        parquet.open();
        for (int i = 0; i < 5; i++) {
            parquet.write(Arrays.asList(i, "n" + i));
        }
        parquet.close();
        assertEquals("[part-000.parquet, part-001.parquet, part-002.parquet]", sorted(out));

        ParquetFileWriter text = ParquetFileWriter.init(work.getPath() + "/text/", "rows.txt");
        // Each array becomes one line, with every value followed by a space and every line ending
        // in \r\n; the second argument is null here.
        text.appendFileWriter(Arrays.asList(new String[]{"a", "b"}, new String[]{"c"}), null);
        text.fwClose();
        assertEquals("a b \r\nc \r\n", FileUtils.readFileToString(new File(work, "text/rows.txt"), "UTF-8"));

        // A file where the folder should be: both writers fail at once.
        File blocker = new File(work, "blocker");
        // blocker is a plain file, so no folder can be made at it or under it.
        assertTrue(blocker.createNewFile());
        // Both init overloads throw UncheckedIOException at once, before anything is written.
        assertThrows(UncheckedIOException.class, () -> ParquetFileWriter.init(blocker.getPath(), "x.parquet", COLUMNS));
        assertThrows(UncheckedIOException.class, () -> ParquetFileWriter.init(blocker.getPath() + "/", "rows.txt"));
    }

    @Test
    void archivesUnpackOnTheLocalFileSystemAndRefuseEntriesLeavingIt() throws Exception {
        // The local Hadoop file system, so the HDFS-oriented unpackers write to disk.
        FileSystem fs = FileSystem.getLocal(new Configuration());
        File zip = new File(work, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry, then a file entry under it; closing the stream writes the zip's
            // central directory.
            out.putNextEntry(new ZipEntry("pdate=1/"));
            out.putNextEntry(new ZipEntry("pdate=1/part-0.txt"));
            out.write("zip".getBytes(StandardCharsets.UTF_8));
        }
        // Entry paths are kept under the unzipped folder.
        new GZipHdfs(zip.getPath()).unZipFile(zip.getPath(), work.getPath() + "/unzipped", fs);
        assertEquals("zip", FileUtils.readFileToString(new File(work, "unzipped/pdate=1/part-0.txt"), "UTF-8"));
        UnzipDecryptHdfsPath.unZipPath(zip.getPath(), work.getPath() + "/unzipped2");
        assertTrue(new File(work, "unzipped2/pdate=1/part-0.txt").isFile());
        // The unzip folder sits beside the zip's own folder, whatever the names above it and
        // whether the zip's name has a dot.
        File nested = new File(work, "ods_t/x/ods_t/ods_t_1.zip");
        FileUtils.copyFile(zip, nested);
        // For example, work/ods_t/x/ods_t/ods_t_1.zip unpacks to work/ods_t/x//unzip//ods_t_1: the
        // folder above the zip's own, then unzip, then the name without .zip.
        assertEquals(work.getPath() + "/ods_t/x//unzip//ods_t_1", UnzipDecryptHdfsPath.unZipFile(nested.getPath(), fs));
        FileUtils.copyFile(zip, new File(work, "ods_t/x/ods_t/plain"));
        // A name with no dot is used whole.
        assertEquals(work.getPath() + "/ods_t/x//unzip//plain", UnzipDecryptHdfsPath.unZipFile(work.getPath() + "/ods_t/x/ods_t/plain", fs));

        File tgz = new File(work, "b.tar.gz");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tgz)))) {
            byte[] body = "tar".getBytes(StandardCharsets.UTF_8);
            out.putArchiveEntry(new TarArchiveEntry("d/"));
            out.closeArchiveEntry();
            TarArchiveEntry entry = new TarArchiveEntry("d/t.txt");
            // TarArchiveOutputStream needs each entry's size before its body, and checks it
            // against the bytes written when the entry closes.
            entry.setSize(body.length);
            out.putArchiveEntry(entry);
            out.write(body);
            out.closeArchiveEntry();
        }
        // unTargzFile returns the entry names in archive order, directory entry included.
        assertEquals(Arrays.asList("d/", "d/t.txt"), new GZipHdfs(tgz.getPath()).unTargzFile(tgz.getPath(), work.getPath() + "/untarred"));
        assertEquals("tar", FileUtils.readFileToString(new File(work, "untarred/d/t.txt"), "UTF-8"));
        File cut = new File(work, "cut.tar.gz");
        // Keeps only the first 30 bytes, and unTargzFile throws IOException on the truncated
        // archive.
        FileUtils.writeByteArrayToFile(cut, Arrays.copyOf(FileUtils.readFileToByteArray(tgz), 30));
        assertThrows(java.io.IOException.class, () -> new GZipHdfs(cut.getPath()).unTargzFile(cut.getPath(), work.getPath() + "/cut"));

        File gz = new File(work, "c.txt.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("gz".getBytes(StandardCharsets.UTF_8));
        }
        // The .gz suffix is dropped, so c.txt.gz unpacks to ungz/c.txt.
        new GZipHdfs(gz.getPath()).defUnGZipFile(work.getPath() + "/ungz", fs);
        assertEquals("gz", FileUtils.readFileToString(new File(work, "ungz/c.txt"), "UTF-8"));

        File evil = new File(work, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            // This entry would land in work itself; instead unZipFile throws IOException and no
            // outside.txt appears.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        assertThrows(java.io.IOException.class, () -> new GZipHdfs(evil.getPath()).unZipFile(evil.getPath(), work.getPath() + "/evil", fs));
        assertFalse(new File(work, "outside.txt").exists());

        FileUtil.createFile(work.getPath() + "/f/one.txt", "1\n2");
        // readFileList returns one element per line.
        assertEquals(Arrays.asList("1", "2"), FileUtil.readFileList(work.getPath() + "/f/one.txt"));
        FileUtil.writeFile(work.getPath() + "/f/one.txt", "3");
        // writeFile replaces the content rather than appending to it.
        assertEquals(Collections.singletonList("3"), FileUtil.readFileList(work.getPath() + "/f/one.txt"));
        assertEquals(1, FileUtil.listFiles(work.getPath() + "/f").stream().filter(f -> f.getName().equals("one.txt")).count());
        FileUtil.deleteFile(new File(work, "f"));
        assertFalse(FileUtil.isExists(work.getPath() + "/f/one.txt"));
        // Reading a file that doesn't exist throws FileNotFoundException.
        assertThrows(java.io.FileNotFoundException.class, () -> FileUtil.readFileList(work.getPath() + "/f/none.txt"));
        FileUtils.writeStringToFile(new File(work, "g"), "a file", "UTF-8");
        // g is a plain file, so creating g/one.txt fails with IOException.
        assertThrows(java.io.IOException.class, () -> FileUtil.createFile(work.getPath() + "/g/one.txt", "1"));
        // When the properties file is missing, the key reads as an empty string, not null.
        assertEquals("", new PropertiesUtil("no-such.properties").readProperty("key"));
    }

    private static String sorted(File dir) {
        // Keeps only .parquet names and sorts them, because File.list gives no defined order.
        String[] names = dir.list((d, name) -> name.endsWith(".parquet"));
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
