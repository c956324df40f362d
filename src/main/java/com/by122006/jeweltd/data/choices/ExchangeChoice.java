/*
 * On choice, removes up to getValues()[getLevel()] random exchangeable choices (2, 3 or 5 by
 * level) and spawns one ChoiceBox near the screen centre for each one removed. Each box gets a
 * life of 9999, an overlaid icon, and contents marked non-exchangeable. The removed names are
 * logged, stored under "tip" and shown in a dialog.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.lang.Iterable$_EL;
import j$.util.Collection$_EL;
import j$.util.stream.Collectors;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChoiceManager;
import unnamed.GameData;
import unnamed.GameDialog;
import unnamed.Position;

public class ExchangeChoice extends ChoiceManager.Choices {
    @Override
    public void onChoose() {
        List<ChoiceManager.Choices> choices = ChoiceManager.getAllChoices();
        List<ChoiceManager.Choices> ran = new ArrayList<>();
        // cl is a separate list filtered to exchangeable entries and used only for drawing; the
        // actual removal goes through choices.remove on the list that getAllChoices returned.
        List<ChoiceManager.Choices> cl = new ArrayList<>(choices);
        cl.removeIf(p->!p.isExchangeable());
        for (int i = 0; i < getValues()[getLevel()]; i++) {
            // Stops early when the pool runs out; with 1 exchangeable choice and a count of 2,
            // only 1 is removed and 1 box is created.
            if(cl.size()==0)break;
            ChoiceManager.Choices remove = cl.get((int) (cl.size() * Math.random()));
            choices.remove(remove);
            // Removing the pick from cl keeps it from being drawn twice.
            cl.remove(remove);
            ran.add(remove);
        }
        // one box per removed choice, its contents can't be exchanged again
        for (int i = 0; i < ran.size(); i++) {
            // Offsets run from 0 to just under 5 cells right of and below the screen centre.
            ChoiceManager.ChoiceBox box = ChoiceManager.createBox(Position.of(Game.width / 2 + 5*Math.random() * Game.cellSize, Game.height / 2 + 5*Math.random() * Game.cellSize));
            Iterable$_EL.forEach(box.getChoices(),p->p.setExchangeable(false));
            box.setLife(9999);
            // Uses the same "Mix;" icon format as CacheHp, layering this choice's icon over the
            // box icon in the 60,60,90,90 rectangle.
            box.setIcon("Mix;"+box.getIcon()+";60,60,90,90,"+getIcon());
        }
        String s = Collection$_EL.stream(ran).map(ChoiceManager.Choices::getName).collect(Collectors.joining(","));
        GameData.addLog("触发交换："+s);
        getData().put("tip",s);
        GameDialog.Builder builder = new GameDialog.Builder(Game.mainActivity);
        builder.setTitle(getName());
        builder.setMessage("你付出了代价：\n" + s);
        builder.setPositiveButton((dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        builder.create().show();
    }

    @Override
    public int getWeight() {
        // Weights 5, 2 and 1 pair with counts 2, 3 and 5 at levels 0, 1 and 2.
        return new int[]{5, 2, 1}[getLevel()];
    }

    @Override
    public String getDescription(int index) {
        String s = getData().getString("tip");
        if(s==null)s="";
        return "随机移除" +getValues()[getLevel()] + "个你拥有的宝物，并获得同等数量的宝箱\n" +
                "当前宝物数量不足"+getValues()[getLevel()]+"时，只移除并获得你拥有的数量\n" +
                "被移除: "+s+"\n" +
                "\n“等等,好像还没到重开的时候”";
    }

    @Override
    public int[] getValues() {
        return new int[]{2, 3, 5};
    }

    @Override
    public String getIcon() {
        return "choice/choice_exchangechoice.png";
    }

    @Override
    public String getName() {
        return "等价交换";
    }
}
