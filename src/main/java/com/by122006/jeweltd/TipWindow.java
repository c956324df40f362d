/*
 * Builds and shows one-time tutorial popups for the game, each picked by an integer tip id. A
 * static create call first checks whether the id was already shown, using an in-memory list and
 * the "tips" shared preferences. If not, it measures the screen, inflates the popup frame and lets
 * configure fill a vertical content layout through chained builder calls that end by setting a
 * callback. advance then runs the callback's onSelected, which shows the popup; dismissing it runs
 * onCancelled, which can chain to the next tip. Only after that is the id recorded as shown, in
 * both the preferences and the list.
 */
package com.by122006.jeweltd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by122006.jeweltd.activity.MainActivity;
import com.by122006.jeweltd.tools.BitmapUtil;

import java.util.ArrayList;

public class TipWindow {
	/**
	 * Global switch for showing a tip again. create shows an already-seen tip only when this is
	 * true and the caller also passes forceShowTip true.
	 */
	public static boolean allowReshow = false;

	int tipId;
	Activity activity;
	/**
	 * Process-wide cache of ids shown in this session, checked before the preferences. It is
	 * created lazily by wasShown, so it is null until wasShown first runs.
	 */
	private static ArrayList<Integer> shownTipIds;
	PopupWindow popup;
	FrameLayout rootLayout;
	LinearLayout contentLayout;
	/**
	 * Display size in pixels, read once in create. addEntry, addImage and showPopup derive icon
	 * sizes, image widths and margins from these two values.
	 */
	int screenWidth;
	int screenHeight;
	/**
	 * May be null when the tip is shown by id. addViewPreview skips a null view, so the preview
	 * image is just left out.
	 */
	View anchorView;

	/**
	 * Shows a tip by id without forcing, so an id already seen is never shown again through this
	 * overload.
	 */
	public static TipWindow show(Activity activity, int tipId) {
		return show(activity, tipId, false);
	}

	public static TipWindow show(Activity activity, View anchorView, boolean forceShowTip) {
		// The anchor's tag holds the tip id, as a layout's android:tag (a String) or an Integer. This
		// parse sits outside create's try, so a missing or non-numeric tag throws to the caller.
		return TipWindow.create(activity, Integer.parseInt(String.valueOf(anchorView.getTag())), anchorView, forceShowTip);
	}

	/**
	 * Same as the anchored overload but with no anchor, so any case that previews tip.anchorView
	 * gets no preview image.
	 */
	public static TipWindow show(Activity activity, int tipId, boolean forceShowTip) {
		return TipWindow.create(activity, tipId, null, forceShowTip);
	}

