/*
 * An overlay theme that marks with flowers the grid cells visited by the player's personal-best
 * game record. loadData makes sure rank records are loaded, fetches the record once via
 * "app_getgamedata", and sets flowerGrid per route point. refresh decides whether that runs inline
 * on a worker thread or through LastMapLoadTask. update refreshes whenever the jewel count differs
 * from the count seen last.
 */
package com.by122006.jeweltd.theme;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.by122006.jeweltd.view.Game;

import org.json.JSONObject;

import unnamed.Api;
import unnamed.GameData;
import unnamed.GameRecord;
import unnamed.Jewel;
import unnamed.LastMapLoadTask;
import unnamed.RankRecords;
import unnamed.ThreadUtil;

public class DefaultShowLastMap extends GameTheme {
    /**
     * 0 means no flower; 1 to 3 pick flower1 to flower3. Indexed [column][row].
     */
    public int[][] flowerGrid;

    public DefaultShowLastMap() {
        // Created before refresh because loadData fills it in. The paint field is already
        // initialized by this point.
        flowerGrid = new int[Game.gridWidth][Game.gridHeight];
        refresh();
        paint.setAlpha(200);
    }


    public Paint paint = new Paint();

    public GameRecord gameData;

    public int lastCount = 0;


    @Override
    public String getAssetDir() {
        return "theme/" + Default.class.getSimpleName().toLowerCase();
    }


    @Override
    public String getName() {
        return "个人参照";
    }



    @Override
    public boolean isOverlay() {
        return true;
    }

    @Override
    public Bitmap getBackground() {
        return null;
    }


    @Override
    public Bitmap getDecoration(int x, int y, int index, int count, boolean big) {
        if(flowerGrid[x][y]!=0){
            return GameTheme.loadDecoration(getAssetDir(),flowerImageName(flowerGrid[x][y]),index,count,big);
        }
        return null;
    }

    /**
     * Kinds other than 1 to 3 fall back to flower1.png.
     */
    public String flowerImageName(int kind){
        switch (kind){
            case 1:
                return "flower1.png";
            case 2:
                return "flower2.png";
            case 3:
                return "flower3.png";
        }
        return "flower1.png";
    }

    @Override
    public Paint getCellPaint(int x, int y) {
        // All cells share one Paint at alpha 200 of 255.
        return paint;
    }

    @Override
    public void update() {
        // Checked on every update call, not every tenth call as in DefaultShowFirstMap. lastCount
        // starts at 0, so the first update with any jewels reloads.
        if(lastCount!= GameData.jewels.size()){
            refresh();
            lastCount=GameData.jewels.size();
        }
    }

    public void loadData(){
        try {
            if(RankRecords.records==null||RankRecords.records.size()==0){
                RankRecords.load(Api.context);
            }
            // If no rank records are available, nothing is fetched and the grid stays as it is.
            if(RankRecords.records.size()==0)return;
            if(gameData==null){
                Api.Request post = new Api.Request();
                post.addParam("userid", Api.getUserId(Api.context) + "");
                // The record chosen is the personal best, identified by
                // RankRecords.personalBest.gameId, not the top of the ranking.
                post.addParam("gameid", RankRecords.personalBest.gameId + "");
                JSONObject data = post.post("app_getgamedata").optJSONObject("gamedata");
                gameData = new GameRecord(data);
            }
            // A record without route points leaves the grid unmarked.
            if(gameData.points==null)return;
            if(gameData.points.length()==0)return;
            for (int i = 0; i < gameData.points.length(); i++) {
                JSONObject route = gameData.points.getJSONObject(i);
                // Integer division turns pixels into cell indices; for example, y = 130 with
                // cellHeight 64 gives row 2.
                int gridX = route.getInt("x") / Game.cellWidth;
                int gridY = route.getInt("y") / Game.cellHeight;
                for (Jewel jewel : GameData.jewels) {
                    if (jewel.posX / Game.cellWidth == gridX) {
                        int jewelGridY = jewel.posY / Game.cellHeight;
                    }
                }
                // Rows 0, 1, 2 and 3 map to flower kinds 1, 2, 3 and 1. Marks are added but never
                // removed.
                flowerGrid[gridX][gridY] = gridY % 3 + 1;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void refresh() {
        // Runs inline on a worker thread; otherwise LastMapLoadTask performs the load with this
        // theme.
        if(ThreadUtil.isWorkerThread()){
            loadData();
        }else {
            new LastMapLoadTask().execute(this);
        }
    }

}
