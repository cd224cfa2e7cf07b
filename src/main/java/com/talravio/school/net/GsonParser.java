/*
 * Turns a JSON object string into a GsonParser via Gson. It returns null for null or empty input
 * and for any parse failure, which is only logged.
 */
package com.talravio.school.net;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 用Gson把JSON字符串解析为GsonParser对象
 */
public class GsonParser extends Parser
{
    @Override
    public <T> T parser(T data)
    {
        if (null == data || data.equals("") )
        {
            return null;
        }
        else
        {
            try
            {
                // Parsing into a JSONObject first rejects any text that is not a JSON object.
                JSONObject json = new JSONObject(data.toString());
                Gson gson = new Gson();
                return (T) gson.fromJson(json.toString(), GsonParser.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }

}
