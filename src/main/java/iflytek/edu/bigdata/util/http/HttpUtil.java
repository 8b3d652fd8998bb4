/*
 * Sends signed POST requests to service endpoints configured in AgentConfig: it uploads a file,
 * fetches a file list, downloads a file into a folder, and fetches a reply as a string or as an
 * in-memory stream. Each request is signed with DataSecurityUtil.signature over the payload text,
 * a random nonce and an md5 key, and the signature and nonce travel as headers or form parts.
 * Payloads are either RSA-encrypted with the configured public key, or AES-encrypted with a fresh
 * random key that is itself sent RSA-encrypted. Each request method opens its own client and
 * closes it with the response in finally, turning failures into false or null instead of throwing.
 */
package iflytek.edu.bigdata.util.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.RandomUtils;
import iflytek.edu.bigdata.util.json.FastJSONUtil;
import iflytek.edu.bigdata.util.prop.AgentConfig;
import iflytek.edu.bigdata.util.prop.CustomConfig;
import iflytek.edu.bigdata.util.security.AESEncryptUtil;
import iflytek.edu.bigdata.util.security.DataSecurityUtil;
import iflytek.edu.bigdata.util.security.RSAEncryptUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Http 访问工具类
 *
 */
public class HttpUtil {
    // 返回状态
    public static final String STATE = "state";
    // 返回消息
    public static final String MSG = "msg";
    // 返回数据
    public static final String DATA = "data";


