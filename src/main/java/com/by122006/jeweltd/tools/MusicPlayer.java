package com.by122006.jeweltd.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class MusicPlayer {
    private static MusicPlayer instance;
    private final Context context;
    private MediaPlayer player;

    private MusicPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MusicPlayer getInstance(Context context) {
        if (instance == null) instance = new MusicPlayer(context);
        return instance;
    }

    /**
     * 播放assets中的音乐，替换正在播放的音乐；音乐关闭时只停止当前音乐
     */
    public synchronized void play(String assetName, boolean loop) {
        // Called from the UI thread (Loading) and the game loop (DayNightCycle), hence
        // synchronized.
        if (player != null) {
            player.release();
            player = null;
        }
        if (!PlayState.playable) return;
        try {
            // .mid files are stored uncompressed in the package, so openFd can reach them.
            AssetFileDescriptor fd = context.getAssets().openFd(assetName);
            player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            player.setLooping(loop);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // A missing or unplayable track leaves the game silent rather than stopping it.
            // The next play releases the failed player.
            e.printStackTrace();
        }
    }
}
