package com.privelor.app.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/** 用户头衔：文字 + 颜色（#RRGGBB） */
public class Title {
    public String title = "", color = "";

    public static Title from(JSONObject o) {
        Title t = new Title();
        t.title = o.optString("title");
        t.color = o.optString("color");
        return t;
    }

    /** 把 JSON 数组里的头衔加进 out；arr 为 null 时什么都不加 */
    public static void addAll(JSONArray arr, List<Title> out) {
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i); if (t != null) out.add(from(t));
        }
    }
}
