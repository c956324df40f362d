/*
 * Once chosen, marks each spawning non-boss enemy as challenged and upgrades it by one step, as
 * long as the "isUsed" flag written at choice time stays false.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.Enemy;

public class ChallengeChapter extends ChoiceManager.Choices {
    @Override
    public void onChoose() {
        getData().put("isUsed",false);
    }

    @Override
    public void onEnemySpawn(Enemy enemy, int i) {
        if (enemy.boss) return;
        // When isUsed is true, spawns pass through untouched.
        if(getData().getBoolean("isUsed"))return;
        enemy.challenged = true;
        // upgrading must not advance the shared counter
        int saved = Enemy.upgradeCounter;
        enemy.upgrade(1);
        Enemy.upgradeCounter = saved;
    }

    @Override
    public int getWeight() {
        // Weight by level: level 0 gives 20 and level 1 gives 10.
        return new int[]{20,10}[getLevel()];
    }

    @Override
    public String getDescription(int index) {
        return "选择时生效：下一关卡中所有非boss怪物会进行一次难度提升\n" +
                "该关卡内,每击杀一个怪物获得1%最终分数加成当前已提升分数:"+getData().getInt("scoreAddPer")+"%\n" +
                "\n“但愿这是梦”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_challengechapter.png";
    }

    @Override
    public String getName() {
        return "火焰王冠";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }


}
