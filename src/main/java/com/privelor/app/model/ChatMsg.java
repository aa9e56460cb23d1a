package com.privelor.app.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 聊天室的一条消息 */
public class ChatMsg {
    public long id;
    public String code = "", username = "", avatar = "", content = "", created = "";
    public boolean edited;
    public List<Title> titles = new ArrayList<>();

    public static ChatMsg from(JSONObject o) {
        ChatMsg m = new ChatMsg();
        m.id = o.optLong("id");
        m.code = o.optString("code");
        m.username = o.optString("username");
        m.avatar = o.optString("avatar");
        m.content = o.optString("content");
        m.created = o.optString("created");
        m.edited = o.optInt("edited") != 0;
        Title.addAll(o.optJSONArray("titles"), m.titles);
        return m;
    }

    /** "2026-12-25 08:30:00" 显示为 "12-25 08:30" */
    public String timeText() { return created.length() >= 16 ? created.substring(5, 16) : created; }
}
