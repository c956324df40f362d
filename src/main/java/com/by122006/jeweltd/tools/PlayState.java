package com.by122006.jeweltd.tools;

import android.content.Context;

/**
 * The music state. playable is the music switch that GameSaver saves with the settings;
 * MusicPlayer reads it before every track.
 */
public class PlayState {
    public static boolean playable = true;
    private static PlayState instance;
    private final Context context;

    private PlayState(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PlayState getInstance(Context context) {
        if (instance == null) instance = new PlayState(context);
        return instance;
    }

    /**
     * 设置音乐asset的播放状态：value为true时循环播放，替换正在播放的音乐
     */
    public PlayState putBoolean(String assetName, boolean value) {
        // Loading calls this with ("loading.mid", true) as the title screen appears; it is the
        // only start of the title music.
        MusicPlayer.getInstance(context).play(assetName, value);
        return this;
    }
}
