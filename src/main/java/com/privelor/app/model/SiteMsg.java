package com.privelor.app.model;

import org.json.JSONObject;

/** 站内消息（公告、审核结果、创作者申请结果等） */
public class SiteMsg {
    public int id;
    public String type = "", title = "", content = "", created = "";
    public boolean read;

    public static SiteMsg from(JSONObject o) {
        SiteMsg m = new SiteMsg();
        m.id = o.optInt("id");
        m.type = o.optString("type");
        m.title = o.optString("title");
        m.content = o.optString("content");
        m.created = o.optString("created");
        m.read = o.optInt("is_read") != 0;
        return m;
    }

    public String typeName() {
        switch (type) {
            case "announcement": return "公告";
            case "review": return "审核";
            case "creator": return "创作者";
            default: return "通知";
        }
    }
}
