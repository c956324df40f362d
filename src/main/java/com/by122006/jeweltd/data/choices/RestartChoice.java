/*
 * Picking this rare choice (weight 1) clears the held choices through ChoiceManager.reset. It then
 * adds one chest per cleared choice, each drawn at random from the loot options of a newly created
 * chest at the screen centre.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.util.stream.IntStream;

import java.util.List;

import unnamed.Chest;
import unnamed.ChestOption;
import unnamed.ChoiceManager;
import unnamed.GameData;

public class RestartChoice extends ChoiceManager.Choice {
	@Override
	public int getWeight() {
		return 1;
	}

	@Override
	public String getDescription(int level) {
		return "移除你所有的宝物，清空场上所有的宝箱，并获得同等数量的宝箱\n所有已生成的宝物会重新可以获取\n\n“重新开始”";
	}

	@Override
	public String getImagePath() {
		return "choice/choice_restartchoice.png";
	}

	@Override
	public void onSelected() {
		// The count is read before reset so the refund matches what was held when the choice was
		// picked.
		int number = ChoiceManager.getChoices().size();
		ChoiceManager.reset();
		GameData.log("触发重随：" + number);
		// The centre chest only supplies the option list, and each added chest comes from a
		// converted option.
		List < ChestOption > iterators = Chest.create(Game.width / 2, Game.height / 2).getLootTable().getOptions(3, 3);
		// one random chest for every removed treasure
		IntStream.range(0, number).forEach(i -> ChoiceManager.addChest(iterators.get((int) (iterators.size() * Math.random())).toChest()));
	}

	@Override
	public String getName() {
		return "重新开始吧！";
	}

	@Override
	public int[] getValues() {
		return new int[]{1};
	}
}
