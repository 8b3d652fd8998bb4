/*
 * Exchanges data with a monitoring center over HTTP inside an encrypted envelope. Each outgoing
 * payload is serialized to JSON and AES-encrypted under a key made fresh for that call, and that
 * key is sent alongside it, encrypted by RSA under the configured public key. requestData unwraps
 * replies: it checks the state flag, decrypts data with the same per-call key, verifies the
 * signature over the decrypted fields and returns the detailData string. The request methods parse
 * that string into entity lists or maps, and any failure along the way yields null. reportData and
 * reportIssuedInfoData check only the reply's state flag, and reportLogData ignores the reply.
 */
package iflytek.edu.bigdata.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import iflytek.edu.bigdata.constant.CommonEnum;
import iflytek.edu.bigdata.entity.IssuedConfigV2;
import iflytek.edu.bigdata.entity.IssuedInfo;
import iflytek.edu.bigdata.entity.TaskConfig;
import iflytek.edu.bigdata.entity.TaskInfo;
import iflytek.edu.bigdata.entity.TaskRunningLog;
import iflytek.edu.bigdata.util.DateUtils;
import iflytek.edu.bigdata.util.LogUtils;
import iflytek.edu.bigdata.util.StringUtil;
import iflytek.edu.bigdata.util.UUIDGenerator;
import iflytek.edu.bigdata.util.http.RemoteRequest;
import iflytek.edu.bigdata.util.json.FastJSONUtil;
import iflytek.edu.bigdata.util.prop.AgentConfig;
import iflytek.edu.bigdata.util.prop.CustomConfig;
import iflytek.edu.bigdata.util.security.AESEncryptUtil;
import iflytek.edu.bigdata.util.security.DataSecurityUtil;
import iflytek.edu.bigdata.util.security.RSAEncryptUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 监控中心，数据处理类
 */
public class CentralDataProcess {

    /**
     * Returns null, not an empty list, when requestData fails or finds no detail data.
     */
    public List<TaskConfig> requestTaskConfig(String url) throws Exception {
        JSONObject params = new JSONObject();
        params.put("pc", CustomConfig.project_code);
        String data = requestData(url, params);
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        return FastJSONUtil.parseObjectToList(data, TaskConfig.class);
    }

    public List<IssuedConfigV2> requestIssuedConfigV2(String url) throws Exception {
        JSONObject params = new JSONObject();
        params.put("pc", CustomConfig.project_code);
        String data = requestData(url, params);
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        return FastJSONUtil.parseObjectToList(data, IssuedConfigV2.class);
    }

    public List<TaskInfo> requestTaskInfo(String url, String taskId) throws Exception {
        JSONObject params = new JSONObject();
        params.put("pc", CustomConfig.project_code);
        params.put("ti", taskId);
        String data = requestData(url, params);
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        return FastJSONUtil.parseObjectToList(data, TaskInfo.class);
    }

    /**
     * The database and status filters are added only when given; otherwise just the project code
     * and calc date are sent.
     */
    public List<TaskInfo> requestTaskInfo(String url, String calcDate, String targetDatabase, Integer taskStatus) throws Exception {
        JSONObject params = new JSONObject();
        params.put("pc", CustomConfig.project_code);//项目编码
        params.put("cd", calcDate);//计算日期
        if (StringUtil.checkNotNull(targetDatabase)) {
            params.put("td", targetDatabase);//数据库名称
        }
        if (taskStatus != null) {
            params.put("ts", taskStatus);//任务状态
        }
        String data = requestData(url, params);
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        return FastJSONUtil.parseObjectToList(data, TaskInfo.class);
    }

    /**
     * 获取 字段信息
     */
    public Map<String, String>[] requestTableConfigInfo(String targetTable, Integer taskType) throws Exception {

        // Returns four maps in a fixed order: table info, condition info, primary key info, index
        // key info. Each one is built by splitStr from the array under the matching JSON key. Only
        // tableInfo is sorted before splitting, so its map follows string order while the others
        // keep the order the center sent.
        JSONObject params = new JSONObject();
        params.put("pc", CustomConfig.project_code);
        params.put("tt", targetTable);
        params.put("ttp", taskType);
        String data = requestData(AgentConfig.task_getTaskTableInfo, params);
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        JSONObject jsonData = FastJSONUtil.parseToJSONObject(data);
        JSONArray tableInfo = jsonData.getJSONArray("tableInfo");
        sortArray(tableInfo);
        Map<String, String> tableInfoMap = splitStr(tableInfo);
        Map<String, String> conditionInfoMap = splitStr(jsonData.getJSONArray("conditionInfo"));
        Map<String, String> priKeyInfoMap = splitStr(jsonData.getJSONArray("priKeyInfo"));
        Map<String, String> indexKeyInfo = splitStr(jsonData.getJSONArray("indexKeyInfo"));
        // A raw Map array is used because Java cannot create arrays of a generic type, so the
        // assignment to the return type is unchecked.
        Map[] result = new Map[4];
        result[0] = tableInfoMap;
        result[1] = conditionInfoMap;
        result[2] = priKeyInfoMap;
        result[3] = indexKeyInfo;
        return result;
    }

