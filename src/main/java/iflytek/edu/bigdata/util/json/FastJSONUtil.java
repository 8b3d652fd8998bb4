/*
 * Converts between Java objects, JSON text and fastjson JSONObject and JSONArray values. Every
 * public conversion treats a String argument as JSON text and parses it directly. Any other object
 * is first written to text by process, which applies one fixed serializer setup plus optional
 * per-call filters chosen by the METHOD_* keys in methodsParam; that text is then parsed into the
 * target shape. Null input gives null output in every entry point except process.
 */
package iflytek.edu.bigdata.util.json;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.AfterFilter;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.NameFilter;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JSONObject、JSONArray互转
 */
public class FastJSONUtil {

    /**
     * Keys that process looks up in methodsParam; each key's value must have the type process
     * casts it to.
     */
    public static String METHOD_DATE = "serializeForDate";// 时间格式序列化
    public static String METHOD_PROPERTY_FILTER = "serializeForPropertyFilter";// 属性过滤器
    public static String METHOD_AFTER_FILTER = "serializeForAfterFilter"; // 后置属性过滤器
    public static String METHOD_VALUE_FILTER = "serializeForValueFilter"; // 值过滤
    public static String METHOD_NAME_FILTER = "serializeForNameFilter"; // 属性键转化

    /**
     * parseToJSONObject(obj, null)
     */
    public static JSONObject parseToJSONObject(Object object) {
        return parseToJSONObject(object, null);
    }

    /**
     * Object 转 JSONObject
     *
     * @param object       字符串对象也可
     * @param methodsParam 方法执行参数
     */
    public static JSONObject parseToJSONObject(Object object, Map<String, Object> methodsParam) {
        // Strings skip process, so methodsParam has no effect on them.
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            return JSONObject.parseObject(object.toString());
        }

        // Non-string input is written out and parsed back, so a date format or filters passed in
        // methodsParam shape the keys and values of the resulting JSONObject.
        return JSONObject.parseObject(process(object, methodsParam));
    }

    /**
     * list/字符串表示list均可转为JSONArray
     * parseToJSONArray(obj, null)
     */
    public static JSONArray parseToJSONArray(Object object) {
        return parseToJSONArray(object, null);
    }

    /**
     * 数组转JSONArray
     *
     * @param methodsParam 方法执行参数
     */
    public static JSONArray parseToJSONArray(Object object, Map<String, Object> methodsParam) {
        if (object == null) {
            return null;
        }
        // As with objects, a String is parsed directly and any methodsParam is ignored.
        if (object instanceof String) {
            return JSONArray.parseArray(object.toString());
        }

        return JSONArray.parseArray(process(object, methodsParam));
    }

    /**
     * object(bean/hashmap/list...)
     * 转换为JSONString
     */
    public static String parseObjectToJSONString(Object object) {
        return parseObjectToJSONString(object, null);
    }

    /**
     * object(bean/hashmap/list...)
     * 转换为JSONString
     *
     * @param methodsParam 方法执行参数
     */
    public static String parseObjectToJSONString(Object object, Map<String, Object> methodsParam) {
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            // A String is returned as is and is not checked or quoted: passing abc yields abc, not
            // "abc" in quotes.
            return object.toString();
        }
        return process(object, methodsParam);
    }

    /**
     * 转换为bean
     * obj -> bean
     *
     * @param classType 需要将对象序列化到的Class
     */
    public static <T> T parseObjectToBean(Object object, Class<T> classType) {
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            return JSONObject.parseObject(object.toString(), classType);
        }
        // Non-string input such as a JSONObject is rendered to text and parsed again into
        // classType; this is how RemoteRequest turns its data field into a bean.
        return JSONObject.parseObject(process(object, null), classType);
    }

    /**
     * 转换为list
     * obj -> list
     */
    public static <T> List<T> parseObjectToList(Object object, Class<T> classType) {
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            return JSONArray.parseArray(object.toString(), classType);
        }
        // Same round trip as parseObjectToBean, but the rendered text must be a JSON array.
        return JSONArray.parseArray(process(object, null), classType);
    }


    /**
     * 以固定的序列化配置将对象转换为JSON字符串
     *
     * @param object       源数据 -> String
     * @param methodsParam 方法执行参数
     * @return String
     */
    public static String process(Object object, Map<String, Object> methodsParam) {
        // A new writer and serializer on each call, so a date format or filters added below never
        // carry over to other calls.
        SerializeWriter out = new SerializeWriter();

        JSONSerializer serializer = new JSONSerializer(out);
        // Repeated references to one object are written out in full rather than as $ref pointers.
        // Fields are sorted by name and null fields are kept, with null strings written as ""
        // while null numbers stay null. For example, a bean with name=null and age=null comes out
        // as {"age":null,"name":""}.
        serializer.config(SerializerFeature.DisableCircularReferenceDetect, true);
        serializer.config(SerializerFeature.SortField, true);// 排序
        serializer.config(SerializerFeature.WriteMapNullValue, true);
        serializer.config(SerializerFeature.WriteNullNumberAsZero, false);
        serializer.config(SerializerFeature.WriteNullStringAsEmpty, true);
        if (methodsParam != null && !methodsParam.isEmpty()) {
            Set<String> keySet = methodsParam.keySet();
            // Each key is matched by its exact METHOD_* name and its value cast to the matching
            // type, so a value of the wrong type throws ClassCastException; METHOD_DATE expects a
            // date pattern string.
            if (keySet.contains(METHOD_DATE)) {
                // Set on this serializer only; JSON.DEFFAULT_DATE_FORMAT stays as it is.
                serializer.setDateFormat((String) methodsParam.get(METHOD_DATE));
                serializer.config(SerializerFeature.WriteDateUseDateFormat, true);
            }
            if (keySet.contains(METHOD_NAME_FILTER)) {// 添加属性名过滤处理
                serializer.getNameFilters().add((NameFilter) methodsParam.get(METHOD_NAME_FILTER));
            }
            if (keySet.contains(METHOD_AFTER_FILTER)) {// 添加后置属性过滤处理
                serializer.getAfterFilters().add((AfterFilter) methodsParam.get(METHOD_AFTER_FILTER));
            }
            if (keySet.contains(METHOD_VALUE_FILTER)) {// 添加属性值过滤处理
                serializer.getValueFilters().add((ValueFilter) methodsParam.get(METHOD_VALUE_FILTER));
            }
        }
        // Written only after all configuration, because features and filters take effect while the
        // object is written.
        serializer.write(object);
        return out.toString();
    }
}
