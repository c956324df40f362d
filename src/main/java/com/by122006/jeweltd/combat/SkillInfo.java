/*
 * Builds the display record for one tower skill: icon, title, level, description, a random quote
 * line and a range. The constructor picks a branch by the skill's config name, assembles a
 * built-in title and description from that config's numbers, and passes them to initFromResource
 * or init. initFromResource only loads a drawable as the icon before delegating. init stores the
 * values, lets non-empty strings from the config replace them, then swaps the "ignore" marker for
 * the magic-immunity line.
 */
package com.by122006.jeweltd.combat;

import android.graphics.Bitmap;
import android.util.Log;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.tools.BitmapUtil;
import com.by122006.jeweltd.view.Game;

/**
 * Holds the text and picture shown for a skill, derived once in the constructor from the owning
 * tower and its SkillData; nothing here recomputes them later.
 */
public class SkillInfo {
    public Bitmap icon;
    public String name;
    /**
     * Boxed so a skill can show no level; many branches pass null here.
     */
    public Integer level;
    public String describe;
    /**
     * Quote line, usually one of several picked at random; it can stay null when a branch passes
     * null and the config gives none.
     */
    public String say;
    /**
     * Receives the range argument given to init, not a count; it is 0 for skills whose branch
     * passes 0.
     */
    public int amount;
    public Tower owner;
    public SkillData config;
    /**
     * Not assigned in this class.
     */
    public int index;