    /**
     * 对字符串进行拆分
     */
    private Map<String, String> splitStr(JSONArray array) {
        // LinkedHashMap keeps insertion order, so the order set by sortArray survives in the
        // returned map; a repeated key keeps its last value.
        Map<String, String> tableInfoMap = new LinkedHashMap<>();
        if (array == null || array.isEmpty()) {
            return tableInfoMap;
        }
        for (int i = 0; i < array.size(); i++) {
            String str = array.getString(i);
            if (StringUtil.isEmpty(str)) {
                continue;
            }
            // a= splits into one part and is skipped, while =b gives two parts and is kept under
            // an empty key. The cut is at the first =, so a=b=c maps a to b=c, and both sides are
            // trimmed.
            if (str.split("=").length < 2) {
                continue;
            }
            int position = str.indexOf("=");
            tableInfoMap.put(str.substring(0, position).trim(), str.substring(position + 1).trim());
        }
        return tableInfoMap;
    }

    /**
     * 字符串数组 排序
     */
    private void sortArray(JSONArray array) {
        if (array == null || array.isEmpty()) {
            return;
        }
        // Sorts the array in place, comparing each element's string form lexically, so 10=x comes
        // before 2=y.
        Collections.sort(array, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return String.valueOf(o1).compareTo(String.valueOf(o2));
            }
        });
    }

    /**
     * 向中心请求数据
     */
    public String requestData(String url, JSONObject requestData) throws Exception {
        // Defaults to logging the reply both before and after decryption.
        return requestData(url, requestData, true);
    }

    /**
     * 向中心请求数据
     */
    public String requestData(String url, JSONObject requestData, Boolean printLogFlag) throws Exception {
        LogUtils.getLogger().info("向中心请求数据，请求参数：{}", requestData);
        JSONObject params = new JSONObject();
        //AES秘钥
        String aesKey = UUIDGenerator.getUUID().toUpperCase() + DateUtils.getDate().getTime();
        params.put("requestData", AESEncryptUtil.encryptByKey(FastJSONUtil.parseObjectToJSONString(requestData), AESEncryptUtil.getKey(aesKey)));
        // Only the RSA-encrypted form of the key is sent, which lets the center recover it and
        // encrypt its answer under it.
        params.put("aesKey", RSAEncryptUtil.encodeRSA(aesKey, AgentConfig.public_key));
        String returnValue = RemoteRequest.postForEntity(url, AgentConfig.md5_key, params, false, false);
        if (printLogFlag) {
            LogUtils.getLogger().info("向中心请求数据，返回值解密前：{}", returnValue);
        } else {
            LogUtils.getLogger().info("向中心请求数据，返回值解密前：{}", "data too long ,not print");
        }
        if (StringUtil.isEmpty(returnValue)) {
            LogUtils.getLogger().error("向监控中心上报数据，异常返回");
            return null;
        }
        JSONObject reslt = FastJSONUtil.parseToJSONObject(returnValue);
        // A reply that is empty, is not JSON or lacks the state key counts as a failed call, and a
        // false state logs the center's msg. Every such case returns null instead of throwing.
        if (reslt == null || !reslt.containsKey("state")) {
            LogUtils.getLogger().error("向监控中心上报数据，异常返回");
            return null;
        }
        if (!reslt.getBoolean("state")) {
            LogUtils.getLogger().error("向中心请求数据，返回错误：{}", reslt.getString("msg"));
            return null;
        }
        String decodeMsg = AESEncryptUtil.decryptByKey(reslt.getString("data"), AESEncryptUtil.getKey(aesKey));
        if (printLogFlag) {
            LogUtils.getLogger().info("向中心请求数据，返回值解密后：{}", decodeMsg);
        } else {
            LogUtils.getLogger().info("向中心请求数据，返回值解密后：{}", "data too long ,not print");
        }
        // The decrypted body carries the payload fields plus an md5 signature, and checkSignature
        // must accept them before detailData is returned.
        JSONObject data = JSONObject.parseObject(decodeMsg);
        //验证 签名
        if (!checkSignature(data)) {
            LogUtils.getLogger().error("向中心请求数据，返回值解密后，验证签名失败！");
            return null;
        }
        String detailData = data.getString("detailData");
        // An empty detailData is logged as an error and returns null, just like any other failure.
        if (StringUtil.isEmpty(detailData)) {
            LogUtils.getLogger().error("向中心请求数据，返回值解密验签后，明细数据为空！");
            return null;
        }
        return detailData;
    }

    /**
     * 上报数据
     */
    public Boolean reportData(String url, Object data, Boolean isNew) throws Exception {
        // Unlike requestData, the reply here is neither decrypted nor signature-checked; only its
        // state flag decides the result. isNew is sent in plain form next to the encrypted
        // payload.
        JSONObject params = new JSONObject();
        //AES秘钥
        String aesKey = UUIDGenerator.getUUID().toUpperCase() + DateUtils.getDate().getTime();
        params.put("dataDetail", AESEncryptUtil.encryptByKey(FastJSONUtil.parseObjectToJSONString(data), AESEncryptUtil.getKey(aesKey)));
        params.put("aesKey", RSAEncryptUtil.encodeRSA(aesKey, AgentConfig.public_key));
        params.put("isNew", isNew);
        // The logged params hold only the encrypted payload and the encrypted key, not the plain
        // data.
        LogUtils.getLogger().info("向监控中心上报数据，请求地址：{}，请求参数：{}", url, params);
        String responseStr = RemoteRequest.postForEntity(url, AgentConfig.md5_key, params, false, false);
        JSONObject reslt = FastJSONUtil.parseToJSONObject(responseStr);
        if (reslt == null || !reslt.containsKey("state")) {
            LogUtils.getLogger().error("向监控中心上报数据，异常返回：{}", responseStr);
            return false;
        }
        if (!reslt.getBoolean("state")) {
            LogUtils.getLogger().error("向监控中心上报数据，返回错误：{}", reslt.getString("msg"));
            return false;
        }
        LogUtils.getLogger().info("向监控中心上报数据成功");
        return true;
    }

    /**
     * Passes false so a possibly large reply is not logged, and returns the parsed JSONObject as
     * it is instead of mapping it to entities.
     */
    public JSONObject requestIssuedInfoV2(String calcDate, Integer taskStatus) throws Exception {
        JSONObject params = new JSONObject();
        params.put("projectCode", CustomConfig.project_code);
        params.put("calcDate", calcDate);
        params.put("taskStatus", taskStatus);
        String data = requestData(AgentConfig.issued_getPrepareSuccessIssuedInfoV2, params, false);
        if (StringUtil.isEmpty(data)) {
            return null;
        }
        return FastJSONUtil.parseToJSONObject(data);
    }

    /**
     * 上报 调度数据，修改调度 状态
     */
    public Boolean reportIssuedInfoData(IssuedInfo issuedInfo, Integer status) throws Exception {
        // Changes the given IssuedInfo before sending, so the caller's object keeps the new status
        // and update time even if the report fails.
        issuedInfo.setTaskStatus(status);
        issuedInfo.setUpdateTime(DateUtils.getDate());
        List<IssuedInfo> updateList = new ArrayList<>();
        updateList.add(issuedInfo);
        // The endpoint is sent a list, so the single record is wrapped in a one-element list.
        return reportData(AgentConfig.issued_reportIssuedInfo, updateList, false);
    }

    /**
     * 上报日志数据
     */
    public void reportLogData(String taskId, Integer logType, String logDesc, String logDetail) {
        // Any exception is printed and swallowed, so a failed log report never interrupts the
        // caller, and the response is never examined.
        try {
            //AES秘钥
            String aesKey = UUIDGenerator.getUUID().toUpperCase() + DateUtils.getDate().getTime();
            TaskRunningLog taskRunningLog = new TaskRunningLog();
            taskRunningLog.setProjectCode(CustomConfig.project_code);
            if (StringUtil.checkNotNull(taskId)) {
                taskRunningLog.setTaskId(taskId);
            }
            if (logType == null) {
                // A missing log type defaults to TYPE_8.
                logType = CommonEnum.LOG_TYPE.TYPE_8.getValue();
            }
            taskRunningLog.setLogType(logType);
            taskRunningLog.setLogDesc(logDesc);
            taskRunningLog.setLogDetail(logDetail);
            taskRunningLog.setCreateTime(DateUtils.getDate());

            JSONObject params = new JSONObject();
            params.put("dataDetail", AESEncryptUtil.encryptByKey(FastJSONUtil.parseObjectToJSONString(taskRunningLog), AESEncryptUtil.getKey(aesKey)));
            params.put("aesKey", RSAEncryptUtil.encodeRSA(aesKey, AgentConfig.public_key));
            LogUtils.getLogger().info("向监控中心上报日志数据，请求地址：{}，请求参数：{}", AgentConfig.task_reportTaskRunningLog, params);
            RemoteRequest.postForEntity(AgentConfig.task_reportTaskRunningLog, AgentConfig.md5_key, params, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 验证签名
     */
    private boolean checkSignature(JSONObject data) {
        // Every field except md5 goes into the list, in the key set's iteration order; md5 stays
        // null when the reply has no such field.
        List<String> checkList = new ArrayList<>();
        String md5 = null;
        Iterator<String> it = data.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = data.getString(key);
            // 如果是签名信息，则 跳过
            if ("md5".equals(key)) {
                md5 = value;
                continue;
            }
            checkList.add(value);
        }
        if (!DataSecurityUtil.checkSignature(checkList, md5)) {
            return false;
        }
        return true;
    }
}
