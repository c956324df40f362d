/*
 * Describes a one-time choice that replays the effects of randomly chosen choices, taken from
 * those that are both selectable and available. It logs the names, stores them under "tip" so
 * getDescription can show them, and opens a dialog. When nothing valid is found, it stores a short
 * reason and returns before the dialog.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.util.Collection$_EL;
import j$.util.stream.Collectors;
import j$.util.stream.IntStream;

import java.util.List;

import unnamed.AlertDialogs;
import unnamed.ChoiceRegistry;
import unnamed.ChoiceRegistry.Choice;
import unnamed.GameLogic;

public class ReAchieveChoice extends Choice {
    @Override
    public void apply() {
        // Only choices passing both isSelectable and isAvailable are candidates.
        List<Choice> list = Collection$_EL.stream(ChoiceRegistry.getAllChoices()).filter(Choice::isSelectable).filter(Choice::isAvailable).collect(Collectors.toList());
        // With no candidates it logs 0, stores a tip and returns, so no dialog opens.
        if (list.isEmpty()) {
            GameLogic.logMessage("触发回响：0");
            getStorage().put("tip", "无道具");
            return;
        }
        // A list whose only candidate is CopyChoice counts as having no valid target.
        if (list.size() == 1 && list.get(0) instanceof CopyChoice) {
            GameLogic.logMessage("触发回响：0");
            getStorage().put("tip", "无效");
            return;
        }
        // getValues()[getLevel()] picks are drawn with replacement, then distinct drops repeats,
        // so fewer may run. For example, level 2 draws 3, and if two are the same, only 2 apply.
        // peek applies each one; an exception is printed and the remaining choices still run. The
        // collect call is what drives this.
        String result = IntStream.range(0, getValues()[getLevel()]).mapToObj(operand -> list.get((int) (list.size() * Math.random()))).distinct().peek(choice1 -> {
            try {
                choice1.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).map(Choice::getName).collect(Collectors.joining(","));
        GameLogic.logMessage("触发回响：" + result);
        // The tip is stored so that later calls to getDescription show the last result.
        getStorage().put("tip", result);

        AlertDialogs.Builder alert = new AlertDialogs.Builder(Game.instance);
        alert.setTitle(getName());
        alert.setMessage("突然间有几个宝物闪闪发光，好像焕发了新生\n" + result);

        alert.setPositiveButton((dialog, which) -> {
            dialog.dismiss();
        });
        // The dialog opens only after every effect has run, and its only button just dismisses it.
        alert.create().show();
    }

    @Override
    public int getWeight() {
        int lvl = getLevel();
        return (new int[]{9, 3, 1})[lvl];
    }

    @Override
    public String getDescription(int val) {
        // The tip is null until apply has run, and it then shows as empty.
        String tip = getStorage().getString("tip");
        return "选择时生效：触发" + getValues()[getLevel()] +
                "次已有宝物的【选择时生效】效果\n一次使用中不会对同一个宝物多次有效触发\n部分宝物无法触发\n回响: " +
                (tip == null ? "" : tip)
                + "\n\n“咦额？”";
    }

    @Override
    public int[] getValues() {
        return new int[]{1, 2, 3};
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getIcon() {
        return "choice/choice_reachievechoice.png";
    }

    @Override
    public String getName() {
        return "回响";
    }
}
