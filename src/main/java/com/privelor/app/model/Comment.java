package com.privelor.app.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 作品的一条评分评论；mine 为当前用户自己的 */
public class Comment {
    public int rating;
    public String username = "", avatar = "", content = "", time = "";
    public boolean mine, isCreator;
    public List<Title> titles = new ArrayList<>();

    public static Comment from(JSONObject o) {
        Comment c = new Comment();
        c.rating = o.optInt("rating");
        c.username = o.optString("username");
        c.avatar = o.optString("avatar");
        c.content = o.optString("content");
        c.time = o.optString("created");
        c.mine = o.optBoolean("mine");
        c.isCreator = o.optBoolean("is_creator");
        Title.addAll(o.optJSONArray("titles"), c.titles);
        return c;
    }
}
