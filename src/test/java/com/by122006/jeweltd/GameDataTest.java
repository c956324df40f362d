package com.by122006.jeweltd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.combat.JewelRecipe;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.Tower;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Issue 6: the game data of the login reply, turned into jewels, enemies and recipes on loading. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    @Test
    public void theLoginsGameDataGivesJewelsEnemiesAndRecipes() throws Exception {
        Context loading = AppStart.load();
        // every jewel and enemy the server serves, each as Tower.parseJson and Monster.loadFromJson read it
        assertEquals(ids("jewel.json"), GameState.jewelConfigs.keySet());
        assertEquals(ids("enemy.json"), GameState.enemyData.keySet());
        for (Map.Entry<Integer, String> jewel : GameState.jewelConfigs.entrySet()) {
            Tower tower = new Tower().parseJson(jewel.getValue(), loading);
            assertEquals((int) jewel.getKey(), tower.median);
            assertFalse(tower.name.isEmpty());
            assertTrue(tower.attack > 0);
            assertNotNull(tower.bitmap);
        }
        for (String json : GameState.enemyData.values()) {
            Monster monster = new Monster();
            monster.loadFromJson(json, loading);
            assertFalse(monster.name.isEmpty());
            assertTrue(monster.maxHp > 0);
            assertNotNull(monster.image);
        }
        // the enemy panel's abilities, and the recipe rows
        assertTrue(GameState.enemySkills(34, '\n').contains("飞行"));
        assertEquals("无", GameState.enemySkills(0, '\n'));
        assertEquals(new JSONArray(read("compose.json")).length(), JewelRecipe.recipes.length);
    }

    /** The ids of a game data file that the server stand-in serves. */
    private static Set<Integer> ids(String file) throws Exception {
        JSONArray items = new JSONArray(read(file));
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) ids.add(items.getJSONObject(i).getInt("id"));
        return ids;
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/data", file)), "UTF-8");
    }
}
