/*
 * Sends HTTP requests to a central service and, for most methods, reads back its JSON replies. The
 * signed methods build a signature over the serialized parameters, a random nonce and a shared md5
 * key, and send the signature and nonce as headers. They may RSA-encrypt the body, always
 * URL-encode it, and all use one pooled client built in the static block. The file-info methods
 * add an AES layer: the payload is encrypted with a fresh random key, that key travels
 * RSA-encrypted, and it is reused to decrypt the reply's data field. The doPost, doPut and
 * postForm methods each open and close their own default client and send JSON, XML, multipart or
 * form bodies without signing, and failures are mostly logged or printed and reported as null
 * rather than thrown.
 */
package iflytek.edu.bigdata.util.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import iflytek.edu.bigdata.conf.RestClientConfig;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.RandomUtils;
import iflytek.edu.bigdata.util.json.FastJSONUtil;
import iflytek.edu.bigdata.util.prop.CustomConfig;
import iflytek.edu.bigdata.util.security.AESEncryptUtil;
import iflytek.edu.bigdata.util.security.DataSecurityUtil;
import iflytek.edu.bigdata.util.security.RSAEncryptUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 安全版本http调用工具
 */
public class HttpUtilNew {

    /**
     * Field names read from the central service's JSON reply: a boolean outcome, an error message
     * used when it is false, and the payload.
     */
    public static final String STATE = "state";
    public static final String MSG = "msg";
    public static final String DATA = "data";

    /**
     * One pooled client shared through getClient; its connection limits and timeouts are read from
     * CustomConfig once, at class load.
     */
    private static HttpClient httpClient;

    static {
        // The pool caps connections both overall and per host route, and requests beyond those
        // caps wait for a connection to be returned to the pool.
        PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
        cm.setMaxTotal(CustomConfig.max_total);
        cm.setDefaultMaxPerRoute(CustomConfig.default_max_perRoute);
        httpClient = new DefaultHttpClient(cm);
        // Connect and read timeouts are set as raw parameter names on the client's params.
        httpClient.getParams().setParameter("http.connection.timeout", CustomConfig.connect_timeout);
        httpClient.getParams().setParameter("http.socket.timeout", CustomConfig.socket_timeout);
    }

