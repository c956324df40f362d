/*
 * Builds a themed dialog from the custom_dialog_view layout. A DialogBuilder collects a title, a
 * message or custom content view, button listeners, a size and a dismiss listener through chained
 * setters. create() then inflates the layout and wires these values into a new CustomDialog. Each
 * button is shown only when its listener was set, and the body shows the message text or, if there
 * is no message, the supplied content view in place of the placeholder. create() returns null when
 * its context is an Activity that is finishing, so callers must check the result before showing
 * it.
 */
package com.by122006.jeweltd.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.by122006.jeweltd.R;

/**
 * Plain Dialog subclass that only passes the theme on; all wiring is done by
 * DialogBuilder.create().
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Values are read only when create() runs, but the click and dismiss handlers it installs read
	 * yesListener and noListener from this builder when they fire.
	 */
	public static class DialogBuilder {
		private Context context;
		private String message;
		private String m_title;
		private View contentView;
		private OnClickListener yesListener;
		private OnClickListener noListener;
        /**
         * Pixel size for the contentlayout view; both stay 0 unless setSize is called, which keeps
         * the layout's own size.
         */
        private int dialogWidth;
        private int dialogHeight;
        OnDismissListener onDismissListener;
        public DialogBuilder(Context context) {
			this.context = context;
		}

		public DialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog title
		 */
		public DialogBuilder setTitle(String title) {
			m_title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog.
		 */
		public DialogBuilder setContentView(View v) {
			contentView = v;
			return this;
		}

		/**
		 * Set the positive button listener
		 */
		public DialogBuilder setPositiveButton(
				OnClickListener onClickListener) {
			this.yesListener = onClickListener;
			return this;
		}

		/**
		 * Set the negative button listener
		 */
		public DialogBuilder setNegativeButton(
				OnClickListener onClickListener) {
			this.noListener = onClickListener;
			return this;
		}

        /**
         * The size is applied when either value is positive, and both values are written then, so
         * setSize(300, 0) sets a width of 300 and a height of 0.
         */
        public DialogBuilder setSize(int width, int height) {
            dialogWidth = width;
            dialogHeight = height;
            return this;
        }
        /**
		 * Create the custom dialog
		 */
        public  CustomDialog create(){
            // Builds the dialog for any non-Activity context or for an Activity that is not
            // finishing; otherwise create() returns null.
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // instantiate the dialog with the custom Theme
                final CustomDialog dialog = new CustomDialog(context, R.style.dialog);
                View layout = li.inflate(R.layout.custom_dialog_view, null);
                if (dialogWidth > 0 || dialogHeight > 0) {
                    // The cast requires contentlayout to sit inside a FrameLayout, or it throws
                    // ClassCastException.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.findViewById(R.id.contentlayout).getLayoutParams();
                    lp.width = dialogWidth;
                    lp.height = dialogHeight;
                    layout.findViewById(R.id.contentlayout).setLayoutParams(lp);
                }
                dialog.addContentView(layout, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // set the custom dialog components - text, image and button
                ((TextView) layout.findViewById(R.id.title)).setText(m_title);
                // A missing listener hides the button with GONE, so it takes no space in the
                // layout.
                if (yesListener != null) {
                    layout.findViewById(R.id.yes).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.yes)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The callback receives the dialog and BUTTON_POSITIVE; the
                                    // click does not dismiss the dialog, so the listener must do
                                    // that if needed.
                                    yesListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                } else {
                    layout.findViewById(R.id.yes).setVisibility(View.GONE);
                }
                if (noListener != null) {
                    layout.findViewById(R.id.no).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.no)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    noListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            });

                    // Unless a dismiss listener was set, any dismissal, including back or outside
                    // touch, also reports BUTTON_NEGATIVE.
                    dialog.setOnDismissListener(this.onDismissListener!=null?onDismissListener:new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            noListener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });

                } else {
                    layout.findViewById(R.id.no).setVisibility(View.GONE);
                    // With no negative listener, the given dismiss listener is installed as is,
                    // which may be null.
                    dialog.setOnDismissListener(onDismissListener);
                }
                // The message takes priority: when both a message and a content view are set, the
                // content view is not added.
                if (message != null) {
                    ((TextView) layout.findViewById(R.id.message)).setText(message);

                } else if (contentView != null) {
                    // if no message set
                    // add the contentView to the dialog body
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.findViewById(R.id.content).getLayoutParams();
                    ((ViewGroup) layout.findViewById(R.id.content).getParent()).addView(contentView, params);
                    ((ViewGroup) layout.findViewById(R.id.content).getParent()).removeView(layout.findViewById(R.id.content));
                }
                dialog.setContentView(layout);
                return dialog;
            }else
				return null;
		}

        /**
         * Must be called before create(), because create() reads onDismissListener once when it
         * installs the dismiss handler.
         */
        public DialogBuilder setOnDismissListener(OnDismissListener listener) {
            onDismissListener=listener;
            return this;
        }
    }

}
