/*
 * Base for the choices that hand the player starting jewels of one series. Each concrete subclass
 * fixes that series through getJewelLevel, and the shared methods index three-entry tables by
 * getLevel, so levels 0 to 2 are the only valid ones. onChoose reads Game.jewels and
 * Game.jewelCount, and getImage reads Game.jewelJson.
 */
package com.by122006.jeweltd.data.choices;

import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

import org.json.JSONObject;

import unnamed.Choices;
import unnamed.Game;
import unnamed.Jewel;

public abstract class AchieveBaseJewels extends Choices.Choice {

    @Override
    public void onChoose() {
        // Number of jewels granted is 1, 2 or 3 for levels 0, 1 and 2, taken from getValues.
        int count = getValues()[getLevel()];
        for (int i = 0; i < count; i++) {
            CopyOnWriteArrayList<Jewel> jewels = Game.jewels;
            // Game.jewels must be non-empty or get(size - 1) throws. The level passed is the
            // series level plus a random multiple of 10: with series 3 and jewelCount 4, (int)(4 *
            // random) is 0 to 3, giving 3, 13, 23 or 33.
            Game.giveJewel(jewels.get(jewels.size() - 1),getJewelLevel()+10*(int)((int) Game.jewelCount*Math.random()));
        }
    }

    @Override
    public int getWeight() {
        // Higher levels give more jewels but are drawn less often: weights 70, 30 and 10.
        return new int[]{70,30,10}[getLevel()];
    }

    @Override
    public String getDescription(int i) {
        return "立刻获得"+getValues()[getLevel()]+"个对应系列基础宝石\n\n“瞧瞧我找到了什么”";
    }

    @SneakyThrows
    @Override
    public String getImage() {
        // Builds a "Mix" composite string: the choice background over 0,0,100,100 and the jewel's
        // "img" entry from Game.jewelJson, indexed by series level, placed in 30,30,70,70.
        // optString yields an empty string when the key is missing, and @SneakyThrows lets a
        // JSONException escape undeclared.
        return "Mix;0,0,100,100,choice/choice_achievebasejewels.png;" +
                "30,30,70,70," +
                new JSONObject(Game.jewelJson.get(getJewelLevel())).optString("img");
    }

    @Override
    public String getName() {
        return new String[]{"废弃的矿洞","普通的矿洞","神秘的矿洞"}[getLevel()];
    }

    @Override
    public int[] getValues() {
        return new int[]{1,2,3};
    }

    /**
     * Series index, used both as the base of the granted jewel's level and as the index into
     * Game.jewelJson.
     */
    abstract public int getJewelLevel();

    /**
     * Eight concrete subclasses, one for each series index from 0 to 7, differ only in the
     * constant they return.
     */
    public static class AchieveBaseJewels7 extends AchieveBaseJewels{
        @Override
        public int getJewelLevel() {
            return 7;
        }
    }
    public static class AchieveBaseJewels6 extends AchieveBaseJewels{
        @Override
        public int getJewelLevel() {
            return 6;
        }
    }
    public static class AchieveBaseJewels5 extends AchieveBaseJewels{
        @Override
        public int getJewelLevel() {
            return 5;
        }
    }
    public static class AchieveBaseJewels4 extends AchieveBaseJewels{
        @Override
        public int getJewelLevel() {
            return 4;
        }
    }
    public static class AchieveBaseJewels3 extends AchieveBaseJewels{
        @Override
        public int getJewelLevel() {
            return 3;
        }
    }
    public static class AchieveBaseJewels2 extends AchieveBaseJewels{
        @Override
        public int getJewelLevel() {
            return 2;
        }
    }
    public static class AchieveBaseJewels1 extends AchieveBaseJewels{
        @Override
        public int getJewelLevel() {
            return 1;
        }
    }
    public static class AchieveBaseJewels0 extends AchieveBaseJewels{
        @Override
        public int getJewelLevel() {
            return 0;
        }
    }
}
