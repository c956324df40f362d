/*
 * On choice, duplicates getValues()[getLevel()] (1) random owned choices whose isCopyable is true.
 * Each duplicate is a new instance of the source's class, given the source's level and the result
 * of its data's clone(), and is added through ChoiceManager.addChoice(...,true). The added names
 * are joined with commas, logged, stored under "tip" and shown in a dialog. isCopyable returns
 * false here, which keeps this choice out of its own pool.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.util.Collection$_EL;
import j$.util.stream.Collectors;
import j$.util.stream.IntStream;

import java.util.List;

import unnamed.ChoiceManager;
import unnamed.GameData;
import unnamed.GameDialog;

public class CopyChoice extends ChoiceManager.Choices {
    @Override
    public void onChoose() {
        List<ChoiceManager.Choices> choices = Collection$_EL.stream(ChoiceManager.getAllChoices()).filter(ChoiceManager.Choices::isCopyable).collect(Collectors.toList());
        if(choices.isEmpty()){
            GameData.addLog("触发白卡：0");
            getData().put("tip","无道具");
            return;
        }
        // A pool holding only a ReAchieveChoice counts as nothing to copy; only the log and the
        // tip are written.
        if(choices.size()==1 && choices.get(0) instanceof ReAchieveChoice){
            GameData.addLog("触发白卡：0");
            getData().put("tip","无效");
            return;
        }
        // Each pass draws independently, so one source can be duplicated more than once when the
        // count exceeds 1.
        String s = IntStream.range(0, getValues()[getLevel()]).mapToObj(i -> {
            //复制一份
            ChoiceManager.Choices copy = choices.get((int) (choices.size() * Math.random()));
            try {
                // Class.newInstance needs an accessible no-argument constructor; its checked
                // exceptions land in the catch below.
                ChoiceManager.Choices copied = copy.getClass().newInstance();
                copied.setLevel( copy.getLevel());
                copied.setData( copy.getData().clone());
                ChoiceManager.addChoice(copied,true);
                return copied;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If reflection failed, the source object itself is added again, so the same instance
            // appears in the list twice.
            ChoiceManager.addChoice(copy,true);
            return copy;
        }).map(ChoiceManager.Choices::getName).collect(Collectors.joining(","));
        GameData.addLog("触发白卡："+s);
        getData().put("tip",s);

        GameDialog.Builder builder = new GameDialog.Builder(Game.mainActivity);
        builder.setTitle(getName());
        builder.setMessage("好像充满了力量：\n" + s);
        // The only button just dismisses the dialog.
        builder.setPositiveButton((dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        builder.create().show();
    }

    @Override
    public int getWeight() {
        // Single-level weight array, so only level 0 is valid.
        return new int[]{2}[getLevel()];
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public String getDescription(int index) {
        String s = getData().getString("tip");
        if(s==null)s="";
        return "选择时生效：获得" + getValues()[getLevel()] + "个已有宝物的复制\n" +
                "部分宝物效果无法叠加\n" +
                "复制: "+s+"\n" +
                "\n“1+1>2？”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_copychoice.png";
    }

    @Override
    public String getName() {
        return "白卡";
    }

    @Override
    public int[] getValues() {
        return new int[]{1};
    }

    @Override
    public boolean isCopyable() {
        return false;
    }
}
