package com.privelor.app;

/** 应用常量。 */
public final class C {
    private C() {}
    /**
     * BASE must end in "/" so that API becomes BASE plus "api/". System property app.base overrides it.
     */
    public static final String BASE  = System.getProperty("app.base", "https://app-server.example/");
    public static final String API   = BASE + "api/";
    public static final String PREF  = "aura";
}