    public SkillInfo(Tower owner, SkillData data) {
        this.owner = owner;
        this.config = data;
        // Only the first branch whose name matches runs. Skills matched in this first chain are
        // described the same for every tower, because the tower-type check below comes after them.
        if (data.name.equals("att_decelerate")) {
            initFromResource(data, R.drawable.skill_decelerate, "减速", data.level, "ignore\n效果：受到攻击的目标持续 " + data.formatValue(data.keepTime) + " 秒单体移速减少 " + data.num, randomChoice("迟钝的步伐", "走慢一点", "你会把命留在这儿", "黏住你了", "别跑~"), data.range);
        } else if (data.name.equals("att_reducedefense")) {
            initFromResource(data, R.drawable.skill_reducedefense, "护甲削弱", data.level, "ignore\n效果：受到攻击的目标持续 " + data.formatValue(data.keepTime) + " 秒单体护甲减少 " + data.num, randomChoice("打疼你了么", "你会成为痛苦女王可口的点心", "你的护甲丢了"), data.range);
        } else if (data.name.equals("uparound_attspeed")) {
            initFromResource(data, R.drawable.skill_upattspeed, "攻速光环", data.level, "效果：" + data.range / Game.cellSize + " 范围内宝石攻速增加 " + data.num + " 点\n同等级光环不可叠加", randomChoice("加把劲儿打倒他们", "就差一点了"), data.range);
        } else if (data.name.equals("uparound_attrange")) {
            init(data, owner.bitmap, "远射光环", data.num, "效果：" + data.range / Game.cellSize + " 范围内宝石攻击距离增加 " + data.num + " 格\n不可叠加", randomChoice("世界真小", "就算天涯海角我也要打死你"), data.range);
        } else if (data.name.equals("uparound_skillrange")) {
            init(data, owner.bitmap, "起源光环", data.num, "效果：" + data.range / Game.cellSize + " 范围内宝石特效距离增加 " + data.num + " 格\n不可叠加", randomChoice("月色喂了哈士奇", "这下鸽子可以连水泉都鸽了"), data.range);
        } else if (data.name.equals("uparound_att")) {
            initFromResource(data, R.drawable.skill_upatt, "攻击光环", data.level, "效果： " + data.range / Game.cellSize + " 范围内宝石攻击力增加 " + data.num + " %", randomChoice("为了帝国", "利刃所向即是帝国边疆", "征服!征服!!征服一切!", "力量既是正义", "强权带来自由", "独裁维护和平"), data.range);
        } else if (data.name.equals("att_etching")) {
            init(data, owner.bitmap, "恒定腐蚀攻击", null, "ignore\n效果：每次攻击有 " + data.per + "% 概率降低地方 " + data.num + "点 护甲", randomChoice("腐蚀~", "跑得快就当我没办法了么~"), data.range);
        } else if (data.name.equals("removearound_antimagic")) {
            init(data, owner.bitmap, "驱逐魔免", null, "ignore\n效果：" + data.range / Game.cellSize + " 距离内的敌方单位将会被移除魔免状态", randomChoice("以宝石之名，驱逐恶魔之力", "在我面前叫板么"), data.range);
        } else if (data.name.equals("att_poison")) {
            initFromResource(data, R.drawable.skill_poison, "毒素", data.level, "伤害类型：魔法\nignore\n效果：受到攻击的目标持续 " + data.formatValue(data.keepTime) + " 秒单体每秒生命值减少 " + data.num + "\n可以完美无限叠加\n夜晚时伤害翻倍，白天时伤害降低33%", randomChoice("剧毒之触", "麻痹之咬", "你的生命在流逝", "毒死他们", "车长老赐我力量"), data.range);
        } else if (data.name.equals("cutting")) {
            initFromResource(data, R.drawable.cutting, "磁感线切割", data.level, "效果：每隔 " + data.formatValue(data.durTime) + " 秒， 附近 " + data.range / Game.cellSize + " 范围内，每个单位都会为全图随机的一个宝石增加经验值 \n增加的经验量与移动速度和相距距离有关，低于一定移动速度的怪物不会增加经验值\n该经验值不会被减少", randomChoice("科学的曙光", "不再愚昧", "切割生电", "卑微生物看来，这就是神迹？"), data.range);
        } else if (data.name.equals("att_mkb")) {
            initFromResource(data, R.drawable.skill_mkb, "克敌先机", null, "效果：攻击不会被闪避", randomChoice("区区小贼，给我中", "pa出蝴蝶"), 0);
        } else {
            // The tower-type check sits in a try, so if reading owner.type throws, the trace is
            // printed and the name matching below still runs.
            try {
                // Towers of style 5 only describe the plain attack-speed boost
                if (owner.type == 5) {
                    initFromResource(data, R.drawable.skill_upattspeed, "强化攻速", null, "效果：更快的攻速", null, 0);
                    // Returning here skips every name check below, so a matching tower gets this
                    // fixed text whatever its skill name.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the owner's type is not 5, or when the type check threw.
            if (data.name.equals("att_sputter")) {
                initFromResource(data, R.drawable.skill_sputter, "溅射", data.level, "伤害类型：纯粹\n无视魔法免疫：是\n效果：目标 " + data.range / Game.cellSize + " 距离内的敌方单位受到" + data.num + "%面板伤害", randomChoice("杀怪如割草", "灵魂收割的盛宴", "我有一个狂战斧、哼哼哈哈~", "近战不出狂战斧", "溅射、带来高效"), data.range);
            } else if (data.name.equals("uparound_king")) {
                // getKingBonus is read once, while the object is built, so the text keeps the
                // bonus from that moment.
                initFromResource(data, R.drawable.skill_king, "王者光环", null, "效果：以 距离" + data.range / Game.cellSize + " 为基准，根据其他宝石的距离和品质，增加自身 " + owner.getKingBonus() + "%攻速，对范围内的友方单位有 " + data.per + "%效果 \n增加的攻速最高上限为1000", randomChoice("我的子民", "四方来朝", "前行！", "作者君真厉害"), data.range);
            } else if (data.name.equals("around_flame")) {
                // worktime defaults to "sm", which adds no prefix; "s" adds the daytime prefix and
                // any other value adds the nighttime one. The same choice also adds the matching
                // phrase in the description.
                String worktime = data.getStringOr("worktime", "sm");
                initFromResource(data, R.drawable.skill_flame, (worktime.equals("sm") ? "" : (worktime.equals("s") ? "日间" : "夜间")) + "灼烧", data.level,
                        "伤害类型：魔法\nignore\n效果：" + (worktime.equals("sm") ? "" : ("在" + (worktime.equals("s") ? "日间" : "夜间") + "时，")) + data.range / Game.cellSize + " 距离内的敌方单位每 半 秒受到" + data.num + "\n不同类塔可叠加\n白天时伤害增加33%，夜晚时伤害降低33%",
                        randomChoice("灼热的火焰", "你身上着火了", "热浪袭来", "燃烧吧"), data.range);
            } else if (data.name.equals("removearound_magicdefence_fromlevel")) {
                String info;
                // num decides between the two growth titles; the range test after it runs last, so
                // a large enough range overrides either.
                if (data.num >= 20) {
                    info = "成长：超级魔力增幅";
                } else {
                    info = "成长：魔力增幅";
                }
                if (data.range / Game.cellSize >= 90) {
                    info = "成长：魔力圣泉";
                }
                // The tower's exp, cast to int, is the shown level. The shown reduction is
                // (exp/10+1) squared times num*exp: with exp 25 and num 2 that is 3*3*50 = 450.
                initFromResource(data, R.drawable.skill_removearound_magicdefence_fromlevel, info, (int) owner.exp,
                        "ignore\n效果：" + data.range / Game.cellSize + " 距离内的敌方单位减少 "
                                + ((int) owner.exp / 10 + 1) * ((int) owner.exp / 10 + 1) * (data.num * (int) owner.exp) + "魔法抗性\n魔抗基数：" + data.num
                                + "\n所有塔可叠加"
                        , null, data.range);
            } else if (data.name.equals("removearound_magicdefence")) {
                // Same icon as the level-based variant, but the shown level and the reduction are
                // both the plain num.
                initFromResource(data, R.drawable.skill_removearound_magicdefence_fromlevel, "恒定魔力增幅", data.num,
                        "ignore\n效果：" + data.range / Game.cellSize + " 距离内的敌方单位减少 " + data.num
                                + "魔法抗性\n魔抗基数：" + data.num + "\n所有塔可叠加"
                        , null, data.range);
            } else if (data.name.equals("att_swim")) {
                initFromResource(data, R.drawable.skill_flame, "眩晕", null,
                        "效果：" + data.per + " %造成 " + data.formatValue(data.keepTime) + " 秒眩晕\n眩晕时将无法闪避攻击", randomChoice("看晃眼了么~", "快来数数有几颗星星~"), data.range);
            } else if (data.name.equals("removearound_reducedefense")) {
                // targetAir adds an anti-air prefix to the title; the same rule applies to the
                // slow aura below.
                initFromResource(data, R.drawable.skill_reducedefense, (data.targetAir ? "对空" : "") + "减甲光环", null,
                        "ignore\n效果：" + data.range / Game.cellSize + " 距离内的敌方单位减少 " + data.num + " 护甲值\n不同类塔可叠加", randomChoice("真是不堪一击的丑东西", "把你的护甲穿好了~", "给你点深刻记忆吧"), data.range);
            } else if (data.name.equals("removearound_decelerate")) {
                initFromResource(data, R.drawable.skill_decelerate, (data.targetAir ? "对空" : "") + "减速光环", null,
                        "ignore\n效果：" + data.range / Game.cellSize + " 距离内的敌方单位减少 " + data.num + " 移动速度\n不同类塔可叠加", randomChoice("乌龟赛跑，我已先行一步！", "追到我我就给你嘿嘿嘿", "沉重的脚步~"), data.range);
            } else if (data.name.equals("removearound_dodgelevel")) {
                initFromResource(data, R.drawable.skill_dodgelevel, "虚弱领域", null, "ignore\n效果：" + data.range / Game.cellSize + " 距离内的敌方单位减少 " + data.num + "% 闪避几率\n非线性减少\n不同类塔可叠加", randomChoice("我让你跳？你跳？你再跳！", "你以为我打不到你么", "你今天吃黄连了么"), data.range);
            } else if (data.name.equals("att_crit")) {
                // Extra paragraphs are added only when the bepure or nododge flags are true in the
                // config, each independently.
                initFromResource(data, R.drawable.skill_decelerate, "暴击", null, "效果：" + data.per + "% 造成 " + data.num + "% 暴击" + (data.getBoolean("bepure") ? "\n暴击强化—破甲：\n如果造成暴击，该暴击伤害为纯粹伤害无视护甲魔抗" : "") + (data.getBoolean("nododge") ? "\n暴击强化—命中：\n如果造成暴击，该暴击将一定会命中无视闪避" : ""), randomChoice("打蛇打七寸，打人要打脸！", "打的很疼么", "这一下，你应该记住我一辈子了吧"), data.range);
            } else if (data.name.equals("att_recoverhp")) {
                initFromResource(data, R.drawable.skill_recover, "基地修补", null, "效果：" + data.per + " %概率提升城堡 " + data.num + " 血量", "自然之力佑我之地", data.range);
            } else if (data.name.equals("att_end")) {
                initFromResource(data, R.drawable.beend, "末日降临", null, "效果：攻击将会移除目标所有的额外能力，陷入末日状态\n对boss无效", randomChoice("到了审判的时候！", "末日降临~"), 0);
            } else if (data.name.equals("att_lightning")) {
                initFromResource(data, R.drawable.skill_lightning, "雷暴", data.num, "伤害类型：纯粹\nignore\n效果：" + data.per + " %概率对目标附近" + data.range / Game.cellSize + "范围内的敌方单位造成" + data.num + " 点纯粹伤害", randomChoice("天罚之雷", "这是苍天的惩罚~", "邪恶去散", "邪恶净化", "抬走，下一个挑战我的是谁？"), data.range);
            } else if (data.name.equals("att_getgolden")) {
                initFromResource(data, R.drawable.skill_getgolden, "点石成金", null, "效果：每次攻击有 " + data.per + "% 概率获得 1-" + data.num + "金币", randomChoice("金子，是多么美妙事物！", "为了团队！"), data.range);
            } else if (data.name.equals("att_maxnegativenormaldefensedamageper")) {
                initFromResource(data, R.drawable.skill_getgolden, "本源打击", null, "效果：提高被攻击单位 " + data.num + " 点负护甲极限伤害基数\n\n对某些使用临时负护甲算法的机型无效", randomChoice("你不属于这个生命阶梯！", "卑微的生命！"), data.range);
            } else if (data.name.equals("yuehua")) {
                // durTime is divided by 1000 for display here, where most branches use
                // formatValue. The two damage caps come from config keys.
                initFromResource(data, R.drawable.skill_yuehua, "月华", null,
                        "伤害类型：纯粹\nignore\n效果：在夜晚，在全图每隔 " + data.durTime / 1000 + "秒 会随机出现  " + data.num + "左右 数量的月华，月华的生效半径为 " + data.range / Game.cellSize + " ，生成时对命中的怪物造成其当前生命值 " + data.per + "% 的纯粹伤害" + "\n只有在夜间且塔被hold时生效" + "\n对非Boss怪最高伤害为" + data.getInt("maxdps_normal") + "\n对Boss怪最高伤害为" + data.getInt("maxdps_boss")
                        , "月华满天、清秋霜落", data.range);
            } else if (data.name.equals("qingjin")) {
                // keepTime is likewise shown divided by 1000.
                initFromResource(data, R.drawable.skill_yuehua, "仲夏夜是梦靥", null,
                        "ignore\n效果：在全图每隔 " + data.durTime / 1000 + "秒 会随机出现  " + data.num + "左右 数量的梦境泡泡，泡泡的生效半径为 " + data.range / Game.cellSize + " ，生成时会转变为梦魇束缚其中的怪物 " + data.keepTime / 1000 + "秒"
                        , "仲夏夜之梦靥", data.range);
            } else if (data.name.equals("riwu")) {
                // The shown diameter is twice range/cellSize.
                initFromResource(data, R.drawable.skill_yuehua, "信仰之日", null,
                        "伤害类型：魔法\nignore\n效果：出现一个直径为 " + (data.range / Game.cellSize) * 2 + " 的太阳在全图飞行，每隔 " + data.formatValue(data.durTime) + "秒 对其中的怪物造成其攻击力 " + data.num + "倍 的魔法伤害"
                        , "仲夏夜之梦靥", data.range);
            } else if (data.name.equals("removearound_recover")) {
                init(data, owner.bitmap, "极寒领域", null, "效果：附近 " + data.range / Game.cellSize + " 范围内的敌方单位将无法回复生命值、坚韧、回光", randomChoice("感受到深入骨髓的寒冷了么？", "生命的禁区", "你为什么要来这儿？", "大热天怎么能少了绿豆沙冰加牛奶"), data.range);
            } else if (data.name.equals("around_burst")) {
                // This branch and the two after it read the interval through
                // getDisplayValue("durtime") instead of formatValue(durTime).
                init(data, owner.bitmap, "爆裂", null, "伤害类型：魔法\nignore\n效果：每隔 " + data.getDisplayValue("durtime") + " 秒对附近 " + data.range / Game.cellSize + " 范围内的所有单位造成 " + data.num + "点 魔法伤害", randomChoice("星星之火", "獠天之源", "灰烬~"), data.range);
            } else if (data.name.equals("around_bind")) {
                init(data, owner.bitmap, "缠绕", null, "ignore\n效果：每隔 " + data.getDisplayValue("durtime") + " 秒禁锢附近 " + data.range / Game.cellSize + " 范围内的所有单位 " + data.formatValue(data.keepTime) + "秒\n缠绕过程中闪避无效", randomChoice("自然之灵不喜欢它们", "留下来接受惩罚吧"), data.range);
            } else if (data.name.equals("removearound_decelerate_always")) {
                init(data, owner.bitmap, "法术·迟缓", null, "ignore\n效果：每隔 " + data.getDisplayValue("durtime") + " 秒减少附近 " + data.range / Game.cellSize + " 范围内的所有敌方单位 " + data.num + "点 移动速度", randomChoice("走不动路了么", "你走得比鸽子ee还慢"), data.range);
            } else if (data.name.equals("qizha")) {
                init(data, owner.bitmap, "法术·欺诈", null, "ignore\n效果：对当前位置的敌方单位进行欺诈，使其在一定时间内被混乱随机传送。\n随机移动范围：" + data.getInt("min") + " ~ " + data.getInt("max"), randomChoice("左手右手一个慢动作", "你想去哪？", "左边还是右边？"), 0);
            } else if (data.name.equals("removearound_moredamage")) {
                init(data, owner.bitmap, "法术·暴露", null, "ignore\n效果：附近 " + data.range / Game.cellSize + " 范围内的敌方单位将会受到额外 " + data.num + "% 伤害", randomChoice("似乎虎皮下的只是一只喜羊羊？", "真是脆弱不堪的丑东西！", "只要一下"), data.range);
            } else if (data.name.equals("uparound_level") && data.num == 0) {
                // uparound_level is split on num: zero means the bonus follows the tower's own
                // exp. With exp 40 and per 50 the shown bonus is (int)(40*50/100f) = 20 levels.
                initFromResource(data, R.drawable.lv, "英雄光环", null, "\n效果：附近 " + data.range / Game.cellSize + " 范围内宝石的等级将会提升 " + (int) (owner.exp * data.per / 100f) + " 级\n等级加成为：此宝石等级*" + data.per + " %", randomChoice("与其感慨路难行", "不如马上出发", "仁者无敌"), data.range);
            } else if (data.name.equals("uparound_level") && data.num != 0) {
                // Nonzero num is shown as a fixed level bonus.
                initFromResource(data, R.drawable.lv, "等级光环", null, "\n效果：附近 " + data.range / Game.cellSize + " 范围内宝石的等级将会提升 " + data.num + " 级", randomChoice("飞升之路", "小小的捷径", "先行先进"), data.range);
            } else if (data.name.equals("chenxi")) {
                init(data, owner.bitmap, "晨曦", null, "效果：延长清晨的时间\n不可叠加", randomChoice("我喜欢夏天", "晨曦", "日子好像更长了"), data.range);
            } else if (data.name.equals("qiming")) {
                init(data, owner.bitmap, "启明", null, "效果：减少深夜的时间\n不可叠加", randomChoice("黎明不远了", "启明星驱逐黑暗", "即将曙光！"), data.range);
            } else if (data.name.equals("uparound_skillnum")) {
                init(data, owner.bitmap, "技能强效", null, "效果：附近 " + data.range / Game.cellSize + "范围内的宝石，其技能特效会被提升 " + data.per + "%\n多个同种塔可叠加", randomChoice("玄学的力量适用一切"), data.range);
            } else if (data.name.equals("uparound_pureatt")) {
                init(data, owner.bitmap, "星之祈愿", null, "效果：附近 " + data.range / Game.cellSize + "范围内的宝石在攻击时，其 " + data.per + "% 攻击力会被转化为纯粹伤害\n多个同种塔可叠加", randomChoice("我希望我的攻击无所不破", "我希望那个大乌龟被炖汤"), data.range);
            } else if (data.name.equals("sync")) {
                // The style string chooses one of three descriptions. Any other style falls to
                // default and calls no init, leaving icon, name, describe and say unset and amount
                // 0.
                switch (data.getString("style")) {
                    case "magicdefence":
                        init(data, owner.bitmap, "魔力混源", null, "ignore\n效果：怪物出场时，其初始魔抗值会减少20", randomChoice("魔法的世界"), data.range);
                        break;
                    case "defence":
                        init(data, owner.bitmap, "光武", null, "ignore\n效果：怪物出场时，其护甲值会减半", randomChoice("既以光乱武，安得颂秋生"), data.range);
                        break;
                    case "all":
                        init(data, owner.bitmap, "同步", null, "ignore\n效果：怪物出场时，初始魔抗值护甲值均会减少", randomChoice("魔法，与力量，有何区别？"), data.range);
                        break;
                    default:
                        break;
                }
            } else if (data.name.equals("att_sync")) {
                switch (data.getString("style")) {
                    case "magicdefence":
                        init(data, owner.bitmap, "魔法刻印", null, "ignore\n效果：命中怪物时，如果魔抗值高于护甲值，其魔抗值会被修正为护甲值", randomChoice("伤痕累累带来灵魂脆弱"), data.range);
                        break;
                    case "defence":
                        init(data, owner.bitmap, "力之刻印", null, "ignore\n效果：命中怪物时，如果护甲值高于魔抗值，其护甲值会被修正为魔抗值", randomChoice("空有身躯，灵魂卑微"), data.range);
                        break;
                    case "all":
                        init(data, owner.bitmap, "强制同步", null, "ignore\n效果：命中怪物时，魔抗护甲值均被修正为其最低值", randomChoice("让我们一起摇摆~"), data.range);
                        break;
                    default:
                        break;
                }
            } else if (data.name.equals("removearound_cuthpandadddefence_always")) {
                init(data, owner.bitmap, "法术·冰甲", null, "ignore\n效果：每秒附近 " + data.range / Game.cellSize + " 范围内的敌方单位将会受到其当前生命值 " + data.getInt("cuthpper_normal") + "(" + data.getInt("cuthpper_boss") + ")% 的魔法伤害, 但同时获得每秒 " + data.getInt("adddefence_normal") + "(" + data.getInt("adddefence_boss") + " 的额外护甲", randomChoice("在力量里迷失吧", "你以为我有那么好心么", "冷胀热缩、学过小学没？", "如同后门外老师脸上般苍白的霜冻"), data.range);
            } else init(data, null, "", null, "", "", 0);
        }
    }

    /**
     * Loads the drawable through BitmapUtil, then delegates to init, so both paths share the
     * config override and marker handling.
     */
    private void initFromResource(SkillData data, int id, String name, Integer level, String describe, String say, int range) {
        init(data, BitmapUtil.loadBitmap(Game.activity, id, 2), name, level, describe, say, range);
    }

    /**
     * Order matters: built-in values are stored first, config values override them, and the
     * "ignore" marker is replaced last, so it is also replaced inside config-supplied text.
     */
    private void init(SkillData data, Bitmap icon, String name, Integer level, String describe, String say, int range) {
        {
            this.icon = icon;
            this.name = name;
            this.level = level;
            // The description is stored only when data is non-null.
            if (data != null) this.describe = describe;
            this.say = say;
            // Every branch of the constructor passes either data.range or 0 here.
            this.amount = range;
            // Values from the skill's own config override the built-in texts
            try {
                // Each config string overrides only when non-empty. If any read throws, the
                // remaining overrides are skipped, but fields already set keep their values.
                if (data.getString("name").length() != 0) this.name = data.getString("name");
                if (data.getString("describe").length() != 0)
                    this.describe = data.getString("describe").replace("content", describe);
                if (data.getString("say").length() != 0)
                    this.say = randomChoice(data.getString("say").split(";"));
                if (data.getString("icon").length() != 0)
                    this.icon = GameState.loadBitmap(Game.activity, data.getString("icon"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // "ignore" marks where the magic-immunity line goes
            if (this.describe != null)
                this.describe = this.describe.replace("ignore", "无视魔法免疫：" + (data.ignore ? "是" : "否"));
            // These logs print the arguments as passed, not the fields after the config overrides.
            Log.i("", "icon=" + icon);
            Log.i("", "name=" + name);
            Log.i("", "level=" + level);
            Log.i("", "describe=" + describe);
        }
    }

    /**
     * Math.random is in [0,1), so the index runs from 0 to length-1. With three options and 0.7,
     * 0.7*3 = 2.1 truncates to 2, the last one. With no arguments the index 0 is out of bounds and
     * the lookup throws.
     */
    public static String randomChoice(String... list) {
        int id = (int) (Math.random() * list.length);
        return list[id];
    }
}
