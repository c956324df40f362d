/*
 * Daily sign-in screen: each onResume rebuilds eight day cards and fetches the user's sign-in
 * state from the app_sign endpoint, then enables today's card only when the server says today is
 * not yet signed. sign posts the sign action and opens Lucky when the reply carries a lucky entry.
 * Both requests run in AsyncTasks, and the card list built in onPreExecute must exist before
 * handleResult indexes it on the UI thread.
 */
package com.by122006.jeweltd.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

import org.json.JSONObject;

public class Sign extends BaseActivity {
    /**
     * Coin reward per day card, indexed 0 to 7; a 0 hides that card's money row. When today is
     * unsigned, handleResult overwrites the last card's shown value with a growing amount.
     */
    static int[] moneyRewards = new int[]{50,60,70,90,110,130,160,200};
    /**
     * Lucky multiplier per card, shown as "x" plus the value; a 0 hides that row.
     */
    static int[] luckyMultipliers = new int[]{1,1,1,1,1,1,1,1};
    /**
     * Streak length and today's state, both overwritten by each successful getsigndata reply.
     */
    int signedDays = 0;
    boolean todaySigned = true;
    /**
     * The eight inflated cards in day order, index 0 to 7; handleResult picks today's card from
     * here.
     */
    ArrayList<LinearLayout> dayLayouts;
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_sign);
    };
    LinearLayout layoutRow1;
    LinearLayout layoutRow2;
    @Override
    public void onResume(){
        super.onResume();
        // Points ApiClient at this screen while it is shown; BaseActivity.onDestroy clears it only
        // if it still points here.
        ApiClient.activity=this;
        // Runs on every resume, so coming back from Lucky refetches the state and redraws all
        // cards.
        this.loadSignData();
    };

    public void loadSignData(){
        // set up the async task
        final AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>(){
            // will run on backend thread
            @Override
            protected JSONObject doInBackground(Void... args){
                return requestData(args);
            };
            // will run on frontend thread after backend is done
            @Override
            protected void onPostExecute(JSONObject result){
                handleResult(result);
            };
            // will run on frontend thread
            @Override
            protected void onPreExecute(){
                // Reused across reloads; clearing keeps indexes 0 to 7 in step with the freshly
                // added cards.
                if(dayLayouts==null){
                    dayLayouts = new ArrayList<LinearLayout>();
                }else{
                    dayLayouts.clear();
                }
                layoutRow1 = (LinearLayout)findViewById(R.id.layout1);
                layoutRow2 = (LinearLayout)findViewById(R.id.layout2);
                // Old cards are removed first so a second resume does not double the rows.
                layoutRow1.removeAllViews();
                layoutRow2.removeAllViews();
                // Cards 0 to 4 go into the first row and 5 to 7 into the second.
                for(int i =0;i<8;i++){
                    LinearLayout linearLayout;
                    linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.item_sign,null);
                    ((TextView)linearLayout.findViewById(R.id.day)).setText(""+(i+1));
                    if(moneyRewards[i]==0){
                        ((View)linearLayout.findViewById(R.id.moneynum).getParent()).setVisibility(View.INVISIBLE);
                    }else{
                        ((TextView)linearLayout.findViewById(R.id.moneynum)).setText(""+moneyRewards[i]);
                    }
                    if(luckyMultipliers[i]==0){
                        ((View)linearLayout.findViewById(R.id.luckynum).getParent()).setVisibility(View.INVISIBLE);
                    }else{
                        ((TextView)linearLayout.findViewById(R.id.luckynum)).setText("x"+luckyMultipliers[i]);
                    }
                    // Each card starts dimmed and unclickable; only handleResult re-enables one.
                    linearLayout.findViewById(R.id.sign).setAlpha(0.3f);
                    linearLayout.findViewById(R.id.sign).setClickable(false);
                    if(i==7){
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.leftMargin=70;
                        linearLayout.setLayoutParams(layoutParams);
                    }
                    if(i<5){
                        layoutRow1.addView(linearLayout);
                    }else{
                        layoutRow2.addView(linearLayout);
                    }
                    dayLayouts.add(linearLayout);
                }
            };

            protected JSONObject requestData(Void... args){
                // initialize the request params
                ApiClient.RequestParams rp = new ApiClient.RequestParams();

                // The token is read through Game.activity, not through this activity.
                String userId = ApiClient.getToken(Game.activity);

                // set the params kv
                rp.put("userid", userId+"");
                rp.put("action", "getsigndata");

                // send the request
                return rp.send("app_sign");
            };

            protected void handleResult(JSONObject result){
                // A failed or non-success reply leaves every card disabled and the streak text
                // unchanged.
                if((result == null) || !result.optString("result").equals("success")){
                    return;
                }
                signedDays = result.optInt("havesigndays");
                todaySigned = result.optBoolean("todaysign");
                ((TextView)findViewById(R.id.signday)).setText(signedDays<=0?"尚未连续签到":"已连续签到 "+signedDays+" 天");
                if(!todaySigned){
                    // not signed yet today: enable today's button
                    int id = signedDays>7?7:signedDays;
                    LinearLayout todayLayout = dayLayouts.get(id);
                    ((TextView)dayLayouts.get(7).findViewById(R.id.day)).setText(signedDays>7?""+signedDays:"7+");
                    ((TextView)dayLayouts.get(7).findViewById(R.id.moneynum)).setText(""+(200+Math.max(0,signedDays-7)*2));//每天奖励+2 初始200
                    todayLayout.findViewById(R.id.sign).setAlpha(1f);
                    todayLayout.findViewById(R.id.sign).setClickable(true);
                }
            };
        };

        // start the async task
        task.execute((Void)null, (Void)null, (Void)null);
    }

    /**
     * Posts the sign action; the cards are not redrawn here, only when this activity resumes and
     * loadSignData runs again.
     */
    public void sign(View view){
        // set up the async task
        final AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>(){
            // will run on backend thread
            @Override
            protected JSONObject doInBackground(Void... args){
                return requestData(args);
            };
            // will run on frontend thread after backend is done
            @Override
            protected void onPostExecute(JSONObject result){
                handleResult(result);
            };
            // will run on frontend thread
            @Override
            protected void onPreExecute(){

            };

            protected JSONObject requestData(Void... args){
                // initialize the request params
                ApiClient.RequestParams rp = new ApiClient.RequestParams();

                String userId = ApiClient.getToken(Game.activity);

                // set the params kv
                rp.put("userid", userId+"");
                rp.put("action", "sign");

                // send the request
                return rp.send("app_sign");
            };

            protected void handleResult(JSONObject result){
                if((result == null) || !result.optString("result").equals("success")){
                    return;
                }
                if(result.opt("money")!=null){
                }
                if(result.opt("lucky")!=null){
                    // resttime defaults to 1 when the reply lacks it, and is passed to Lucky as an
                    // extra.
                    int resttime = result.optInt("resttime",1);
                    Intent rintent = new Intent(Sign.this, Lucky.class);
                    rintent.putExtra("resttime",resttime);
                    Sign.this.startActivity(rintent);
                }
            };
        };

        // start the async task
        task.execute((Void)null, (Void)null, (Void)null);
    }
}
