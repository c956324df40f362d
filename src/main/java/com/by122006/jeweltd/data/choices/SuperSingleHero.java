/*
 * Defines a non-removable, non-repeatable choice that is weighted only for single heroes. Picking
 * it schedules an asynchronous hero refresh after a 200 ms pause. The private rethrow helper lets
 * that background task pass on any throwable, including the checked InterruptedException from
 * sleep.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import unnamed.AsyncRunner;
import unnamed.ChoiceManager;
import unnamed.HeroInfo;

public class SuperSingleHero extends ChoiceManager.Choice {
	@Override
	public int getWeight() {
		// Weight is 5 for a single hero and 0 when heroes are combined.
		return HeroInfo.isCombined() ? 0 : 5;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public String getDescription(int level) {
		return "如果你使用的是单英雄，你的英雄能力效果巨幅提升\n对部分效果无效\n\n“梦想的样子”";
	}

	@Override

	public String getImagePath() {
		return "choice/choice_supersinglehero.png";
	}

	@Override
	public String getName() {
		return "超级英雄";
	}

	@Override
	public int[] getValues() {
		return new int[]{100};
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public void onSelected() {
		AsyncRunner.run(() -> {
			try {
				Thread.sleep(200);
				Game.current.refreshHeroes(true);
			} catch (Throwable e) {
				throw rethrow(e);
			}
		});
	}

	// rethrows any throwable unchanged, checked ones included
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		// T is inferred as RuntimeException at the call site, so the erased cast lets a checked
		// exception escape without a throws clause.
		throw (T) e;
	}
}
