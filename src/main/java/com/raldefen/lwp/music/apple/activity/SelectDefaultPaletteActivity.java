/*
 * Shows all palettes by name, and on a tap stores the tapped palette's id as the selected palette
 * in the shared view model, then closes.
 */
package com.raldefen.lwp.music.apple.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.raldefen.lwp.music.apple.palette.Palette;
import com.raldefen.lwp.music.apple.player.PaletteStore;
import com.raldefen.lwp.music.apple.player.ViewModelHolder;

import java.util.List;
import java.util.stream.Collectors;

public class SelectDefaultPaletteActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Palette> palettes = PaletteStore.getInstance().getAllPalette(true);
        ListView list = new ListView(this);
        // Names are mapped in list order, so a position indexes both the adapter and palettes.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                palettes.stream().map(palette -> palette.name).collect(Collectors.toList())));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // This runs on the main thread from the click, so setValue is allowed, and observers
            // of selectedPalette see the change at once.
            ViewModelHolder.INSTANCE.getViewModel().selectedPalette.setValue(palettes.get(position).id);
            finish();
        });
        setContentView(list);
    }
}
