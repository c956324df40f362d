/*
 * Holds the laser choice and two static helpers for a jewel's normal attack. Each helper looks up
 * owned copies and rolls a chance based on level for each copy. On success it starts a beam,
 * schedules repeated hits on whatever the beam touches, and schedules the beam's stop. The long
 * version lasts 2 s with a wider beam and a doubled chance, and the short one lasts 1 s.
 */
package com.by122006.jeweltd.data.choices;

import com.by122006.jeweltd.view.Game;

import j$.lang.Iterable$_EL;
import j$.util.Collection$_EL;
import j$.util.function.Supplier;
import j$.util.stream.IntStream;

import java.util.List;

import unnamed.ChoiceManager;
import unnamed.Jewel;
import unnamed.LaserBeam;
import unnamed.Monster;
import unnamed.Position;
import unnamed.Scheduler;

public class LaserWhenAtt extends ChoiceManager.Choice {
    @Override
    public String getImagePath() {
        return "choice/choice_laserwhenatt.png";
    }

    @Override
    public String getDescription(int i) {
        return "宝石塔每次普通攻击时，" +
                "有(等级/30)*2%(最高10%)的概率向目标位置产生一条光束，持续2秒\n" +
                "光束对所有接触到的怪物造成每0.1秒" + getValue() +
                "%倍率的攻击\n" +
                "由即时攻击造成的效果降低\n\n" +
                "“撕裂天空”";
    }

    @Override
    public int[] getValues() {
        return new int[]{30};
    }

    @Override
    public int getWeight() {
        return 10;
    }

    public static void fireLongLaserBarrage(Jewel jewel, Supplier<Position> start, Supplier<Position> end) {
        List<LaserWhenAtt> choices = ChoiceManager.getEffects(LaserWhenAtt.class);
        if (choices.isEmpty()) return;
        // The beam fires if any owned copy rolls under the chance, so extra copies give extra
        // tries. The chance is whole thirties of level times 2, capped at 10: level 95 gives
        // (int)3.16 = 3, so 6%, and level 150 reaches the cap.
        if (Collection$_EL.stream(choices).noneMatch(c -> Math.random() * 100 < Math.min(10, (int) (jewel.level / 30.0) * 2))) return;
        LaserBeam l = new LaserBeam(start, end, Game.cellSize / 2, 0xFFFFD700, 400, 2000);
        l.start();
        // hit everything touching the beam every 100 ms while it lasts
        IntStream.range(0, 20).forEach(i -> Scheduler.postDelayed(i * 100, () -> Iterable$_EL.forEach(l.getTouchedMonsters(), (p) -> jewel.attack((Monster) p, choices.get(0).getValue()))));
        Scheduler.postDelayed(2000, l::stop);
    }

    public static void fireShortLaserBarrage(Jewel jewel, Supplier<Position> start, Supplier<Position> end) {
        List<LaserWhenAtt> choices = ChoiceManager.getEffects(LaserWhenAtt.class);
        if (choices.isEmpty()) return;
        // This is the same roll without the doubling: level 95 gives 3%, and the cap of 10 needs
        // level 300.
        if (Collection$_EL.stream(choices).noneMatch(c -> Math.random() * 100 < Math.min(10, (int) (jewel.level / 30.0)))) return;
        LaserBeam l = new LaserBeam(start, end, Game.cellSize / 4, 0xFFFFD700, 400, 1000);
        l.start();
        // Ten ticks run at 0 to 900 ms, all before the stop at 1000 ms.
        IntStream.range(0, 10).forEach(i -> Scheduler.postDelayed(i * 100, () -> Iterable$_EL.forEach(l.getTouchedMonsters(), (p) -> jewel.attack((Monster) p, choices.get(0).getValue()))));
        Scheduler.postDelayed(1000, l::stop);
    }

    @Override
    public String getName() {
        return "天启";
    }
}
