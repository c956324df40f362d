/*
 * Holds the jewel combination table loaded from JSON. It turns the table's rows into JewelRecipe
 * objects so they can be looked up, checked and merged. loadRecipes must run first, because every
 * finder and check walks the static recipes table. The availability checks work on cloned tower
 * lists, so the shared GameState lists stay unchanged. compose reads GameState.thisAction to
 * choose between merging from all towers, merging from the current round's jewels, or only playing
 * an effect. When it merges, it kills the ingredients, rebuilds the clicked tower as the product
 * and refreshes the selection state in Game.
 */
package com.by122006.jeweltd.combat;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.activity.SettingActivity;
import com.by122006.jeweltd.effect.TimedSprite;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * 宝石合成相关逻辑
 */
public class JewelRecipe {
    /**
     * Each row holds three ingredient types at indexes 0 to 2, the result id at 3 and the category
     * at 4, then optionally bonus at 5 and bonusTier at 6; every finder reads indexes 0 to 4
     * outside its try block, so each row needs at least five entries.
     */
    public static int[][] recipes = null;
    public int type1 = -1;
    public int type2 = -1;
    public int type3 = -1;
    public int resultId = -1;
    public int category = -1;
    /**
     * bonus and bonusTier keep these defaults when a row is shorter than seven entries; a
     * six-entry row sets bonus but leaves bonusTier at 0.
     */
    public int bonus = 0;
    public int bonusTier = 0;

    /**
     * 加载宝石配方（配置信息）
     */
    public static void loadRecipes(JSONArray jArray) {
        // Each element of jArray must itself be an array; org.json optInt yields 0 for an entry
        // that is not a number, so such an entry reads as type 0.
        recipes = new int[jArray.length()][];
        for (int i = 0; i < jArray.length(); i++) {
            JSONArray recipe = jArray.optJSONArray(i);
            recipes[i] = new int[recipe.length()];
            for (int j = 0; j < recipe.length(); j++) {
                recipes[i][j] = recipe.optInt(j);
            }
        }
    }

