/*
 * Shows floating skill text above towers. spawnRandomPopup makes at most one attempt per 20
 * seconds and passes about three in ten of them. It then picks a random tower, gates it on
 * experience and hands it to showFloatingText. That method picks a random skill, gets its text
 * from SkillInfo and adds a white, fading TextSprite to Game.backEffects. A static RecentCache of
 * the last five towers shown keeps a tower from speaking again until it falls out of the cache,
 * unless showing is forced. All state is static and shared across calls.
 */
package com.by122006.jeweltd;

import android.graphics.Color;
import android.graphics.Paint;

import com.by122006.jeweltd.combat.SkillData;
import com.by122006.jeweltd.combat.SkillInfo;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.effect.TextSprite;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @Description: 自动弹泡泡
 */
public class PopupSpawner {
    public static RecentCache cache=new RecentCache();
    /**
     * Starts at 0, so the first spawnRandomPopup call always passes the time check.
     */
    static long lastSpawnTime =0;
    public static void showFloatingText(Tower tower,boolean forceshow){
        // Shown only for live towers that are not among the last five shown, unless forceshow is
        // set. Towers with no skills or median below 90 never show.
        if((!cache.contains(tower)||forceshow)&&!tower.dead){
            if(tower.skills==null||tower.skills.size()==0)return;
            if(tower.median<90){
                return;
            }
            try {
                // size times random is in [0, size), and the cast truncates it; for example, 3
                // skills and a roll of 0.7 give 2.1, so index 2.
                SkillData skill =tower.skills.get((int) (tower.skills.size()*Math.random()));
                String content =new SkillInfo(tower,skill).say;
                // With no text nothing is shown and the tower is not cached, so it stays eligible.
                if(content==null||content.length()==0){
                    return;
                }
                // add evicts the oldest entry beyond five; trim then also drops repeated towers.
                cache.add(tower);
                cache.trim();
                TextSprite textSprite = new TextSprite();
                textSprite.show(content, 3000, Game.cellSize / 2, Game.backEffects);
                // Places the text one cell to the left of the tower and three quarters of a cell
                // above it.
                textSprite.setPosition(tower.posX- Game.cellWidth,
                        tower.posY- Game.cellHeight *3/4);
                Paint paint=new Paint();
                paint.setColor(Color.WHITE);
                paint.setTextSize(Game.cellSize*2/5);
                paint.setFakeBoldText(true);
                paint.setStrokeWidth(6);
                textSprite.setPaint(paint);
                textSprite.setFade(2000,80,0);
                Game.backEffects.add(textSprite);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    public static void spawnRandomPopup(long time) {
        try {
            // The timestamp moves only when 20 000 ms have passed, and it moves before the random
            // rolls, so a failed roll still uses up the window. For example, calls at 0 s, 15 s
            // and 21 s pass, return and pass.
            if(System.currentTimeMillis()-lastSpawnTime>20*1000){
                lastSpawnTime =System.currentTimeMillis();
            }else{
                return;
            }
            // random*10 lies in [0, 10); only rolls up to 3 go on, about 30%.
            if(Math.random()*10 > 3) return;
            // An empty towers list makes get throw, and the catch below absorbs it.
            Tower tower = GameState.towers.get((int) (Math.random() * GameState.towers.size()));
            if (tower.dead) return;
            // The roll is an integer from 0 to 4. A tower with exp 4 or more always passes, while
            // exp 0 passes only on a roll of 0, one time in five.
            if (tower.exp < (int) (Math.random() * 5)) {
               return;
            }
            showFloatingText(tower,false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Keeps the first occurrence of each tower in its original order, with equality decided by
     * Tower's equals and hashCode, and rewrites the list in place.
     */
    private static void removeDuplicates(ArrayList<Tower> list){
        try {
            Set<Tower> set = new HashSet<Tower>();
            List<Tower> newList = new ArrayList<Tower>();

            for (Tower cd : list) {
                if(set.add(cd)){
                    newList.add(cd);
                }

            }
            list.clear();
            list.addAll(newList);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    static public class RecentCache {
        /**
         * At most five recent towers are kept.
         */
        final int capacity=5;
        ArrayList<Tower> items=new ArrayList<Tower>(capacity);

        /**
         * If more than five entries are present, the oldest extra entries are gathered and
         * removed. removeAll also removes any later entries equal to them.
         */
        public void trim(){
            try {
                if(items.size()> capacity){
                    ArrayList<Tower> delete=new ArrayList<Tower>(items.size()- capacity);
                    for(int i=0;i<items.size()- capacity;i++){
                        delete.add(items.get(i));
                    }
                    items.removeAll(delete);
                }
                removeDuplicates(items);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        public boolean contains(Tower tower){
            try {
                // Matches by equals through indexOf; any exception counts as not found.
                if(items.indexOf(tower)!=-1){
                    return true;
                }
            }catch (Exception e){
            }
            return false;
        }

        public void add(Tower tower){
            try {
                items.add(tower);
                if(items.size()> capacity){
                    // Removing the head drops the oldest tower, so the list holds at most five
                    // entries after each add.
                    items.remove(0);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        public void clear(){
            items.clear();
        }
    }
}
