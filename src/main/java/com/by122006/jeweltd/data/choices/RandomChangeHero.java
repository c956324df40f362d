/*
 * Describes a one-time choice that randomly replaces the current hero. With about even odds it
 * picks either a single hero or an encoded pair from column 3 of SettingActivity.heroData, always
 * different from the previous selection. It then grants the matching bonus choice if it is not
 * already held, and redraws the board.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.view.Game;

import unnamed.ChoiceRegistry;
import unnamed.ChoiceRegistry.Choice;
import unnamed.GameLogic;

public class RandomChangeHero extends Choice {
    @Override
    public void apply() {
        int lastHeroSelection = GameLogic.heroSelection;
        // Math.random() * 10 > 5 holds about half the time.
        if (Math.random() * 10 > 5) {
            // The loop rerolls until the hero differs from the previous one. It can only finish if
            // column 3 holds at least two distinct ids.
            do {
                GameLogic.heroSelection = (int) SettingActivity.heroData[(int) (SettingActivity.heroData.length * Math.random())][3];
            } while (GameLogic.heroSelection == lastHeroSelection);
            // The bonus is added only once, so picking a single hero again does not stack it.
            if (!ChoiceRegistry.hasChoice(SuperSingleHero.class)) {
                ChoiceRegistry.addChoice(ChoiceRegistry.getChoicesOf(SuperSingleHero.class).get(0), true);
            }
        } else {
            int a;
            int b;
            do {
                a = (int) SettingActivity.heroData[(int) (SettingActivity.heroData.length * Math.random())][3];
                b = (int) SettingActivity.heroData[(int) (SettingActivity.heroData.length * Math.random())][3];
                // A pair is stored as (a + 1) * 100 + b. For example, a = 2 and b = 5 give 305.
                GameLogic.heroSelection = (a + 1) * 100 + b;
            } while (GameLogic.heroSelection == lastHeroSelection || a == b);
            if (!ChoiceRegistry.hasChoice(SuperMulHero.class)) {
                ChoiceRegistry.addChoice(ChoiceRegistry.getChoicesOf(SuperMulHero.class).get(0), true);
            }
        }
        // The board is redrawn after heroSelection and the bonus choices are set, so it shows the
        // new hero.
        Game.instance.refreshBoard(true);
    }

    @Override
    public String getDescription(int val) {
        // The bonus names are read from the registry, so this text needs both bonus choices to be
        // registered.
        return "选择时生效：你的英雄会被随机替换" +
                "\n如果是单英雄，获得“" + ChoiceRegistry.getChoicesOf(SuperSingleHero.class).get(0).getName() +
                "”效果" +
                "\n如果是组合英雄，获得“" + ChoiceRegistry.getChoicesOf(SuperMulHero.class).get(0).getName() +
                "”效果" +
                "\n\n“换台换台”";
    }

    @Override
    public int getWeight() {
        return 5;
    }

    @Override
    public String getIcon() {
        return "choice/choice_randomchangehero.png";
    }

    @Override
    public String getName() {
        return "遥控器";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }

}
