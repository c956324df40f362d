/*
 * Defines a non-stackable key choice whose static openChestWithKey empties a chest straight into
 * the owned choices. The method grants the chest's contents, leaving out any keys and also one
 * random item when more than three remain. It shows what was granted in a dialog posted to the
 * main thread. It then consumes the key, drops the chest, saves the game state and refreshes the
 * choice manager.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.lang.Iterable$_EL;
import j$.util.Collection$_EL;
import j$.util.stream.Collectors;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChoiceManager;
import unnamed.GameDialog;
import unnamed.GameState;
import unnamed.Jewel;
import unnamed.MainThread;

/*
当拥有该宝物时，打开任意宝箱时会消耗此宝物，并立刻获得该宝箱中大部分宝物
*/
public class MagicKey extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return "choice/choice_magickey.png";
    }

    @Override
    public boolean isStackable() {
        return false;
    }

    @Override
    public String getDescription(int i) {
        return "当拥有该宝物时，打开任意宝箱时会消耗此宝物，并立刻获得该宝箱中大部分宝物" +
                "\n\n“倒霉蛋在哪里？”";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }

    @Override
    public int getWeight() {
        return 15;
    }


    @Override
    public String getName() {
        return "魔法钥匙";
    }

    /**
     * Returns false without touching the chest when no key is owned. Otherwise it always returns
     * true after using up the first owned key.
     */
    public static boolean openChestWithKey(ChoiceManager.Chest chest) {
        if (!ChoiceManager.hasChoice(MagicKey.class)) return false;
        MagicKey key = (MagicKey) ChoiceManager.getChoicesOfType(MagicKey.class).get(0);
        List<ChoiceManager.Choice> choices = chest.getContents();
        // Works on a copy, so the key filtering and random removal below leave the chest's own
        // list as it was.
        ArrayList<ChoiceManager.Choice> choicesCopy = new ArrayList<>(choices);
        //不应该给魔法钥匙
        Collection$_EL.removeIf(choicesCopy, i -> i instanceof MagicKey);
        // With zero to three items everything is granted. An empty chest still uses up the key and
        // shows an empty list.
        if (choicesCopy.size() <= 3) {
            Iterable$_EL.forEach(choicesCopy, c -> ChoiceManager.addChoice(c, true));
            // The dialog is built on Game.activity and posted to the main thread. Removing the key
            // and chest, saving and refreshing carry on at once on the current thread.
            MainThread.post(() -> {
                GameDialog.Builder b = new GameDialog.Builder(Game.activity);
                b.setTitle(key.getName());
                b.setMessage("你获得了：" + Collection$_EL.stream(choicesCopy).map(ChoiceManager.Choice::getName).collect(Collectors.joining("、")));
                b.setPositiveButton((dialog, which) -> {
                    dialog.dismiss();
                });
                b.create().show();
            });
        } else {
            // more than three: one random item is lost
            choicesCopy.remove(choicesCopy.get((int) (choicesCopy.size() * Math.random())));
            Iterable$_EL.forEach(choicesCopy, c -> ChoiceManager.addChoice(c, true));
            MainThread.post(() -> {
                GameDialog.Builder b = new GameDialog.Builder(Game.activity);
                b.setTitle(key.getName());
                b.setMessage("你获得了：" + Collection$_EL.stream(choicesCopy).map(ChoiceManager.Choice::getName).collect(Collectors.joining("、")));
                b.setPositiveButton((dialog, which) -> {
                    dialog.dismiss();
                });
                b.create().show();
            });
        }
        // This runs after granting on both paths, so the key and chest are removed before the
        // state is saved.
        ChoiceManager.getOwnedChoices().remove(key);
        ChoiceManager.getChests().remove(chest);
        GameState.save(Game.activity);
        ChoiceManager.refresh();
        return true;
    }

    /**
     * The empty body does not call super, so placing a jewel runs nothing for this choice.
     */
    @Override
    public void onJewelPlaced(Jewel jewel, int level) {

    }


}
