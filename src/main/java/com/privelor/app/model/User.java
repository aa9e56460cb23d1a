package com.privelor.app.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 登录用户；profile() 另带未读数与收藏 */
public class User {
    public int id, unread;
    public String code = "", username = "", email = "", avatar = "";
    public boolean isCreator;
    public List<Title> titles = new ArrayList<>();
    public List<Novel> favs = new ArrayList<>();

    public static User basic(JSONObject o) {
        User u = new User();
        u.id = o.optInt("id");
        u.code = o.optString("code");
        u.username = o.optString("username");
        u.email = o.optString("email");
        u.avatar = o.optString("avatar");
        u.isCreator = o.optBoolean("is_creator");
        Title.addAll(o.optJSONArray("titles"), u.titles);
        return u;
    }

    public static User profile(JSONObject o) {
        User u = basic(o);
        u.unread = o.optInt("unread");
        JSONArray fs = o.optJSONArray("favs");
        if (fs != null) for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.optJSONObject(i); if (f != null) u.favs.add(Novel.from(f));
        }
        return u;
    }
}
