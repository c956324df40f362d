package com.by122006.jeweltd.view;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarqueeTextViewTest {
    @Test
    public void scrollsWithoutHoldingFocus() {
        assertTrue(new MarqueeTextView(RuntimeEnvironment.getApplication()).isFocused());
    }
}
