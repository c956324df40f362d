/*
 * Defines a choice that cannot stack, be upgraded or be removed, and whose weight is 0. Its only
 * behaviour here is in onJewelPlaced.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.Buff;
import unnamed.ChoiceManager;
import unnamed.Jewel;

public class LineDevilPeak extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return "choice/choice_linedevilpeak.png";
    }

    @Override
    public boolean isStackable() {
        return false;
    }

    @Override
    public String getDescription(int i) {
        return "当拥有该宝物时，所有宝石等级提升3级\n不可叠加\n当拥有该宝物时，40关后进入恶魔山\n恶魔山怪物强度较高，也许你应该放下它？\n\n“把它带给我！”";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }

    @Override
    public int getWeight() {
        return 0;
    }


    @Override
    public String getName() {
        return "皎月魔晶";
    }

    @Override
    public void onJewelPlaced(Jewel jewel, int level) {
        // The base placement hook runs first. Then a buff built with this choice's image path is
        // attached to the newly placed jewel, with no upgrade scaling since the choice is not
        // upgradable.
        super.onJewelPlaced(jewel, level);
        new Buff(9, getImagePath(), jewel, -1, 3.0).apply();
    }

    @Override
    public boolean isUpgradable() {
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }
}
