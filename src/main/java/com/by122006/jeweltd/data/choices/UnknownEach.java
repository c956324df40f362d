/*
 * Defines a choice with weight 25 whose description hides later chests. Selecting it immediately
 * adds two new chests through ChoiceManager.addChest.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import unnamed.Chest;
import unnamed.ChoiceManager;

public class UnknownEach extends ChoiceManager.Choice {


	@Override
	public int getWeight() {
		return 25;
	}

	@Override
	public String getDescription(int level) {
		return "你后续所有的宝箱都变为不可见\n你可以立即获得2个宝箱\n\n“天知道里面都有些啥”";
	}

	@Override
	public String getImagePath() {
		return "choice/choice_unknowneach.png";
	}

	@Override
	public void onSelected() {
		// The two chests sit one cell up-left and one cell down-right of the screen centre, so
		// they do not share a position.
		ChoiceManager.addChest(Chest.create(Game.width / 2 - Game.cellSize, Game.height / 2 - Game.cellSize));
		ChoiceManager.addChest(Chest.create(Game.width / 2 + Game.cellSize, Game.height / 2 + Game.cellSize));
	}

	@Override
	public String getName() {
		return "朋克罐头";
	}

	@Override
	public int[] getValues() {
		return new int[]{1};
	}
}
