/*
 * Callback with two outcomes for a choice shown in a TipWindow, handing that window back to the
 * handler in either case.
 */
package com.by122006.jeweltd;

public interface ChoiceCallback {
    void onSelected(TipWindow self);

    void onCancelled(TipWindow self);
}
