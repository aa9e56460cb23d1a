package com.privelor.app.model;

import com.privelor.app.net.Api;

import org.json.JSONObject;

/** 书库中的一部作品 */
public class Novel {
    public int id, chapters;
    public String title = "", author = "", studio = "", intro = "", cover = "", updated = "";
    /** 投稿审核：pending / approved / rejected，及审核理由 */
    public String status = "", reviewNote = "";
    private String code = "";

    public static Novel from(JSONObject o) {
        Novel n = new Novel();
        n.id = o.optInt("id");
        n.chapters = o.optInt("chapters");
        n.code = o.optString("code");
        n.title = o.optString("title");
        n.author = o.optString("author");
        n.studio = o.optString("studio");
        n.intro = o.optString("intro");
        n.cover = o.optString("cover");
        n.updated = o.optString("updated");
        n.status = o.optString("status");
        n.reviewNote = o.optString("review_note");
        return n;
    }

    /** 作品编号；服务器没给时用 id */
    public String code() { return code.isEmpty() ? String.valueOf(id) : code; }

    /** 封面完整 URL，没有封面时为 "" */
    public String coverUrl() { return Api.avatar(cover); }
}
