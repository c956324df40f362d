/*
 * Periodic trade-off choice. onChoose stamps the current record count into the choice's data under
 * "lc", and applyToAll later compares each selected instance against that stamp. getDescription
 * reads the same stamp to show how many stages are left.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.data.Chapters;

import unnamed.Choices;
import unnamed.Game;

public class AchieveChoiceButEachDamage extends Choices.Choice {
    public static void applyToAll() {
        Choices.instances(AchieveChoiceButEachDamage.class).forEach(c -> {
            // Fires once five more records have passed since the stamp: with lc 10 it fires at a
            // count of 15 or more, then re-stamps so the next trigger needs five more.
            if (c.data().getInt("lc") + 5 <= Chapters.getRecordCount()) {
                c.data().put("lc", Chapters.getRecordCount());
                Choices.trigger(null);
                // HP loss is five per selected choice; with 6 selected it costs 30 HP.
                Game.loseHp(Choices.selected().size() * 5);
            }
        });
    }

    @Override
    public void onChoose() {
        data().put("lc", Chapters.getRecordCount());
    }

    @Override
    public String getDescription(int i) {
        // getInteger returns null before onChoose has stamped "lc", which selects the text without
        // a countdown; otherwise remaining = lc - count + 5, e.g. lc 10 and count 12 give 3.
        Integer data = data().getInteger("lc");
        return data != null ?
                        "每5关结束时，额外获得" +
                        getValues()[getLevel()] +
                        "个宝箱并失去宝物数*5的生命值\n该伤害可致死\n剩余关卡数:" + (data - Chapters.getRecordCount() + 5) + "\n\n“我的力量在无止境地变强”" :
                "每5关结束时，额外获得" + getValues()[getLevel()] + "个宝箱并失去宝物数*5的生命值\n该伤害可致死\n\n" +
                        "“我的力量在无止境地变强”";
    }

    @Override
    public int getWeight() {
        return 20;
    }

    @Override
    public String getImage() {
        return "choice/choice_achievechoice_buteachdamage.png";
    }

    @Override
    public String getName() {
        return "过载";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }
}
