/*
 * Describes a choice that gives a normal chest for each non-world boss killed. addBossKillChest
 * does the work: it spawns one chest near the board's top-left corner for each instance of this
 * choice that the registry reports. The chest's spec is built from this choice's icon.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import unnamed.ChoiceRegistry;
import unnamed.ChoiceRegistry.Chest;
import unnamed.ChoiceRegistry.Choice;
import unnamed.Spawner;

public class NewChoiceWhenKillBoss extends Choice {
    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 20;
    }

    @Override
    public String getDescription(int val) {
        return "获得此效果后，每次击杀非世界怪boss时，你都会额外一个普通宝箱。" +
                "\n\n" +
                "“大怪物身下有什么”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_newchoicewhenkillboss.png";
    }

    @Override
    public String getName() {
        return "胜利者";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }

    // 添加击杀首领宝箱的方法
    public static void addBossKillChest(Spawner spawner) {
        // Each registered instance gives its own chest, so two instances spawn two chests per
        // kill.
        for (Choice choice : ChoiceRegistry.getChoiceInstances(NewChoiceWhenKillBoss.class)) {
            // Both coordinates fall between 2 and 4 tiles. The predicate admits only choices with
            // weight of at least 20: MoreEnemy (60) passes, MoreHeroSkillCount (10) does not.
            Chest chest = ChoiceRegistry.createChest(
                    spawner.spawnAt(Game.tileSize * (2 + Math.random() * 2),
                            Game.tileSize * (2 + Math.random() * 2)),
                    choice1 -> (choice1.getWeight() >= 20)
            );
            // A weight of 999 is far above every weight shown in these choices.
            chest.setWeight(999);
            // The spec string joins the low-box image and its bounds with this choice's icon path.
            chest.setSpec("Mix;icon_box_low.png;60,60,90,90," + ((NewChoiceWhenKillBoss) choice).getIcon());
        }
    }
}
