/*
 * Describes a one-time choice whose state is the "active" flag in its own data map.
 * activateSpiritForm sets that flag, sets the global killHero flag and drops chests. After that,
 * isSpiritForm, the image, the description and isRemovable all switch to their spirit-form
 * variants.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import unnamed.ChoiceManager;
import unnamed.GameState;
import unnamed.Position;

public class KillHero extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return isSpiritForm() ? "choice/choice_killhero2.png" : "choice/choice_killhero.png";
    }

    /**
     * Once spirit form is active the choice can no longer be removed.
     */
    @Override
    public boolean isRemovable() {
        return !isSpiritForm();
    }

    @Override
    public boolean isStackable() {
        return false;
    }

    @Override
    public String getDescription(int i) {
        return !getData().getBoolean("active") ?
                ("当你的城堡血量低于0时，你会变为极其脆弱的灵魂状态（一次）\n" + "当效果触发时，获得" + getValues()[getTier()] + "个宝箱\n\n\n“最后一次机会”")
                :
                "你现在是灵魂状态：\n你失去了你的英雄效果，所有怪物都会对你造成致命伤害\n\n“死地之后真的有希望么”";
    }

    @Override
    public int[] getValues() {
        return new int[]{10};
    }

    @Override
    public int getWeight() {
        return 2;
    }


    @Override
    public String getName() {
        return "灵魂超脱";
    }

    public void activateSpiritForm() {
        getData().put("active", true);
        GameState.flags.put("killHero", true);
        // one chest per value, scattered around the map centre
        for (int i = 0; i < getValues()[getTier()]; i++) {
            // Both random offsets run from 0 up to 5 cells and are never negative, so chests land
            // to the right of and below the centre.
            ChoiceManager.spawnChest(Position.of(Game.width / 2 + Math.random() * 5 * Game.cellSize, Game.height / 2 + Math.random() * 5 * Game.cellSize));
        }
    }

    public boolean isSpiritForm() {
        return getData().getBoolean("active");
    }
}
