/*
 * Defines a non-removable, non-repeatable choice that is weighted only for combined heroes.
 * Picking it schedules an asynchronous hero refresh after a 200 ms pause. The private rethrow
 * helper lets that background task pass on any throwable, including the checked
 * InterruptedException from sleep.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import unnamed.AsyncRunner;
import unnamed.ChoiceManager;
import unnamed.HeroInfo;

public class SuperMulHero extends ChoiceManager.Choice {
	@Override
	public int getWeight() {
		// Weight is 10 for combined heroes and 0 otherwise.
		return HeroInfo.isCombined() ? 10 : 0;
	}

	@Override
	public boolean isRepeatable() {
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

	@Override
	public String getDescription(int level) {
		return "如果你使用的是组合英雄，你的组合英雄都会视为单独英雄而不会因为合成而衰减\n对部分衰减效果无效\n\n“超凡双生”";
	}

	@Override
	public String getImagePath() {
		return "choice/choice_supermulhero.png";
	}

	@Override
	public String getName() {
		return "超凡双生";
	}

	@Override
	public int[] getValues() {
		return new int[]{100};
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	// rethrows any throwable unchanged, checked ones included
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		// T is inferred as RuntimeException at the call site, so the erased cast lets a checked
		// exception escape without a throws clause.
		throw (T) e;
	}
}