    /*
     * 上传文件
     *  @param    file文件  targetTable 表名 calcDate 上报时间  taskId:任务id
     *  @return   是否上报成功，上报成功返回true，失败或有异常返回false,不做重试
     */
    public static Boolean uploadFile(File file, String targetTable, String calcDate, String taskId) {
        // Both start null so that finally closes only what was actually opened before a failure.
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            String xAuthNonce = RandomUtils.getRandomStrWithChar(20);
            Map<String, String> data = new HashMap<>();
            data.put("projectCode", CustomConfig.project_code);
            data.put("calcDate", calcDate);
            data.put("targetTable", targetTable);
            // The JSON of project code, date and table is sent RSA-encrypted as xAuthData, but the
            // signature below is computed over the plain JSON text, so the receiver has to decrypt
            // before it can check the sign.
            String dataStr = FastJSONUtil.parseObjectToJSONString(data);
            String xAuthData = RSAEncryptUtil.encodeRSA(dataStr, AgentConfig.de_public_key);
            List<String> params = new ArrayList<String>();
            params.add(dataStr);
            params.add(xAuthNonce);
            params.add(AgentConfig.de_md5_key);
            // Signature inputs are, in order, the plain data JSON, the 20-character nonce and the
            // md5 key; the receiver must use the same order.
            String xAuthSign = DataSecurityUtil.signature(params);
            httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(AgentConfig.de_upload_syncCompressFile);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Browser-compatible mode writes the multipart headers the way a web form upload does.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            FileBody fileBody = new FileBody(file, ContentType.DEFAULT_BINARY);
            builder.addPart("file", fileBody);
            builder.addPart("xAuthData", new StringBody(xAuthData, ContentType.MULTIPART_FORM_DATA));
            builder.addPart("xAuthNonce", new StringBody(xAuthNonce, ContentType.MULTIPART_FORM_DATA));
            builder.addPart("xAuthSign", new StringBody(xAuthSign, ContentType.MULTIPART_FORM_DATA));

            HttpEntity entity = builder.build();
            httpPost.setEntity(entity);

            response = httpClient.execute(httpPost);
            System.out.println("上传之后返回的状态码:"+response.getStatusLine().getStatusCode());
            int state = response.getStatusLine().getStatusCode();
            // The body is read before the status is checked so that it can be logged in both the
            // failure and the success case.
            String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (state != HttpStatus.SC_OK) {
                LogUtils.getLogger().info("****************************上报压缩文件失败，StatusCode:{}, Result:{}", response.getStatusLine().getStatusCode(), ret);
                return false;
            } else {
                JSONObject retJson = FastJSONUtil.parseToJSONObject(ret);
                // Success needs both a 200 and a JSON body whose state is true. getBoolean yields
                // a Boolean, so a missing state field unboxes to an exception that the catch below
                // turns into false.
                if (retJson != null && retJson.getBoolean(HttpUtil.STATE)) {
                    LogUtils.getLogger().info("****************************上报压缩文件成功，Result:{}", ret);
                    return true;
                } else {
                    LogUtils.getLogger().info("****************************上报压缩文件失败，Result:{}", ret);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is logged under the task id; no retry is made.
            LogUtils.getLogger().error(taskId, CommonEnum.LOG_TYPE.TYPE_1.getValue(), "上传文件报错", e);
            return false;
        } finally {
            // The response is closed before the client that produced it; an error while closing is
            // only printed.
            try {
                if (response != null) {
                    response.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the list endpoint for the files of one table and date. fileInfo is AES-encrypted with a
     * fresh 16-character key, and that key is sent RSA-encrypted as aesKey, so the reply can be
     * decrypted with the same local key.
     */
    public static JSONArray postForFileList(String projectCode, String calcDate, String sourceTable) {
        try {
            JSONObject fileInfo = new JSONObject();
            fileInfo.put("projectCode", projectCode); //项目id
            fileInfo.put("calcDate", calcDate); //文件日期
            fileInfo.put("targetTable", sourceTable); //源表

            System.out.println("向中心请求下载文件列表，请求参数："+fileInfo.toJSONString());
            JSONObject params = new JSONObject();
            String aesKey = RandomUtils.getRandomString(16);
            params.put("fileInfo", AESEncryptUtil.encryptByKey(fileInfo.toJSONString(), AESEncryptUtil.getKey(aesKey)));
            params.put("aesKey", RSAEncryptUtil.encodeRSA(aesKey, AgentConfig.de_public_key));

            // isRsa is false because the params are already encrypted. postForEntity returns only
            // the data field of a successful reply, or null.
            String returnValue = HttpUtil.postForEntity(AgentConfig.de_down_getDownloadListInfo, AgentConfig.de_md5_key, params, false);

            String decodeMsg = AESEncryptUtil.decryptByKey(returnValue, AESEncryptUtil.getKey(aesKey));

            System.out.println("向中心请求下载文件，返回值解密后："+decodeMsg);
            // The decrypted text is expected to be a JSON array; any failure along the way ends in
            // the catch and yields null.
            return JSONArray.parseArray(decodeMsg);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getLogger().error("请求文件下载列表，返回数据解密出错，表：" + sourceTable, e);
            return null;
        }
    }

    /**
     * Post方式下载文件，保存到指定目录
     *
     * @param projectCode 项目code
     * @param calcDate    数据日期
     * @param sourceTable 原表名
     * @param fileName    文件名称
     * @param distFolder  保存目录
     */
    public static Boolean postForDownFile(String projectCode, String calcDate, String sourceTable, String fileName, String distFolder) {

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;

        BufferedInputStream bis = null;
        BufferedOutputStream ops = null;

        try {
            JSONObject fileInfo = new JSONObject();
            fileInfo.put("projectCode", projectCode); //项目id
            fileInfo.put("calcDate", calcDate); //文件日期
            fileInfo.put("targetTable", sourceTable); //源表
            fileInfo.put("fileName", fileName); //文件名称
            System.out.println("向中心请求下载文件，请求参数："+fileInfo.toJSONString());
            String aesKey = RandomUtils.getRandomString(16);
            JSONObject params = new JSONObject();
            params.put("fileInfo", AESEncryptUtil.encryptByKey(fileInfo.toJSONString(), AESEncryptUtil.getKey(aesKey)));
            params.put("aesKey", RSAEncryptUtil.encodeRSA(aesKey, AgentConfig.de_public_key));
            // The signature covers this JSON of the encrypted params, and the same JSON,
            // URL-encoded, is the request body.
            String paramString = FastJSONUtil.parseObjectToJSONString(params);
            String nonce = RandomUtils.getRandomString(10);//随机数
            List<String> paramList = new ArrayList<String>();
            paramList.add(paramString);
            paramList.add(nonce);
            paramList.add(AgentConfig.de_md5_key);

            String signature = DataSecurityUtil.signature(paramList);//签名
            httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(AgentConfig.de_down_toDownloadFile);
            httpPost.setHeader("xAuthSign", signature);
            httpPost.setHeader("xAuthNonce", nonce);
            //存放Post请求参数
            //对请求参数进行URL编码
            StringEntity entity = new StringEntity(URLEncoder.encode(paramString, "utf-8"));
            httpPost.setEntity(entity);
            // 发送Post,并返回一个HttpResponse对象
            response = httpClient.execute(httpPost);

            InputStream inputStream = response.getEntity().getContent();

            // Only a 200 carries the file; an error answer is not saved.
            if (inputStream != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {//返回是文件数据
                bis = new BufferedInputStream(inputStream);
                // The target is distFolder + fileName joined as they stand, and fileName is the
                // one sent in the request. The check below refuses any result that resolves
                // outside the folder; for example, distFolder /data/ with fileName ../x is refused
                // before anything is written.
                File outFile = new File(distFolder + fileName);
                if (!isInsideFolder(distFolder, outFile)) {
                    LogUtils.getLogger().error("文件路径不在保存目录内：" + fileName);
                    return false;
                }
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }
                ops = new BufferedOutputStream(new FileOutputStream(outFile));
                // Copies in 1024-byte chunks until read returns -1 at the end of the body.
                byte[] buff = new byte[1024];
                int bytesRead;
                while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
                    ops.write(buff, 0, bytesRead);
                }
                // Closing flushes the buffer; a failure here returns false.
                ops.close();
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getLogger().error("获取文件失败", e);
            return false;
        } finally {
            // ops is already closed on success. An error while closing here is only printed.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (ops != null) {
                    ops.close();
                }
                if (response != null) {
                    response.close();
                }

                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when the status was 200 and the whole body was copied without an exception.
        return true;
    }

    /**
     * The base folder is the current directory when distFolder is empty, distFolder itself when it
     * ends with a separator, and otherwise its parent, because the last part of distFolder then
     * acts as a file-name prefix: /data/out with a.txt gives /data/outa.txt, which is checked
     * against /data. Both sides are canonicalised, so .. and symbolic links are resolved first.
     * Path.startsWith compares whole name elements, so /data2 is not inside /data, and the base
     * folder itself is refused. An IOException from canonicalising propagates to the caller's
     * catch.
     */
    private static boolean isInsideFolder(String distFolder, File outFile) throws IOException {
        File base = new File(distFolder.isEmpty() ? "." : distFolder).getAbsoluteFile();
        if (!distFolder.isEmpty() && !distFolder.endsWith("/") && !distFolder.endsWith(File.separator)) {
            base = base.getParentFile();
        }
        java.nio.file.Path basePath = base.getCanonicalFile().toPath();
        java.nio.file.Path target = outFile.getCanonicalFile().toPath();
        return target.startsWith(basePath) && !target.equals(basePath);
    }


    /**
     * 根据URL地址，Post方式获取数据流
     *
     * @param url   URL地址
     * @param md5   签名用的md5密钥
     * @param param 参数，字符串或可转为json的对象
     * @param isRsa 是否对参数进行rsa加密
     * @return 返回内容的数据流，出错时返回null
     */
    public static InputStream postForBufferdStream(String url, String md5, Object param, Boolean isRsa) {

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;

        try {
            String paramString = null;
            // A String is sent as it is; any other object is first serialised to JSON.
            if (param instanceof String) {
                paramString = String.valueOf(param);
            } else {
                paramString = FastJSONUtil.parseObjectToJSONString(param);
            }
            String nonce = RandomUtils.getRandomString(10);//随机数
            List<String> paramList = new ArrayList<String>();
            paramList.add(paramString);
            paramList.add(nonce);
            paramList.add(md5);
            String signature = DataSecurityUtil.signature(paramList);//签名

            httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("xAuthSign", signature);
            httpPost.setHeader("xAuthNonce", nonce);
            //存放Post请求参数
            // 如果需要，对请求参数进行加密
            if (isRsa) {
                // RSA encryption replaces the text that is sent, but the signature built above
                // still refers to the unencrypted text.
                paramString = RSAEncryptUtil.encodeRSA(paramString, AgentConfig.de_public_key);
            }
            //对请求参数进行URL编码
            StringEntity entity = new StringEntity(URLEncoder.encode(paramString, "utf-8"));
            httpPost.setEntity(entity);
            // 发送Post,并返回一个HttpResponse对象
            response = httpClient.execute(httpPost);
            // An error answer is not the data: null, as for any failure.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            // 连接在finally中关闭，先把内容读入内存
            return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getLogger().error("获取文件失败", e);
            return null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据URL地址，Post方式获取数据
     *
     * @param url      URL地址
     * @param md5      对应md5验证码
     * @param param    参数，字符串或可转为json的对象
     * @param isRsa    是否是rsa加密
     */
    public static String postForEntity(String url, String md5, Object param, Boolean isRsa) {

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;

        try {
            String paramString = null;
            if (param instanceof String) {
                paramString = String.valueOf(param);
            } else {
                // Serialising here means the signature and the body are built from the same text.
                paramString = FastJSONUtil.parseObjectToJSONString(param);
            }
            String nonce = RandomUtils.getRandomString(10);//随机数
            List<String> paramList = new ArrayList<String>();
            paramList.add(paramString);
            paramList.add(nonce);
            paramList.add(md5);

            String signature = DataSecurityUtil.signature(paramList);//签名
            httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("xAuthSign", signature);
            httpPost.setHeader("xAuthNonce", nonce);
            //存放Post请求参数
            // 如果需要，对请求参数进行加密
            if (isRsa) {
                paramString = RSAEncryptUtil.encodeRSA(paramString, AgentConfig.de_public_key);
            }
            //对请求参数进行URL编码
            StringEntity entity = new StringEntity(URLEncoder.encode(paramString, "utf-8"));
            httpPost.setEntity(entity);
            // 发送Post,并返回一个HttpResponse对象
            response = httpClient.execute(httpPost);
            int state = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that failures can be logged with it.
            String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (state != HttpStatus.SC_OK) {
                LogUtils.getLogger().info("****************************获取数据失败，StatusCode:{}, Result:{}，URL:{}", response.getStatusLine().getStatusCode(), ret, url);
                return null;
            } else {
                // 如果状态码为200,获得返回的结果
                JSONObject retJson = FastJSONUtil.parseToJSONObject(ret);
                // A body without a state field fails the same way as in uploadFile and ends in the
                // catch with null.
                if (retJson != null && retJson.getBoolean(HttpUtil.STATE)) {
                    LogUtils.getLogger().info("****************************获取数据成功，Result:{}，URL:{}", ret, url);
                    // A data field that is absent gives null, the same result as a failure.
                    return retJson.getString(DATA);
                } else {
                    LogUtils.getLogger().info("****************************获取数据失败，Result:{}，URL:{}", ret, url);
                    return null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getLogger().error("获取数据失败", e);
            return null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
