/*
 * Two buttons of equal width offer a plain or a blurred share, and the tapped one reports its
 * choice to the listener.
 */
package com.raldefen.lwp.music.apple.view;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raldefen.lwp.music.apple.free.R;

public class SharePreviewView extends LinearLayout {
    public interface Listener {
        void onStyleChosen(boolean shouldBlur);
    }

    public SharePreviewView(Context context, Listener listener) {
        super(context);
        // Plain is added first and blurred second, so child 1 is the blurred button.
        for (boolean shouldBlur : new boolean[]{false, true}) {
            Button button = new Button(context);
            button.setText(shouldBlur ? R.string.button_share_blurred : R.string.button_share_plain);
            button.setOnClickListener(v -> listener.onStyleChosen(shouldBlur));
            // A width of 0 with weight 1 splits the row evenly between the two buttons.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
