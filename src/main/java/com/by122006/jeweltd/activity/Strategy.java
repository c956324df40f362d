/*
 * Screen listing player strategies for one topic, chosen by the "style" extra: a jewel ("j_"
 * prefix), a level ("c_" prefix), or otherwise the raw style. Each server call goes to the
 * app_strategy endpoint through an AsyncTask: loadStrategies fetches the list into items, which
 * StrategyAdapter draws, while praise, dispraise, delete and insert each post one action. The
 * shared loading flag is set when a request starts and cleared when it ends, and the praise button
 * ignores taps while it is set. Praise and dispraise change the item locally before sending;
 * delete and a successful insert reload the whole list.
 */
package com.by122006.jeweltd.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.view.Game;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Strategy extends BaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_strategy);
        // Precondition: the launching intent carries a "style" string; it picks the title and is
        // sent with every request.
        style = getIntent().getExtras().getString("style");
        ((TextView)findViewById(R.id.title)).setText(getTitleText());
        listView = ((ListView)findViewById(R.id.listView1));
        listView.setFocusable(true);
        listView.setLongClickable(true);
        // A long press offers deletion; the handler's return value tells the list whether the
        // press was consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows map one to one onto items by position.
                final StrategyItem item = items.get(position);
                Log.i("","authority="+ UserManager.currentUser.authority);
                // Deletion is offered only to the item's creator, matched by token, or to a user
                // whose authority is "作者"; otherwise false is returned and the long press is left
                // unhandled.
                if(item.creatorId.equals(ApiClient.getToken(Game.activity))||UserManager.currentUser.authority.equals("作者")){
                    // only the creator or the author may delete
                    AlertDialog.Builder builder = new AlertDialog.Builder(Strategy.this);
                    builder.setMessage("确认删除该攻略吗？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // delete reloads the list once its request finishes, so the row
                            // disappears then, not now.
                            item.delete();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return true;
                }
                return false;
            }
        });
        // The adapter is set before the first load so notifyDataSetChanged has a target; until
        // then it shows the empty items list.
        listView.setAdapter(new StrategyAdapter());
        this.loadStrategies();
    };
    ListView listView;
    String style;
    /**
     * Backs StrategyAdapter; position i here is row i on screen.
     */
    ArrayList<StrategyItem> items = new ArrayList<StrategyItem>();
    @Override
    public void onResume(){
        super.onResume();
        // Points ApiClient at this screen while it is shown.
        ApiClient.activity=this;
    };

    /**
     * True while a request runs; showLoadError also writes it from the task's background thread.
     */
    boolean loading = false;
    public void loadStrategies(){
        // set up the async task
        final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
            // The list read on this task's thread; handleResult puts it into items on the UI thread.
            ArrayList<StrategyItem> loaded = new ArrayList<StrategyItem>();
            // will run on backend thread
            @Override
            protected Boolean doInBackground(Void... args){
                // Runs off the UI thread, so it only fills the task's own list and never touches
                // views directly.
                return requestData(args);
            };
            // will run on frontend thread after backend is done
            @Override
            protected void onPostExecute(Boolean result){
                handleResult(result);
            };
            // will run on frontend thread
            @Override
            protected void onPreExecute(){
                // The spinner is shown until handleResult or showLoadError hides it.
                findViewById(R.id.webrunning).setVisibility(View.VISIBLE);
                setLoading(true);
            };

            protected Boolean requestData(Void... args){
                // initialize the request params
                ApiClient.RequestParams rp = new ApiClient.RequestParams();

                String userId = ApiClient.getToken(Game.activity);

                // set the params kv
                rp.put("userid", userId+"");
                // "show" asks for every strategy of the current style.
                rp.put("action", "show");
                rp.put("style", style);

                // send the request
                JSONObject result = rp.send("app_strategy");
                // On a failed reply the spinner is hidden and false is returned, so handleResult
                // keeps the old items on screen.
                if((result == null) || !result.optString("result").equals("success")){
                    showLoadError();
                    return false;
                }

                // A success reply without a "list" array counts as a failure too.
                JSONArray jsonArray = result.optJSONArray("list");
                if((jsonArray == null)){
                    showLoadError();
                    return false;
                }
                // A bad entry hides the spinner, but the loop goes on and the entries that parsed
                // are still returned.
                for(int i = 0; i<jsonArray.length();i++){
                    try{
                        JSONObject object = (JSONObject)jsonArray.get(i);
                        StrategyItem item = new StrategyItem(object);
                        loaded.add(item);
                    }catch(JSONException e){
                        showLoadError();
                    }
                }
                // true even if some entries failed to parse, so the partial list replaces items.
                return true;
            };

            protected void handleResult(Boolean result){
                if(result){//加载成功
                    // Items are replaced only after a usable list arrives.
                    if(items==null){
                        items = new ArrayList<StrategyItem>();
                    } else {
                        items.clear();
                    }
                    items.addAll(loaded);
                    // On failure showLoadError has already cleared loading, so it is only cleared
                    // here on success.
                    setLoading(false);
                    findViewById(R.id.webrunning).setVisibility(View.GONE);
                    ((StrategyAdapter)listView.getAdapter()).notifyDataSetChanged();
                }
            };
        };

        // start the async task
        task.execute((Void)null, (Void)null, (Void)null);
    }
    public void setLoading(boolean loading){
        this.loading = loading;
    };
    /**
     * Called from the background thread, so the view change is posted to the UI thread while the
     * flag is set directly.
     */
    public void showLoadError(){
        setLoading(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.webrunning).setVisibility(View.GONE);
            }
        });
    };
    //获取标题
    public String getTitleText(){
        try {
            // For "j_3" the title is the "smallname" field of jewelConfigs entry 3, or "？？？" when
            // that field is absent; for "c_0" it is "第 1 关", one more than the number. Any parse
            // or lookup exception falls through to the raw style.
            if (style.startsWith("j_")) {
                return new JSONObject(GameState.jewelConfigs.get(Integer.valueOf(style.replace("j_", "")))).optString("smallname", "？？？");
            } else if (style.startsWith("c_")) {
                return "第 "+(Integer.valueOf(style.replace("c_", ""))+1)+" 关";
            }
        } catch (Exception e) {

        }
        return style;
    }
    /**
     * One strategy row built from a list entry; praiseIds holds the tokens of users who praised
     * it, joined by commas.
     */
    public class StrategyItem {
        String text;
        int id;
        int praiseNum;
        String creatorName;
        String creatorId;
        String praiseIds;
        JSONObject data;
        /**
         * Wrapping both sides in commas makes the match whole-token: praiseIds "a,b" becomes
         * ",a,b," and token "b" is found as ",b,", while a token that is only part of another one
         * is not.
         */
        public boolean isPraisedByMe(){
            // Looks for the current token as one of the comma-joined praiseIds.
            return (","+praiseIds+",").indexOf(","+ApiClient.getToken(Strategy.this)+",")!=-1;
        }
        /**
         * Pressed when the row is not yet praised by this user; the new state is shown before the
         * server answers.
         */
        public void praise(){
            // set up the async task
            final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
                // will run on backend thread
                @Override
                protected Boolean doInBackground(Void... args){
                    return requestData(args);
                };
                // will run on frontend thread after backend is done
                @Override
                protected void onPostExecute(Boolean result){
                    handleResult(result);
                };
                // will run on frontend thread
                @Override
                protected void onPreExecute(){
                    // The token is appended and the count raised before sending, so the icon flips
                    // at once; with praiseIds "" this gives ",b", which isPraisedByMe still
                    // matches for token b.
                    StrategyItem.this.praiseIds+=","+ApiClient.getToken(Game.activity)+"";
                    StrategyItem.this.praiseNum++;
                    ((StrategyAdapter)listView.getAdapter()).notifyDataSetChanged();
                    // Blocks further praise taps until handleResult clears it.
                    setLoading(true);
                };

                protected Boolean requestData(Void... args){
                    // initialize the request params
                    ApiClient.RequestParams rp = new ApiClient.RequestParams();
                    String userId = ApiClient.getToken(Game.activity);

                    // set the params kv
                    rp.put("userid", userId+"");
                    rp.put("action", "praise");
                    rp.put("strategyid", StrategyItem.this.id);
                    rp.put("style", style);

                    // send the request
                    rp.send("app_strategy");
                    // The reply is not checked and true is always returned, so loading is always
                    // cleared afterwards.
                    return true;
                };

                protected void handleResult(Boolean result){
                    if(result){
                        setLoading(false);
                    }
                };
            };
            // start the async task
            task.execute((Void)null, (Void)null, (Void)null);
        };
        /**
         * Mirror of praise: undoes the local praise first, then tells the server.
         */
        public void dispraise(){
            // set up the async task
            final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
                // will run on backend thread
                @Override
                protected Boolean doInBackground(Void... args){
                    return requestData(args);
                };
                // will run on frontend thread after backend is done
                @Override
                protected void onPostExecute(Boolean result){
                    handleResult(result);
                };
                // will run on frontend thread
                @Override
                protected void onPreExecute(){
                    // Removes the token text wherever it occurs but leaves its comma, e.g. "a,b"
                    // without b becomes "a,", which no longer matches b.
                    StrategyItem.this.praiseIds = StrategyItem.this.praiseIds.replace(ApiClient.getToken(Game.activity)+"", "");
                    // The count drops locally whatever the server later does.
                    StrategyItem.this.praiseNum--;
                    ((StrategyAdapter)listView.getAdapter()).notifyDataSetChanged();
                    setLoading(true);
                };

                protected Boolean requestData(Void... args){
                    // initialize the request params
                    ApiClient.RequestParams rp = new ApiClient.RequestParams();

                    String userId = ApiClient.getToken(Game.activity);

                    // set the params kv
                    rp.put("userid", userId+"");
                    rp.put("action", "dispraise");
                    rp.put("strategyid", StrategyItem.this.id);
                    rp.put("style", style);

                    // send the request
                    rp.send("app_strategy");
                    return true;
                };

                protected void handleResult(Boolean result){
                    if(result){
                        // Unlike praise, the list is redrawn again when the request ends.
                        setLoading(false);
                        ((StrategyAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                };
            };
            // start the async task
            task.execute((Void)null, (Void)null, (Void)null);
        };
        /**
         * Nothing is removed locally; the row stays until the reload started by handleResult
         * replaces items.
         */
        public void delete(){
            // set up the async task
            final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
                // will run on backend thread
                @Override
                protected Boolean doInBackground(Void... args){
                    return requestData(args);
                };
                // will run on frontend thread after backend is done
                @Override
                protected void onPostExecute(Boolean result){
                    handleResult(result);
                };
                // will run on frontend thread
                @Override
                protected void onPreExecute(){
                    // Blocks praise taps while the delete request runs.
                    setLoading(true);
                };

                protected Boolean requestData(Void... args){
                    // initialize the request params
                    ApiClient.RequestParams rp = new ApiClient.RequestParams();

                    String userId = ApiClient.getToken(Game.activity);

                    // set the params kv
                    rp.put("userid", userId+"");
                    rp.put("action", "delete");
                    rp.put("strategyid", StrategyItem.this.id);
                    rp.put("style", style);
                    // send the request
                    rp.send("app_strategy");
                    // Always true, so the list is reloaded after every delete request whatever the
                    // reply.
                    return true;
                };

                protected void handleResult(Boolean result){
                    if(result){
                        setLoading(false);
                        loadStrategies();
                    }
                };
            };
            // start the async task
            task.execute((Void)null, (Void)null, (Void)null);
        };
        /**
         * Fields come only from parse, so a new item mirrors one list entry.
         */
        StrategyItem(JSONObject data){
            parse(data);
        }
        /**
         * Missing fields fall back to 0 or empty strings through the opt getters, so an entry
         * without "praiseid" counts as praised by no one.
         */
        public void parse(JSONObject o){
            this.data = o;
            id = o.optInt("strategyid");
            praiseNum = o.optInt("praisenum");
            creatorId = o.optString("creatorid");
            creatorName = o.optString("creatorname");
            text = o.optString("text");
            praiseIds = o.optString("praiseid");
        }
    }
    /**
     * Reads items directly, so each change to items must be followed by notifyDataSetChanged on
     * the UI thread.
     */
    class StrategyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position, not the strategyid.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            LinearLayout linearLayout;
            // A fresh row is inflated on each call; the view passed in for reuse is ignored.
            linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.item_strategy,null);
            ((ImageView)linearLayout.findViewById(R.id.iv)).setImageResource(items.get(i).isPraisedByMe()?R.drawable.praise_on:R.drawable.praise_off);
            ((TextView)linearLayout.findViewById(R.id.name)).setText(items.get(i).creatorName);
            ((TextView)linearLayout.findViewById(R.id.text)).setText(items.get(i).text);
            ((TextView)linearLayout.findViewById(R.id.num)).setText(items.get(i).praiseNum+"");
            // The praise listener reads items.get(i) at tap time, so it acts on whatever item
            // holds that position then.
            linearLayout.findViewById(R.id.praise).setClickable(true);
            linearLayout.findViewById(R.id.praise).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are dropped while any request runs; otherwise the current praise state
                    // chooses dispraise or praise.
                    if(!loading){
                        if(items.get(i).isPraisedByMe()){
                            items.get(i).dispraise();
                        }else{
                            items.get(i).praise();
                        }
                    }
                }
            });
            return linearLayout;
        }
    }
    public void insert(View view){
        final EditText editText = new EditText(this);
        // Input is capped at 200 characters, matching the limit stated in the dialog title.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        new AlertDialog.Builder(this).setTitle("添加新攻略(200字以内)")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the text to the String overload, which does the posting.
                        insert(editText.getText().toString());
                    }

                })
                .show();
    }

    /**
     * The text is posted unchanged except for the '%' swap; an empty text is sent too.
     */
    public void insert(final String text){
        Log.i("","inerst:"+text);
        // set up the async task
        final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
            // will run on backend thread
            @Override
            protected Boolean doInBackground(Void... args){
                return requestData(args);
            };
            // will run on frontend thread after backend is done
            @Override
            protected void onPostExecute(Boolean result){
                handleResult(result);
            };
            // will run on frontend thread
            @Override
            protected void onPreExecute(){
                // Blocks praise taps until the insert request ends.
                setLoading(true);
            };

            protected Boolean requestData(Void... args){
                // initialize the request params
                ApiClient.RequestParams rp = new ApiClient.RequestParams();

                String userId = ApiClient.getToken(Game.activity);

                // set the params kv
                rp.put("userid", userId+"");
                rp.put("action", "insert");
                // Each ASCII '%' is swapped for the full-width '％' before sending.
                rp.put("text", text.replace('%','％'));
                rp.put("style", style);
                // send the request
                JSONObject reply = rp.send("app_strategy");
                // ApiClient has shown why a post failed; only a "success" reply counts as posted.
                return reply != null && "success".equals(reply.optString("result"));
            };

            protected void handleResult(Boolean result){
                // loading is cleared on both outcomes, unlike the list load; only a posted
                // strategy triggers a reload.
                setLoading(false);
                if(result){
                    loadStrategies();
                }
            };
        };
        // start the async task
        task.execute((Void)null, (Void)null, (Void)null);
    };
}
