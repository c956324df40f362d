/*
 * Plain data holder for one enemy entry tied to a chapter: six public fields, each with a getter
 * and setter that read or overwrite it directly with no validation, so callers can also bypass the
 * accessors. enemyData is the only object field, carries the @Excluded marker and stays null until
 * setEnemyData is called.
 */
package com.by122006.jeweltd.data;

import unnamed.EnemyData;
import unnamed.Excluded;

public class WorldEnemy {
    public int chapter;
    public int chapterId;
    @Excluded
    public EnemyData enemyData;
    public int enemyId;
    /**
     * killCount and maxKillCount are independent ints; no setter here keeps killCount within
     * maxKillCount or rejects negative values.
     */
    public int killCount;
    public int maxKillCount;

    public int getChapter() {
        return chapter;
    }

    public int getChapterId() {
        return chapterId;
    }

    public EnemyData getEnemyData() {
        return enemyData;
    }

    public int getEnemyId() {
        return enemyId;
    }

    public int getKillCount() {
        return killCount;
    }

    public int getMaxKillCount() {
        return maxKillCount;
    }

    public void setChapter(int i) {
        this.chapter = i;
    }

    public void setChapterId(int i) {
        this.chapterId = i;
    }

    public void setEnemyData(EnemyData enemyData) {
        this.enemyData = enemyData;
    }

    public void setEnemyId(int i) {
        this.enemyId = i;
    }

    public void setKillCount(int i) {
        this.killCount = i;
    }

    public void setMaxKillCount(int i) {
        this.maxKillCount = i;
    }
}
