/*
 * Checks that the hero image view on the game screen shows the hero's PNG decoded at its own size.
 * It compares the width, the height and the centre pixel with the file that ImageIO reads for
 * GameState.hero.
 */
package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.by122006.jeweltd.GameState;
import com.by122006.jeweltd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HeroBitmapTest {
    @Test
    public void gameShowsTheHeroDecodedFromItsDrawable() throws Exception {
        MainActivity main = AppStart.startGame(AppStart.load());
        ImageView hero = (ImageView) main.findViewById(R.id.hero);
        Bitmap shown = ((BitmapDrawable) hero.getDrawable()).getBitmap();
        // The path is relative to the working directory, so the test needs the module root as its
        // directory.
        BufferedImage png = ImageIO.read(new File("src/main/res/drawable/hero_" + GameState.hero + ".png"));
        assertEquals(png.getWidth(), shown.getWidth());
        assertEquals(png.getHeight(), shown.getHeight());
        assertEquals(png.getRGB(png.getWidth() / 2, png.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
