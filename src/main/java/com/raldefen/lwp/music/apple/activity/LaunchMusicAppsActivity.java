/*
 * Lists every installed activity that answers a main action in the music-app category and launches
 * the one the user taps. The same query result backs both the shown labels and the click handler,
 * so a list position indexes both.
 */
package com.raldefen.lwp.music.apple.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.stream.Collectors;

public class LaunchMusicAppsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager manager = getPackageManager();
        Intent musicApps = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
        // Flags 0 adds no match filtering, and an empty result simply shows an empty list.
        List<ResolveInfo> apps = manager.queryIntentActivities(musicApps, 0);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                apps.stream().map(app -> app.loadLabel(manager).toString()).collect(Collectors.toList())));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ActivityInfo app = apps.get(position).activityInfo;
            // The launch copies the query intent and pins it to the tapped activity, and finishing
            // afterwards keeps this picker off the back stack.
            startActivity(new Intent(musicApps).setClassName(app.packageName, app.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
        setContentView(list);
    }
}
