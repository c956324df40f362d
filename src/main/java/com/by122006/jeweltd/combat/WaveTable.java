/*
 * Builds the game's wave list as static state: each wave is a list of integer monster types, and a
 * parallel list holds the wave names. initWaves() clears both lists before refilling them, so
 * calling it again doesn't duplicate waves. Both helpers add the name as they build a wave, which
 * keeps index i of names labelling index i of waves. The two hand-built waves at the end add their
 * names directly for the same reason.
 */
package com.by122006.jeweltd.combat;

import java.util.ArrayList;

public class WaveTable {
    /**
     * One inner list per wave, with one integer per monster.
     */
    public static ArrayList<ArrayList<Integer>> waves = new ArrayList<>();
    /**
     * Parallel to waves: names.get(i) labels waves.get(i).
     */
    public static ArrayList<String> names=new ArrayList<>();

    public static void initWaves() {
        names.clear();
        waves.clear();
        //001～010
        waves.add(repeatWave("普通", 0, 10));
        waves.add(repeatWave("普通", 1, 10));
        waves.add(repeatWave("普通", 2, 10));
        waves.add(repeatWave("普通", 3, 10));
        waves.add(repeatWave("飞行", 4, 10));
        waves.add(repeatWave("普通", 5, 10));
        waves.add(repeatWave("普通", 6, 10));
        waves.add(repeatWave("生命回复", 7, 10));
        waves.add(repeatWave("闪避", 8, 10));
        waves.add(repeatWave("boss", 9, 1));
        //011～020
        waves.add(repeatWave("普通", 10, 10));
        waves.add(repeatWave("普通", 11, 10));
        waves.add(repeatWave("普通", 12, 10));
        waves.add(repeatWave("普通", 13, 10));
        waves.add(repeatWave("飞行", 14, 10));
        waves.add(repeatWave("魔免", 15, 10));
        waves.add(repeatWave("闪避", 16, 10));
        waves.add(repeatWave("生命回复", 17, 10));
        waves.add(repeatWave("闪避", 18, 10));
        waves.add(repeatWave("boss", 19, 1));
        //021～030
        waves.add(repeatWave("闪避", 20, 10));
        waves.add(repeatWave("闪避", 21, 10));
        waves.add(repeatWave("护甲", 22, 10));
        waves.add(repeatWave("普通", 23, 10));
        waves.add(repeatWave("生命回复", 24, 10));
        waves.add(repeatWave("魔免", 25, 10));
        waves.add(repeatWave("飞行", 26, 10));
        waves.add(repeatWave("生命回复", 27, 10));
        waves.add(repeatWave("飞行", 28, 10));
        waves.add(repeatWave("boss", 29, 1));
        //031～040
        waves.add(repeatWave("急速", 30, 10));
        waves.add(repeatWave("普通", 31, 10));
        waves.add(repeatWave("急速", 32, 10));
        waves.add(repeatWave("魔抗", 33, 10));
        waves.add(repeatWave("飞行", 34, 10));
        waves.add(repeatWave("飞行", 35, 10));
        waves.add(repeatWave("回复", 36, 10));
        waves.add(repeatWave("弱魔 闪避", 37, 10));
        waves.add(repeatWave("急速", 38, 10));
        waves.add(repeatWave("boss", 39, 1));
        //041~
        waves.add(randomWave("恶魔山", 3, new int[]{40}));
        waves.add(randomWave("恶魔山", 4, new int[]{40, 41}));
        waves.add(randomWave("恶魔山", 5, new int[]{40, 41, 42}));
        waves.add(randomWave("恶魔山", 5, new int[]{40, 41, 42, 43, 44}));
        waves.add(randomWave("恶魔山", 7, new int[]{41, 42, 43, 44}));
        waves.add(randomWave("恶魔山", 10, new int[]{43, 44}));
        waves.add(randomWave("恶魔山", 1, new int[]{45, 46}));
        // Hand-built waves list their types directly and add the name themselves to keep the two
        // lists aligned.
        ArrayList<Integer> dontLookWave = new ArrayList<>();
        dontLookWave.add(110);
        dontLookWave.add(47);
        names.add("别瞅我");
        waves.add(dontLookWave);
        ArrayList<Integer> damageTestWave = new ArrayList<>();
        damageTestWave.add(100);
        damageTestWave.add(101);
        damageTestWave.add(99);
        damageTestWave.add(102);
        damageTestWave.add(103);
        names.add("伤害测试");
        waves.add(damageTestWave);
    }

    public static ArrayList<Integer> randomWave(String name, int size, int[] type) {
        ArrayList<Integer> wave = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            try {
                // Math.random()*length lies in [0,length), so the cast gives a valid index with
                // equal odds for each pool entry.
                wave.add(type[(int) (Math.random() * type.length)]);
            } catch (Exception e) {
                wave.add(type[0]);
            }
        }
        // The name is added even when size is 0 and the wave is empty.
        names.add(name);
        return wave;
    }

    /**
     * A wave of size copies of a single type.
     */
    static ArrayList<Integer> repeatWave(String name, int type, int size) {
        ArrayList<Integer> wave = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            wave.add(type);
        }
        names.add(name);
        return wave;
    }

    /**
     * Zero before the first initWaves call; afterwards names has the same length.
     */
    public static int waveCount() {
        return waves.size();
    }
}
