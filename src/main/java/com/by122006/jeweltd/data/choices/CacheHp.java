/*
 * A relic that slowly drains castle hit points into its own store and later hands them back as a
 * usable skill. The static tickCache, called repeatedly from elsewhere, visits owned CacheHp
 * instances. While hp is above 1, a crystal with room takes 1 hp on a 20% roll and adds it to its
 * "cache" data entry. The skill built by createSkill shows that store, is enabled only when it is
 * positive, and on use returns all of it to hp and resets it to 0.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.util.Collection$_EL;

import unnamed.ChoiceManager;
import unnamed.GameData;
import unnamed.SkillChoice;
import unnamed.Skills;

public class CacheHp extends ChoiceManager.Choices implements SkillChoice {
    /**
     * Static and shared by every instance: the GameData.now() value of the last tick, so ticks are
     * at least 1000 units apart.
     */
    public static  long lastCheckTime = 0;

    // At most once per second: each crystal may absorb 1 castle hp until it is full
    public static void tickCache() {
        if(GameData.now()<lastCheckTime+1000)return;
        lastCheckTime = GameData.now();
        // anyMatch stops at the first lambda that returns true, so in one tick only the first
        // crystal that is not full gets its roll. updateSkills runs whenever such a crystal
        // exists, even if its roll failed.
        if(Collection$_EL.stream(ChoiceManager.getChoices(CacheHp.class)).anyMatch(choices -> {
            CacheHp cacheHp = (CacheHp) choices;
            // Never takes the last hit point; with hp at 1 every crystal returns false and nothing
            // changes.
            if (GameData.hp <= 1) return false;
            int cache = cacheHp.getData().getInt("cache");
            // A full crystal is passed over, e.g. cache 100 against a cap of 100.
            if(cache>=cacheHp.getValues()[cacheHp.getLevel()])return false;
            if (Math.random()*100 < 20) {
                GameData.setHp(GameData.hp - 1);
                if (Game.mainActivity != null) Game.mainActivity.updateHp();
                cacheHp.getData().put("cache",cache+1);
            }
            return true;
        })){
            if (Game.mainActivity != null) Game.mainActivity.updateSkills();
        }

    }
    @Override
    public void onChoose() {

    }

    @Override
    public Skills.Skill createSkill() {
        Skills.Skill.Builder builder = Skills.Skill.builder();
        builder.name(getName());
        // The label is the skill name followed by the stored amount, e.g. "name 37".
        builder.label(p1 -> p1.name+" "+getData().getInt("cache"));
        builder.description("返还已吸取的所有耐久值");
        builder.enabled(() -> getData().getInt("cache") > 0);
        builder.count(p1 -> getData().getInt("cache"));
        builder.icon(()->{
            // r shrinks as the store fills, using integer division: cache 0 gives r=50 (rect
            // 50,50,50,50); cache 50 of 100 gives r=25 (25,25,75,75); cache 100 gives r=0
            // (0,0,100,100).
            int r = (100-getData().getInt("cache")*100/getValues()[getLevel()])/2;
            return "Mix;"+r+","+r+","+(100-r)+","+(100-r)+",choice/choice_cachehp.png";
        });
        builder.target(null);
        builder.onUse((cBean, r) -> {
            int hp = getData().getInt("cache");
            // The whole store is added back at once and then zeroed, so the same points cannot be
            // returned twice.
            GameData.setHp(GameData.hp+hp);
            getData().put("cache",0);
            GameData.showTip(getName()+"中存储的生命释放而出");
            Game.mainActivity.updateSkills();
        });
        return builder.build();
    }

    @Override
    public String getDescription(int index) {
        return "当获得该宝物后，每秒有20%概率吸取1点城堡耐久值。\n" +
                "当你主动使用技能时，返还已吸取的所有耐久值\n" +
                "当前存储"+getData().getInt("cache")+"耐久值\n最大存储" + getValues()[getLevel()] + "点耐久值\n\n" +
                "“别怕，锤一下就全回来了”";
    }

    @Override
    public String getIcon() {
        return "choice/choice_cachehp.png";
    }

    @Override
    public String getName() {
        return "灵能水晶";
    }

    @Override
    public int getWeight() {
        return 30;
    }

    @Override
    public int[] getValues() {
        // One level only: the cap is 100, and getLevel() must be 0 for this index to exist.
        return new int[]{100};
    }
}
