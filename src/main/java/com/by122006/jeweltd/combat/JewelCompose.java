package com.by122006.jeweltd.combat;

import android.widget.Toast;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.effect.TimedSprite;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

public class JewelCompose {

    // === 合成判定 ===

    public static boolean canComposeBasic(Tower tower) {
        // The count includes the tower itself, a jewel of this round, so one other match is
        // enough.
        return sameLevelJewels(tower).size() >= 2 && tower.median < 60;
    }

    public static boolean canComposeAdvanced(Tower tower) {
        ArrayList<Tower> list = sameLevelJewels(tower);
        int count = list.size();
        // For jewel ids (median) 40–49, selected towers do not count. Five matches with two selected count as
        // 3, which is below 4.
        if (tower.median / 10 == 4) {
            for (Tower t : list) {
                if (t.selected) count--;
            }
        }
        return count >= 4 && tower.median < 50;
    }

    public static ArrayList<Tower> sameLevelJewels(Tower tower) {
        ArrayList<Tower> list = new ArrayList<Tower>();
        for (Tower t : GameState.roundJewels) {
            if (t.median == tower.median) {
                list.add(t);
            }
        }
        return list;
    }

    static int nextBasicLevel(int typeId) {
        return typeId + 10;
    }

    static int nextAdvancedLevel(int typeId) {
        // For example, 30 → 50, but 40 → 99 because 60 reaches the limit.
        if (typeId + 20 >= 60) return 99;
        return typeId + 20;
    }

    // === 合成执行 ===

    public static boolean composeUpgrade(Tower t) {
        // Every jewel of the round, t included, is killed first. t must be revived after this loop,
        // not before.
        for (Tower other : GameState.roundJewels) {
            other.die();
        }
        t.revive();
        int nextId = nextBasicLevel(t.median);
        t.parseJson(GameState.jewelConfigs.get(nextId), Game.activity);
        Toast.makeText(Game.activity, "已合成 " + t.name, Toast.LENGTH_LONG).show();
        TimedSprite anim = new TimedSprite();
        anim.frameDuration = 200;
        anim.setPosition(t.posX, t.posY);
        anim.setSize(Game.cellSize * 4, (int) (Game.cellSize * 2.7));
        anim.start("upgrade", Game.frontEffects);
        anim.setAlpha(220);
        Game.frontEffects.add(anim);
        GameState.finishKeep(Game.activity);
        Game.activity.selected = t;
        Game.activity.refreshData();
        return true;
    }

    public static boolean composeDowngrade(Tower t) {
        for (Tower other : GameState.roundJewels) {
            other.die();
        }
        t.revive();
        int nextId = nextAdvancedLevel(t.median);
        t.parseJson(GameState.jewelConfigs.get(nextId), Game.activity);
        Toast.makeText(Game.activity, "已合成 " + t.name, Toast.LENGTH_LONG).show();
        GameState.finishKeep(Game.activity);
        Game.activity.selected = t;
        Game.activity.refreshData();
        return true;
    }
}
