/*
 * On choice, picks a random tower whose type is at least 100 and that is not in
 * GameData.excludedTowers. It replaces the tower's type with the result of a random compose recipe
 * that uses that type as one of its three ingredients, yields a jewel of the same height, and is
 * not special. On success it plays a compose gif over the tower, logs the change, and stores
 * "old->new" under "tip" for the description. If no attempt finds a recipe, it only logs that
 * nothing happened.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.util.Collection$_EL;
import j$.util.stream.Collectors;

import java.util.List;

import unnamed.ChoiceManager;
import unnamed.ComposeRecipe;
import unnamed.GameData;
import unnamed.GifEffect;
import unnamed.JewelTower;
import unnamed.TableUtils;

public class ComposeRandomJewel extends ChoiceManager.Choices {
    @Override
    public void onChoose() {
        List<JewelTower> towers =  GameData.towers().filter(p -> p.type>=100).toList();
        towers.removeAll(GameData.excludedTowers);
        // Without towers there is nothing to index, so the method returns before any attempt.
        if(towers.size()==0)return;
        // up to 30 attempts to find a tower that has a matching recipe
        for (int j = 0; j < 30; j++) {
            // Each attempt draws independently, so the same tower can be tried again. With 4
            // towers and a random value of 0.99, the index is 3.
            JewelTower tower = towers.get((int) (towers.size() * Math.random()));
            List<ComposeRecipe> cL = ComposeRecipe.of(tower, false);
            // A recipe qualifies when the tower's type is its first, second or third ingredient
            // and the result's configured "height" equals tower.height.
            List<ComposeRecipe> changeTo = Collection$_EL.stream(cL).filter(pt -> (pt.first == tower.type || pt.second == tower.type || pt.third == tower.type) && TableUtils.toTable(GameData.jewelConfigs.get(pt.result)).getInt("height") == tower.height).collect(Collectors.toList());
            changeTo.removeIf(p -> p.special == 1);
            if(changeTo.size()!=0){
                // oc holds the name from before the type change, so the log and the tip can print
                // the old name and the new one together.
                String oc = tower.name;
                tower.type = changeTo.get((int) (changeTo.size() * Math.random())).result;
                tower.updateType();
                GifEffect gif = new GifEffect();
                gif.layer = 160;
                // The effect sits half a cell above the tower, covers 3×4 cells on layer 160, and
                // lasts 220.
                gif.setPosition(tower.posX, tower.posY-Game.cellSize/2);
                gif.setSize(3 * Game.cellSize, 4 * Game.cellSize);
                gif.load("compose", Game.effects);
                gif.setDuration(220);
                Game.effects.add(gif);
                GameData.addLog("触发"+getName()+"："+oc+"->"+tower.name);
                getData().put("tip",oc+"->"+tower.name);
                // Returning here means at most one tower changes per choice.
                return;
            }
        }

        GameData.addLog(getName()+"没有产生效果");
    }

    @Override
    public int getWeight() {
        return 1;
    }

    @Override
    public String getDescription(int index) {
        String c = getData().getString("tip");
        return "选择时生效：场上随机一个可合成的非基础宝石进行合成\n" +
                "复数宝物\n" +
                "已升级: "+(c==null?"未生效":c)+"\n" +
                "\n" +
                "“咦额？”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_composerandomjewel.png";
    }

    @Override
    public String getName() {
        return "神秘进化";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }
}
