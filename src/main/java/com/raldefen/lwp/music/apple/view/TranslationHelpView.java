/*
 * A vertical stack with the translation help text above a button that notifies the listener when
 * tapped; the button is child 1.
 */
package com.raldefen.lwp.music.apple.view;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldefen.lwp.music.apple.free.R;

public class TranslationHelpView extends LinearLayout {
    public interface Listener {
        void onTranslateClicked();
    }

    public TranslationHelpView(Context context, Listener listener) {
        super(context);
        setOrientation(VERTICAL);
        TextView text = new TextView(context);
        text.setText(R.string.label_translation_help);
        addView(text);
        Button button = new Button(context);
        button.setText(R.string.button_translate);
        button.setOnClickListener(v -> listener.onTranslateClicked());
        addView(button);
    }
}
