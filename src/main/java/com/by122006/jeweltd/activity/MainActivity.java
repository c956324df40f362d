/*
 * The main game screen. onCreate wires the board view, the HUD buttons and their popups, and on
 * first launch starts a background loop that calls GameState.tick() and Game.drawFrame()
 * continuously. refreshData rebuilds the side data panel for whatever `selected` holds: a Tower, a
 * Monster, a group list of tower indices, or this activity, which stands for the castle. The loop
 * thread and the UI handlers read and change the same static state in GameState, Game and
 * GameSaver. The static flag autoSaveAllowed is read by that loop, which skips ticking while it is
 * false. The activity only runs when launched with the "from" extra set to "loading"; otherwise it
 * finishes immediately.
 */
package com.by122006.jeweltd.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.by122006.jeweltd.ApiClient;
import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.GameSaver;
import com.by122006.jeweltd.PurchaseCallback;
import com.by122006.jeweltd.PurchaseDialog;
import com.by122006.jeweltd.R;
import com.by122006.jeweltd.TipWindow;
import com.by122006.jeweltd.combat.Buff;
import com.by122006.jeweltd.combat.DayNightCycle;
import com.by122006.jeweltd.combat.GameRecord;
import com.by122006.jeweltd.combat.JewelCompose;
import com.by122006.jeweltd.combat.JewelRecipe;
import com.by122006.jeweltd.combat.JewelUtil;
import com.by122006.jeweltd.combat.MailManager;
import com.by122006.jeweltd.combat.Monster;
import com.by122006.jeweltd.combat.SkillData;
import com.by122006.jeweltd.combat.SkillInfo;
import com.by122006.jeweltd.combat.StatusEffect;
import com.by122006.jeweltd.combat.Tower;
import com.by122006.jeweltd.combat.UserManager;
import com.by122006.jeweltd.combat.WaveTable;
import com.by122006.jeweltd.service.PublicChatService;
import com.by122006.jeweltd.effect.TrackingSprite;
import com.by122006.jeweltd.theme.GameTheme;
import com.by122006.jeweltd.theme.NewYear;
import com.by122006.jeweltd.tools.ViewTools;
import com.by122006.jeweltd.view.Game;
import com.by122006.jeweltd.view.CustomDialog.DialogBuilder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	/**
	 * Toggled by the speed button and forced back to false in onPause, so speed-up never survives
	 * leaving the screen. Static, so it outlives activity recreation.
	 */
	public static boolean speedUpEnabled = false;
	/**
	 * The game speed multiplier that Monster and DayNightCycle apply while speedUpEnabled (the speed
	 * button) is on: 2 to the power of GameState.timeSpeedMove, set when the button turns it on.
	 */
	public static int gameSpeedTier = 1;
	/**
	 * showPutLayout dismisses the placement popup once GameState.roundJewels holds this many
	 * jewels.
	 */
	public static int maxSlots = 5;
	public static boolean showFullInfo = true;
	/**
	 * Set true on every press of the castle HP bar and cleared again by a release within one
	 * second, so only a hold longer than a second leaves it on.
	 */
	public static boolean showDamage = false;
	/**
	 * Recreated in every onCreate. Its scene views are set up after the first layout pass, and
	 * again from refreshData whenever DayNightCycle.sunView is still null.
	 */
	public static DayNightCycle dayNightHelper = null;
	/**
	 * Controls visibility of the sibling after the moreoptions view. Flipped by its click handler
	 * and persisted through GameSaver.saveSettings.
	 */
	public static boolean showMoreOptions = false;
	/**
	 * Volatile because the game loop thread reads it on every pass and skips tick and draw while
	 * it is false. autoSave clears it during saving, and it also hides the reset and score buttons
	 * in the save popup.
	 */
	public static volatile boolean autoSaveAllowed = true;
	/**
	 * Wave number of the last lucky-jewel purchase. The initial -5 matches no real wave, so the
	 * first purchase is always allowed.
	 */
	public static int lastChapterChoice = -5;
	/**
	 * Exponent of the lucky-jewel price doubling. It is not incremented on wave 0 and is persisted
	 * under "times_bugjewel".
	 */
	public static int buyJewelTimes = 0;
	/**
	 * Only the first onCreate in the process starts the threads and loads the chapter. Later
	 * creations just re-initialise the board view.
	 */
	static boolean firstLaunch = true;
	/**
	 * Static, so only one auxiliary thread and one game loop thread are created per process.
	 * startThreads checks both for null.
	 */
	static Thread auxThread = null;
	static Thread gameLoopThread = null;
	private OrientationEventListener orientationListener;
	/**
	 * Time of the last accepted refreshData call, used for its 200 ms throttle.
	 */
	long lastRefreshMillis;
	private PopupWindow putPopup;
	private PopupWindow savePopup;

	/**
	 * True between ACTION_DOWN and ACTION_UP on the road view.
	 */
	public boolean roadTouched = false;
	public Game game;
	/**
	 * Holds a Tower, a Monster, an ArrayList<Integer> group, this activity (the castle) or null.
	 * refreshData chooses its panel by the runtime type of this value.
	 */
	public Object selected = null;//选中的对象
	/**
	 * Start time of the current game loop pass. The sleep that follows subtracts the time already
	 * spent from the frame budget.
	 */
	public long lastFrameTime = 0;
	/**
	 * The board cell chosen for placement. -2 means none, and hidePutLayout resets both
	 * coordinates to it.
	 */
	public int placeRow = -2;
	public int placeCol = -2;
	/**
	 * Whether the chosen cell holds a dead tower. showPutLayout uses it to pick the remove-stone
	 * layout over the put-jewel layout.
	 */
	public boolean placeHasStone = false;
	/**
	 * Ensures the global layout listener runs its one-time initialisation only once per creation.
	 */
	protected boolean layoutDone = false;
	PowerManager powerManager = null;
	/**
	 * Created in onCreate as a full wake lock, acquired in onResume and released in onPause.
	 */
	PowerManager.WakeLock wakeLock = null;
	LinearLayout dataLayout = null;
	PopupWindow tipPopup;
	/**
	 * A single popup instance reused by every shopping call, so each call replaces its content.
	 */
	PopupWindow shopPopup = new PopupWindow();
	/**
	 * The selection drawn by the last completed refresh. When it equals `selected` and the data
	 * layout has one child, the existing panel is updated in place and not re-inflated.
	 */
	Object lastShown;
	/**
	 * In GameState.currentTime() units. Castle repair is allowed again only 10000 units after this
	 * value.
	 */
	private long lastRepairTime = 0;
	/**
	 * Jewel id chosen in the lucky shop: the tens digit is the grade row and the units digit the
	 * kind. The shop arrows step it between rows and kinds.
	 */
	private int chooseIndex = 0;

	/**
	 * The same anchored tooltip as bindTip, except a nonzero radius is first stored in
	 * Game.selectedRadius. A null text makes the view non-clickable, although the listener is still
	 * set.
	 */
	public static void bindTipWithRadius(final View target, final String text, final int radius) {
		// Clickability follows the text, but the listener is attached either way.
		target.setClickable(text != null);
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Stored before the popup opens, so the board can use the radius while the tip is
				// showing. A zero leaves the previous value.
				if (radius != 0) Game.selectedRadius = radius;
				LinearLayout layout = new LinearLayout(view.getContext());
				layout.setBackgroundColor(0xFFDD8C00);
				TextView textView = new TextView(view.getContext());
				textView.setText(text);
				textView.setPadding(5, 5, 5, 5);
				textView.setTextColor(Color.WHITE);
				layout.addView(textView);
				PopupWindow popup = new PopupWindow();
				popup.setOutsideTouchable(true);
				popup.setContentView(layout);
				popup.update();
				popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				// An empty BitmapDrawable background lets the outside-touch setting dismiss the
				// popup on older platform versions.
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.setFocusable(false);
				popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				// Anchored to the decor view at the target's left edge, directly under it. For
				// example, a view at screen (100, 300) with height 40 gets its tip at (100, 340).
				popup.showAtLocation(ApiClient.activity.getWindow().getDecorView()
						, Gravity.TOP | Gravity.LEFT
						, location[0]
						, location[1] + view.getHeight());
			}
		});
	}

	/**
	 * Same popup as bindTipWithRadius but without touching Game.selectedRadius. A new PopupWindow
	 * is built on every click, and outside touches close it.
	 */
	public static void bindTip(final View target, final String text) {
		target.setClickable(text != null);
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				LinearLayout layout = new LinearLayout(view.getContext());
				layout.setBackgroundColor(0xFFDD8C00);
				TextView textView = new TextView(view.getContext());
				textView.setText(text);
				textView.setPadding(5, 5, 5, 5);
				textView.setTextColor(Color.WHITE);
				layout.addView(textView);
				PopupWindow popup = new PopupWindow();
				popup.setOutsideTouchable(true);
				popup.setContentView(layout);
				popup.update();
				popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.setFocusable(false);
				popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				popup.showAtLocation(ApiClient.activity.getWindow().getDecorView()
						, Gravity.TOP | Gravity.LEFT
						, location[0]
						, location[1] + view.getHeight());
			}
		});
	}

	/**
	 * Same orange tip, but shown with showAsDropDown under the bound target itself and not at
	 * computed screen coordinates.
	 */
	public static void bindTipDropdown(final View target, final String text) {
		target.setClickable(text != null);
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				LinearLayout layout = new LinearLayout(view.getContext());
				layout.setBackgroundColor(0xFFDD8C00);
				TextView textView = new TextView(view.getContext());
				textView.setText(text);
				textView.setPadding(5, 5, 5, 5);
				textView.setTextColor(Color.WHITE);
				layout.addView(textView);
				PopupWindow popup = new PopupWindow();
				popup.setOutsideTouchable(true);
				popup.setContentView(layout);
				popup.update();
				popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.setFocusable(false);
				popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				view.getLocationOnScreen(new int[2]);
				popup.showAsDropDown(target);
			}
		});
	}

	/**
	 * Saves a running battle and resumes it. It only proceeds in action 2, while fewer than 10
	 * saves are used, before the game ends, and when no save is already under way, since
	 * autoSaveAllowed doubles as a lock.
	 */
	public static void autoSave(final Context ctx) {
		if (GameState.thisAction != 2 || GameSaver.saveCount == 10 || GameState.gameEnd || !autoSaveAllowed) {
			return;
		}
		// Clearing the flag first also halts the game loop, which skips ticks while it is false,
		// so the game state is not advanced mid-save.
		autoSaveAllowed = false;
		WaveTable.initWaves();
		// Each save uses one of 10 slots, and the new count is persisted before the game data.
		GameSaver.saveCount += 1;
		// Dropping the selection stops the panel from pointing at objects that are about to be
		// saved and resumed.
		Game.activity.selected = null;
		try {
			GameSaver.putSettingInt(ctx, "lastsavecount", GameSaver.saveCount);
			GameSaver.saveGame(ctx);
			autoSaveAllowed = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) Game.activity.findViewById(R.id.savenum)).setText((10 - GameSaver.saveCount) + "/10");
		// Effects are cleared before resumeGame and the loop is only re-enabled afterwards, so the
		// next tick starts from the resumed state.
		Game.backEffects.clear();
		Game.frontEffects.clear();
		GameState.resumeGame(ctx);
		autoSaveAllowed = true;
		Game.activity.refreshData(true);
	}

	/**
	 * If the game has already ended, it tears down and exits at once. Otherwise, after a
	 * vibration, a confirmation dialog does the same and also wipes the "gamedata" preferences.
	 */
	public static void confirmExit(final Activity activity, View view) {
		if (GameState.gameEnd) {
			autoSaveAllowed = false;
			activity.stopService(new Intent(activity, PublicChatService.class));
			GameState.gameEnd = true;
			GameSaver.saveCount = 0;
			GameSaver.saveSettings(activity);
			try {
				activity.finish();
				Game.activity.finish();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Kills the process, so the code after this branch never runs when the game has ended.
			System.exit(0);
		}
		Vibrator myVibrator = (Vibrator) (activity.getSystemService(Context.VIBRATOR_SERVICE));
		// Pattern {0, 200, 0, 0} with repeat index -1 gives one 200 ms buzz with no repetition.
		myVibrator.vibrate(new long[]{0, 200, 0, 0}, -1);
		final DialogBuilder builder = new DialogBuilder(activity);
		builder.setMessage("确认退出吗？\n" + "该操作会导致游戏性数据重置");
		builder.setTitle("提示");
		builder.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				autoSaveAllowed = false;
				dialog.dismiss();
				activity.stopService(new Intent(activity, PublicChatService.class));
				GameState.gameEnd = true;
				GameSaver.saveCount = 0;
				GameSaver.saveSettings(activity);
				// commit() writes synchronously, so the saved game data is gone before System.exit
				// below.
				activity.getSharedPreferences("gamedata", Context.MODE_PRIVATE).edit().clear().commit();
				try {
					activity.finish();
					Game.activity.finish();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				System.exit(0);
			}
		});
		builder.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Posted to the UI thread so callers on any thread can refresh the hint icon, which is
	 * coloured when TipWindow.allowReshow is true and grey otherwise.
	 */
	public static void refreshActiveTip(final MainActivity activity) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((ImageView) activity.findViewById(R.id.activetip)).setImageResource(TipWindow.allowReshow ? R.drawable.info : R.drawable.info_grey);
			}
		});
	}

	/**
	 * Changes the global hint flag and then repaints the icon on the shared Game.activity.
	 */
	public static void setHintEnabled(final boolean enabled) {
		TipWindow.allowReshow = enabled;
		refreshActiveTip(Game.activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which is why this precedes
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		Log.i("onCreate", "onCreate" + "   from=" + getIntent().getStringExtra("from"));
		// Any launch that did not come through the loading screen is closed straight away.
		if (!getIntent().getStringExtra("from").equals("loading")) finish();
		else {
			// Static back-references used by the static tip helpers and by other classes that call
			// into this screen.
			ApiClient.activity = this;
			game = (Game) findViewById(R.id.game);
			Game.activity = this;
			GameTheme.getTheme().applyTextColor();
			dayNightHelper = new DayNightCycle(this);
			// On a recreation the threads already run, so only the board is re-initialised. This
			// waits for the first layout pass so the view has its measured size.
			if (!firstLaunch) {
				layoutDone = false;
				game.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								if (!layoutDone) {
									layoutDone = true;
									game.init(MainActivity.this);
									dayNightHelper.setupSceneViews((AbsoluteLayout) MainActivity.this.findViewById(R.id.moonsun));
									game.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								}
							}
						});
			} else {
				// First creation in the process: start both threads, then load the chapter and
				// decide what phase to enter once layout is done.
				firstLaunch = false;
				startThreads();
				layoutDone = false;
				game.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								if (!layoutDone) {
									layoutDone = true;
									game.init(MainActivity.this);
									dayNightHelper.setupSceneViews((AbsoluteLayout) MainActivity.this.findViewById(R.id.moonsun));
									Log.i("checkpoint.data", "Control.thisaction=" + GameState.thisAction + " ; Control.thisChapter=" + GameState.chapter);
									refreshData(true);
									try {
										GameState.loadChapter(0);
									} catch (Exception e) {
										e.printStackTrace();
									}

									// 异常处理
									if (GameState.scorePending) {
										// A pending score with a nonzero value is resubmitted and
										// the rest of the start-up is skipped. A pending score of
										// zero closes the screen.
										if (GameState.score != 0) {
											GameState.resubmitScore();
											Toast.makeText(MainActivity.this, "重新提交分数中", Toast.LENGTH_SHORT).show();
											return;
										} else {
											Toast.makeText(MainActivity.this, "程序异常，请重新打开游戏", Toast.LENGTH_SHORT).show();
											finish();
											return;
										}
									}

									// Action 0 with chapter -1 means no game has started yet; a loaded game
									// that has ended begins anew too.
									if (GameState.gameEnd || GameState.thisAction == 0 && GameState.chapter == -1) {
										GameState.newGame();
									}

									// Battle phase: restore the running fight from the saved
									// state.
									if (GameState.thisAction == 2) GameState.resumeGame(MainActivity.this);

									// Action 1 prompts the player to keep one of this round's
									// jewels.
									if (GameState.thisAction == 1) {
										Toast.makeText(MainActivity.this, "请选择保留一块宝石", Toast.LENGTH_SHORT).show();
									}

									if (GameState.thisAction == 0) {
									}
								}
								MainActivity.this.game.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						});
			}

			((ImageView) findViewById(R.id.faster)).setImageResource(speedUpEnabled ? (GameState.timeSpeedMove > 1 ? R.drawable.speed2 : R.drawable.speed) : R.drawable.faster);
			findViewById(R.id.faster).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final PopupWindow popup = new PopupWindow();
					TextView tv = new TextView(MainActivity.this);
					tv.setBackgroundResource(R.drawable.dialog);
					// Text is chosen before the toggle below. When turning on it shows the
					// multiplier, so timeSpeedMove 2 reads "x4".
					tv.setText(speedUpEnabled ? "已停止加速~" : String.format("游戏加速：x%d", 1 << GameState.timeSpeedMove));
					tv.setTextColor(0xFFDD8C00);
					tv.setTextSize(16);
					tv.setAlpha(0.93f);
					tv.setGravity(Gravity.CENTER);
					popup.setOutsideTouchable(false);
					popup.update();
					popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					popup.setBackgroundDrawable(new BitmapDrawable());
					popup.setFocusable(false);
					popup.setContentView(tv);
					// Drops the notice two and a half button widths to the left and nearly level
					// with the button.
					popup.showAsDropDown(v
							, (int) (-v.getWidth() * 2.5)
							, -v.getHeight() + 5);
					// A Timer thread cannot touch views, so after 2000 ms it cancels itself and
					// dismisses the notice through runOnUiThread.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							timer.cancel();
							MainActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if ((popup != null) && popup.isShowing()) popup.dismiss();
								}
							});
						}
					}, 2000);
					speedUpEnabled = !speedUpEnabled;
					// Recomputed on every click, turning on or off, as 1 << timeSpeedMove.
					gameSpeedTier = 1 << GameState.timeSpeedMove;
					((ImageView) v).setImageResource(speedUpEnabled ? (GameState.timeSpeedMove > 1 ? R.drawable.speed2 : R.drawable.speed) : R.drawable.faster);
				}
			});

			// The first switch tracks press state, and the second shows or hides a label.
			// Returning false leaves the event unconsumed for other handlers.
			findViewById(R.id.road).setOnTouchListener(new View.OnTouchListener() {
				PopupWindow popup;

				@Override
				public boolean onTouch(final View v, MotionEvent e) {
					switch (e.getAction()) {
						case MotionEvent.ACTION_DOWN://down
							roadTouched = true;
							break;
						case MotionEvent.ACTION_UP://up
							roadTouched = false;
							break;
					}

					switch (e.getAction()) {
						case MotionEvent.ACTION_DOWN://down
							TextView tv;
							// A null result from TipWindow.create means no hint window was made,
							// and only then is the plain label shown.
							if (TipWindow.create(MainActivity.this, 12, v, true) == null) {
								// The label popup is built lazily once per listener and then
								// reused on every press.
								if (popup == null) {
									popup = new PopupWindow();
									tv = new TextView(MainActivity.this);
									tv.setText("迷宫\n路径");
									tv.setBackgroundResource(R.drawable.dialog);
									tv.setTextColor(0xFFDD8C00);
									tv.setTextSize(16);
									tv.setAlpha(0.93f);
									tv.setGravity(Gravity.CENTER);
									popup.setOutsideTouchable(false);
									popup.update();
									popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
									popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
									popup.setBackgroundDrawable(new BitmapDrawable());
									popup.setFocusable(false);
									popup.setContentView(tv);
								}
								popup.showAsDropDown(v, -v.getWidth() - 30, -v.getWidth());
							}
							break;
						case MotionEvent.ACTION_MOVE://move
							break;
						case MotionEvent.ACTION_UP://up
							if (popup != null && popup.isShowing())
								popup.dismiss();
							break;
					}
					return false;
				}
			});

			// Element 5 of the current jewel data is the hero's tip text, cast to String.
			bindTip(findViewById(R.id.hero), (String) JewelUtil.getCurrentJewelData()[5]);

			findViewById(R.id.mainhplayout).setLongClickable(true);
			// Press-and-hold on the castle bar toggles damage display mode and also shows the
			// incoming damage during battle.
			findViewById(R.id.mainhplayout).setOnTouchListener(new View.OnTouchListener() {
				PopupWindow popup;
				TextView textView;
				long downTime = 0;

				@Override
				public boolean onTouch(final View v, MotionEvent e) {
					switch (e.getAction()) {
						case MotionEvent.ACTION_DOWN://down
							downTime = System.currentTimeMillis();
							showDamage = true;
							break;
						case MotionEvent.ACTION_UP://up
							if (System.currentTimeMillis() - downTime <= 1000) {
								showDamage = false;
								Toast.makeText(MainActivity.this, "伤害显示模式已关闭", Toast.LENGTH_SHORT).show();
								GameSaver.saveSettings(MainActivity.this);
							}
							break;
					}
					// Checked on every touch event, not by a timer, so the mode switch fires on
					// the first event that arrives more than 1000 ms after the press. Setting
					// downTime to -1 then stops it repeating.
					if (downTime != -1 && (System.currentTimeMillis() - downTime > 1000)) {
						downTime = -1;
						Toast.makeText(MainActivity.this, "已切换至伤害显示模式", Toast.LENGTH_SHORT).show();
						GameSaver.saveSettings(MainActivity.this);
					}
					switch (e.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (TipWindow.create(MainActivity.this, 28, v, true) == null) {
								if (GameState.thisAction == 2) {
									if (popup == null) popup = new PopupWindow();
									textView = new TextView(MainActivity.this);
									// Adds the reward of each monster with state 0 or 1. For
									// example, rewards 3 and 5 give 8, and the text turns red when
									// castleHp is at or below that sum.
									int damage = 0;
									if (GameState.monsters != null)
										for (Monster monster : GameState.monsters) {
											if (monster.state <= 1) damage += monster.reward;
										}
									textView.setText("城堡即将受到 " + damage + " 伤害");
									textView.setBackgroundResource(R.drawable.dialog);
									textView.setTextColor((GameState.castleHp <= damage) ? 0xAAFF0000 : 0xFFDD8C00);
									textView.setTextSize(16);
									textView.setAlpha(0.93f);
									textView.setGravity(Gravity.CENTER);
									popup.setOutsideTouchable(false);
									popup.update();
									popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
									popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
									popup.setBackgroundDrawable(new BitmapDrawable());
									popup.setFocusable(false);
									popup.setContentView(textView);
									popup.showAsDropDown(v, v.getWidth() * 3 / 4, 0);
								}
							}
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						case MotionEvent.ACTION_UP:
							if (popup != null && popup.isShowing())
								popup.dismiss();
							break;
					}
					return false;
				}
			});
			findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// A non-null result means a hint window was shown, and that consumes the
					// click.
					if (TipWindow.create(MainActivity.this, 24, v, true) != null) return;
					if (MainActivity.this.selected != null) {
						MainActivity.this.selected = null;
						MainActivity.this.refreshData();
					} else {
						// With no selection, only the authority "作者" gets a shortcut. In battle it
						// kills every state-1 monster, credited to the last tower in the list;
						// otherwise it clears the round's jewels and moves to the next chapter in
						// action 0.
						if (UserManager.currentUser.authority.equals("作者")) {
							if (GameState.thisAction == 2) for (Monster monster : GameState.monsters) {
								if (monster.state != 1) continue;
								monster.onKilled(GameState.towers.get(GameState.towers.size() - 1));
							}
							else {
								GameState.thisAction = 0;
								GameState.roundJewels.clear();
								GameState.chapter++;
							}
							MainActivity.this.refreshData();
						}
					}
				}
			});

			this.refreshGroupButtons((LinearLayout) findViewById(R.id.grouplayout));
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A full wake lock keeps screen and CPU on. It is acquired in onResume and released in
			// onPause.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");


			orientationListener = new OrientationEventListener(this) {
				private int orientation;

				@Override
				public void onOrientationChanged(int degrees) {
					// The chosen value only separates reverse landscape (135..224 degrees) from
					// everything else, which is requested as plain landscape. Without canRotate
					// set, sensor landscape is always requested.
					if (45 <= degrees && degrees < 135) {
						orientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
					} else if (135 <= degrees && degrees < 225) {
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					} else if (225 <= degrees && degrees < 315) {
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					} else {
						orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					}
					if (!GameState.canRotate) MainActivity.this.setRequestedOrientation
							(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					else switch (orientation) {
						case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
							MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
							MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							break;
						default:
							MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
					}
				}
			};
			// Stays enabled until onDestroy disables it.
			orientationListener.enable();

			// Hint mode starts off on every creation, which also greys the hint icon.
			setHintEnabled(false);

			// With all 10 saves used, the game is settled after a 500 ms pause on a background
			// thread so onCreate can finish first.
			if (GameSaver.saveCount >= 10) {
				((TextView) findViewById(R.id.savenum)).setText("没有存档了~");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						GameState.settleGame();
					}
				}).start();
			} else {
				((TextView) findViewById(R.id.savenum)).setText((10 - GameSaver.saveCount) + "/10");
			}
		}
	}

	/**
	 * Clamps castleHp to 0..100 and sets the bar width to that share of its parent. For example, a
	 * 400 px parent and 37 HP give 400 * 37 / 100 = 148 px.
	 */
	public void refreshCastleHp() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					int hp = Math.max(0, Math.min(100, GameState.castleHp));
					((TextView) findViewById(R.id.castle_hp)).setText(hp + " %");
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) findViewById(R.id.img_thishp).getLayoutParams();
					layoutParams.width = ((FrameLayout) findViewById(R.id.img_thishp).getParent()).getWidth() * hp / 100;
					findViewById(R.id.img_thishp).setLayoutParams(layoutParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 刷新数据层
	 */
	public synchronized void refreshData() {
		// Throttled form used by most handlers. Calls within 200 ms of the previous refresh are
		// dropped.
		refreshData(false);
	}

	/**
	 * 刷新数据层
	 *
	 * @param force true=强制刷新，否则将有间隔时间
	 */
	@android.annotation.SuppressLint("StaticFieldLeak")
	public synchronized void refreshData(boolean force) {
		// A dropped call is not replayed later. For example, refreshes at 1000 ms and 1150 ms
		// leave only the first, unless the second is forced.
		if (!force && System.currentTimeMillis() - lastRefreshMillis < 200) return;
		lastRefreshMillis = System.currentTimeMillis();
		// The background step returns the result of buildView, so the panel is built in
		// onPostExecute on the UI thread. shownView starts with that result and is replaced by the
		// panel of whichever selection branch matches.
		new AsyncTask<Void, Void, View>() {
			private LinearLayout layout;
			private boolean showFull = true;

			@Override
			protected View doInBackground(Void... params) {
				return buildView(params);
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background step, so the data layout reference
				// is ready for onPostExecute.
				layout = ((LinearLayout) findViewById(R.id.datalayout));
			}

			protected View buildView(Void... unused) {
				return null;
			}

			@SuppressLint("SetTextI18n")
			@Override
			protected synchronized void onPostExecute(View result) {
				try {
					// Reset on each run. Each branch sets it to false when it reuses the panel
					// already on screen, so that panel is not removed and re-added.
					showFull = true;
					if (DayNightCycle.sunView == null) dayNightHelper.setupSceneViews((AbsoluteLayout) findViewById(R.id.moonsun));
					View shownView = result;
					if (selected instanceof Tower) {
						final Tower tower = (Tower) selected;
						//塔数据
						if (tower.dead) return;
						LinearLayout panel;
						// A new panel is inflated, with hint 5 shown, unless the same selection is
						// still displayed as the only child. In that case the existing panel is
						// updated in place.
						if (lastShown == null || selected == null || lastShown != selected || layout.getChildCount() != 1) {
							TipWindow.show(MainActivity.this, 5, true);
							panel = (LinearLayout) getLayoutInflater().inflate(R.layout.jeweldata, null);
						} else {
							panel = (LinearLayout) layout.getChildAt(0);
							showFull = false;
						}
						panel.setClickable(true);
						panel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TipWindow.show(MainActivity.this, 5, true);
							}
						});
						panel.findViewById(R.id.strategy).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(MainActivity.this, Strategy.class);
								// The strategy page is keyed by "j_" plus the jewel id, for
								// example "j_34".
								intent.putExtra("style", "j_" + tower.median);
								startActivity(intent);
							}
						});

						((TextView) panel.findViewById(R.id.lv)).setText(((int) tower.getLevelProgress())
								+ (tower.bonus == 0 ? "" : ("(" + (int) tower.exp + ")")) + " "
								+ ((int) ((tower.getLevelProgress() - (int) tower.getLevelProgress()) * 100)) + "%");

						((TextView) panel.findViewById(R.id.att)).
								setText((tower.getDamageText()) + "\n"
										+ ((tower.targetNum == 0 || tower.attack == 0) ? "不攻击"
										: (tower.攻击速度 == 0 ? "每回合一次"
										: String.format("%.1fs %d", 150f / tower.攻击速度, (int) Math.max(20, tower.原本攻速)))) + "");

						((TextView) panel.findViewById(R.id.name))
								.setText(tower.name + (tower.shortname == null ? "" : ("(" + tower.shortname +
										")")));

						((ImageView) panel.findViewById(R.id.icon)).setImageBitmap(tower.bitmap);

						// The basic-compose panel only shows for this round's freshly placed
						// jewels with id 0..49. Its first entry is visible only when at least
						// two non-stone jewels share this id.
						if (GameState.thisAction <= 1
								&& GameState.roundJewels.indexOf(tower) != -1
								&& (tower.median >= 0 && tower.median < 50)) {
							panel.findViewById(R.id.lvlayout).setVisibility(View.GONE);
							panel.findViewById(R.id.datalayout).setVisibility(View.VISIBLE);
							int s = 0;
							for (Tower j : GameState.towers)
								if (j.median == tower.median && !j.dead) s += 1;
							((LinearLayout) panel.findViewById(R.id.datalayout)).getChildAt(0).setVisibility((s >= 2) ? View.VISIBLE : View.GONE);
						} else {
							panel.findViewById(R.id.lvlayout).setVisibility(View.VISIBLE);
							panel.findViewById(R.id.datalayout).setVisibility(View.GONE);
						}
						// Inspire is offered only in battle, for towers not yet inspired that have
						// targets.
						panel.findViewById(R.id.skill_inspire).setVisibility(
								(GameState.thisAction != 2) ? View.GONE :
										(tower.inspired || (tower.targetNum <= 0) || ((Math.max(tower.原本攻速, 20)) <= 0)) ?
												View.GONE : View.VISIBLE);
						((TextView) panel.findViewById(R.id.skill_inspire_text)).setText("鼓舞 $" + (((int) tower.getLevelProgress() + 1) * 20 * tower.star));
						panel.findViewById(R.id.skill_inspire).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (TipWindow.create(MainActivity.this, 21, v, true) == null) {
									if (GameState.thisAction != 2) {
										Toast.makeText(MainActivity.this, "不在正确的时机", Toast.LENGTH_SHORT).show();
										return;
									}
									if (tower.inspired) {
										Toast.makeText(MainActivity.this, "该宝石已被鼓舞，不能重复进行", Toast.LENGTH_SHORT).show();
										return;
									}
									// Recomputed at click time, so a level gained since the panel
									// was drawn raises the price charged.
									int cost = (((int) tower.getLevelProgress() + 1) * 20 * tower.star);
									if (GameState.gold < cost) {
										Toast.makeText(MainActivity.this, "金币不足！", Toast.LENGTH_SHORT).show();
									} else {
										tower.inspired = true;
										GameState.gold -= Math.max(cost, 0);
										Toast.makeText(MainActivity.this, tower.name + "受到鼓舞，攻速提升了", Toast.LENGTH_SHORT).show();
										tower.castInspire();
										MainActivity.this.refreshData();
									}
								}
							}
						});
						// Hold stays visible for towers that attack or that have one of the three
						// named skills.
						if (tower.targetNum <= 0 && !tower.hasSkill("around_flame") && !tower.hasSkill("yuehua") && !tower.hasSkill("qinijn"))
							panel.findViewById(R.id.hold).setVisibility(View.GONE);
						else panel.findViewById(R.id.hold).setVisibility(View.VISIBLE);

						panel.findViewById(R.id.state2).setVisibility((GameState.thisAction == 2) ? View.VISIBLE : View.GONE);

						// applyHoldStyle reads the tower from `selected`, so it styles the button
						// for this tower.
						applyHoldStyle((LinearLayout) panel.findViewById(R.id.hold));
						panel.findViewById(R.id.hold).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								tower.被缴械 = !tower.被缴械;
								applyHoldStyle((LinearLayout) v);
							}
						});

						// Downgrading is offered only in action 1, for this round's jewels with
						// id 10..49, at a fixed 200 gold.
						if (GameState.thisAction == 1 && GameState.roundJewels.indexOf(tower) != -1 && ((tower.median >= 10 && tower.median < 50))) {
							panel.findViewById(R.id.dawngrade).setVisibility(View.VISIBLE);
							panel.findViewById(R.id.dawngrade).setClickable(true);
							panel.findViewById(R.id.dawngrade).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View text) {
									// Disabled at once against double taps. The next refresh
									// re-enables it when it rebuilds this part of the panel.
									text.setClickable(false);
									if (TipWindow.create(MainActivity.this, 23, text, true) != null) return;
									if (tower.median < 10) {
										Toast.makeText(MainActivity.this, "该宝石已为最低级别", Toast.LENGTH_SHORT).show();
										return;
									}
									if (GameState.gold < 200) {
										Toast.makeText(MainActivity.this, "金币不足", Toast.LENGTH_SHORT).show();
										return;
									}
									int dx;
									try {
										// Picks a target tier from the weights in row star - 2.
										// For example, row {30, 50, 20} with chance 65 skips tier
										// 0 (0..29) and lands in tier 1 (30..79).
										int chance = (int) (100 * Math.random());
										int[] arrs;
										arrs = GameState.downgradeChances[tower.star - 2];
										int sum = 0;
										for (dx = 0; dx < arrs.length; dx++) {
											if (chance >= sum && chance < sum + arrs[dx]) break;
											sum += arrs[dx];
										}
										// If the weights add up to less than the roll, no tier
										// matches and tier 0 is used.
										if (dx >= arrs.length) dx = 0;
									} catch (Exception e) {
										// Any failure, such as a star with no row, falls back to
										// tier star - 2.
										dx = tower.star - 2;
									}
									// The tens digit of the id (median) is the tier and the units
									// digit is kept. For example, id 34 with dx 1 becomes 14, and
									// the tower is then reloaded from the jewel data under that
									// new id.
									tower.median = dx * 10 + tower.median % 10;
									GameState.gold -= 200;
									tower.parseJson(GameState.jewelConfigs.get(tower.median), MainActivity.this);
									Game.keepJewel(tower);
									MainActivity.this.refreshData();
								}
							});
						} else
							panel.findViewById(R.id.dawngrade).setVisibility(View.GONE);

						// Highlights the first-choose button while the tower has a locked target.
						// Clicking it clears lockedTarget.
						MainActivity.this.applyFirstChooseStyle((LinearLayout) panel.findViewById(R.id.firstchoose));
						panel.findViewById(R.id.firstchoose).setVisibility((tower.targetNum <= 0) ? View.GONE : View.VISIBLE);

						panel.findViewById(R.id.firstchoose).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								tower.lockedTarget = null;
								applyFirstChooseStyle((LinearLayout) v);
							}
						});
						refreshGroups((LinearLayout) panel.findViewById(R.id.group));

						final LinearLayout evoLayout = (LinearLayout) panel.findViewById(R.id.evo);
						evoLayout.removeAllViews();

						// Lists every recipe that uses this jewel's id as an ingredient.
						for (final JewelRecipe item : JewelRecipe.findRecipesWithIngredient(tower.median, false)) {
							LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.compose, null);
							ViewGroup group = view;
							boolean ifCanCompose = item.canCompose(tower);
							view.setClickable(ifCanCompose);
							Log.i("Compose", "ifcancompose=" + ifCanCompose);
							Log.i("Compose", "item.hide!=0=" + (item.bonus != 0));
							// Recipes with a nonzero bonus are skipped entirely unless this tower
							// can compose them right now.
							if (!ifCanCompose && item.bonus != 0) continue;
							// During battle only recipes that can be composed now are visible.
							view.setVisibility((GameState.thisAction == 2 && !ifCanCompose) ? View.GONE : View.VISIBLE);
							view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

							// Slots 1 to 3 show the ingredients and slot 4 the result. Each slot
							// is dimmed to 0.4 when its ingredient check fails.
							bindComposeSlot(1, item.type1, (LinearLayout) view.findViewById(R.id.evo_1));
							bindComposeSlot(2, item.type2, (LinearLayout) view.findViewById(R.id.evo_2));
							bindComposeSlot(3, item.type3, (LinearLayout) view.findViewById(R.id.evo_3));
							bindComposeSlot(4, item.resultId, (LinearLayout) view.findViewById(R.id.evo_to));


							view.setClickable(true);
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									// One tap per build. Hints for action 1 or 2 take the tap
									// first, and action 0 does nothing.
									v.setClickable(false);
									if (GameState.thisAction == 1 && (TipWindow.create(MainActivity.this, 7, v, true) != null))
										return;
									if (GameState.thisAction == 2 && (TipWindow.create(MainActivity.this, 8, v, true) != null))
										return;
									if (GameState.thisAction == 0) return;

									// A locked result of a normal recipe opens the codex page;
									// otherwise the recipe is composed only if it still can be.
									if (SettingActivity.isLocked(item.resultId) && item.bonus == 0) {
										tujian(v);
									} else if (item.canCompose(tower))
										item.compose(tower, MainActivity.this);
								}

							});
							// Locked normal results get a mask overlay, except in battle when they
							// cannot be composed.
							if ((GameState.thisAction != 2 || ifCanCompose)
									&& (SettingActivity.isLocked(item.resultId) && (item.bonus == 0)))
								group = ViewTools.addMask(group);
							group.setAlpha(ifCanCompose ? 1 : 0.3f);
							evoLayout.addView(group);
						}

						// In action 1 each of this round's jewels can be chosen as the one to
						// keep.
						if (GameState.thisAction == 1
								&& GameState.roundJewels.indexOf(tower) != -1) {
							panel.findViewById(R.id.choosejewel).setVisibility(View.VISIBLE);
							panel.findViewById(R.id.choosejewel).setClickable(true);
							panel.findViewById(R.id.choosejewel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									v.setClickable(false);
									Game.keepJewel(tower);
								}
							});
						} else
							panel.findViewById(R.id.choosejewel).setVisibility(View.GONE);

						// Both compose buttons appear only in action 1 and re-check their
						// condition at click time, since the board may change while the panel is
						// open.
						if (GameState.thisAction == 1 && JewelCompose.canComposeBasic(tower)) {
							panel.findViewById(R.id.upgrade).setVisibility(View.VISIBLE);
							panel.findViewById(R.id.upgrade).setClickable(true);
							panel.findViewById(R.id.upgrade).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									v.setClickable(false);
									if (TipWindow.create(MainActivity.this, 6, v, true) != null) return;
									if (JewelCompose.canComposeBasic(tower))
										JewelCompose.composeUpgrade(tower);
								}
							});
						} else
							panel.findViewById(R.id.upgrade).setVisibility(View.GONE);
						if (GameState.thisAction == 1
								&& JewelCompose.canComposeAdvanced(tower)) {
							panel.findViewById(R.id.upgradelarger).setVisibility(View.VISIBLE);
							panel.findViewById(R.id.upgradelarger).setClickable(true);
							panel.findViewById(R.id.upgradelarger).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									v.setClickable(false);
									if (TipWindow.create(MainActivity.this, 7, v, true) != null) return;
									if (JewelCompose.canComposeAdvanced(tower))
										JewelCompose.composeDowngrade(tower);
								}
							});
						} else
							panel.findViewById(R.id.upgradelarger).setVisibility(View.GONE);

						LinearLayout skillLayout = (LinearLayout) panel.findViewById(R.id.skill);
						skillLayout.removeAllViews();
						// targetNum encodes the targeting. 2..9 means extra targets, 0 means it
						// never attacks, and 10 means it hits every target.
						if (tower.targetNum > 1 && tower.targetNum < 10) {
							skillLayout.addView(createSkillView(R.drawable.skill_moretarget, "多重箭", tower.targetNum, "效果：额外选定 " +
									(tower.targetNum - 1) + " 个目标", 0));
						}

						if (tower.targetNum == 0) {
							skillLayout.addView(createSkillView(R.drawable.skill_moretarget, "施法者", null, "效果：该宝石不会进行攻击", 0));
						}

						if (tower.targetNum == 10) {
							skillLayout.addView(createSkillView(R.drawable.skill_moretarget, "辐射", null, "效果：选定所有目标进行攻击", 0));
						}
						if (tower.type == 7) {
							skillLayout.addView(createSkillView(R.drawable.skill_upatt, "强化攻击", null, "效果：更高的攻击力", 0));
						}
						try {
							if (tower.type == 5) {
								skillLayout.addView(createSkillView(R.drawable.skill_upattspeed, "强化攻速", null, "效果：更快的攻速", 0));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tower.height == -1) {
							skillLayout.addView(createSkillView(R.drawable.skill_height_no,
									"虚幻", null,
									"效果：将不会被视为障碍物，敌方单位不会被阻挡\n" +
											"注意，如果在战斗阶段参与合成，怪物路径不会因此在本回合改变\n\n" +
											"——“我是镜花水月、可惜你不会猴子捞月”", 0));
						}
						if (tower.height == 1) {
							skillLayout.addView(createSkillView(R.drawable.skill_recover,
									"空障", null,
									"效果：可以阻挡空中单位的行径\n\n——“我就在空中静静注视着你们！”", 0));
						}
						if (tower.height == 2) {
							skillLayout.addView(createSkillView(R.drawable.skill_recover,
									"巨型宝石", null,
									"效果：所有敌方单位无法通过！\n\n——“禁止通行！”", 0));
						}
						// replace 1..3 picks the recipe position it can replace, 4 means any
						// position, and other values add no entry.
						if (tower.replace > 0 && tower.replace <= 3) {
							skillLayout.addView(createSkillView(tower.bitmap, "基础元素", null,
									"效果：可以替代配方中 位置" + "一二三".charAt(tower.replace - 1) + " 的基础宝石\n\n" +
											"——“元素、是世界的基石！”", 0));
						}
						if (tower.replace == 4) {
							skillLayout.addView(createSkillView(GameState.loadBitmap(MainActivity.this, "jewel/jewel95.png"), "三元创世", null,
									"效果：可以替代配方中的任意宝石（优先最前位置）\n\n" +
											"——“世界的雏形，可以演化一个世界！”", 0));
						}
						if (tower.周枯) {
							skillLayout.addView(createSkillView(R.drawable.skill_zhuihun,
									"追魂", null, "效果：该宝石造成的效果将不会被庇护移除\n\n——“铭刻在灵魂的痛苦！”", 0));
						}
						if (tower.magicAttack) {
							skillLayout.addView(createSkillView(R.drawable.skill_magicatt,
									"魔力打击", null, "效果：该宝石的普通攻击为魔法伤害\n\n——“追随魔法之密！”", 0));
						}
						for (SkillData item : tower.skills) {
							if (item.hidden) continue;
							// Entries with an icon, or with index 0, use the bitmap form.
							// Otherwise info.index is passed as a drawable resource id.
							SkillInfo info = new SkillInfo(tower, item);
							if (info.icon != null || info.index == 0)
								skillLayout.addView(createSkillView(info.icon, info.name, info.level,
										info.describe + (info.say == null ? "" : ("\n\n——“" + info.say + "”"))
										, info.amount));
							else
								skillLayout.addView(createSkillView(info.index, info.name, info.level,
										info.describe + ((info.say != null && info.say.length() != 0) ? ("\n\n——“" + info.say + "”") : "")
										, info.amount));
						}
						final LinearLayout buffLayout = (LinearLayout) panel.findViewById(R.id.buff);
						buffLayout.removeAllViews();
						try {
							for (StatusEffect item : tower.statusEffects) {
								// Breaks once more than 7 icons exist, so at most 8 status icons
								// are shown.
								if (buffLayout.getChildCount() > 7) break;
								ImageView iv = new ImageView(MainActivity.this);
								iv.setImageBitmap(item.icon);
								int w = findViewById(R.id.mainhplayout).getWidth();
								// Icons are one sixth of the castle bar width.
								iv.setLayoutParams(new LinearLayout.LayoutParams(w / 6, w / 6));
								buffLayout.addView(iv);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						final LinearLayout attaiStyleLayout = (LinearLayout) panel.findViewById(R.id.attai_stylelayout);
						panel.findViewById(R.id.attai_title).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (attaiStyleLayout.getVisibility() == View.GONE)
									attaiStyleLayout.setVisibility(View.VISIBLE);
								else attaiStyleLayout.setVisibility(View.GONE);
							}
						});
						// Child i stands for priority i - 1, so child 0 is priority -1. For
						// example, priority 0 turns child 1 white.
						for (int i = 0; i < attaiStyleLayout.getChildCount(); i++) {
							final TextView child = (TextView) attaiStyleLayout.getChildAt(i);
							if (tower.priority == i - 1) child
									.setTextColor(Color.WHITE);
							child.setClickable(true);
							final int index = i;
							child.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Selecting a style stores its priority and repaints all
									// children, white for the chosen one and orange for the rest.
									tower.priority = index - 1;
									for (int i = 0; i < attaiStyleLayout.getChildCount(); i++) {
										final TextView child = (TextView) attaiStyleLayout.getChildAt(i);
										if (tower.priority == i - 1)
											child.setTextColor(Color.WHITE);
										else
											child.setTextColor(0xFFDD8C00);
									}
								}
							});
						}
						shownView = panel;
					} else if (selected instanceof Monster && GameState.thisAction == 2) {
						final Monster monster = (Monster) selected;
						// Only monsters in state 1 get a panel. Others end the refresh early.
						if (monster.state != 1) return;
						LinearLayout panel;
						if (lastShown == null || selected == null || lastShown != selected || layout.getChildCount() != 1) {
							TipWindow.show(MainActivity.this, 10, true);
							panel = (LinearLayout) getLayoutInflater().inflate(R.layout.enemydata, null);
						} else {
							panel = (LinearLayout) ((LinearLayout) findViewById(R.id.datalayout)).getChildAt(0);
							showFull = false;
						}
						panel.setClickable(true);
						panel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TipWindow.show(MainActivity.this, 10, true);
							}
						});
						((TextView) panel.findViewById(R.id.name))
								.setText(monster.name + (monster.essence ? "(精英)" : ""));

						((ImageView) panel.findViewById(R.id.icon)).setImageBitmap(monster.image);

						((TextView) panel.findViewById(R.id.hp)).setText(((int) monster.hp) + "");
						((TextView) panel.findViewById(R.id.att)).setText(((monster.boss ? (int) (100f * monster.hp / monster.maxHp) + 10 : monster.reward)) + "");
						((TextView) panel.findViewById(R.id.hpmax)).setText(monster.maxHp + ""
								+ ((monster.recoverAmount > 0) ? (" +" + monster.recoverAmount + "/s") : ""));
						((TextView) panel.findViewById(R.id.defence)).setText(monster.defense + " ( " + (100 - monster.reduceByPercent(100, monster.defense)) + "% )");
						((TextView) panel.findViewById(R.id.movespeed)).setText(
								(Math.min(Math.max(monster.moveSpeed, JewelUtil.isHighlighted(3) ? JewelUtil.selectIfPair(60, 70) : 100), 522)) + (monster.fly ? " (飞行)" : ""));
						((TextView) panel.findViewById(R.id.magicdefence)).setText((-monster.magicDefense + 100) + "% (" + (-monster.reducePercent) + ")");

						LinearLayout skillLayout = (LinearLayout) panel.findViewById(R.id.skilllayout);
						// Skill icons are sized to the castle bar width divided by 3.5, and labels
						// are hidden when JewelUtil.isHighlighted(8) holds.
						for (int i = 0; i < skillLayout.getChildCount(); i++) {
							LinearLayout child = (LinearLayout) skillLayout.getChildAt(i);
							ImageView image = (ImageView) child.getChildAt(0);
							TextView text = (TextView) child.getChildAt(1);
							text.setVisibility(JewelUtil.isHighlighted(8) ? View.GONE : View.VISIBLE);
							int w = (int) (findViewById(R.id.mainhplayout).getWidth() / 3.5);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
									w, w);
							layoutParams.gravity = Gravity.CENTER;
							image.setLayoutParams(layoutParams);
							text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
						}
						panel.findViewById(R.id.antimagic)
								.setVisibility(monster.antimagic ? View.VISIBLE : View.GONE);
						bindTip(panel.findViewById(R.id.antimagic), "能够抵抗大部分攻击特效和光环效果");
						panel.findViewById(R.id.jisu)
								.setVisibility(monster.rapid ? View.VISIBLE : View.GONE);
						bindTip(panel.findViewById(R.id.jisu), "不会被减速");
						panel.findViewById(R.id.huiguang)
								.setVisibility((monster.glows && monster.glowStartTime == -1) ? View.VISIBLE : View.GONE);
						bindTip(panel.findViewById(R.id.huiguang), "当生命值低于400时，移除自身大部分状态\n" +
								"在5秒内受到的伤害均转化为回复生命值");
						panel.findViewById(R.id.shanbi)
								.setVisibility((monster.dodgeChance > 0) ? View.VISIBLE : View.GONE);
						// dodgeChance is shown times ten. For example, 3 reads as 30%.
						bindTip(panel.findViewById(R.id.shanbi), "面对攻击时，有 " + (monster.dodgeChance * 10) + "% 概率闪避攻击与特效");
						panel.findViewById(R.id.recover)
								.setVisibility((monster.recoverAmount > 0) ? View.VISIBLE : View.GONE);
						bindTip(panel.findViewById(R.id.recover), "每秒回复 " + monster.recoverAmount + " 生命值");
						panel.findViewById(R.id.jianren)
								.setVisibility((monster.resilienceAmount > 0) ? View.VISIBLE : View.GONE);
						bindTip(panel.findViewById(R.id.jianren), "受到伤害时，30%几率回复 " + monster.resilienceAmount + "点 生命值");
						panel.findViewById(R.id.gedang)
								.setVisibility(monster.canBlock ? View.VISIBLE : View.GONE);
						bindTip(panel.findViewById(R.id.gedang), "受到物理伤害时， " + monster.blockChance + "% 几率取消 " + monster.blockAmount + "点 伤害");
						panel.findViewById(R.id.meihuo)
								.setVisibility((monster.charmNum > 0) ? View.VISIBLE : View.GONE);
						bindTip(panel.findViewById(R.id.meihuo), "被攻击时，会降低攻击者 " + monster.charmNum + "% 攻击速度直到回合结束 ");
						panel.findViewById(R.id.veto)
								.setVisibility((monster.vetoCount > 0) ? View.VISIBLE : View.GONE);
						// The range text is vetoCount * 2 + 1 cells. For example, vetoCount 2
						// gives 5.
						bindTip(panel.findViewById(R.id.veto), "范围 " + (monster.vetoCount * 2 + 1) + " 格宝石无效化\n被无效的宝石不会被攻击\n已附加的正面光环不会消失\n该被动不会被末日移除");
						panel.findViewById(R.id.bihu)
								.setVisibility((monster.bihuThreshold > 0) ? View.VISIBLE : View.GONE);
						bindTip(panel.findViewById(R.id.bihu), "每受到 " + monster.bihuThreshold + "点伤害时，移除自身大部分负面状态\n该被动不会被末日移除");
						panel.findViewById(R.id.shixie)
								.setVisibility((monster.bleedNum > 0) ? View.VISIBLE : View.GONE);
						bindTip(panel.findViewById(R.id.shixie), "自身血量越低对城堡造成的伤害越高， 同时移动速度也会增加");

						if (JewelUtil.isHighlighted(5)) ((TextView) panel.findViewById(R.id.recover_text)).setTextColor(0x330000FF);

						panel.findViewById(R.id.setfire).setBackgroundResource
								(monster.flagged ? R.drawable.layout_bg_9 : R.drawable.layout_bg_5_long);
						((TextView) panel.findViewById(R.id.setfiretext)).setTextColor(monster.flagged ? 0xFFFFFFFF : 0xFFDD8C00);
						panel.findViewById(R.id.setfire).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Toggles the monster's flag and redraws so the button colour
								// follows it.
								monster.flagged = !monster.flagged;
								MainActivity.this.refreshData();
							}
						});
						panel.findViewById(R.id.sacrifice).setVisibility(
								JewelUtil.isHighlighted(8) ? View.VISIBLE : View.GONE);
						panel.findViewById(R.id.sacrifice).setClickable(JewelUtil.isHighlighted(8));
						panel.findViewById(R.id.sacrifice).setBackgroundResource
								(R.drawable.layout_bg_9);
						((TextView) panel.findViewById(R.id.sacrificetext)).setTextColor(Color
								.WHITE);
						panel.findViewById(R.id.sacrifice).setClickable(true);
						panel.findViewById(R.id.sacrifice).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setClickable(false);
								// Plays a one-shot fading sprite that follows the monster before
								// the kill is applied.
								TrackingSprite sprite = new TrackingSprite();
								sprite.frameDuration = 200;
								sprite.start("hero8", Game.backEffects);
								sprite.setTarget(monster);
								sprite.setScale(1, 1);
								sprite.repeats = 1;
								sprite.setAlpha(200);
								sprite.setFade(0, -1, 20);
								Game.backEffects.add(sprite);
								// Picks the live tower with the highest level. The <= comparison
								// hands ties to the later tower in the list.
								Tower target = null;
								for (Tower candidate : GameState.towers) {
									if (candidate.dead) continue;
									if (target == null || target.getLevelProgress() <= candidate.getLevelProgress()) {
										target = candidate;
									}
								}
								if (GameState.towers != null) {
									// The castle takes the same damage the att field shows. The
									// kill is credited to the chosen tower, which gains 1 exp for
									// a boss or 0.15 otherwise.
									monster.die();
									if (monster.boss) GameState.damagePlayer(10
											+ (int) (100f * monster.hp / monster.maxHp));
									else GameState.damagePlayer(monster.reward);
									monster.onKilled(target);
									target.addExp(monster.boss ? 1 : 0.15f, true);
									MainActivity.this.refreshData();
								}
							}
						});
						LinearLayout debuffLayout = (LinearLayout) panel.findViewById(R.id.debuff);
						debuffLayout.removeAllViews();
						try {
							for (Buff item : monster.buffs) {
								// Buffs of type 2 are skipped, and at most 6 icons, each one fifth
								// of the bar width, are shown.
								if (item.type == 2) continue;
								if (debuffLayout.getChildCount() > 5) break;
								ImageView iv = new ImageView(MainActivity.this);
								iv.setImageBitmap(item.icon);
								int w = findViewById(R.id.mainhplayout).getWidth() / 5;
								iv.setLayoutParams(new LinearLayout.LayoutParams(w, w));
								debuffLayout.addView(iv);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						shownView = panel;
					} else if (selected instanceof ArrayList) {
						LinearLayout panel;
						if (lastShown == null || selected == null || lastShown != selected || layout.getChildCount() != 1) {
							panel = (LinearLayout) getLayoutInflater().inflate(R.layout.jewelsgroupdata, null);
						} else {
							panel = (LinearLayout) ((LinearLayout) findViewById(R.id.datalayout)).getChildAt(0);
							showFull = false;
						}
						// Groups hold positions in GameState.towers (getIndex), not tower objects,
						// so changing the jewel list changes what a group points at.
						final ArrayList<Integer> group = ((ArrayList<Integer>) selected);
						((TextView) panel.findViewById(R.id.name)).setText("编队" + "一二三四五六".substring(Game.selectionHistory.indexOf(selected), Game.selectionHistory.indexOf(selected) + 1));
						// Replaces the group's contents with the indices of all live towers.
						panel.findViewById(R.id.chooseall).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((ArrayList<Integer>) selected).clear();
								for (Tower tower : GameState.towers) {
									if (tower.dead) continue;
									((ArrayList<Integer>) selected).add(tower.getIndex());
								}
								MainActivity.this.refreshData();
							}
						});
						// An empty group shows usage tips and hides both the jewel row and the
						// action area.
						if (group.size() == 0) {
							panel.findViewById(R.id.jewels).setVisibility(View.GONE);
							panel.findViewById(R.id.tips).setVisibility(View.VISIBLE);
							((TextView) panel.findViewById(R.id.tips)).setText("tips：\n1.该编队中尚未添加任何宝石，请在宝石属性栏中选择对应编队以加入\n" +
									"2.你可以长按编队图标来移除指定编队\n" +
									"3.宝石变动后可能功能会不稳定");
							panel.findViewById(R.id.scrollView1).setVisibility(View.GONE);
						} else {
							panel.findViewById(R.id.tips).setVisibility(View.GONE);
							LinearLayout jewelsLayout = (LinearLayout) panel.findViewById(R.id.jewels);
							jewelsLayout.removeAllViews();
							for (Integer i : group) {
								final Tower tower = GameState.towers.get(i);
								if (tower.dead) continue;
								ImageView image = new ImageView(MainActivity.this);
								image.setImageBitmap(tower.bitmap);
								image.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
								image.setClickable(true);
								image.setLongClickable(true);
								image.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Tapping a member switches the panel to that tower.
										MainActivity.this.selected = tower;
										refreshData();
									}
								});
								jewelsLayout.addView(image);
							}
							jewelsLayout.setVisibility(View.VISIBLE);
							panel.findViewById(R.id.scrollView1).setVisibility(GameState.thisAction == 2 ? View.VISIBLE : View.GONE);
							// Adds the inspire price of each uninspired member with targets and a
							// positive 攻击速度, with negative prices counted as 0. For example, 60
							// and 120 give a total of 180.
							int totalCost = 0;
							boolean hold = true;
							int attaiState = -5;
							for (Integer i : group) {
								try {
									Tower item = GameState.towers.get(i);
									if (item.dead) continue;
									if (!item.inspired && item.targetNum > 0 && item.攻击速度 > 0) {
										int cost = (((int) GameState.towers.get(i).getLevelProgress() + 1) * 20 * item.star);
										if (cost < 0) cost = 0;
										totalCost += cost;
									}
									{
										// Hold starts true and turns false as soon as a member
										// that attacks or has one of the named skills is not 被缴械.
										boolean shouldHold = item.被缴械;
										if (!shouldHold && (item.targetNum > 0
												|| item.hasSkill("around_flame")
												|| item.hasSkill("yuehua"))) hold = false;
									}
									// Only members with targets count. -5 means none seen, a
									// shared priority is kept, and -4 means they differ. For
									// example, priorities 0 and 0 give 0, while 0 and 1 give -4.
									if (item.targetNum > 0)
										if (attaiState == -5) attaiState = item.priority;
										else if (attaiState != item.priority) attaiState = -4;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							panel.findViewById(R.id.skill_inspire).setVisibility((totalCost > 0) ? View.VISIBLE : View.GONE);
							((TextView) ((LinearLayout) panel.findViewById(R.id.skill_inspire)).getChildAt(0)).setText("鼓舞($" + totalCost + ")");

							// The price is fixed when the panel is built, so the click charges
							// this amount even if the members changed since.
							final int inspireCost = totalCost;
							panel.findViewById(R.id.skill_inspire).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (TipWindow.create(MainActivity.this, 21, v, true) == null) {
										if (GameState.thisAction != 2) {
											Toast.makeText(MainActivity.this, "不在正确的时机", Toast.LENGTH_SHORT).show();
											return;
										}
										if (inspireCost == 0) {
											Toast.makeText(MainActivity.this, "该编队中无宝石，或者没有需要鼓舞的宝石", Toast.LENGTH_SHORT).show();
											return;
										}
										if (GameState.gold >= inspireCost) {
											GameState.gold -= inspireCost;
											for (Integer i : group) {
												try {
													Tower item = GameState.towers.get(i);
													// Members are inspired here when not yet inspired
													// and with nonzero attack, which is not the same
													// test the price used.
													if (item.inspired || item.attack == 0) continue;
													item.inspired = true;
													item.castInspire();
												} catch (Exception e) {
													Toast.makeText(MainActivity.this, "宝石鼓舞异常", Toast.LENGTH_SHORT).show();
													// On any failure the whole inspireCost is refunded
													// and the loop stops.
													GameState.gold += inspireCost;
													return;
												}
											}
											MainActivity.this.refreshData();
										} else {
											Toast.makeText(MainActivity.this, "金币不足！", Toast.LENGTH_SHORT).show();
											return;
										}
									}
								}
							});

							if (hold) {
								panel.findViewById(R.id.hold).setBackgroundResource
										(R.drawable.layout_bg_9);
								((TextView) panel.findViewById(R.id.holdtv)).setTextColor(Color.WHITE);
							} else {
								panel.findViewById(R.id.hold).setBackgroundResource
										(R.drawable.layout_bg_5_long);
								((TextView) panel.findViewById(R.id.holdtv)).setTextColor(0xFFDD8C00);
							}
							applyHoldStyle((LinearLayout) panel.findViewById(R.id.hold));
							final boolean allHeld = hold;
							panel.findViewById(R.id.hold).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// If every member was held, all are released; otherwise all
									// are held.
									for (Integer i : group) GameState.towers.get(i).被缴械 = !allHeld;
									MainActivity.this.refreshData();
								}
							});
							final LinearLayout attaiStyleLayout = (LinearLayout) panel.findViewById(R.id
									.attai_stylelayout);
							panel.findViewById(R.id.attai_title).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (attaiStyleLayout.getVisibility() == View.GONE)
										attaiStyleLayout.setVisibility(View.VISIBLE);
									else attaiStyleLayout.setVisibility(View.GONE);
								}
							});
							// Starts at child 1, so the priorities offered begin at 0. The mixed
							// (-4) and empty (-5) states highlight no child.
							for (int i = 1; i < attaiStyleLayout.getChildCount(); i++) {
								final TextView child = (TextView) attaiStyleLayout.getChildAt(i);
								if (attaiState == i - 1) {
									child.setTextColor(Color.WHITE);
									child.setBackgroundColor(0xFFDD8C00);
								}
								child.setClickable(true);
								final int style = i;
								child.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										for (Integer i : group) GameState.towers.get(i).priority = style - 1;
										for (int i = 1; i < attaiStyleLayout.getChildCount(); i++) {
											final TextView child = (TextView) attaiStyleLayout.getChildAt(i);
											if (style == i) {
												child.setTextColor(Color.WHITE);
												child.setBackgroundColor(0xFFDD8C00);
											} else {
												child.setTextColor(0xFFDD8C00);
												child.setBackgroundColor(0x00DD8C00);
											}
										}
									}
								});
							}
						}
						shownView = panel;
					} else if (selected instanceof MainActivity) {
						LinearLayout panel;
						if (lastShown == null || selected == null || lastShown != selected || layout.getChildCount() != 1) {
							panel = (LinearLayout) getLayoutInflater().inflate(R.layout.castledata, null);
						} else {
							panel = (LinearLayout) ((LinearLayout) findViewById(R.id.datalayout)).getChildAt(0);
							showFull = false;
						}
						((TextView) panel.findViewById(R.id.hp)).setText(GameState.castleHp + "");
						((TextView) panel.findViewById(R.id.hpmax)).setText("100");
						((TextView) panel.findViewById(R.id.fixtext)).setText((GameState.currentTime() - lastRepairTime >= 10000) ?
								"修复城堡 $500" : "修复城堡(" + (10 - (int) ((GameState.currentTime() - lastRepairTime) / 1000)) + ")"
						);
						panel.findViewById(R.id.fix).setBackgroundResource((GameState.thisAction == 2 && GameState.currentTime() - lastRepairTime >= 10000) ? R.drawable.layout_bg_15 : R.drawable.layout_bg_17);
						panel.findViewById(R.id.fix).setClickable(GameState.thisAction == 2 && GameState.currentTime() - lastRepairTime >= 10000);
						panel.findViewById(R.id.fix).setClickable(true);
						panel.findViewById(R.id.fix).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setClickable(false);
								if (TipWindow.create(MainActivity.this, 22, v, true) != null) return;
								if (GameState.thisAction != 2) {
									Toast.makeText(MainActivity.this, "城堡只有在战斗阶段才能被修理\n= =，可能工人们都去睡觉了吧~", Toast.LENGTH_SHORT).show();
									return;
								}
								if (GameState.castleHp == 100) {
									Toast.makeText(MainActivity.this, "城堡未受到攻击", Toast.LENGTH_SHORT).show();
									return;
								}
								if (GameState.gold < 500) {
									Toast.makeText(MainActivity.this, "金币不足", Toast.LENGTH_SHORT).show();
									return;
								}
								// The click re-checks phase, HP, gold and the 10000-unit cooldown
								// before charging.
								if (GameState.currentTime() - lastRepairTime < 10000) {
									Toast.makeText(MainActivity.this, "城堡修复冷却时间未到", Toast.LENGTH_SHORT).show();
								} else {
									lastRepairTime = GameState.currentTime();
									int oldHp = GameState.castleHp;
									GameState.gold -= 500;
									// Heals a random 1 to 5 HP, capped at 100. The toast reports
									// the real gain, so 98 HP with a roll of 4 reports 2.
									GameState.castleHp += (int) (5 * Math.random()) + 1;
									GameState.castleHp = Math.min(100, GameState.castleHp);
									Toast.makeText(MainActivity.this, "花费500金币，城堡回复 " + (GameState.castleHp - oldHp) + " 生命值", Toast.LENGTH_SHORT).show();
									MainActivity.this.refreshData();
								}
							}
						});
						shownView = panel;
					}
					((TextView) findViewById(R.id.guanka)).setText("第 " + (GameState.chapter + 1) + " 关");
					((TextView) findViewById(R.id.golden)).setText(GameState.gold + "");
					((TextView) findViewById(R.id.lv)).setText("Lv." + ((int) GameState.level) + ((GameState.level < 5) ? ("(" + (int) ((GameState.level - (int) GameState.level) * 100) + "%)") : ""));
					refreshCastleHp();
					((TextView) findViewById(R.id.score)).setText(GameState.score() + "");
					// The icon and name come from the first enemy of the current chapter's wave,
					// with id 0 when the lookup fails.
					int enemyId = 0;
					try {
						enemyId = WaveTable.waves.get(GameState.chapter).get(0);
					} catch (Exception e) {
					}
					try {
						JSONObject json = new JSONObject(GameState.enemyData.get(enemyId));
						if (json != null) {
							((ImageView) findViewById(R.id.enemyicon)).setImageBitmap
									(GameState.loadBitmap(MainActivity.this, json.optString("img")));
							// In battle the counter shows spawned out of total for the wave;
							// otherwise a fixed suffix replaces it.
							if (GameState.thisAction == 2) ((TextView) findViewById(R.id.enemy)).setText
									(json.optString("name") + "(" + (GameState.thisAction == 2 ? GameState.spawnedCount() : WaveTable.waves.get(GameState.chapter).size()) + "/" + WaveTable.waves.get(GameState.chapter).size() + ")");
							else
								((TextView) findViewById(R.id.enemy)).setText(json.optString("name") + "(即将进攻)");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					LinearLayout dataLayout = (LinearLayout) findViewById(R.id.datalayout);
					// Only a fresh panel replaces the layout's children. A reused one is already
					// attached.
					if (showFull) {
						dataLayout.removeAllViews();
						if (shownView != null) dataLayout.addView(shownView);
					}
					if (findViewById(R.id.moreoptions) != null) {
						((ViewGroup) findViewById(R.id.moreoptions).getParent()).getChildAt(1).setVisibility(showMoreOptions ? View.VISIBLE : View.GONE);
						findViewById(R.id.moreoptions).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showMoreOptions = !showMoreOptions;
								((ViewGroup) findViewById(R.id.moreoptions).getParent()).getChildAt(1).setVisibility(showMoreOptions ? View.VISIBLE : View.GONE);
								GameSaver.saveSettings(MainActivity.this);
							}
						});
					}
					// Skipped by the early returns above, so a dead tower or an inactive monster
					// keeps the previous lastShown.
					lastShown = selected;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.execute(null, null, null);
	}

	/**
	 * Click handler that pops up the raw stats and skill list of the current wave's first enemy,
	 * read from its JSON entry in GameState.enemyData.
	 */
	public void enemydata(View v) {
		int enemyId = WaveTable.waves.get(GameState.chapter).get(0);
		JSONObject json = null;
		try {
			json = new JSONObject(GameState.enemyData.get(enemyId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			LinearLayout enemyLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_enemy_data, null);
			((TextView) enemyLayout.findViewById(R.id.hp)).setText(json.optInt("hp") + "");
			((TextView) enemyLayout.findViewById(R.id.name)).setText(json.optString("name"));
			((TextView) enemyLayout.findViewById(R.id.defense)).setText(json.optString("defense"));
			((TextView) enemyLayout.findViewById(R.id.magicdefense)).setText(json.optString("magicReduce"));
			((TextView) enemyLayout.findViewById(R.id.movespeed)).setText(json.optString("movespeed"));
			((ImageView) enemyLayout.findViewById(R.id.icon)).setImageBitmap
					(GameState.loadBitmap(MainActivity.this, json.optString("img")));
			((TextView) enemyLayout.findViewById(R.id.skills)).setText(GameState.enemySkills(enemyId, '\n'));
			PopupWindow popup = new PopupWindow();
			popup.setOutsideTouchable(true);
			popup.update();
			popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setFocusable(false);
			popup.setContentView(enemyLayout);
			popup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Decodes the drawable resource and delegates to the bitmap form.
	 */
	private LinearLayout createSkillView(int res, String name, Integer lv, String text, int key) {
		Bitmap image = BitmapFactory.decodeResource(getResources(), res);
		return createSkillView(image, name, lv, text, key);
	}

	/**
	 * Appends the level in parentheses when given, for example "Frost(3)". key is passed to
	 * bindTipWithRadius as the radius, so a nonzero key updates Game.selectedRadius on tap.
	 */
	private LinearLayout createSkillView(Bitmap image, String name, Integer lv, String text, int key) {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.skilllayout, null);
		((ImageView) layout.findViewById(R.id.icon)).setImageBitmap(image);
		((TextView) layout.findViewById(R.id.name)).setText(name + (lv == null ? "" : ("(" + lv + ")")));
		bindTipWithRadius(layout, text, key);
		return layout;
	}

	/**
	 * Fills one recipe slot with the image and short name of jewel `item`. The slot is fully
	 * opaque when JewelRecipe.consumeIngredient(index, item, null) succeeds and 0.4 otherwise. A
	 * failed JSON lookup leaves the slot unfilled.
	 */
	public LinearLayout bindComposeSlot(int index, int item, LinearLayout layout) {
		ImageView view = (ImageView) layout.getChildAt(0);
		try {
			JSONObject json = new JSONObject(GameState.jewelConfigs.get(item));
			view.setImageBitmap
					(GameState.loadBitmap(MainActivity.this, json.optString("img")));
			((TextView) layout.getChildAt(1)).setText(json.optString("smallname"));
			layout.setAlpha(JewelRecipe.consumeIngredient
					(index, item, null) ? 1f : 0.4f);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return layout;
	}

	/**
	 * Both selectors go through the throttled refresh, so a quick second tap within 200 ms does
	 * not redraw.
	 */
	public void selectJewel(Tower tower) {
		selected = tower;
		refreshData();
	}

	public void selectMonster(Monster monster) {
		selected = monster;
		refreshData();
	}

	public void startThreads() {
		// The game loop never ends. It skips work while saving or once the castle is down, then
		// ticks, draws and sleeps out the rest of the frame.
		if (gameLoopThread == null) {
			gameLoopThread = new Thread(new Runnable() {
				long lastGcTime;

				@Override
				public synchronized void run() {
					while (true) {
						if (!autoSaveAllowed || GameState.castleHp <= 0) continue;

						lastFrameTime = System.currentTimeMillis();
						try {
							// Failures are caught separately for tick and draw, so one bad frame
							// does not stop the thread.
							GameState.tick();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Game.activity.game.drawFrame();
						} catch (Exception e) {
						}
						try {
							int level = GameState.refreshFrequencyStyle;
							// refreshFrequencyStyle 0, 1 or 2 selects a 10, 25 or 50 ms frame. For
							// example, style 1 with 8 ms of work sleeps 17 ms.
							long sleepTime = new long[]{10, 25, 50}[level] - (System.currentTimeMillis() - lastFrameTime);
							// Sleeps only when between 1 and 99 ms remain, so an overrun frame
							// goes straight into the next one.
							if (sleepTime > 0 && sleepTime < 100)
								Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
						}
						// Requests a garbage collection at most once every 10 seconds.
						if (System.currentTimeMillis() - lastGcTime > 10 * 1000) {
							lastGcTime = System.currentTimeMillis();
							System.gc();
						}
					}
				}
			});
			gameLoopThread.start();

		}
		if (auxThread == null) {
			auxThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Keeps the theme's special tiles animated
					while (true) {
						updateNewYearTiles(System.currentTimeMillis());
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
				}
			});
			auxThread.start();

		}
	}

	/**
	 * Runs on the auxiliary thread every 50 ms. The tiles only update while the NewYear theme is
	 * active and a non-stone jewel of id 161 exists. Dead tiles are removed, and a new spawn
	 * happens when more than the scaled 2000 ms have passed since the last one.
	 */
	public void updateNewYearTiles(long time) {
		if (GameTheme.getTheme() != null && GameTheme.getTheme() instanceof NewYear) {
			Tower specialJewel = null;
			for (Tower tower : GameState.towers) {
				if (tower.dead) continue;
				if (tower.median != 161) continue;
				specialJewel = tower;
				break;
			}
			if (specialJewel != null) {
				// Updates every live tile on the board and clears inactive ones, so later passes
				// skip those cells.
				for (int i = 0 ; i < Game.gridColumns ; i++) {
					for (int j = 0 ; j < Game.gridRows ; j++) {
						NewYear.SpecialTile specialTile = NewYear.specials[i][j];
						if (specialTile == null) continue;
						specialTile.update();
						if (!specialTile.active) {
							NewYear.specials[i][j] = null;
						}
					}
				}
				if (System.currentTimeMillis() - NewYear.SpecialTile.lastSpawnTime >
						GameState.adjustTime(2000))
					NewYear.SpecialTile.spawn(GameState.adjustTime(20000));
			}
		}
	}

	/**
	 * Confirms and then ends the process directly, without clearing saved data or stopping the
	 * chat service as confirmExit does.
	 */
	public void exit(View v) {
		DialogBuilder builder = new DialogBuilder(this);
		builder.setMessage("确认退出吗？\n" + "该操作会导致本局游戏数据失效");
		builder.setTitle("提示");
		builder.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);
			}
		});
		builder.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Pops up a list of every unlocked recipe with zero bonus. Tapping a row whose result has a
	 * "tip" longer than one character shows that tip under the menu button.
	 */
	public void compose(View view) {
		if (TipWindow.create(MainActivity.this, 13, view, true) != null) return;
		try {
			LinearLayout composeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.compose_list, null);
			PopupWindow popup = new PopupWindow();
			popup.setContentView(composeLayout);
			popup.setOutsideTouchable(true);
			popup.update();
			popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setBackgroundDrawable(new BitmapDrawable());
			// This popup is focusable, unlike the small tips, so it takes input while open.
			popup.setFocusable(true);
			for (JewelRecipe recipe : JewelRecipe.getUnlockedRecipes()) {
				if (recipe.bonus != 0) continue;
				LinearLayout itemView = (LinearLayout) getLayoutInflater().inflate(R.layout.compose_list_item, null);
				itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				bindComposeSlot(1, recipe.type1, (LinearLayout) itemView.findViewById(R.id.evo_1));
				bindComposeSlot(2, recipe.type2, (LinearLayout) itemView.findViewById(R.id.evo_2));
				bindComposeSlot(3, recipe.type3, (LinearLayout) itemView.findViewById(R.id.evo_3));
				bindComposeSlot(4, recipe.resultId, (LinearLayout) itemView.findViewById(R.id.evo_to));
				JSONObject item = null;
				try {
					item = new JSONObject(GameState.jewelConfigs.get(recipe.resultId));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (item != null && item.optString("tip") != null && item
						.optString("tip").length() > 1) {
					itemView.setClickable(true);
					final JSONObject tipJson = item;
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								LinearLayout lay = new LinearLayout(MainActivity.this);
								lay.setBackgroundResource(R.drawable.dialog);

								TextView tv = new TextView(MainActivity.this);
								tv.setText(tipJson.optString("name") + "\n\n" + tipJson.optString("tip"));
								tv.setTextColor(0xFFDD8C00);
								tv.setPadding(20, 30, 20, 20);
								lay.addView(tv);
								PopupWindow pop = new PopupWindow();
								pop.setOutsideTouchable(true);
								pop.update();
								pop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
								pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
								pop.setBackgroundDrawable(new BitmapDrawable());
								pop.setFocusable(false);
								pop.setContentView(lay);

								int[] location = new int[2];
								v.getLocationOnScreen(location);
								pop.showAsDropDown(findViewById(R.id.menu));

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				((LinearLayout) composeLayout.findViewById(R.id.data)).addView(itemView);
			}
			popup.showAtLocation(view, Gravity.CENTER, 0, 0);

		} catch (Exception e) {
			// Any failure while building the list is shown in a dialog holding the exception text.
			e.printStackTrace();
			new DialogBuilder(this).setTitle("错误或提示！").setMessage(e.toString())
					.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}

	/**
	 * Acts only while a Tower is selected: highlighted while the tower has a locked target, plain
	 * otherwise.
	 */
	public void applyFirstChooseStyle(LinearLayout layout) {
		if (selected != null && selected instanceof Tower) {
			final Tower tower = (Tower) selected;
			final TextView t = (TextView) layout.getChildAt(0);
			if (tower.lockedTarget != null) {
				layout.setBackgroundResource(R.drawable.layout_bg_9);
				t.setTextColor(Color.WHITE);
			} else {
				layout.setBackgroundResource(R.drawable.layout_bg_5_long);
				t.setTextColor(0xFFDD8C00);
			}
		}
	}

	/**
	 * Acts only while a Tower is selected: highlighted while 被缴械 is set, plain otherwise.
	 */
	public void applyHoldStyle(LinearLayout layout) {
		if (selected != null && selected instanceof Tower) {
			final Tower tower = (Tower) selected;
			TextView t = (TextView) layout.getChildAt(0);
			if (tower.被缴械) {
				layout.setBackgroundResource(R.drawable.layout_bg_9);
				t.setTextColor(Color.WHITE);
			} else {
				layout.setBackgroundResource(R.drawable.layout_bg_5_long);
				t.setTextColor(0xFFDD8C00);
			}
		}
	}

	/**
	 * Rebuilds one entry per group, highlighted when the group holds the selected tower's index.
	 */
	public void refreshGroups(final LinearLayout groupLayout) {
		if (selected != null && selected instanceof Tower) {
			final Tower tower = (Tower) selected;
			groupLayout.removeAllViews();
			try {
				int i = 0;
				for (final ArrayList<Integer> ids : Game.selectionHistory) {
					LinearLayout itemLayout = new LinearLayout(MainActivity.this);
					itemLayout.setPadding(10, 10, 10, 10);
					TextView text = new TextView(MainActivity.this);
					itemLayout.addView(text);
					text.setGravity(Gravity.CENTER);
					text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					// The label takes one character by position from a six-character string, so
					// more than six groups would throw; the add button stops at 5.
					text.setText("编队" + "一二三四五六".substring(i, i + 1));
					if (ids.indexOf(tower.getIndex()) != -1) {
						itemLayout.setBackgroundResource(R.drawable.layout_bg_9);
						text.setTextColor(Color.WHITE);
					} else {
						itemLayout.setBackgroundColor(0xFFE3BE84);
						text.setTextColor(0xFFDD8C00);
					}
					final int index = i;
					itemLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ArrayList<Integer> ids = Game.selectionHistory.get(index);
							// Toggles membership of the tower's index. Adding also makes this
							// group Game.selectedJewelIds.
							if (ids.indexOf(((Tower) selected).getIndex()) == -1) {
								ids.add(((Tower) selected).getIndex());
								Log.i("", "添加编队" + ((Tower) selected).getIndex());
								Game.selectedJewelIds = ids;
							} else ids.remove(ids.indexOf(((Tower) selected).getIndex()));
							refreshGroups(groupLayout);
						}
					});
					groupLayout.addView(itemLayout);
					i += 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Click handler that only restyles the hold button; flipping 被缴械 is done by the panel's own
	 * listener.
	 */
	public void hold(View v) {
		applyHoldStyle((LinearLayout) v);
	}

	/**
	 * The last child of groupLayout is the add button, shown while fewer than 5 groups exist. The
	 * children before it are rebuilt as one icon per group.
	 */
	public void refreshGroupButtons(final LinearLayout groupLayout) {
		if (Game.selectionHistory == null || Game.selectionHistory.size() < 5) {
			try {
				groupLayout.getChildAt(groupLayout.getChildCount() - 1).setVisibility(View.VISIBLE);
				groupLayout.getChildAt(groupLayout.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (Game.selectionHistory != null && Game.selectionHistory.size() >= 5) {
								Toast.makeText(MainActivity.this, "最多设置5个编队", Toast.LENGTH_SHORT).show();
							} else {
								// Appends an empty group, rebuilds the icons and redraws the
								// panel.
								Game.selectionHistory.add(new ArrayList<Integer>());
								refreshGroupButtons(groupLayout);
								refreshData();
							}
						} catch (Exception e) {
						}
					}
				});
			} catch (Exception e) {
			}
		} else {
			try {
				groupLayout.getChildAt(groupLayout.getChildCount() - 1).setVisibility(View.GONE);
			} catch (Exception e) {
			}
		}
		// Removes every child in front of the add button. For example, 3 groups and the button
		// make 4 children, so 3 are removed.
		int count = groupLayout.getChildCount() - 1;
		for (int j = 0; j < count; j++) {
			try {
				groupLayout.removeViewAt(0);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		try {
			int i = 0;
			for (final ArrayList<Integer> ids : Game.selectionHistory) {
				ImageView view = new ImageView(MainActivity.this);
				view.setImageResource(R.drawable
						.group);
				view.setClickable(true);
				view.setLongClickable(true);
				view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				final int index = i;
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Tapping a group icon selects that group's list, which refreshData
							// shows as the group panel.
							Game.selectedJewelIds = Game.selectionHistory.get(index);
							selected = Game.selectedJewelIds;
							refreshData();
						} catch (Exception e) {
						}
					}
				});

				view.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						try {
							selected = null;
							// Deleting the current group also clears Game.selectedJewelIds. Later
							// indices shift, so the buttons are rebuilt immediately.
							if (Game.selectedJewelIds == Game.selectionHistory.get(index)) Game.selectedJewelIds = null;
							Game.selectionHistory.remove(index);
							refreshGroupButtons(groupLayout);
							refreshData();
						} catch (Exception e) {
						}
						return true;
					}
				});
				// Each icon is inserted just before the add button, so the button stays last.
				groupLayout.addView(view, groupLayout.getChildCount() - 1);
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Selects the castle. A tap coming from showherodata may first be taken by a hint.
	 */
	public void showcastle(View view) {
		if (view.getId() == R.id.showherodata) {
			if (TipWindow.create(MainActivity.this, 28, view, true) != null) return;
		}
		selected = this;
		refreshData();
	}

	@Override
	protected void onResume() {
		// Same loading-screen guard as onCreate.
		if (!getIntent().getStringExtra("from").equals("loading")) finish();
		else {
			super.onResume();
			ApiClient.activity = this;
			try {
				// Acquired on every resume to pair with the release in onPause.
				wakeLock.acquire();
				bindTip(findViewById(R.id.hero), (String) JewelUtil.getCurrentJewelData()[5]);
			} catch (Exception e) {
			}
			if (GameState.hero != -1)
				((ImageView) findViewById(R.id.hero)).setImageBitmap(JewelUtil.getJewelBitmap(this, GameState.hero));
			try {
				if (UserManager.myRank.rank != 0)
					((TextView) findViewById(R.id.rank)).setText(GameRecord.formatRank(UserManager
							.myRank.rank, UserManager.myRank.json.getInt("rankper")) + "");
				((TextView) findViewById(R.id.score)).setText(GameState.score() + "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshData();
			// Opens the settings screen until it has been shown. When the saved version name
			// differs from the installed one, it opens on specific tabs.
			if (!GameState.settingsShown) {
				Intent i = new Intent(this, SettingActivity.class);
				if (!GameSaver.lastVar.equals(GameState.getVersionName(this))) {
					i.putExtra("thissecondtabindex", 1);
					i.putExtra("thisfirsttabindex", 2);
				}
				startActivity(i);
			}
			try {
				((TextView) findViewById(R.id.diamond)).setText(PurchaseDialog.money + "");
			} catch (Exception e) {
			}
			try {
				((TextView) findViewById(R.id.gamer_name)).setText(UserManager.currentUser.name + "");
			} catch (Exception e) {
			}
			try {
				((ImageView) findViewById(R.id.gamer_icon)).setImageBitmap(GameState.iconBitmaps.get((UserManager.currentUser.icon)));
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Speed-up is also switched off here, so it is off on every return.
		wakeLock.release();
		speedUpEnabled = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onCreate can finish before the listener is made.
		if (orientationListener != null) orientationListener.disable();
	}


	public void setting(View v) {
		startActivity(new Intent(this, SettingActivity.class));
	}


	public void score(View v) {
		TipWindow.create(MainActivity.this, 20, v, true);
		LinearLayout layeTip = new LinearLayout(this);
		layeTip.setBackgroundResource(R.drawable.rect_orange0);
		TextView tvTip = new TextView(this);
		tvTip.setText(("基础得分：" + GameState.score + "\n金币得分：" + (GameState.score() - GameState.score)
				+
				"/" + (GameState.maxGoldScore())));
		tvTip.setTextColor(0xFFDD8C00);
		tvTip.setPadding(5, 5, 5, 5);
		layeTip.addView(tvTip);
		PopupWindow pop = new PopupWindow();
		pop.setOutsideTouchable(true);
		pop.update();
		pop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(false);
		pop.setContentView(layeTip);
		pop.showAsDropDown(findViewById(R.id.score));
	}

	public void rank(View v) {
		if (TipWindow.create(MainActivity.this, 25, v, true) != null) return;
		Intent i = new Intent(this, SettingActivity.class);
		i.putExtra("thissecondtabindex", 1);
		i.putExtra("thisfirsttabindex", 1);
		startActivity(i);
	}


	public void userData(View v) {
		Intent i = new Intent(this, SettingActivity.class);
		i.putExtra("thissecondtabindex", 0);
		i.putExtra("thisfirsttabindex", 1);
		startActivity(i);
	}

	public void publicchat(View v) {
		Intent i = new Intent(this, SettingActivity.class);
		i.putExtra("thissecondtabindex", 2);
		i.putExtra("thisfirsttabindex", 1);
		startActivity(i);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens settings and is consumed, so it never leaves this screen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setting(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Fills the shop's item rows by position, the day-night scroll first and the lucky jewel
	 * second, then shows them in the reused shopPopup.
	 */
	public void shopping(View v) {
		FrameLayout layout = (FrameLayout) getLayoutInflater().inflate(R.layout.popup_shopping, null);
		LinearLayout lay = (LinearLayout) layout.findViewById(R.id.itemrootlayout);
		for (int i = 0; i < lay.getChildCount(); i++) {
			LinearLayout item = (LinearLayout) lay.getChildAt(i);
			switch (i) {
				case 0:
					bindTip(item.findViewById(R.id.tips), "“流传已经越来越少的神秘卷轴，封印着神话时代的传说力量，" +
							"每次释放出来都有偷天换日的力量”\n\n可以瞬间流逝白天黑夜时间\n消耗的钻石数量会随着关卡的提升而提升\n请节约使用");
					((ImageView) item.findViewById(R.id.icon0)).setImageResource((DayNightCycle.phase == 1) ? R.drawable.sun : R.drawable.moon);
					((ImageView) item.findViewById(R.id.icon1)).setImageResource((DayNightCycle.phase == 1) ? R.drawable.img_moneyskill_tomoon : R.drawable.img_moneyskill_tosun);
					((ImageView) item.findViewById(R.id.icon2)).setImageResource((DayNightCycle.phase == 1) ? R.drawable.moon : R.drawable.sun);
					((ImageView) item.findViewById(R.id.icon3)).setImageResource((DayNightCycle.phase == 0) ? R.drawable.style_sun : R.drawable.style_moon);
					((TextView) item.findViewById(R.id.money)).setText((GameState.chapter * GameState.chapter / 10 + 20) + "");
					item.findViewById(R.id.confirm).setClickable(true);
					item.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Price is chapter * chapter / 10 + 20 in integer maths. For example,
							// chapter 7 gives 49 / 10 + 20 = 24. On success the current phase time
							// is zeroed and that is saved.
							PurchaseDialog.show(MainActivity.this,
									"神秘卷轴",
									(GameState.chapter * GameState.chapter / 10 + 20),
									new PurchaseCallback() {
										@Override
										public void onSuccess(JSONObject thisBrowser) {
											DayNightCycle.phaseTimeLeft = 0;
											GameSaver.putGameInt(MainActivity.this, "thisresttime", 0);
										}

										@Override
										public void onFailure(JSONObject thisBrowser) {
											PurchaseDialog.onPurchaseDone(thisBrowser);
										}
									});
						}
					});
					break;
				case 1:
					bindLuckyShopItem(item);
					break;
			}
		}
		layout.setBackgroundColor(Color.TRANSPARENT);
		shopPopup.setOutsideTouchable(false);
		shopPopup.update();
		shopPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		shopPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		shopPopup.setBackgroundDrawable(new BitmapDrawable());
		shopPopup.setFocusable(true);
		shopPopup.setSoftInputMode(WindowManager
				.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		shopPopup.setContentView(layout);
		shopPopup.showAtLocation(getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);
	}

	/**
	 * Redraws the lucky-jewel row for chooseIndex and calls itself again after every arrow or
	 * purchase, so all states and prices stay current.
	 */
	public void bindLuckyShopItem(final LinearLayout layout) {
		bindTip(layout.findViewById(R.id.tips2),
				"“随我轻旋1·2·3，命运之神不摇摆。”\n" +
						"“有钱并不能给你欧洲皇室血统，但是可以使你的幸运稍微变得那么真实一点”\n\n" +
						"可以确定下一个放置的宝石\n" +
						"每关卡限确定一次\n" +
						"每次使用下次价格翻倍\n" +
						"首回合可以无限制使用并且不会计入使用次数");
		try {
			final JSONObject item = new JSONObject(GameState.jewelConfigs.get(chooseIndex));
			((ImageView) layout.findViewById(R.id.icon)).setImageBitmap
					(GameState.loadBitmap(MainActivity.this, item.optString("img")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Log.i("", "Users.myuserdata.authority=" + (UserManager.currentUser.authority));
			// The left grade arrow steps a whole row back while there is one.
			if (chooseIndex >= 10) {
				layout.findViewById(R.id.choose0_left).setClickable(true);
				layout.findViewById(R.id.choose0_left).setAlpha(1);
				layout.findViewById(R.id.choose0_left).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseIndex -= 10;
						bindLuckyShopItem(layout);
					}
				});
			} else {
				layout.findViewById(R.id.choose0_left).setClickable(false);
				layout.findViewById(R.id.choose0_left).setAlpha(0.3f);
			}
			if (chooseIndex >= 1) {
				layout.findViewById(R.id.choose1_left).setClickable(true);
				layout.findViewById(R.id.choose1_left).setAlpha(1);
				layout.findViewById(R.id.choose1_left).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stepping left from the start of a row below 58 jumps 3 back to the
						// previous row's 7. For example, 20 goes to 17.
						chooseIndex = chooseIndex - (((chooseIndex % 10 == 0) && (chooseIndex < 58)) ? 3 : 1);
						bindLuckyShopItem(layout);
					}
				});
			} else {
				layout.findViewById(R.id.choose1_left).setClickable(false);
				layout.findViewById(R.id.choose1_left).setAlpha(0.3f);
			}
			// Grades beyond the whole player level minus one are locked unless authority contains
			// "作者". For example, level 3.4 allows tens digits up to 2.
			if (chooseIndex / 10 >= (int) GameState.level - 1
					&& UserManager.currentUser.authority.indexOf("作者") == -1) {
				layout.findViewById(R.id.choose0_right).setClickable(false);
				layout.findViewById(R.id.choose0_right).setAlpha(0.3f);
			} else {
				layout.findViewById(R.id.choose0_right).setClickable(true);
				layout.findViewById(R.id.choose0_right).setAlpha(1);
				layout.findViewById(R.id.choose0_right).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseIndex += 10;
						if (chooseIndex / 10 > (int) GameState.level - 1
								&& UserManager.currentUser.authority.indexOf("作者") == -1) chooseIndex -= 10;
						bindLuckyShopItem(layout);
					}
				});
			}
			// Kinds beyond 7 are locked for everyone except authority containing "作者".
			if (chooseIndex % 10 >= 7 &&
					UserManager.currentUser.authority.indexOf("作者") == -1) {
				layout.findViewById(R.id.choose1_right).setClickable(false);
				layout.findViewById(R.id.choose1_right).setAlpha(0.3f);
			} else {
				layout.findViewById(R.id.choose1_right).setClickable(true);
				layout.findViewById(R.id.choose1_right).setAlpha(1);
				layout.findViewById(R.id.choose1_right).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stepping right from kind 7 below 58 jumps 3 to the next row's 0, for
						// example 17 to 20. A move past the grade cap is undone by subtracting 10.
						chooseIndex += (((chooseIndex % 10 == 7) && (chooseIndex < 58)) ? 3 : 1);
						if (chooseIndex / 10 > (int) GameState.level - 1
								&&
								UserManager.currentUser.authority.indexOf("作者") == -1) chooseIndex -= 10;
						bindLuckyShopItem(layout);
					}
				});
			}
			((TextView) layout.findViewById(R.id.choose0_text)).setText((new String[]{"碎裂", "瑕疵", "普通", "无暇", "完美", "50", "60", "70", "80", "90", "100", "110", "120", "130", "140"})[chooseIndex / 10]);
			((TextView) layout.findViewById(R.id.choose1_text)).setText((new String[]{"碧玺", "蛋白石", "蓝宝石", "黄玉", "紫金", "海晶石", "红宝石", "钻石", "8", "9"})[chooseIndex % 10]);
			((TextView) layout.findViewById(R.id.haveusenum)).setText("已祈祷 " + buyJewelTimes + " 次");
			try {
				if (GameState.nextJewel != -1)
					((TextView) layout.findViewById(R.id.nowchoose)).setText("下回合宝石：" + (new JSONObject(GameState.jewelConfigs.get(GameState.nextJewel)).getString("smallname")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			layout.findViewById(R.id.nowchoose).setVisibility((GameState.nextJewel != -1) ? View.VISIBLE : View.GONE);
			// The purchase applies to the current wave in action 0 and to the next wave otherwise.
			int dwave = GameState.thisAction == 0 ? GameState.chapter : GameState.chapter + 1;
			((TextView) layout.findViewById(R.id.money2)).setText((dwave == 0) ? "0" : ((int) ((chooseIndex / 10 + 1) * 10 * ((dwave * dwave / 100 + 1) * Math.pow(2, buyJewelTimes))) + ""));
			// Only one purchase is allowed per wave number. Wave 0 is exempt, and on wave 0
			// buyJewelTimes is not incremented either, so the doubling does not grow.
			if ((lastChapterChoice == dwave) && dwave != 0) {
				layout.findViewById(R.id.confirm2).setClickable(false);
				layout.findViewById(R.id.confirm2).setBackgroundResource(R.drawable.layout_bg_17);
			} else {
				layout.findViewById(R.id.confirm2).setClickable(true);
				layout.findViewById(R.id.confirm2).setBackgroundResource(R.drawable.layout_bg_14);
				layout.findViewById(R.id.confirm2).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Grade rows 5 and up are refused unless authority equals "作者" exactly.
						if (chooseIndex >= 50 && UserManager.currentUser != null && !UserManager.currentUser.authority.equals("作者")) {
							GameState.showMessage("检测到作弊：企图购买更高级宝石");
							return;
						}
						// Wave and price are recomputed at click time, not taken from the row as
						// drawn.
						final int dwave = GameState.thisAction == 0 ? GameState.chapter : GameState.chapter + 1;
						int cost;
						cost = (dwave == 0) ? 0 : ((int) ((chooseIndex / 10 + 1) * 10 *
								((dwave * dwave / 100 + 1) *
										Math.pow(2, buyJewelTimes))));

						PurchaseDialog.show(MainActivity.this,
								"真实幸运", cost,
								new PurchaseCallback() {
									@Override
									public void onSuccess(JSONObject thisBrowser) {
										if (dwave != 0) buyJewelTimes++;
										// The chosen id becomes the next placed jewel, and the
										// count and wave are persisted so the limit survives a
										// restart.
										GameState.nextJewel = chooseIndex;
										lastChapterChoice = dwave;
										GameSaver.putGameInt(MainActivity.this, "nextjewel", GameState.nextJewel);
										GameSaver.putGameInt(MainActivity.this, "times_bugjewel", buyJewelTimes);
										GameSaver.putGameInt(MainActivity.this, "lastchoosechapter",
												lastChapterChoice);
										bindLuckyShopItem(layout);
										// The placement popup is rebuilt so its icon shows the new
										// nextJewel.
										hidePutLayout();
										showPutLayout();
									}

									@Override
									public void onFailure(JSONObject thisBrowser) {
										PurchaseDialog.onPurchaseDone(thisBrowser);
									}
								}, cost > 0);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showPutLayout() {
		// Once this round's jewels fill maxSlots, any open popup is dismissed and nothing is
		// shown.
		if (GameState.roundJewels != null && (GameState.roundJewels.size() >= maxSlots)) {
			if (putPopup != null && putPopup.isShowing()) {
				putPopup.dismiss();
			}
			return;
		}
		try {
			Log.i("showPutLayout", "showPutLayout");
			boolean stone = false;
			for (Tower i : GameState.towers) {
				// A stone is a dead tower whose cell, position divided by cell size, matches the
				// chosen cell. For example, posX 130 with cellWidth 60 gives 2.
				if (!i.dead || i.posX / Game.cellWidth != placeRow || i.posY /
						Game.cellHeight != placeCol) continue;
				stone = true;
				break;
			}
			// When the stone state changes, the old popup is dropped so the other layout is
			// inflated into a new one.
			if (stone != placeHasStone) {
				if (putPopup != null) putPopup.dismiss();
				putPopup = null;
				this.placeHasStone = stone;
			}
			// A popup already showing is kept and only gets new content below.
			if (putPopup == null || !putPopup.isShowing()) putPopup = new PopupWindow();
			Log.i("putplace_isstone", "putplace_isstone=" + placeHasStone);
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(placeHasStone ?
					R.layout.item_removestone : R.layout.item_putjewel, null);
			((TextView) layout.findViewById(R.id.text)).setTextColor(GameTheme.getTheme().getTextColor());

			if (!placeHasStone)
				try {
					// Shows the icon of the pre-bought next jewel when one is set, and an
					// unknown-jewel image otherwise.
					if (GameState.nextJewel >= 0) {
						Bitmap bitmap = GameState.loadBitmap(this, new JSONObject(GameState.jewelConfigs.get(GameState.nextJewel)).optString("img"));
						((ImageView) layout.findViewById(R.id.icon)).setImageBitmap(bitmap);
					} else {
						((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.img_unknowjewel);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			layout.setBackgroundColor(0);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the stone reopens the popup, which then finds no stone and offers
					// placement.
					if (placeHasStone) {
						for (Tower i : GameState.towers) {
							if (!i.dead) continue;
							if (!(i.posX / Game.cellWidth ==
									placeRow
									&& i.posY / Game.cellHeight ==
									placeCol)) continue;
							GameState.towers.remove(i);
							hidePutLayout();
							showPutLayout();
							// Breaks right after removing from the list being iterated, which
							// avoids a ConcurrentModificationException.
							break;
						}
					} else {
						game.placeJewel(placeRow, placeCol);
						hidePutLayout();
					}
				}
			});
			putPopup.setOutsideTouchable(true);
			putPopup.update();
			putPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			putPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			putPopup.setFocusable(false);
			putPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			putPopup.setContentView(layout);
			putPopup.setAnimationStyle(R.style.anim_pop_putbutton);
			// Only a popup not yet showing is placed, 20 px in from the bottom centre.
			if (putPopup == null || !putPopup.isShowing())
				putPopup.showAtLocation(getWindow().getDecorView(), Gravity
						.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, -20);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resetting the cell to -2 means later placement checks match no board cell.
	 */
	public void hidePutLayout() {
		this.placeRow = -2;
		this.placeCol = -2;
		if (putPopup != null && putPopup.isShowing())
			try {
				putPopup.dismiss();
			} catch (Exception e1) {
			}
	}

	/**
	 * Each of these handlers opens SettingActivity on the tab pair given by the two extras.
	 */
	public void tujian(View v) {
		Intent i = new Intent(this, SettingActivity.class);
		i.putExtra("thissecondtabindex", 3);
		i.putExtra("thisfirsttabindex", 0);
		startActivity(i);
	}

	public void diamond(View v) {
		if (TipWindow.create(MainActivity.this, 26, v, true) != null) return;
		Intent i = new Intent(this, SettingActivity.class);
		i.putExtra("thissecondtabindex", 3);
		i.putExtra("thisfirsttabindex", 1);
		startActivity(i);
	}

	public void sign(View v) {
		startActivity(new Intent(this, Sign.class));
	}

	public void strategy(View v) {
		Intent i = new Intent(this, Strategy.class);
		// The strategy page is keyed by "c_" plus the chapter, for example "c_4".
		i.putExtra("style", "c_" + GameState.chapter);
		startActivity(i);
	}

	/**
	 * Builds the save menu. Buy is shown while saves are used, exit asks for confirmation,
	 * exit-with-save ends the process while saves remain, reset runs autoSave, and score settles
	 * the game.
	 */
	public void save(View v) {
		TipWindow.create(MainActivity.this, 27, v, true);
		savePopup = new PopupWindow();
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_savelayout, null);
		layout.setBackgroundColor(Color.TRANSPARENT);
		View exitButton = layout.findViewById(R.id.exit);
		View buySaveButton = layout.findViewById(R.id.buy);
		View beforeFinalSaveButton = layout.findViewById(R.id.exitwithsave);
		View resetButton = layout.findViewById(R.id.restart);
		View scoreButton = layout.findViewById(R.id.sendscore);
		buySaveButton.setVisibility(GameSaver.saveCount <= 0 ?
				View.GONE : View.VISIBLE);
		buySaveButton.setOnClickListener((view) -> {
			PurchaseDialog.show(MainActivity.this, "购买存档：5次", 500,
					new PurchaseCallback() {
						@Override
						public void onSuccess(JSONObject thisBrowser) {
							PublicChatService.addSaveCount(MainActivity.this);
						}

						@Override
						public void onFailure(JSONObject thisBrowser) {
							PurchaseDialog.onPurchaseDone(thisBrowser);
						}
					}, "玩家购买", true);
		});
		// Goes through confirmExit, which clears the stored game data on confirm.
		exitButton.setOnClickListener((view) -> {
			savePopup.dismiss();
			confirmExit(MainActivity.this, view);
		});
		beforeFinalSaveButton.setVisibility(
				(GameSaver.saveCount == 10 || GameState.gameEnd) ? View.GONE :
						View.VISIBLE
		);
		// Ends the process without clearing stored data, and only while saves remain and the game
		// is not over.
		beforeFinalSaveButton.setOnClickListener(view -> {
			if (GameSaver.saveCount != 10 && !GameState.gameEnd) {
				savePopup.dismiss();
				System.exit(0);
			}
		});
		// Visible under the same conditions autoSave checks, so the button never shows when
		// autoSave would return at once.
		resetButton.setVisibility((GameState.thisAction != 2 || GameSaver.saveCount == 10 ||
				GameState.gameEnd || !autoSaveAllowed) ? View.GONE : View.VISIBLE);
		resetButton.setOnClickListener(view -> {
			autoSave(MainActivity.this);
			savePopup.dismiss();
		});
		scoreButton.setVisibility((GameState.gameEnd || !autoSaveAllowed) ? View.GONE : View.VISIBLE);
		scoreButton.setOnClickListener(view -> {
			if (!GameState.gameEnd && autoSaveAllowed) {
				Vibrator myVibrator = (Vibrator) (getSystemService(Context.VIBRATOR_SERVICE));
				myVibrator.vibrate(new long[]{0, 200, 0, 0}, -1);
				DialogBuilder builder = new DialogBuilder(MainActivity.this);
				builder.setMessage("确认结算数据么？\n" + "该操作会清除当前存档");
				builder.setTitle("提示");
				builder.setPositiveButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						savePopup.dismiss();
						// Settlement happens only after a second confirmation in the dialog.
						GameState.settleGame();
					}
				});

				builder.setNegativeButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				builder.create().show();
			}
		});
		savePopup.setOutsideTouchable(true);
		savePopup.update();
		savePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		savePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		savePopup.setBackgroundDrawable(new BitmapDrawable());
		savePopup.setFocusable(false);
		savePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		savePopup.setContentView(layout);
		if (savePopup == null || !savePopup.isShowing()) runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The overload with a gravity argument is missing on older platform versions.
					// Catching Throwable falls back to the plain drop-down.
					savePopup.showAsDropDown(findViewById(R.id.saveicon), 0, 0, 0x35);
				} catch (Throwable t) {
					savePopup.showAsDropDown(findViewById(R.id.saveicon), 0, 0);
				}
			}
		});


	}

	/**
	 * Flips hint mode. When it turns on, a short label shows under the icon for 2 seconds; when it
	 * turns off, any open label is closed.
	 */
	public void activetip(View v) {
		setHintEnabled(!TipWindow.allowReshow);
		if (TipWindow.allowReshow) {
			LinearLayout layeTip = new LinearLayout(MainActivity.this);
			layeTip.setBackgroundResource(R.drawable.rect_orange0);
			TextView tvTip = new TextView(MainActivity.this);
			tvTip.setText("点击游戏元素获得介绍");
			tvTip.setTextColor(0xFFDD8C00);
			tvTip.setPadding(5, 5, 5, 5);
			layeTip.addView(tvTip);
			tipPopup = new PopupWindow();
			tipPopup.setOutsideTouchable(true);
			tipPopup.update();
			tipPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			tipPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			tipPopup.setBackgroundDrawable(new BitmapDrawable());
			tipPopup.setFocusable(false);
			tipPopup.setContentView(layeTip);
			tipPopup.showAsDropDown(v, -v.getWidth(), 0);
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((tipPopup != null)
							&& tipPopup.isShowing()) tipPopup.dismiss();
				}
			}, 2000);
		} else {
			if ((tipPopup != null) && tipPopup.isShowing())
				tipPopup.dismiss();
		}
	}

	public void tip(View v) {
		// Shows the hint window tied to the tapped view.
		TipWindow.show(this, v, true);
	}

	public void mail(View v) {
		MailManager.showMailBox(this);
	}
}
