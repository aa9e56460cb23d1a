package com.privelor.app.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privelor.app.util.Ui;

/**
 * 顶栏灵动岛：屏幕顶部居中的悬浮胶囊。
 *
 * <p>It has three states. MINI shows the collapsed pill (the mini view); tapping it opens the
 * island. OPEN widens the island and shows the nav view. SET shows the settings view, as tall as
 * the settings height given to the constructor. While the island is OPEN or SET the scrim view
 * is shown behind it, and a tap on the scrim closes the island back to MINI.
 *
 * <p>Only one of the three children is visible at a time; a state change swaps visibility and
 * resizes the island, without animation.
 */
public class DynamicIsland extends FrameLayout {

    public enum State { MINI, OPEN, SET }

    private static final int BG = 0xEE14121F;
    private static final int MINI_H_DP = 36;
    private static final int NAV_H_DP = 52;
    private static final int TOP_GAP_DP = 10;
    private static final int SIDE_GAP_DP = 12;
    private static final int SET_RADIUS_DP = 28;

    private final int miniWidthDp;
    private final int settingsHeightDp;
    private int openWidthDp = 360;

    private View mini, nav, settings;
    private View scrim;
    private State state = State.MINI;
    private final GradientDrawable bg = new GradientDrawable();

    /**
     * @param miniWidthDp      width of the collapsed pill, in dp
     * @param settingsHeightDp height of the settings panel in dp; 0 or less means it wraps its
     *                         content (callers without a settings view pass 0)
     */
    public DynamicIsland(Activity a, int miniWidthDp, int settingsHeightDp) {
        super(a);
        this.miniWidthDp = miniWidthDp;
        this.settingsHeightDp = settingsHeightDp;
        bg.setColor(BG);
        bg.setStroke(Ui.dp(a, 1), 0x1AFFFFFF);
        bg.setCornerRadius(999);
        setBackground(bg);
        // Swallows taps on the island's own background so they do not reach the scrim below.
        setClickable(true);
    }

    /** Width of the island when OPEN or SET, in dp. It is still capped to the screen width. */
    public void setOpenWidthDp(int dp) {
        openWidthDp = dp;
        if (state != State.MINI) apply();
    }

    /** settings may be null; showSettings then does nothing. */
    public void setContent(View mini, View nav, View settings) {
        removeAllViews();
        this.mini = mini;
        this.nav = nav;
        this.settings = settings;
        addView(mini, new LayoutParams(-1, Ui.dp(getContext(), MINI_H_DP), Gravity.CENTER));
        addView(nav, new LayoutParams(-1, Ui.dp(getContext(), NAV_H_DP), Gravity.CENTER));
        if (settings != null) {
            int h = settingsHeightDp > 0 ? Ui.dp(getContext(), settingsHeightDp) : -2;
            addView(settings, new LayoutParams(-1, h, Gravity.CENTER));
        }
        mini.setOnClickListener(v -> showNav());
        apply();
    }

    /**
     * Adds the island at the top centre of content, below the status bar. scrim is the dimming
     * view behind the island; a tap on it closes the island.
     */
    public void attach(ViewGroup content, View scrim) {
        this.scrim = scrim;
        if (scrim != null) scrim.setOnClickListener(v -> close());
        LayoutParams lp = new LayoutParams(widthPx(), -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = statusBarHeight() + Ui.dp(getContext(), TOP_GAP_DP);
        content.addView(this, lp);
        apply();
    }

    public State state() { return state; }

    public void showNav() { setState(State.OPEN); }

    public void showSettings() {
        if (settings == null) return;
        setState(State.SET);
    }

    /** Back to the collapsed pill. */
    public void close() { setState(State.MINI); }

    private void setState(State s) {
        state = s;
        apply();
    }

    private void apply() {
        if (mini != null) mini.setVisibility(state == State.MINI ? VISIBLE : GONE);
        if (nav != null) nav.setVisibility(state == State.OPEN ? VISIBLE : GONE);
        if (settings != null) settings.setVisibility(state == State.SET ? VISIBLE : GONE);
        bg.setCornerRadius(state == State.SET ? Ui.dp(getContext(), SET_RADIUS_DP) : 999);
        if (scrim != null) scrim.setVisibility(state == State.MINI ? GONE : VISIBLE);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = widthPx();
            setLayoutParams(lp);
        }
    }

    private int widthPx() {
        if (state == State.MINI) return Ui.dp(getContext(), miniWidthDp);
        int screen = getResources().getDisplayMetrics().widthPixels;
        int max = screen - 2 * Ui.dp(getContext(), SIDE_GAP_DP);
        return Math.min(Ui.dp(getContext(), openWidthDp), max);
    }

    private int statusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : Ui.dp(getContext(), 24);
    }
}
