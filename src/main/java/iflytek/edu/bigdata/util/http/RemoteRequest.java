/*
 * Sends requests to a remote service by HTTP POST. Each request is signed with a random nonce and
 * a caller-supplied md5 value and, by default, RSA-encrypted with AgentConfig.public_key. The
 * typed helpers all go through the five-argument postForEntity in synchronous RSA mode. They then
 * parse the reply as a JSON envelope, whose state flag decides between logging msg and converting
 * data into a bean or a list. getForEntity is a plain GET that returns the raw body.
 */
package iflytek.edu.bigdata.util.http;

import com.alibaba.fastjson.JSONObject;

import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.json.FastJSONUtil;
import iflytek.edu.bigdata.util.prop.AgentConfig;
import iflytek.edu.bigdata.util.security.DataSecurityUtil;
import iflytek.edu.bigdata.util.security.RSAEncryptUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.AsyncRestTemplate;

public class RemoteRequest {

    /**
     * Keys of the reply envelope: a boolean success flag, an error message and the payload.
     */
    public static final String STATE = "state";
    public static final String MSG = "msg";
    public static final String DATA = "data";

    /**
     * Returns null when state is false, after logging msg; otherwise data is re-rendered and bound
     * to classType through FastJSONUtil.
     */
    public static <T> T postForEntity(String url, String md5, Object param, Class<T> classType) {
        String returnValue = postForEntity(url, md5, param, false, true);
        JSONObject jsonObj = FastJSONUtil.parseToJSONObject(returnValue);
        if (!jsonObj.getBoolean(STATE)) {
            // 返回失败信息
            LogUtils.getLogger().error(jsonObj.getString(MSG));
            return null;
        }

        return FastJSONUtil.parseObjectToBean(jsonObj.getJSONObject(DATA), classType);
    }

    /**
     * Same envelope handling as the bean variant, but data must be a JSON array and becomes a list
     * of classType.
     */
    public static <T> List<T> postForList(String url, String md5, Object param, Class<T> classType) {
        String returnValue = postForEntity(url, md5, param, false, true);
        JSONObject jsonObj = FastJSONUtil.parseToJSONObject(returnValue);
        if (!jsonObj.getBoolean(STATE)) {
            // 返回失败信息
            LogUtils.getLogger().error(jsonObj.getString(MSG));
            return null;
        }

        return FastJSONUtil.parseObjectToList(jsonObj.getJSONArray(DATA), classType);
    }

    /**
     * 调用服务并且不处理返回结果，所有处理都放到调用处
     */
    public static JSONObject postForEntity(String url, String md5, Object param) {
        // Always synchronous and RSA-encrypted; the caller inspects state, msg and data itself.
        String returnValue = postForEntity(url, md5, param, false, true);
        return FastJSONUtil.parseToJSONObject(returnValue);
    }

    public static String postForEntity(String url, String md5, Object param, Boolean isAsync, Boolean isRsa) {
        String paramString = null;
        // String params are sent as given; any other object is serialized with FastJSONUtil's
        // fixed settings, so its fields go out sorted and with nulls written.
        if (param instanceof String) {
            paramString = String.valueOf(param);
        } else {
            paramString = FastJSONUtil.parseObjectToJSONString(param);
        }

        // A fresh 10-character nonce on every call goes into both the signed list and the
        // xAuthNonce header, so repeated calls with the same params differ in signing input.
        String nonce = iflytek.edu.bigdata.util.RandomUtils.getRandomString(10);
        List<String> paramList = new ArrayList<>();
        paramList.add(paramString);
        paramList.add(nonce);
        paramList.add(md5);
        // Signed over the plaintext JSON, the nonce and md5, in that list order, before any
        // encryption, so the signature covers the readable body and not the ciphertext sent.
        String signature = DataSecurityUtil.signature(paramList);

        HttpHeaders headers = new HttpHeaders();
        headers.add("xAuthSign", signature);
        headers.add("xAuthNonce", nonce);

        HttpEntity<String> requestEntity = null;
        try {
            if (isRsa) {
                paramString = RSAEncryptUtil.encodeRSA(paramString, AgentConfig.public_key);
            }
            // The body is the RSA ciphertext, or the plain JSON when isRsa is false, URL-encoded
            // as UTF-8; the two auth headers stay unencrypted.
            requestEntity = new HttpEntity<>(URLEncoder.encode(paramString, "utf-8"), headers);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.getLogger().error("服务调用出错：" + e.getMessage());
            // Nothing is sent when RSA encryption or URL encoding throws.
            return null;
        }
        // Async mode fires the request on a new AsyncRestTemplate and drops the returned future,
        // so the caller gets null and never sees the reply or its errors.
        if (isAsync) {
            AsyncRestTemplate asyncRestTemplate = new AsyncRestTemplate();
            asyncRestTemplate.postForEntity(url, requestEntity, String.class);
            return null;
        } else {
            return RestClientPool.getClient().postForObject(url, requestEntity, String.class);
        }
    }

    public static String getForEntity(String url) {
        return RestClientPool.getClient().getForObject(url, String.class);
    }
}