	/**
	 * Returns the configured TipWindow, or null when the tip is suppressed or any step throws. The
	 * popup itself is shown asynchronously through runOnUiThread inside showPopup, so a non-null
	 * result does not mean it is already visible.
	 */
	public static TipWindow create(Activity activity, int tipId, View anchorView, boolean forceShowTip) {
		try {
			// Suppression table: not shown yet → continue; shown, allowReshow false → null; shown,
			// allowReshow true, forceShowTip false → null; shown, both true → continue.
			if (wasShown(activity, tipId) && (!allowReshow || !forceShowTip)) return null;
			System.gc();
			WindowManager wm = activity.getWindowManager();
			DisplayMetrics outMetrics = new DisplayMetrics();
			// Fills outMetrics with the default display's size in pixels. Every size in the layout
			// is scaled from these values.
			wm.getDefaultDisplay().getMetrics(outMetrics);
			TipWindow tipWindow = new TipWindow();
			tipWindow.anchorView = anchorView;
			tipWindow.tipId = tipId;
			tipWindow.activity = activity;
			tipWindow.screenWidth = outMetrics.widthPixels;
			tipWindow.screenHeight = outMetrics.heightPixels;
			// Inflated with no parent. The layout must contain the R.id.title TextView used by
			// setTitle and the R.id.content LinearLayout that showPopup fills.
			tipWindow.rootLayout = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.popup_tip_layout, null);
			tipWindow.contentLayout = new LinearLayout(activity);
			tipWindow.contentLayout.setOrientation(LinearLayout.VERTICAL);
			// configure only adds views and sets the callback; advance then calls onSelected,
			// which shows the popup. For an id with no case, callback stays null, advance throws,
			// and the catch returns null before the id is recorded.
			configure(tipWindow).advance();
			//save this tip's status
			SharedPreferences.Editor editor = activity.getSharedPreferences("tips", Context.MODE_PRIVATE).edit();
			// The preference key is the id's decimal text, for example tip 5 is stored under "5".
			editor.putBoolean("" + tipId, true);
			// commit writes synchronously, so the flag is on disk before create returns.
			editor.commit();
			// Cannot be null here, because wasShown ran at the top of create and created the list.
			// A forced reshow adds the id a second time; indexOf in wasShown is unaffected by
			// duplicates.
			shownTipIds.add(tipId);
			MainActivity.setHintEnabled(false);
			return tipWindow;
		} catch (Exception e) {
			// Any failure, such as a missing view in a preview or a bad cast of the anchor, ends
			// here. Because saving comes after configure, a tip that fails this way is not marked
			// as shown.
			return null;
		}
	}

	/**
	 * Also creates shownTipIds on first call, which create depends on later.
	 */
	public static boolean wasShown(Context context, int tipId) {
		try {
			if (shownTipIds == null) {
				shownTipIds = new ArrayList<Integer>();
			}
			// The session list is checked first, so the preferences are read only when the id is
			// not in memory. tipId is boxed, and indexOf compares Integer values with equals.
			return shownTipIds.indexOf(tipId) != -1 || context.getSharedPreferences("tips", Context.MODE_PRIVATE).getBoolean("" + tipId, false);
		} catch (Exception e) {
			// On failure the tip is treated as already shown, so an error suppresses the tip
			// rather than risking a repeat.
			return true;
		}
	}

	/**
	 * Each case builds the content in order, top to bottom, and ends with setCallback. An id with
	 * no matching case falls through to return tip with no content and no callback.
	 */
	private static TipWindow configure(TipWindow tip) {
		// Every case returns, so no case falls through into the next despite the missing break
		// statements.
		switch (tip.tipId) {
		/**
		 * content
		 */
			case 0: {
//				"我叫新手"
				return tip.setTitle("我叫新手")
						.addImage(loadIcon(tip.activity, R.drawable.moon))
						.addSizedText("黑夜降临，猩红之月下魔物涌动！", 14)
						.addSpacer(20)
						.addTalkSized(TipStyle.TALK, "jewel/jewel4.png", "黄玉：来自异世界的第123124位勇士啊，请遵从远古的缔盟…", 14)
						.addTalkSized(TipStyle.TALK, "jewel/jewel100.png", "勇士：打住！这召唤师风格开场白是闹哪样？", 14)
						.addTalkSized(TipStyle.TALK, "jewel/jewel4.png", "黄玉：…开动你机智的小脑袋，合理使用宝石之力…！", 14)
						.addTalkSized(TipStyle.TALK, "jewel/jewel100.png", "勇士：我的那些勇士前辈呢！快回答我！", 14)
						.addTalkSized(TipStyle.TALK, "jewel/jewel4.png", "黄玉：…打败邪恶力量，保卫宝石城堡！", 14)
						.addTalkSized(TipStyle.TALK, "jewel/jewel100.png", "勇士：麻麻我要回家！", 14)
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {
								// Dismissing tip 0 chains to tip 1 through the normal show path.
								// Tip 1 therefore appears only if it was not seen before, since
								// forceShowTip is false.
								TipWindow.show(tip.activity, 1);
							}
						});
			}
			case 1: {
//				"迷宫介绍"
				return tip.setTitle("迷宫介绍")
						.addImageAsset("home.png")
						.addText("蓝色的城堡是宝石的基地，如果未及时消灭怪物，怪物进入城堡会对城堡造成伤害")
						.addViewPreview(tip.activity.findViewById(R.id.hp))
						.addText("当城堡生命值降低于0时，游戏失败！")
						.addSpacer(20)
						.addText("和一般的塔防不同，怪物的行动路径并不是固定的，你可以合理排放迷宫，让呆呆的怪物们绕个远路、从而更好地消灭它们")
						.addImageAsset("tips/scr_2.png")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.ground_1), "石头路径是怪物们在正常情况下走的路")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.arrow_right), "转弯点是怪物们一定会走过的点，一定会走过哦，即使因为螺旋形迷宫而需要绕过千山万水")
						.addTalk(TipStyle.TALK, "jewel/jewel_p1.png", "这是宝石失去力量后出现的石头，和正常的宝石一起构成障碍物，形成迷宫阻挡怪物前进")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {
								// Tip 1 chains to tip 2 in the same way. Tip 2's onCancelled is
								// empty, so the chain that starts at tip 0 ends there.
								TipWindow.show(tip.activity, 2);
							}
						});

			}
			case 2: {
//				"放置阶段"
				return tip.setTitle("放置阶段")
						.addTalk(TipStyle.TALK, "jewel/jewel5.png", "紫金：勇士啊，你是不是已经迫不及待想要和怪物大干一场了？")
						.addTalk(TipStyle.TALK, "jewel/jewel4.png", "黄玉：但是你现在只能用眼神干瞪死它们…")
						.addSpacer(20)
						.addText("怪物是一回合一回合地进攻的，每回合分为3个阶段\n现在是第一个阶段也就是放置阶段\n在该阶段里，你可以在地图上选择5个地点放置宝石")
						.addTalk(TipStyle.TALK, "jewel/jewel4.png", "黄玉：什么？5个嫌少？你这是第123123个这么说的勇者…")
						.addTalk(TipStyle.TALK, "jewel/jewel100.png", "勇士：#!!")
						.addTalk(TipStyle.TALK, "jewel/jewel5.png", "紫金：抱歉啊勇士，黄玉这娃嘴巴比较欠")
						.addTalk(TipStyle.TALK, "jewel/jewel100.png", "勇士：我关心的是我前面的勇士呢!!")
						.addSpacer(20)
						.addSpacer(20)
						.addText("一定要慎重放置哦，每回合可以放置5个宝石，从而组成一个无敌的迷宫轻松过关")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							// Empty dismissal handler: nothing follows this tip. Most later cases
							// use the same pattern.
							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 3: {
//				"第一颗宝石"
				return tip.setTitle("第一颗宝石")
						.addTalk(TipStyle.TALK, "jewel/jewel5.png", "紫金：千里之行始于足下，你已经放置了第一颗宝石，加油!")
						.addSpacer(20)
						.addViewPreview(tip.activity.findViewById(R.id.menu))
						.addText("宝石的种类是随机的。但品质和你的等级有关系，现在你是等级1（lv.1），所以只能放置瑕疵的宝石")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 4: {
//				"选择阶段"
				return tip.setTitle("选择阶段")
						.addTalk(TipStyle.TALK, "jewel/jewel7.png", "钻石：令人遗憾的是，在黑暗力量的入侵下、并不是所有宝石都能加入到怪物进攻的阶段")
						.addSpacer(20)
						.addTalk(TipStyle.TIP, "jewel/jewel_p1.png", "失去力量的普通石头：在这个阶段你需要做出选择，只有一颗宝石能够被保存下来，其他的会变成这样普通的石头")
						.addSpacer(20)
						.addTalk(TipStyle.TALK, "jewel/jewel7.png", "钻石：但他们并没有白白消失，留下的普通的石头可以构成迷宫参与阻挡怪物，")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 5: {
//				"宝石数据"
				return tip.setTitle("宝石数据")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.icon_tech_normalattack), "攻击力：每次攻击会对怪物造成的伤害.\n攻击力括号内数值为攻击速度：当攻速为100时，每隔1.5秒造成一次攻击.攻速越快，攻击间隔越短")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.alli_icon), "等级：每级会提升宝石10%攻击力，增加的攻击力显示在正常攻击力后面。同时也会影响部分技能的发挥.\n消灭怪物，你可以获得等级和经验奖励，经验值达到100%时可升级")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 6: {
//				"融合"
				return tip.setTitle("融合")
						.addViewPreview(tip.anchorView)
						.addText("在同一回合内，相同的两个宝石可以融合成一个更强大的同种基础宝石")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 7: {
//				"高级融合"
				return tip.setTitle("高级融合")
						.addViewPreview(tip.anchorView)
						.addText("在同一回合内，相同的四个宝石可以融合成一个高两阶的宝石。\n甚至，你可以因此合成出游戏中最强大的宝石——七级宝石：镇宅之石！")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 8: {
//				"合成"
				return tip.setTitle("合成")
						.addViewPreview(tip.anchorView)
						.addText("在战斗阶段，按照特定配方，你可以将已有的不同的宝石融合成一个合成塔\n合成塔有更强大的能力和攻击力。")
						.addText("但是有时候在一个回合内、你就收集全一个配方的宝石！你可以节约多个回合立刻合成出！")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 9: {
//				"天胡"
				return tip.setTitle("天胡")
						.addViewPreview(tip.anchorView)
						.addText("但是有时候在一个回合内、你就收集全一个配方的所有宝石！你可以节约多个回合立刻合成出！")
						.addText("这是“天胡”！来自欧洲人的遗传因子！")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 10: {
//				"怪物数据"
				return tip.setTitle("怪物数据")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.hp), "血量：怪物的生命值，如果低于0则被消灭")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.hero_attack), "攻击力：这个怪物如果未被消灭，会对城堡造成的伤害")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.hero_defence), "护甲：可以减少对于普通攻击之类带来的物理伤害及其百分比")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.magicdefence), "魔抗：当前受到额外魔法伤害比例，及所有受到的魔法伤害会减少的比例")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.icon_tech_move), "移动速度：怪物的行动速度")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 11: {
//				"游戏加速"
				return tip.setTitle("游戏加速")
						.addViewPreview(tip.anchorView)
						.addText("可以增加游戏运行速度。")
						.addText("会提升怪物的移动速度回血以及日夜速度等。")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 12: {
//				"显示路径"
				return tip.setTitle("显示路径")
						.addViewPreview(tip.anchorView)
						.addText("按住路径按钮可以显示怪物的行动路径。")
						.addText("用于帮助玩家设计迷宫路径。")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 13: {
//				"配方"
				return tip.setTitle("配方")
						.addViewPreview(tip.anchorView)
						.addText("显示你所有已解锁宝石的配方。")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 14: {
//				"日夜系统"
				return tip.setTitle("日夜系统")
						.addViewPreview(tip.anchorView)
						.addTalk(TipStyle.TALK, "jewel/jewel2.png", "海晶石：游戏时间有白天黑夜之分，白天和黑夜均为4分钟")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.sun), "白天：灼烧类特效效果会提升，毒素等效果会降低")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.moon), "夜晚：宝石的攻击距离、攻速均会小幅下降，灼烧类效果会大幅下降，毒素会翻倍。但是怪物的能力也会全方位小幅上升")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 15: {
//				"飞行怪物"
				return tip.setTitle("飞行怪物")
						.addTalk(TipStyle.TALK, "jewel/jewel2.png", "海晶石：飞行的怪物，它们可不蠢，可以以最短的距离无视地形飞行，迷宫阻挡不了它们")
						.addTalk(TipStyle.TALK, "jewel/jewel7.png", "钻石：是时候考验一波真正的火力了！飞行的怪物都很脆弱，打下它们！")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 16: {
//				"精英怪"
				return tip.setTitle("精英怪")
						.addTalk(TipStyle.TALK, "jewel/jewel2.png", "海晶石：精英怪！它们能对宝石城堡造成更多的伤害。同时也有着更多的血量！")
						.addTalk(TipStyle.TALK, "jewel/jewel7.png", "钻石：但是它们可以给我们更多的经验金币奖励！")
						.addTalk(TipStyle.TALK, "jewel/jewel5.png", "紫金：而且如果一个卡在10级瓶颈的宝石最后消灭了它，可以突破达到11级！")
						.addTalk(TipStyle.TALK, "jewel/jewel4.png", "黄玉：而且打不过它也能重开本关刷掉它~")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 17: {
//				"Boss"
				return tip.setTitle("Boss")
						.addImageAsset("tips/scr_17.png")
						.addTalk(TipStyle.TALK, "jewel/jewel2.png", "海晶石：一级警报，boss出来了！它们能对宝石城堡造成致命的伤害！")
						.addTalk(TipStyle.TALK, "jewel/jewel4.png", "黄玉：我们不需要打死它，只要能对他造成一定伤害，它对城堡的威胁就会变小~")
						.addTalk(TipStyle.TALK, "jewel/jewel7.png", "钻石：但是它们可以给我们更多的经验金币奖励！")
						.addTalk(TipStyle.TALK, "jewel/jewel5.png", "紫金：而且如果一个卡在10级瓶颈的宝石最后消灭了它，可以突破达到11级！")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 18: {
//				"地图元素"
				return tip.setTitle("地图元素")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.ground_2), "草地：宝石城堡前的草地，可以在上面放置宝石")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.ground_1), "石路：在没有障碍物的时候怪物会走过的地点，可以在上面放置宝石")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.img_map_right), "转弯点：怪物在行进到这里时，会转至对应方向。\n怪物一定会依次路过所有转弯点！")
						.addTalk(TipStyle.TIP, "home2.png", "城堡：地图左上角的城堡为怪物出现点，左下角的城堡为宝石城堡！\n在怪物进入宝石城堡前消灭它们！")
						.addText("也可以双指进行地图大小缩放哦~")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});


			}
			case 19: {
//				"普通石头"
				return tip.setTitle("普通石头")
						.addImageAsset("jewel/jewel_p1.png")
						.addText("宝石失去力量后变成的石头，可以靠他们来组成迷宫\n在游戏开始时，地图上已存在一定石头帮助构成迷宫")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 20: {
//				"游戏得分"
				return tip.setTitle("游戏得分")
						.addViewPreview(tip.anchorView)
						.addText("对boss造成伤害可以获得相当于伤害值的得分，")
						.addText("对精英怪的伤害只会获得33%的基础得分.")
						.addText("金钱分与金钱数、关卡数和难度有关，")
						.addText("金钱分上限与难度和基础分数有关。")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 21: {
//				"鼓舞宝石"
				return tip.setTitle("鼓舞宝石")
						.addViewPreview(tip.anchorView)
						.addTalk(TipStyle.TALK, "jewel/jewel2.png", "黄玉：英雄！你手里有那么多金灿灿的金子，给我们花花不过分吧？")
						.addTalk(TipStyle.TALK, "jewel/jewel100.png", "英雄：可以，不过我需要你们竭尽全力为我战斗！")
						.addTalk(TipStyle.TALK, "jewel/jewel2.png", "黄玉：嗷~！")
						.addText("花费一定金钱鼓舞指定宝石，使该回合内，该宝石的攻击速度提升50%，")
						.addText("鼓舞需要的花费与宝石等级和品质有关。")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 22: {
//				"修补城堡"
				return tip.setTitle("修补城堡")
						.addViewPreview(tip.anchorView)
						.addText("花费500金币，你可以为城堡回复1~5点生命值，")
						.addText("这个技能有10s冷却时间。")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 23: {
//				"随机降级"
				return tip.setTitle("随机降级")
						.addViewPreview(tip.anchorView)
						.addText("在选择阶段，你可以花费一定金币，将一个宝石并保留保留，")
						.addText("降低的等级是随机的，但是有更大概率降低为较高的等级。")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 24: {
//				"关卡信息"
				return tip.setTitle("关卡信息")
						.addViewPreview(tip.anchorView)
						.addViewPreview(((LinearLayout) tip.anchorView).findViewById(R.id.guanka))
						.addText("当前进行的关卡数，每个关卡分为3个阶段，")
						.addViewPreview(((LinearLayout) tip.anchorView).findViewById(R.id.lv))
						.addText("你的等级以及当前等级的经验百分比，等级上限为5级")
						.addViewPreview(((LinearLayout) tip.anchorView).findViewById(R.id.goldenlayout))
						.addText("当前的金币数量")
						.addViewPreview(((LinearLayout) tip.anchorView).findViewById(R.id.layout_enemy))
						.addText("当前关卡会出现的怪物，点击可以查看怪物情报")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 25: {
//				"最佳排名"
				return tip.setTitle("最佳排名")
						.addViewPreview(tip.anchorView)
						.addText("你的最好成绩在所有玩家中的排名，")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 26: {
//				"钻石"
				return tip.setTitle("钻石")
						.addViewPreview(tip.anchorView)
						.addText("钻石是一种游戏内重要货币，")
						.addText("通过每局游戏、每日签到、活动奖励等等可以获得。")
						.addText("可以用来解锁新的宝石、英雄，神秘商店以及存档购买。")
						.addText("暂不支持外部购买，")
						.addText("广告获取钻石功能暂时关闭，游戏内不会出现广告，")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
//			"存档系统"
			case 27: {
				return tip.setTitle("存档系统")
						.addViewPreview(tip.anchorView)
						.addText("该局游戏的剩余存档次数，如果数量小于零存档会丢失，")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.icon_tech_recruit), "重开本关：如果在战斗阶段，你觉得操作有所失误，你可以消耗一个存档重新开始战斗阶段")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.tab_alli_res), "购买存档：如果你的存档不满，你可以花费大量钻石来购买5个存档")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.icon_tech_crystal), "结算分数：你可以随时主动结束游戏，获得结算奖励（存档会被清空，新一局游戏开始）")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.formation_load), "保存退出：离开游戏，下次进入会读取自动保存的存档。\n你也可以通过其他外部方式退出游戏，会自动保存\n如果你在战斗阶段退出，会消耗一次存档")
						.addTip(TipStyle.TIP, loadIcon(tip.activity, R.drawable.slave_explore), "退出重开：离开游戏，存档不会被保存。再次进入时为新的游戏")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 28: {
//				"状态"
				return tip.setTitle("状态")
						.addViewById(R.id.hero)
						.addText("你在游戏开始前选择的英雄，每种英雄都有不同的技能\n在游戏开始后无法进行修改")
						.addViewById(R.id.hplayout)
						.addText("宝石城堡的生命值，如果生命值低于零则视为失败")
						.addText("在战斗阶段按住该图标，可以查看当前剩余怪物对城堡会造成的伤害量\n同时可以在地图上显示每一个怪物的伤害\n长按3秒可以保持显示")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
			case 29: {
//				"新年活动"
				return tip.setTitle("汪年到，与汪之财宝")
						.addImageAsset("jewel/jewel162.png")
						.addTalk(TipStyle.TALK, "jewel/jewel5.png", "紫金：勇士啊，你已经来到宝石TD的世界很久了吧？")
						.addTalk(TipStyle.TALK, "jewel/jewel100.png", "英雄：是呀！又是一个新年呢~")
						.addTalk(TipStyle.TALK, "jewel/jewel5.png", "紫金：哈哈，告诉你个秘密，今年吉祥物汪汪已经“无私”地“贡献”出它的宝藏，来帮助我们打败邪恶的魔王！胜利就在眼前，邪恶必将退散！")
						.addTalk(TipStyle.TALK, "jewel/jewel100.png", "英雄：(无私？贡献？怎么有种熟悉的感觉。。。)")
						.addTalk(TipStyle.TALK, "theme/newyear/dog9.png", "汪汪：汪汪汪(mmp，hwbz)")
						.addTalk(TipStyle.TALK, "jewel/jewel5.png", "紫金：ahahaha，不要在意这些细节~")
						.addTalk(TipStyle.TALK, "jewel/jewel5.png", "紫金：收集汪之财宝，在汪年到的祝福下，胜利属于我们~")
						.addText("（Tip：该活动只在使用汪之财宝主题时生效！）")
						.setCallback(new ChoiceCallback() {
							@Override
							public void onSelected(TipWindow tip) {
								tip.showPopup();
							}

							@Override
							public void onCancelled(TipWindow tip) {

							}
						});

			}
		}
		// Reached only by ids without a case. The result has no callback, so the advance call in
		// create fails for such ids.
		return tip;
	}

	/**
	 * Must be the last call in each case, because advance reads the callback right after configure
	 * returns.
	 */
	private TipWindow setCallback(ChoiceCallback choiceCallback) {
		this.callback = choiceCallback;
		return this;
	}

	/**
	 * Drives both sides of the popup's life. onSelected is called once by advance to show it, and
	 * onCancelled is called from the dismiss listener.
	 */
	ChoiceCallback callback;

	/**
	 * Throws NullPointerException if configure set no callback. Calling it twice would run
	 * showPopup twice on the same content layout.
	 */
	public final TipWindow advance() {
		this.callback.onSelected(this);
		return this;
	}

	private TipWindow showPopup() {
		try {
			this.popup = new PopupWindow();
			popup.setOutsideTouchable(true);
			popup.update();
			popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// On older Android versions a PopupWindow needs a background drawable for outside
			// touches to dismiss it. Together with setOutsideTouchable and setFocusable, this lets
			// a tap outside or the back key close the tip.
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.setFocusable(true);
			popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			((LinearLayout) this.rootLayout.findViewById(R.id.content)).addView(this.contentLayout);
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Top and bottom margins are one seventh of the screen height each. For example, a
			// height of 1920 gives 1920 / 7 = 274 px above and below.
			layoutParams.setMargins(0, screenHeight / 7, 0, screenHeight / 7);
			this.rootLayout.setLayoutParams(layoutParams);
			popup.setContentView(this.rootLayout);
			// Any dismissal, whether from an outside touch, the back key or a dismiss call, runs
			// onCancelled. That is where a case can chain to its next tip.
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					callback.onCancelled(TipWindow.this);
					System.gc();
				}
			});
			// showAtLocation needs the UI thread; runOnUiThread runs the task at once when already
			// on it and posts it otherwise. Centering on the decor view places the popup in the
			// middle of the window.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					popup.showAtLocation(activity.getWindow()
							.getDecorView(), Gravity.CENTER, 0, 0);
				}
			});
		} catch (Exception e) {
			// Errors here are only printed and the instance is still returned. create has already
			// passed this point, so the tip is still marked as shown even if it never appeared.
			e.printStackTrace();
		}
		return this;
	}


	/**
	 * Options
	 */
	private TipWindow setTitle(String s) {
		((TextView) this.rootLayout.findViewById(R.id.title)).setText(s);
		return this;
	}

	/**
	 * Loads the icon from an asset path through GameState and uses the default text size of 14.
	 */
	private TipWindow addTalk(TipStyle style, String image, String message) {
		return this.addEntry(style, GameState.loadBitmap(activity, image), message, 14);
	}

	/**
	 * Takes an already-loaded bitmap, such as one from loadIcon, and uses the default size of 14.
	 */
	private TipWindow addTip(TipStyle style, Bitmap bitmap, String message) {
		return this.addEntry(style, bitmap, message, 14);
	}

	private TipWindow addTalkSized(TipStyle style, String image, String message, int fontSize) {
		return this.addEntry(style, GameState.loadBitmap(activity, image), message, fontSize);
	}

	/**
	 * Adds one horizontal row with an icon on the left and text on the right. The style changes
	 * only sizes, margins and colour, not the structure.
	 */
	private TipWindow addEntry(TipStyle style, Bitmap bitmap, String message, int fontSize) {
		LinearLayout layout = new LinearLayout(activity);
		//Image
		ImageView image = new ImageView(activity);
		image.setImageBitmap(bitmap);
		// TALK icons are a thirtieth of the screen width and TIP icons a twentieth. On a 1080 px
		// screen that gives 36 px and 54 px squares.
		int imageSize = (screenWidth / (style == TipStyle.TALK ? 30 : 20));
		LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(imageSize, imageSize);
		imageLayoutParam.gravity = Gravity.CENTER;
		// Only TALK rows get a 20 px left indent. Both styles keep 10 px between the icon and the
		// text.
		imageLayoutParam.setMargins(style == TipStyle.TALK ? 20 : 0, 0, 10, 0);
		image.setLayoutParams(imageLayoutParam);
		layout.addView(image);
		//Text
		TextView text = new TextView(activity);
		text.setText(message);
		// Each style gets its own fixed ARGB text colour. The TIP colour is the same one
		// addSizedText uses for plain text.
		text.setTextColor(style == TipStyle.TALK ? 0xFF9932CC : 0xFFDD8C00);
		// setTextSize with an int uses sp units. TALK text is one step smaller, so addTalk's 14
		// becomes 13 sp.
		text.setTextSize(style == TipStyle.TALK ? fontSize - 1 : fontSize);
		text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(text);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 7 px above and below each row separate consecutive entries.
		layoutParams.setMargins(0, 7, 0, 7);
		layout.setLayoutParams(layoutParams);
		this.contentLayout.addView(layout);
		return this;
	}

	private TipWindow addText(String message) {
		// Plain centered text at the default size of 14 sp.
		return this.addSizedText(message, 14);
	}

	private TipWindow addSizedText(String message, int size) {
		TextView textView = new TextView(activity);
		textView.setText(message);
		textView.setTextColor(0xFFDD8C00);
		// Centers the lines inside the TextView, while the layout gravity below centers the view
		// itself in the vertical content layout.
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(size);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		textView.setLayoutParams(param);
		this.contentLayout.addView(textView);
		return this;
	}

	private TipWindow addSpacer(int height) {
		LinearLayout emptyView = new LinearLayout(activity);
		// The spacer is a 200 px wide empty layout; only its height, in pixels, matters for
		// spacing.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(200, height);
		emptyView.setLayoutParams(param);
		this.contentLayout.addView(emptyView);
		return this;
	}

	/**
	 * Loads the asset bitmap through GameState and shows it as a centered image with the same
	 * sizing rules as addImage.
	 */
	private TipWindow addImageAsset(String assetImg) {
		return this.addImage(GameState.loadBitmap(activity, assetImg));
	}

	private TipWindow addViewPreview(View view) {
		// A null view is skipped silently, so cases can pass an anchor or lookup result that may
		// be absent.
		if (view != null) return this.addImage(captureView(view));
		return this;
	}

	private TipWindow addViewById(int viewId) {
		// No null check: a missing id gives captureView a null view, it returns null, and addImage
		// then throws.
		return this.addImage(captureView(activity.findViewById(viewId)));
	}

	private TipWindow addImage(Bitmap bitmap) {
		ImageView view = new ImageView(activity);
		view.setImageBitmap(bitmap);
		// Images start at a quarter of the screen width, with the height set to keep the bitmap's
		// aspect ratio. For a 1080 px screen and a 600x300 bitmap that is 270 by 270*300/600 =
		// 135.
		int width = screenWidth / 4;
		int height = width * bitmap.getHeight() / bitmap.getWidth();
		// Small bitmaps are never enlarged. A 100x50 bitmap on a 1080 px screen would be scaled to
		// 270x135, which exceeds both sides, so it stays at 100x50.
		if (width > bitmap.getWidth() && height > bitmap.getHeight()) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(0, 20, 0, 20);
		view.setLayoutParams(layoutParams);
		this.contentLayout.addView(view);
		return this;
	}

	/**
	 * Loads a drawable resource through BitmapUtil for use as a row icon in addTip.
	 */
	private static Bitmap loadIcon(Activity activity, int res_id) {
		return BitmapUtil.loadResource(activity, res_id, 2);
	}

	/**
	 * Chooses how addEntry lays out a row. TALK gives a smaller indented icon and slightly smaller
	 * text; TIP gives a larger unindented icon.
	 */
	public enum TipStyle {
		TALK,
		TIP
	}

	private Bitmap captureView(View view) {
		// Returns null for a null view. addViewPreview never passes one, but addViewById can.
		if (view == null) return null;
		Bitmap capture = BitmapUtil.capture(view);
		// The capture is shrunk to 80 percent on each side, cut down to an integer. A 500x101
		// capture becomes 400x80.
		int width = (int) (capture.getWidth() * 0.8);
		int height = (int) (capture.getHeight() * 0.8);
		return BitmapUtil.scale(capture, width, height);
	}
}