    /**
     * 根据原材料获取配方
     */
    public static ArrayList<JewelRecipe> findRecipesWithIngredient(int ingredientType, boolean hideActivated) {
        ArrayList<JewelRecipe> result = new ArrayList<>();

        // Throws NullPointerException if loadRecipes has not run, as do the other finders.
        for (int[] recipeData : recipes) {
            boolean containsIngredient = false;
            for (int i = 0; i < 3; i++) {
                if (recipeData[i] == ingredientType) {
                    containsIngredient = true;
                    break;
                }
            }
            if (containsIngredient) {
                JewelRecipe recipe = new JewelRecipe();
                recipe.type1 = recipeData[0];
                recipe.type2 = recipeData[1];
                recipe.type3 = recipeData[2];
                recipe.resultId = recipeData[3];
                recipe.category = recipeData[4];
                // On a row shorter than seven entries the ArrayIndexOutOfBoundsException is
                // swallowed, leaving the field defaults.
                try {
                    recipe.bonus = recipeData[5];
                    recipe.bonusTier = recipeData[6];
                } catch (Exception ignored) {

                }

                // Rows equal in all seven compared fields are added once; each candidate is
                // checked linearly against the result list, so n rows cost up to n squared
                // comparisons.
                boolean hasThis = false;
                for (JewelRecipe addedRecipe : result) {
                    if (addedRecipe.isSameRecipe(recipe)) {
                        hasThis = true;
                    }
                }
                if (!hasThis) {
                    // With hideActivated, a plain recipe (bonus 0) whose result
                    // SettingActivity.isDisabled reports is dropped; recipes with a nonzero bonus
                    // are kept whatever the setting.
                    if (recipe.bonus == 0 && hideActivated && SettingActivity.isDisabled(recipe.resultId)) {

                    } else {
                        result.add(recipe);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 根据产物获取配方
     */
    public static ArrayList<JewelRecipe> findRecipesByResult(int resultType) {
        ArrayList<JewelRecipe> result = new ArrayList<>();

        // Unlike the ingredient search there is no disabled-result filter here, though duplicates
        // are still collapsed.
        for (int[] recipeData : recipes) {
            if (recipeData[3] == resultType) {
                JewelRecipe recipe = new JewelRecipe();
                recipe.type1 = recipeData[0];
                recipe.type2 = recipeData[1];
                recipe.type3 = recipeData[2];
                recipe.resultId = recipeData[3];
                recipe.category = recipeData[4];
                try {
                    recipe.bonus = recipeData[5];
                    recipe.bonusTier = recipeData[6];
                } catch (Exception ignored) {

                }

                boolean hasThis = false;
                for (JewelRecipe addedRecipe : result) {
                    if (addedRecipe.isSameRecipe(recipe)) {
                        hasThis = true;
                    }
                }
                if (!hasThis) {
                    result.add(recipe);
                }
            }
        }
        return result;
    }

    /**
     * 获取所有解锁的配方
     */
    public static ArrayList<JewelRecipe> getUnlockedRecipes() {
        ArrayList<JewelRecipe> result = new ArrayList<>();
        for (int[] recipeData : recipes) {
            JewelRecipe recipe = new JewelRecipe();
            recipe.type1 = recipeData[0];
            recipe.type2 = recipeData[1];
            recipe.type3 = recipeData[2];
            recipe.resultId = recipeData[3];
            recipe.category = recipeData[4];
            try {
                recipe.bonus = recipeData[5];
                recipe.bonusTier = recipeData[6];
            } catch (Exception ignored) {

            }
            // Disabled results are filtered regardless of bonus, and identical rows are not
            // collapsed, so a duplicated table row appears twice.
            if (!SettingActivity.isDisabled(recipe.resultId)) {
                result.add(recipe);
            }
        }
        return result;
    }

    /**
     * 阅览所有配方
     */
    public static ArrayList<JewelRecipe> getAllRecipes() {
        ArrayList<JewelRecipe> result = new ArrayList<>();
        // Every row is returned, duplicates and disabled results included, as fresh objects on
        // each call.
        for (int[] recipeData : recipes) {
            JewelRecipe recipe = new JewelRecipe();
            recipe.type1 = recipeData[0];
            recipe.type2 = recipeData[1];
            recipe.type3 = recipeData[2];
            recipe.resultId = recipeData[3];
            recipe.category = recipeData[4];
            try {
                recipe.bonus = recipeData[5];
                recipe.bonusTier = recipeData[6];
            } catch (Exception ignored) {

            }
            result.add(recipe);
        }
        return result;
    }

    /**
     * 消耗原料 true消耗成功 或者 预检信息
     */
    public static boolean consumeIngredient(int pos, int type, ArrayList<Tower> taken) {
        // A slot of type 98 is satisfied without picking or removing any tower.
        if (type == 98) {//任意代替
            return true;
        }
        //taken为空时只预检，不移除
        ArrayList<Tower> source = taken == null ? GameState.towers : taken;
        // The three passes set a priority: an exact median match anywhere beats a positional
        // substitute, which beats a wildcard; for type 5 at slot 2, a live median-5 tower wins
        // even if a replace-2 tower comes earlier in the list.
        for (Tower tower : source) {
            if (!tower.dead && tower.median == type) {
                //strict
                if (taken != null) {
                    // Removing the match keeps later slots from reusing it; the method returns
                    // right after, so the for-each loop never advances past the removal.
                    taken.remove(tower);
                }
                return true;
            }
        }
        for (Tower tower : source) {
            // Substitution by slot needs tower.replace equal to pos (1 to 3) and applies only to
            // types below 50.
            if (!tower.dead && (pos == tower.replace) && type < 50) {
                //位置能代替
                if (taken != null) {
                    taken.remove(tower);
                }
                return true;
            }
        }
        for (Tower tower : source) {
            // A tower whose replace is 4 fills any slot, including types of 50 and above.
            if (!tower.dead && (tower.replace == 4)) {
                //任意代替
                if (taken != null) {
                    taken.remove(tower);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 暴力取值
     */
    public static boolean takeIngredient(int pos, int type, ArrayList<Tower> taken) {
        if (type == 98) {//任意代替
            return true;
        }
        // A single pass takes the first live tower in list order meeting any condition, with no
        // preference for an exact match; && binds tighter than ||, so the below-50 limit applies
        // only to the positional case. taken must be non-null.
        for (Tower tower : taken) {
            if (!tower.dead && (tower.median == type || (pos == tower.replace) && type < 50 || tower.replace == 4)) {
                //暴力取值，来一个移除一个
                taken.remove(tower);
                return true;
            }
        }
        return false;
    }

    /**
     * 移除失效的宝石
     */
    public static void pruneMissingJewels() {
        // 清空选中列表
        Game.selectedJewelIds = new ArrayList<>();

        // 同步更新历史记录，去掉已失效的宝石
        if (Game.selectionHistory != null) {
            // Ids are used as indexes into GameState.towers: an out-of-range index makes get throw
            // and marks the id, as does a null or dead tower.
            for (ArrayList<Integer> step : Game.selectionHistory) {
                // Ids are collected first and removed after the loop, since removing from step
                // while iterating it would throw ConcurrentModificationException.
                ArrayList<Integer> toRemove = new ArrayList<>();
                for (int id : step) {
                    Tower t = null;
                    try {
                        t = GameState.towers.get(id);
                    } catch (Exception e) {
                        toRemove.add(id);
                    }
                    if (t == null || t.dead) {
                        toRemove.add(id);
                    }
                }
                step.removeAll(toRemove);

            }
        }
    }

    /**
     * 判断是否可以合成，不做实际操作
     */
    public boolean canCompose(Tower currentCompileJewel) {
        // Actions 0 and 1 need the clicked tower in GameState.roundJewels and fill the three slots
        // from that list; action 2 fills them from all towers with the prioritized
        // consumeIngredient, only for bonusTier 0. Any other case gives false.
        if (GameState.thisAction == 0 || GameState.thisAction == 1) {
            // The clone lets removals mark used towers without touching the shared list.
            ArrayList<Tower> mateCombine = (ArrayList<Tower>) GameState.roundJewels.clone();
            return GameState.roundJewels.indexOf(currentCompileJewel) != -1 && takeIngredient(1, type1, mateCombine) &&
                    takeIngredient(2, type2, mateCombine) && takeIngredient(3, type3, mateCombine);
        } else if (bonusTier == 0 && GameState.thisAction == 2) {
            ArrayList<Tower> mateCombine = (ArrayList<Tower>) GameState.towers.clone();
            return (consumeIngredient(1, type1, mateCombine) && consumeIngredient(2, type2, mateCombine) && consumeIngredient(3, type3, mateCombine));
        }
        return false;
    }

    /**
     * 实际执行合成操作
     */
    public boolean compose(Tower tower, Context context) {
        // canCompose is true only for actions 0, 1 and 2, so the final else below runs for action
        // 0 and only plays an effect before returning false.
        if (canCompose(tower)) {
            // Holding this lock keeps code that also synchronizes on GameState.towers from
            // changing it during the picking and removal below.
            synchronized (GameState.towers) {
                if (GameState.thisAction == 2) {
                    Tower[] mt = new Tower[3];
                    int[] mat = new int[]{type1, type2, type3};
                    // The clicked tower fills the first slot of its own type. Slots of type 98
                    // get a fresh Tower.
                    for (int m = 0; m < mt.length; m++) {
                        // The indexOf check stops the clicked tower taking two slots: for (4,4,9)
                        // with a median-4 click, slot 0 gets it and slot 1 is left for the search
                        // below.
                        if (mat[m] == tower.median && Arrays.asList(mt).indexOf(tower) == -1) {
                            mt[m] = tower;
                        } else if (mat[m] == 98) {
                            mt[m] = new Tower();
                        }
                    }
                    // Candidates come from a clone of GameState.towers, so the removals here only
                    // mark towers as used.
                    ArrayList<Tower> mateCombine = (ArrayList<Tower>) (GameState.towers.clone());//暴力取宝石法
                    for (int m = 0; m < mt.length; m++) {//补全尚未取到的原料
                        if (mt[m] == null) {
                            for (Tower component : mateCombine) {
                                // The mt[m] == null test keeps the first exact match in list
                                // order; the positional and wildcard loops below lack it, so they
                                // keep the last match.
                                if (!component.dead && component.median == mat[m] && mt[m] == null) {
                                    mt[m] = component;
                                }
                            }
                            if (mt[m] == null) {
                                // Types below 50 may take a tower whose replace equals the slot
                                // number m + 1 before falling back to a replace-4 tower; other
                                // types go straight to replace 4.
                                if (mat[m] < 50) {
                                    for (Tower component : mateCombine) {
                                        if (!component.dead && component.replace == (m + 1)) {
                                            mt[m] = component;
                                        }
                                    }
                                    if (mt[m] == null) {
                                        for (Tower component : mateCombine) {
                                            if (!component.dead && component.replace == 4) {
                                                mt[m] = component;
                                            }
                                        }
                                    }
                                } else {
                                    for (Tower component : mateCombine) {
                                        if (!component.dead && component.replace == 4) {
                                            mt[m] = component;
                                        }
                                    }
                                }
                            }
                        }
                        // Removing the chosen tower, including the clicked one, from the pool
                        // stops a later slot from picking it again; a fresh Tower is not in the
                        // pool, so nothing is removed for it.
                        mateCombine.remove(mt[m]);
                    }
                    mateCombine.clear();
                    // If any slot found no tower, nothing dies and only an error is logged.
                    boolean takeSuccess = true;

                    for (Tower tower1 : mt) {//检查原料是否齐全
                        if (tower1 == null) {
                            takeSuccess = false;
                        }
                    }
                    if (takeSuccess) {
                        int maxAttr = 0;
                        float pExp = 0;
                        for (Tower component : mt) {
                            component.die();
                            if (component.exp > 10.0F) {
                                maxAttr = 1;
                            }
                            pExp += component.exp;
                        }
                        Log.i("Compose", "合成消耗宝石：" + mt[0].shortname + ";" + mt[1].shortname + ";" + mt[2].shortname);
                        String message = (mt[0] == null ? "特殊" : mt[0].shortname) + " " + (mt[1] == null ? "特殊" : mt[1].shortname) + " " + (mt[2] == null ? "特殊" : mt[2].shortname);
                        // Ingredients other than the clicked tower leave GameState.towers only
                        // when their height is -1; the clicked tower stays because it becomes the
                        // product.
                        if (!tower.equals(mt[0]) && mt[0].height == -1) {
                            GameState.towers.remove(mt[0]);
                        }
                        if (!tower.equals(mt[1]) && mt[1].height == -1) {
                            GameState.towers.remove(mt[1]);
                        }
                        if (!tower.equals(mt[2]) && mt[2].height == -1) {
                            GameState.towers.remove(mt[2]);
                        }
                        // The summed exp is capped at 10 unless an ingredient already had more:
                        // exps 4, 5 and 3 sum to 12, capped to 10; exps 11, 2 and 0 keep 13.
                        if (maxAttr == 0 && pExp > 10.0F) {
                            pExp = 10.0F;
                        }
                        // The old shortname is read before parseJson replaces the tower's data, so
                        // the log can bracket the clicked ingredient: "A B C" with B clicked
                        // becomes "A (B) C", and String.replace brackets every occurrence.
                        String name = tower.shortname;
                        tower.parseJson(GameState.jewelConfigs.get(resultId), context);
                        GameState.addLog("合成了宝石：" + tower.name + "( " + (message.replace(name, "(" + name + ")") + " )"));
                        tower.revive();
                        DayNightCycle.applyPhaseEffect(tower);
                        // Assigned after parseJson, revive and applyPhaseEffect, so any exp those
                        // set is replaced by the summed value.
                        tower.exp = pExp;
                        // Runs after the ingredients died, so the selection history drops their
                        // ids.
                        pruneMissingJewels();
                        Toast.makeText(context, "已合成 " + tower.name + "\n等级 " + (int) pExp, Toast.LENGTH_LONG).show();
                        Game.activity.selected = tower;
                        Game.activity.refreshData();
                        // A failure in afterCompose is printed and swallowed, so the merge still
                        // returns true.
                        try {
                            GameState.afterCompose();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else {
                        Log.i("Compose", "合成错误");
                    }
                } else if (GameState.thisAction == 1) {
                    // Every jewel of the round dies first; the clicked tower is revived below as
                    // the product.
                    for (Tower component : GameState.roundJewels) {
                        component.die();
                    }
                    Tower[] mt = new Tower[3];
                    int[] mat = new int[]{type1, type2, type3};
                    ArrayList<Tower> mateCombine = (ArrayList<Tower>) GameState.roundJewels.clone();
                    // Only the clicked tower is placed, in the first slot matching its median,
                    // since it leaves the pool after that hit. Other slots stay null, show as
                    // placeholder text and add no exp: for (3,3,7) with a median-3 click only slot
                    // 0 is filled.
                    for (int i = 0; i < mt.length; i++) {
                        if (mat[i] == tower.median && mateCombine.indexOf(tower) != -1) {
                            mt[i] = tower;
                            mateCombine.remove(tower);
                        }
                    }
                    mateCombine.clear();

                    boolean maxAttr = false;
                    float pExp = 0;
                    for (Tower aMt : mt) {
                        if (aMt != null) {
                            if (aMt.exp > 10.0F) {
                                maxAttr = true;
                            }
                            pExp += aMt.exp;
                        }
                    }
                    tower.revive();
                    // Same cap as the action-2 path, but only the clicked tower's exp counts.
                    pExp = (maxAttr || pExp <= 10.0F) ? pExp : 10.0F;
                    String message = (mt[0] == null ? "特殊" : mt[0].shortname) + " " + (mt[1] == null ? "特殊" : mt[1].shortname) + " " + (mt[2] == null ? "特殊" : mt[2].shortname);
                    String name = tower.shortname;
                    tower.parseJson(GameState.jewelConfigs.get(resultId), context);
                    GameState.addLog("天胡了宝石：" + tower.name + "( " + (message.replace(name, "(" + name + ")") + " )"));
                    tower.exp = pExp;
                    pruneMissingJewels();
                    Toast.makeText(context, "已合成 " + tower.name, Toast.LENGTH_LONG).show();
                    GameState.finishKeep(context);
                    Game.activity.selected = tower;
                    Game.activity.refreshData();
                    return true;
                } else {
                    // The compose animation sits half a cell above the tower, is three cells wide
                    // and four tall, and is drawn at alpha 220.
                    TimedSprite sprite;
                    sprite = new TimedSprite();
                    sprite.frameDuration = 160;
                    sprite.setPosition(tower.posX, tower.posY - Game.cellSize / 2);
                    sprite.setSize(Game.cellSize * 3, Game.cellSize * 4);
                    sprite.start("compose", Game.frontEffects);
                    sprite.setAlpha(220);
                    Game.frontEffects.add(sprite);
                }
            }
        }
        return false;
    }

    /**
     * 判断两个宝石合成表内容是否完全一致
     */
    public boolean isSameRecipe(JewelRecipe r) {
        // Compares seven fields and gives false for null; object identity is ignored.
        return r != null && r.type1 == type1 && r.type2 == type2 && r.type3 == type3 &&
                r.resultId == resultId && r.category == category && r.bonusTier == bonusTier && r.bonus == bonus;
    }
}
