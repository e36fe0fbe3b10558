/*
 * Watches posted and removed notifications, keeps only those carrying a media session, and copies
 * the current track's title, artist, album art and player package into the shared view model. The
 * active-player flag turns off only when the player that set it removes its media notification.
 */
package com.raldefen.lwp.music.apple.service;

import android.app.Notification;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.raldefen.lwp.music.apple.player.ViewModelHolder;
import com.raldefen.lwp.music.apple.viewmodel.SharedViewModel;

import java.util.Objects;

public class NotificationPeekService extends NotificationListenerService {
    private static boolean isMedia(StatusBarNotification sbn) {
        return sbn.getNotification().extras.containsKey(Notification.EXTRA_MEDIA_SESSION);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!isMedia(sbn)) return;
        SharedViewModel viewModel = ViewModelHolder.INSTANCE.getViewModel();
        Bundle extras = sbn.getNotification().extras;
        Icon largeIcon = sbn.getNotification().getLargeIcon();
        // Objects.toString with a null default keeps a missing title or text as null, not the
        // string "null".
        viewModel.title.setValue(Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null));
        viewModel.artist.setValue(Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null));
        // No large icon clears any earlier album art.
        viewModel.albumArt.setValue(largeIcon == null ? null : ((BitmapDrawable) largeIcon.loadDrawable(this)).getBitmap());
        viewModel.activePlayerPackage.setValue(sbn.getPackageName());
        viewModel.hasActivePlayer.setValue(true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        SharedViewModel viewModel = ViewModelHolder.INSTANCE.getViewModel();
        // The package must match the last recorded player, so another app's media notification
        // going away leaves the flag alone.
        if (isMedia(sbn) && sbn.getPackageName().equals(viewModel.activePlayerPackage.getValue())) {
            viewModel.hasActivePlayer.setValue(false);
        }
    }
}
