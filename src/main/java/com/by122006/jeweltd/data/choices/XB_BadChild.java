/*
 * A special choice that, when selected, shuffles the board by swapping the positions of pairs of
 * randomly drawn jewels. A swap only happens when both jewels have the same height. The type and
 * value come from ValueCodec.decode.
 */
package com.by122006.jeweltd.data.choices;

import j$.util.stream.IntStream;

import java.util.List;

import unnamed.Choices;
import unnamed.GameData;
import unnamed.Jewel;
import unnamed.ValueCodec;

public class XB_BadChild extends Choices.Choice {
    @Override
    public void onSelect() {
        //遍历31次
        IntStream.rangeClosed(0, 30).forEach(it -> {
            // Each of the 31 passes draws two jewels independently, so up to 31 swaps happen.
            // Math.random() stays below 1, so the index is within 0..size-1; with no jewels the
            // pass does nothing.
            List<Jewel> list = GameData.getInstance().getJewelList();
            if (list.isEmpty()) return;
            Jewel jewel1 = list.get((int) (list.size() * Math.random()));
            Jewel jewel2 = list.get((int) (list.size() * Math.random()));
            // Jewels of different heights never trade places. The pass ends instead of redrawing,
            // so a pass can end with no swap.
            if(jewel1.height!=jewel2.height)return;
            // A jewel drawn twice would swap with itself, so that pass is skipped.
            if(jewel1==jewel2)return;
            // oldY and oldZ keep jewel1's x and y before they are overwritten. Without them, both
            // jewels would end up on jewel2's spot.
            int oldY = jewel1.posX;
            int oldZ = jewel1.posY;
            jewel1.posX = jewel2.posX;
            jewel1.posY = jewel2.posY;
            jewel2.posX=oldY;
            jewel2.posY=oldZ;
        });
    }

    @Override
    public int getType() {
        return ValueCodec.decode(18, 17, 12,0);
    }

    @Override
    public String getDescription(int level) {
        return "随机交换宝石位置\n\n“在小笨看不到人的第三天...”";
    }

    @Override
    public int[] getValues() {
        return new int[]{ValueCodec.decode(18,20,10,6)};
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public String getIconPath() {
        return "choice/choice_xb_badchild.png";
    }

    @Override
    public String getTitle() {
        return "捣蛋猫";
    }
}
