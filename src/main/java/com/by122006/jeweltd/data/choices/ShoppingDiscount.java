/*
 * Defines a non-repeatable choice with weight 10 and a single value of 1, whose description
 * promises cheaper shop items; it overrides no selection hook.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class ShoppingDiscount extends ChoiceManager.Choice {
	@Override
	public String getDescription(int level) {
		return "大幅度降低你的商店道具售价\n\n“除了这个不要”";
	}

	@Override
	public String getImagePath() {
		return "choice/choice_shoppingdiscount.png";
	}

	@Override
	public String getName() {
		return "打折";
	}

	@Override
	public int[] getValues() {
		return new int[]{1};
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public int getWeight() {
		return 10;
	}
}
