/*
 * Defines a non-stackable choice tied to castle health. Its static isHpMaxed check picks the image
 * and needs no instance.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;
import unnamed.GameData;

public class LowerDamageWhenMaxHp extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return isHpMaxed() ? "choice/choice_lowerdamagewhenmaxhp.png" : "choice/choice_lowerdamagewhenmaxhp2.png";
    }

    @Override
    public boolean isStackable() {
        return false;
    }

    @Override
    public String getDescription(int i) {
        return "当你的城堡耐久值满值时，你受到的伤害降低50%\n" +
                "该宝物不可叠加\n\n" +
                "“就很容易坏”";
    }

    @Override
    public int[] getValues() {
        return new int[]{10};
    }

    @Override
    public int getWeight() {
        return 40;
    }


    @Override
    public String getName() {
        return "木质盾牌";
    }

    public static boolean isHpMaxed() {
        // Any castleHp of 100 or more counts as full. At that level the first image is shown, and
        // below it the second.
        return GameData.castleHp >= 100;
    }
}
