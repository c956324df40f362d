/*
 * Turns damage taken into a per-round level buff. addHarmPoints adds points to the "sum" of the
 * first owned instance still below its cap. getGrowLevel converts that sum into a level, and
 * onTowerRound applies a TowerBuff of that size to each tower it is given.
 */
package com.by122006.jeweltd.data.choices;

import j$.util.Collection$_EL;

import unnamed.ChoiceManager;
import unnamed.JewelTower;
import unnamed.TowerBuff;

public class GrowFromHarm extends ChoiceManager.Choices {
    // damage goes to the first copy that has not reached its maximum
    public static void addHarmPoints(int points){
        // If every instance is capped, the points are dropped.
        Collection$_EL.stream(ChoiceManager.getChoices(GrowFromHarm.class)).filter(p->((GrowFromHarm) p).getGrowLevel()<((GrowFromHarm) p).getMaxGrowLevel()).findFirst().ifPresent(p-> {
            GrowFromHarm ch = (GrowFromHarm) p;
            ch.getData().put("sum", ch.getSum()+points);
        });
    }
    public final int getSum(){
        return getData().getInt("sum");
    }
    public int getMaxGrowLevel(){
        return 20;
    }
    public int getGrowLevel(){
        // Integer division by the level value (100): a sum of 149 gives 2. The cap of 20 is
        // reached at a sum of 1000.
        return Math.min(getSum()*2/getValues()[getLevel()],getMaxGrowLevel());
    }
    @Override
    public void onTowerRound(JewelTower tower, int round) {
        super.onTowerRound(tower, round);
        // The buff size is 0 until the sum reaches 50.
        new TowerBuff(9,getIcon(),tower,1,getGrowLevel()).apply();
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public int getWeight() {
        return 20;
    }

    @Override
    public String getDescription(int index) {
        return  "每当你受到伤害后，从下一回合开始所有宝石塔都会提升少量等级\n" +
                "当前已受到"+getSum()+"点伤害\n" +
                "提升等级"+getGrowLevel()+"/"+getMaxGrowLevel()+"\n\n" +
                "“苦难中的力量”";
    }

    @Override
    public int[] getValues() {
        return new int[]{100};
    }

    @Override
    public String getIcon() {
        return "choice/choice_growfromharm.png";
    }

    @Override
    public String getName() {
        return "百炼之力";
    }
}
