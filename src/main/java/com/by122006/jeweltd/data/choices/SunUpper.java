/*
 * Defines a non-repeatable choice with weight 65 and one value of 100, whose description promises
 * a longer daytime; it has no selection or jewel hook of its own.
 */
package com.by122006.jeweltd.data.choices;

import unnamed.ChoiceManager;

public class SunUpper extends ChoiceManager.Choice {
	@Override
	public String getDescription(int level) {
		return "提高白天的时间\n\n“16小时工作制！”";
	}

	@Override
	public String getImagePath() {
		return "choice/choice_sunupper.png";
	}

	@Override
	public String getName() {
		return "太阳花";
	}

	@Override
	public int[] getValues() {
		return new int[]{100};
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public int getWeight() {
		return 65;
	}
}
