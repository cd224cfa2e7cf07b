/*
 * Converts org.json values into model objects with Gson: a JSONArray becomes a list of cls
 * instances, and anything else becomes a single instance.
 */
package com.talravio.school.utils;

import com.google.gson.Gson;
import com.talravio.school.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * JSON解析
 */
public class GsonUtil {
    /**
     * 当JSONArray需要手动解析时
     * @param object JSONArray/JSONObject
     * @param cls 目标类型
     * @return 对象/对象列表
     */
    public static final Object parseObject(Object object, Class<?> cls) {
        if (object == null || cls == null) return null;
        try {
            if(object instanceof JSONArray) {
                // An empty array yields null, not an empty list.
                if (((JSONArray)object).length() <= 0) return null;
                List<Object> list = new ArrayList<>();
                JSONArray array = new JSONArray(object.toString());
                for(int i = 0; i < array.length(); i++) {
                    try {
                        // Each element is serialized back to text and parsed on its own. Once one
                        // fails, list is null and every later add throws into this catch, so the
                        // whole call returns null.
                        list.add(new Gson().fromJson(array.get(i).toString(), cls));
                    } catch (Exception e) {
                        e.printStackTrace();
                        list = null;
                    }
                }
                return list;
            }
            return new Gson().fromJson(object.toString(), cls);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.errorTagged("GsonParseUtil", "解析异常");
        }
        return null;
    }
}
