/*
 * Handles the confirm tap of an options dialog. It disables the tapped view so repeat taps send
 * nothing more, then starts a SubmitTask that holds this listener's fields, style name and dialog.
 */
package com.by122006.jeweltd.settingpanels;

import android.app.Dialog;
import android.view.View;

final
class ConfirmListener implements View.OnClickListener {
    final OtherOptionsPanel.OptionField[] options;
    final String style;
    final Dialog dialog;

    ConfirmListener(OtherOptionsPanel.OptionField[] options, String style, Dialog dialog) {
        this.options = options;
        this.style = style;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        v.setClickable(false);
        new SubmitTask(this, v).execute(null, null, null);
    }
}
