/*
 * An overlay theme that puts flower decorations on the grid cells visited by the top-ranked game
 * record's route points. Cells are drawn with a shared half-transparent paint. loadData loads the
 * rank records if needed and fetches that record's game data once through the "app_getgamedata"
 * request. It then marks flowerGrid for each point's cell. refresh runs loadData inline on a
 * worker thread and otherwise hands the theme to FirstMapLoadTask. update polls every tenth call
 * and refreshes when the jewel count changes.
 */
package com.by122006.jeweltd.theme;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.by122006.jeweltd.view.Game;

import org.json.JSONObject;

import unnamed.Api;
import unnamed.FirstMapLoadTask;
import unnamed.GameData;
import unnamed.GameRecord;
import unnamed.Jewel;
import unnamed.RankRecords;
import unnamed.ThreadUtil;

public class DefaultShowFirstMap extends GameTheme {
    /**
     * 0 means no flower; 1 to 3 select flower1 to flower3. Indexed [column][row].
     */
    public int[][] flowerGrid;

    public int frameCounter = 0;

    public DefaultShowFirstMap() {
        // Allocated before refresh because loadData writes into it. Field initializers such as
        // paint have already run by this point.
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
        return "榜首参照";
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
     * Any kind outside 1 to 3 falls back to flower1.png.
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
        // Every cell shares one Paint, set to alpha 200 of 255.
        return paint;
    }

    @Override
    public void update() {
        // The post-increment makes the check run when the counter is 0, 10, 20 and so on, so the
        // very first call checks at once.
        if(frameCounter++%10==0){
            if(lastCount!= GameData.jewels.size()){
                refresh();
                lastCount=GameData.jewels.size();
            }
        }
    }

    public void loadData(){
        try {
            if(RankRecords.records==null||RankRecords.records.size()==0){
                RankRecords.load(Api.context);
            }
            if(RankRecords.records.size()==0)return;
            // The game record is fetched once and cached. Later refreshes re-mark cells from the
            // same points.
            if(gameData==null){
                Api.Request post = new Api.Request();
                post.addParam("userid", Api.getUserId(Api.context) + "");
                post.addParam("gameid", RankRecords.records.get(0).id + "");
                JSONObject data = post.post("app_getgamedata").optJSONObject("gamedata");
                gameData = new GameRecord(data);
            }
            for (int i = 0; i < gameData.points.length(); i++) {
                JSONObject route = gameData.points.getJSONObject(i);
                // Pixel coordinates become cell indices by integer division; for example, x = 250
                // with cellWidth 100 gives column 2.
                int gridX = route.getInt("x") / Game.cellWidth;
                int gridY = route.getInt("y") / Game.cellHeight;
                for (Jewel jewel : GameData.jewels) {
                    if (jewel.posX / Game.cellWidth == gridX) {
                        int jewelGridY = jewel.posY / Game.cellHeight;
                    }
                }
                // The flower kind cycles with the row, so rows 0, 1, 2 and 3 get kinds 1, 2, 3 and
                // 1. Cells are only ever set here, never cleared.
                flowerGrid[gridX][gridY] = gridY % 3 + 1;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void refresh() {
        // On a worker thread the network request can run directly; otherwise it is deferred to
        // FirstMapLoadTask with this theme.
        if(ThreadUtil.isWorkerThread()){
            loadData();
        }else {
            new FirstMapLoadTask().execute(this);
        }
    }

}
