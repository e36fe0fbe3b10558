/*
 * Hosts the main fragment across the whole content area of the screen.
 */
package com.raldefen.lwp.music.apple.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.raldefen.lwp.music.apple.fragment.MainFragment;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh start; after recreation the fragment manager restores the
        // existing fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MainFragment()).commit();
        }
    }
}
