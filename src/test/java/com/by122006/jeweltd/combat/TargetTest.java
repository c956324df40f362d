package com.by122006.jeweltd.combat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.by122006.jeweltd.activity.AppStart;
import com.by122006.jeweltd.tools.GridPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules a jewel's shots rest on: which monster in range it aims at, and the push of its qizha skill. */
@RunWith(RobolectricTestRunner.class)
public class TargetTest {
    @Test
    public void eachPriorityPicksTheBestMonsterInRange() {
        Monster a = monster(5, 100, 10), b = monster(9, 300, 30), c = monster(7, 200, 20);
        assertSame(b, target(1, a, b, c)); // front: furthest along the path
        assertSame(a, target(2, b, a, c)); // end: least far
        assertSame(b, target(3, a, b, c)); // most hp
        assertSame(a, target(4, b, a, c)); // least hp
        assertSame(b, target(6, a, b, c)); // most money
    }

    @Test
    public void aPushStopsAtTheEndsOfThePath() {
        // the buff shows on the board of a running game
        AppStart.tipsSeen();
        AppStart.startGame(AppStart.load());
        assertEquals(0, pushedFrom(0, -1)); // back from the first step
        assertEquals(2, pushedFrom(2, 1)); // on from the last step
    }

    private static Monster monster(int pathIndex, float hp, int reward) {
        Monster monster = new Monster();
        monster.pathIndex = pathIndex;
        monster.hp = hp;
        monster.reward = reward;
        return monster;
    }

    private static Monster target(int priority, Monster... inRange) {
        Tower tower = new Tower();
        tower.priority = priority;
        return ReflectionHelpers.callInstanceMethod(tower, "selectTarget",
                ReflectionHelpers.ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(inRange))));
    }

    /** The step that a monster on a path of three steps stands on after one second of a push. */
    private static int pushedFrom(int step, int amount) {
        Monster monster = new Monster();
        monster.path = new ArrayList<>(Arrays.asList(new GridPoint(0, 0), new GridPoint(1, 0), new GridPoint(2, 0)));
        monster.pathIndex = step;
        monster.bihuSkills = new ArrayList<>();
        monster.state = 1;
        Buff push = new Buff(11, monster, null, 0, 10000, amount);
        monster.addBuff(push);
        push.lastTickTime -= 2000;
        push.update();
        return monster.pathIndex;
    }
}
