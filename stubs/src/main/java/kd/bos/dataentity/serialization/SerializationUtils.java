package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

/** Stand-in for the host platform's JSON serialization, on fastjson: beans by their properties, enums by name. */
public class SerializationUtils {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<?> type) {
        return (T) JSON.parseObject(text, type);
    }

    /** The list the text holds; no text gives an empty list. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<?> type) {
        if (text == null || text.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>((List<T>) JSON.parseArray(text, type));
    }
}