    /**
     * 注册文件信息
     *
     * @param url
     * @param isRsa
     * @param paramObject
     * @return
     */
    public static JSONObject postForInsertFileInfoList(String url, Boolean isRsa, JSONObject paramObject, Boolean isDecode) throws Exception {
        // A fresh random 16-character key per call; it is used twice, to encrypt fileInfo here and
        // later to decrypt the reply's data, so it must stay in this method's scope.
        String aesKey = RandomUtils.getRandomString(16);
        JSONObject params = new JSONObject();
        params.put("fileInfo", AESEncryptUtil.encryptByKey(paramObject.toJSONString(), AESEncryptUtil.getKey(aesKey)));
        // The AES key travels RSA-encrypted under the configured public key, beside the
        // AES-encrypted fileInfo.
        params.put("aesKey", RSAEncryptUtil.encodeRSA(aesKey, RestClientConfig.public_key));
        LogUtils.getLogger().info("***************向中心请求需要下发的数据，请求参数: {}****************", params.toJSONString());
        // postForEntity signs this whole envelope and, when isRsa is true, RSA-encrypts it once
        // more.
        String returnValue = postForEntity(url, RestClientConfig.md5_key, params, isRsa);
        JSONObject reslt = FastJSONUtil.parseToJSONObject(returnValue);
        LogUtils.getLogger().info("***************向中心请求需要下发的数据，返回值解密前: {}****************", reslt.toJSONString());
        // The reply must carry a state field; false ends the call with null after logging the
        // service's message and the unencrypted request parameters.
        if (!reslt.getBoolean(STATE)) {
            LogUtils.getLogger().error("***************向中心请求需要下发的数据，返回错误: {}，参数：{}****************", reslt.getString(MSG), paramObject.toJSONString());
            return null;
        }
        // With isDecode false the data field is taken as plain JSON; otherwise it is expected to
        // be AES ciphertext under the same key sent above.
        if (!isDecode) {
            return JSONObject.parseObject(reslt.getString(DATA));
        }
        // If decryption throws, the error is printed and thrown on to the caller.
        String decodeMsg = null;
        try {
            decodeMsg = AESEncryptUtil.decryptByKey(reslt.getString(DATA), AESEncryptUtil.getKey(aesKey));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        LogUtils.getLogger().info("***************向中心请求需要下发的数据，返回值解密后: {}****************", decodeMsg);
        return JSONObject.parseObject(decodeMsg);
    }


    /**
     * Same exchange as postForInsertFileInfoList, but data is a JSON array. Exceptions from
     * encrypting the AES key are caught here rather than declared, and give null without a request.
     */
    public static JSONArray postForGetFileInfoList(String url, Boolean isRsa, JSONObject paramObject, Boolean isDecode) {
        String aesKey = RandomUtils.getRandomString(16);
        JSONObject params = new JSONObject();
        params.put("fileInfo", AESEncryptUtil.encryptByKey(paramObject.toJSONString(), AESEncryptUtil.getKey(aesKey)));
        try {
            params.put("aesKey", RSAEncryptUtil.encodeRSA(aesKey, RestClientConfig.public_key));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        LogUtils.getLogger().info("***************向中心请求需要下发的数据，请求参数: {}****************", params.toJSONString());
        String returnValue = postForEntity(url, RestClientConfig.md5_key, params, isRsa);
        JSONObject reslt = FastJSONUtil.parseToJSONObject(returnValue);
        LogUtils.getLogger().info("***************向中心请求需要下发的数据，返回值解密前: {}****************", reslt.toJSONString());
        // Same check as in postForInsertFileInfoList, but the error log leaves out the request
        // parameters.
        if (!reslt.getBoolean(STATE)) {
            LogUtils.getLogger().error("***************向中心请求需要下发的数据，返回错误: {}****************", reslt.getString(MSG));
            return null;
        }
        if (!isDecode) {
            return JSONArray.parseArray(reslt.getString(DATA));
        }
        // A decryption failure is printed but not rethrown, so decodeMsg stays null and null is
        // what parseArray receives.
        String decodeMsg = null;
        try {
            decodeMsg = AESEncryptUtil.decryptByKey(reslt.getString(DATA), AESEncryptUtil.getKey(aesKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.getLogger().info("***************向中心请求需要下发的数据，返回值解密后: {}****************", decodeMsg);
        return JSONArray.parseArray(decodeMsg);
    }


    /**
     * 向中心发送请求
     *
     * @param url
     * @param isRsa
     * @param params
     * @return
     */
    public static Boolean postReturnState(String url, Boolean isRsa, JSONObject params) {
        // Returns state exactly as parsed, so a reply without it gives null rather than false.
        String returnValue = postForEntity(url, RestClientConfig.md5_key, params, isRsa);
        JSONObject reslt = FastJSONUtil.parseToJSONObject(returnValue);
        return reslt.getBoolean(STATE);
    }


    /**
     * 安全的http请求方法
     * 入参包含md5（密钥）
     *
     * @param url
     * @param md5
     * @param param
     * @param isRsa
     * @return
     */
    public static String postForEntity(String url, String md5, Object param, Boolean isRsa) {
        // A String param is sent as is, and anything else is serialized to JSON first; this text
        // is what gets signed.
        String paramString = null;
        if (param instanceof String) {
            paramString = String.valueOf(param);
        } else {
            paramString = FastJSONUtil.parseObjectToJSONString(param);
        }
        // The signature input is the plaintext parameters, a fresh 10-character nonce and the md5
        // key, in that order. Only the nonce and the signature travel, as headers, and changing
        // the list's order or contents changes the signature.
        String nonce = RandomUtils.getRandomString(10);
        List<String> paramList = new ArrayList<>();
        paramList.add(paramString);
        paramList.add(nonce);
        paramList.add(md5);
        String signature = DataSecurityUtil.signature(paramList);
        String result = null;
        HttpResponse httpResponse = null;
        HttpPost httpPost = null;
        try {
            httpPost = new HttpPost(url);
            httpPost.setHeader("xAuthSign", signature);
            httpPost.setHeader("xAuthNonce", nonce);
            // RSA encryption happens after signing, so the signature covers the plaintext, not the
            // ciphertext that is sent.
            if (isRsa) {
                paramString = RSAEncryptUtil.encodeRSA(paramString, RestClientConfig.public_key);
            }
            // URL encoding turns the text into ASCII, for example a space into + and { into %7B,
            // so the entity's default charset does not change its bytes.
            httpPost.setEntity(new StringEntity(URLEncoder.encode(paramString, "utf-8")));
            httpResponse = HttpUtilNew.getClient().execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            result = EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            LogUtils.getLogger().error("***************{}: 服务调用出错,msg: {}****************", url, e.getMessage());
        } finally {
            if (httpResponse != null) {
                try {
                    EntityUtils.consume(httpPost.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // releaseConnection hands the pooled connection back whether the call succeeded or
            // not.
            if (httpPost != null) {
                httpPost.releaseConnection();
            }
        }
        return result;
    }


    /**
     * Builds the same AES plus RSA envelope as postForInsertFileInfoList and returns the raw
     * response stream; the AES key is not kept, so the stream's bytes reach the caller exactly as
     * received.
     */
    public static InputStream postForDownloadBufferedStream(String url, Boolean isRsa, JSONObject paramObject) throws Exception {
        String aesKey = RandomUtils.getRandomString(16);
        JSONObject params = new JSONObject();
        params.put("fileInfo", AESEncryptUtil.encryptByKey(paramObject.toJSONString(), AESEncryptUtil.getKey(aesKey)));
        params.put("aesKey", RSAEncryptUtil.encodeRSA(aesKey, RestClientConfig.public_key));
        return postForBufferdStream(url, RestClientConfig.md5_key, params, isRsa);
    }


    /**
     * 安全的http请求方法
     * 入参包含md5（密钥）
     *
     * @param url
     * @param md5
     * @param param
     * @param isRsa
     * @return
     */
    public static InputStream postForBufferdStream(String url, String md5, Object param, Boolean isRsa) {
        // Same signing and body encoding as postForEntity, except that the response body is not
        // read here but handed back as a stream.
        String paramString = null;
        if (param instanceof String) {
            paramString = String.valueOf(param);
        } else {
            paramString = FastJSONUtil.parseObjectToJSONString(param);
        }
        String nonce = RandomUtils.getRandomString(10);
        List<String> paramList = new ArrayList<>();
        paramList.add(paramString);
        paramList.add(nonce);
        paramList.add(md5);
        String signature = DataSecurityUtil.signature(paramList);
        InputStream result = null;
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("xAuthSign", signature);
        httpPost.setHeader("xAuthNonce", nonce);
        // Sends the request as HTTP/1.0 instead of the client's default version.
        httpPost.setProtocolVersion(HttpVersion.HTTP_1_0);
        try {
            if (isRsa) {
                paramString = RSAEncryptUtil.encodeRSA(paramString, RestClientConfig.public_key);
            }
            httpPost.setEntity(new StringEntity(URLEncoder.encode(paramString, "utf-8")));
            HttpResponse response = HttpUtilNew.getClient().execute(httpPost);
            // An error answer is not the file: it is released and null returned.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                EntityUtils.consume(response.getEntity());
                return null;
            }
            // Nothing else is released here. Closing the stream is what ends the exchange.
            result = response.getEntity().getContent();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getLogger().error("url:{},服务调用出错：{}", url, e.getMessage());
        }
        return result;
    }

    /**
     * Returns the pooled client used by the signed request methods; the other methods build their
     * own.
     */
    public static HttpClient getClient() {
        return httpClient;
    }

    /**
     * 安全的http请求方法
     * 入参包含md5（密钥）
     * 自己设置RSA密钥
     *
     * @param url
     * @param md5
     * @param rsaKey
     * @param param
     * @param isRsa
     * @return
     */
    public static String postForEntity(String url, String md5, String rsaKey, Object param, Boolean isRsa) {
        // Variant of postForEntity whose RSA step uses the caller's rsaKey instead of the
        // configured public key. Signing, URL encoding and the null result on error are the same.
        String paramString = null;
        if (param instanceof String) {
            paramString = String.valueOf(param);
        } else {
            paramString = FastJSONUtil.parseObjectToJSONString(param);
        }
        String nonce = RandomUtils.getRandomString(10);
        List<String> paramList = new ArrayList<>();
        paramList.add(paramString);
        paramList.add(nonce);
        paramList.add(md5);
        String signature = DataSecurityUtil.signature(paramList);
        String result = null;
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("xAuthSign", signature);
        httpPost.setHeader("xAuthNonce", nonce);
        try {
            if (isRsa) {
                paramString = RSAEncryptUtil.encodeRSA(paramString, rsaKey);
            }
            httpPost.setEntity(new StringEntity(URLEncoder.encode(paramString, "utf-8")));
            HttpResponse response = HttpUtilNew.getClient().execute(httpPost);
            HttpEntity entity = response.getEntity();
            result = EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("服务调用出错：" + e.getMessage());
        }
        return result;
    }

    /**
     * 上传json格式数据，失败时重试
     *
     * @param url
     * @param params
     * @return
     */
    public static String doPost(String url, String params, int num) {
        CloseableHttpClient httpclient = null;
        CloseableHttpResponse response = null;
        try {
            // num counts attempts already made. Starting at 0, requests are sent with num 0, 1, 2
            // and 3, and the fifth call returns null without sending, so at most four requests go
            // out.
            if (num > 3) {
                return null;
            }

            httpclient = HttpClients.createDefault();

            // Rebuilding through the multi-argument URI constructor quotes characters that are
            // illegal in a URI, so a path /a b becomes /a%20b. Any user info and fragment are
            // dropped, and a port of -1 means none was given.
            URL encodeUrl = new URL(url);
            URI uri = new URI(encodeUrl.getProtocol(), null, encodeUrl.getHost(),
                    encodeUrl.getPort(), encodeUrl.getPath(), encodeUrl.getQuery(), null);

            HttpPost httpPost = new HttpPost(uri);

            // The headers declare JSON, but params is sent unchanged, so it must already be JSON
            // text.
            httpPost.setHeader("Accept", "application/json;charset=utf-8");
            httpPost.setHeader("Content-Type", "application/json;charset=utf-8");

            String charSet = "UTF-8";
            StringEntity entity = new StringEntity(params, charSet);
            httpPost.setEntity(entity);

            response = httpclient.execute(httpPost);

            String jsonString = EntityUtils.toString(response.getEntity(), "UTF-8");

            response.close();
            httpclient.close();

            return jsonString;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return doPost(url, params, num + 1);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
                if (httpclient != null) {
                    httpclient.close();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    // xml格式的PUT请求
    public static String doPut(String url, String paramStr) {

        // Creates a new client per call, closed in finally, with 35 s limits on connecting and on
        // getting a pooled connection and 60 s on socket reads.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPut httpPut = new HttpPut(url);

        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(35000)
                .setConnectionRequestTimeout(35000)
                .setSocketTimeout(60000).build();
        httpPut.setConfig(requestConfig);
        httpPut.setHeader("Content-type", "application/xml");
        CloseableHttpResponse httpResponse = null;

        try {
            // The XML text is sent as UTF-8.
            httpPut.setEntity(new StringEntity(paramStr, "UTF-8"));
            httpResponse = httpClient.execute(httpPut);
            HttpEntity entity = httpResponse.getEntity();
            // Without a charset argument the body is decoded with the charset named in the
            // response's content type, falling back to ISO-8859-1.
            return EntityUtils.toString(entity);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != httpClient) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a protocol or I/O error, which has been printed.
        return null;
    }

    /**
     * Sends params as a multipart body with one part per key; with null params the POST carries no
     * body.
     */
    public static String doPost(String url, JSONObject params) {
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(url);
            if (params != null) {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();//builder模式
                //解决中文乱码问题：参数名用 UTF-8 编码，参数值的编码见下方 StringBody
                builder.setCharset(Charset.forName("UTF-8"));
                params.entrySet().stream().forEach(data -> {
                    String key = data.getKey();
                    // A null value becomes an empty part rather than being skipped. Other values
                    // pass through FastJSONUtil and are sent as UTF-8 text/plain parts.
                    String value = data.getValue() == null ? "" : FastJSONUtil.parseObjectToJSONString(data.getValue());
                    builder.addPart(key, new StringBody(value, ContentType.TEXT_PLAIN.withCharset(Consts.UTF_8)));
                });
                httpPost.setEntity(builder.build());
            }
            response = httpClient.execute(httpPost);
            System.out.println("上传之后返回的状态码:" + response.getStatusLine().getStatusCode());
            int state = response.getStatusLine().getStatusCode();
            String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            // The body is read before the status check, but only a 200 reply returns it; other
            // statuses give null.
            if (state != HttpStatus.SC_OK) {
                return null;
            } else {
                return ret;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 发送post请求
     *
     * @param url
     * @param params
     * @return
     * @throws Exception
     */
    public static String doPost(String url, String params) throws Exception {

        URL encodeUrl = new URL(url);
        // Same URI rebuilding as in the retrying doPost. A malformed URL throws out of this
        // method before any client is created, while failures during the request are printed and
        // yield null.
        URI uri = new URI(encodeUrl.getProtocol(), null, encodeUrl.getHost(), encodeUrl.getPort(), encodeUrl.getPath(), encodeUrl.getQuery(), null);
        CloseableHttpClient httpclient = HttpClients.createDefault();

        HttpPost httpPost = new HttpPost(uri);

        // Uses the same JSON headers as the retrying doPost but without a charset, and there is no
        // retry: one request is sent.
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json");

        String charSet = "UTF-8";
        StringEntity entity = new StringEntity(params, charSet);
        httpPost.setEntity(entity);

        CloseableHttpResponse response = null;
        String jsonString = null;
        try {
            response = httpclient.execute(httpPost);
            StatusLine status = response.getStatusLine();
            int state = status.getStatusCode();
            System.out.println("PARAMS:" + params);
            // Only a 200 status reads the body; other statuses leave jsonString null and just
            // print the code.
            if (state == HttpStatus.SC_OK) {
                HttpEntity responseEntity = response.getEntity();
                // Decoded with the response's declared charset or ISO-8859-1, whereas the retrying
                // doPost forces UTF-8.
                jsonString = EntityUtils.toString(responseEntity);
                System.out.println("URL:" + url + "==>");
                System.out.println("StatusCode:" + response.getStatusLine().getStatusCode() + "==>请求发送成功，并得到响应");
            } else {
                System.out.println("URL:" + url + "==>");
                System.out.println("StatusCode:" + response.getStatusLine().getStatusCode() + "==>请求未得到响应");
                System.out.println("Result:null");

            }
        } catch (Exception e) {
            System.err.println("URL:" + url + "==>请求异常：" + e.getMessage());
            System.err.println("Result:null");

        } finally {
            // The nested finally closes the client even when closing the response throws.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    httpclient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonString;
    }


    /**
     * 表单格式的请求
     *
     * @param url
     * @param params
     * @return
     */
    public static String postForm(String url, JSONObject params) {
        //post方式提交表单
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(url);
            if (params != null) {
                // Each entry becomes one form field; null values are sent as empty strings and
                // other values pass through FastJSONUtil, as in the multipart doPost.
                List<NameValuePair> valuePairs = new LinkedList<>();
                params.entrySet().stream().forEach(data -> {
                    String key = data.getKey();
                    String value = data.getValue() == null ? "" : FastJSONUtil.parseObjectToJSONString(data.getValue());
                    valuePairs.add(new BasicNameValuePair(key, value));
                });
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(valuePairs, Consts.UTF_8);
                // Replaces the content type the entity built, which named UTF-8, with one that
                // names no charset; the percent-encoded body itself stays UTF-8.
                entity.setContentType("application/x-www-form-urlencoded");
                httpPost.setEntity(entity);
            }

            response = httpClient.execute(httpPost);
            System.out.println("上传之后返回的状态码:" + response.getStatusLine().getStatusCode());
            int state = response.getStatusLine().getStatusCode();
            // As in the multipart doPost, only a 200 status returns the body; any other status or
            // exception gives null.
            String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (state != HttpStatus.SC_OK) {
                return null;
            } else {
                return ret;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
