/*
 * A special choice that, on selection, upgrades randomly picked jewels getValues()[getLevel()]
 * times. Each pass picks a jewel from the jewel list after excluded jewels are removed. It keeps
 * enabled compose recipes that use that jewel as a material and whose result has the same height,
 * then turns the jewel into one recipe's result and plays a compose animation. Every outcome is
 * appended to a comma-separated "tip" in the choice's store. onSelect shows the tip in a message,
 * and getDescription shows it afterwards.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.util.Collection$_EL;
import j$.util.function.Consumer;
import j$.util.stream.Collectors;
import j$.util.stream.IntStream;

import java.util.List;

import unnamed.Choices;
import unnamed.ComposeRecipe;
import unnamed.FrameAnimation;
import unnamed.GameData;
import unnamed.Jewel;
import unnamed.JsonUtil;
import unnamed.ValueCodec;

public class XB_ComposeRandomJewel extends Choices.Choice {
    @Override
    public void onSelect() {
        // Appends one outcome to the stored tip. The first outcome becomes the tip as it is, and
        // later ones are joined with a comma. For example, "A->B" and then "C[x无法升级]" gives
        // "A->B,C[x无法升级]".
        Consumer<String> Consumer = it -> {
            String tip = getStore().getStringOrNull("tip");
            if(tip!=null){
                tip+=","+it;
            }else {
                tip=it;
            }
            getStore().put("tip",tip);
        };
        IntStream.range(0, getValues()[getLevel()]).forEach(it -> {
            List<Jewel> jewels = GameData.getInstance().getJewelList();
            jewels.removeAll(GameData.excludedJewels);
            Jewel oldJewel = jewels.get((int) (jewels.size() * Math.random()));
            List<ComposeRecipe> newMods = Collection$_EL.stream(ComposeRecipe.listFor(oldJewel, false)).
                    //保证配方的材料中包含原宝石，且产物高度与原宝石一致
                    filter(it2 -> (it2.material1 == oldJewel.typeId || it2.material2 == oldJewel.typeId || it2.material3 == oldJewel.typeId)
                            && JsonUtil.parseObject(GameData.jewelConfigs.get(it2.resultId)).getIntValue("height") == oldJewel.height)
                    .collect(Collectors.toList());
            // Recipes with disabled == 1 are dropped after the filter, so a jewel whose only
            // recipes are disabled counts as not upgradable.
            Collection$_EL.removeIf(newMods, it2 -> it2.disabled == 1);
            // The old name is captured before typeId changes, so the tip can show both the old and
            // the new name.
            String oldName = oldJewel.name;
            // With no usable recipe the jewel stays unchanged and is recorded with the
            // cannot-upgrade marker. The pass still counts toward the total.
            if(newMods.size()==0){
                Consumer.accept(oldName+"[x无法升级]");
                return;
            }
            ComposeRecipe newMod = newMods.get((int) (newMods.size() * Math.random()));
            // refreshType is called right after typeId is set, so the jewel takes on the result
            // type before its new name is read.
            oldJewel.typeId = newMod.resultId;
            oldJewel.refreshType();
            FrameAnimation horse = new FrameAnimation();
            horse.alpha = 160;
            // The animation is raised half a cell above the jewel and spans 3×4 cells. Its alpha
            // of 160 (out of 255) keeps it partly see-through.
            horse.setPosition(oldJewel.posX, oldJewel.posY - Game.cellSize / 2);
            horse.setSize(Game.cellSize * 3, Game.cellSize * 4);
            horse.loadFrames("compose", Game.animations);
            horse.setDuration(220);
            Game.animations.add(horse);
            Consumer.accept(oldName+"->"+oldJewel.name);
        });
        GameData.showMessage("触发"+getTitle()+"："+getStore().getStringOrNull("tip"));
    }

    @Override
    public int getType() {
        return ValueCodec.decode(18, 17, 12,0);
    }

    @Override
    public String getDescription(int level) {
        String o = getStore().getStringOrNull("tip");
        // Before the first selection no tip is stored, so 未生效 is shown in its place.
        if(o==null)o="未生效";
        return "选择时生效：随机"+getValues()[getLevel()]+"次宝石进阶\n"+o+"\n\n“为了感谢你的摸摸头”";
    }

    @Override
    public int[] getValues() {
        return new int[]{ValueCodec.decode(18,8,5,2)};
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_xb_composerandomjewel.png";
    }

    @Override
    public String getTitle() {
        return "笨之眷顾";
    }
}
