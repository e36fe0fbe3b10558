package com.badlogic.gdx.backends.android;

import android.service.wallpaper.WallpaperService;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

/**
 * Stand-in for libGDX's Android live-wallpaper backend, which needs a GPU and EGL: the listener
 * runs on gdx-backend-headless's HeadlessApplication, and Gdx.gl is a GPU stand-in that accepts
 * every call and answers 0, false or null.
 */
public abstract class AndroidLiveWallpaperService extends WallpaperService {
    private HeadlessApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        onCreateApplication();
    }

    public void onCreateApplication() {
    }

    public void initialize(ApplicationListener listener) {
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
        application = new HeadlessApplication(listener);
    }

    @Override
    public Engine onCreateEngine() {
        // WallpaperService's plain Engine never drives the listener; libGDX's own wallpaper engine
        // manages the surface and rendering.
        return new Engine();
    }

    @Override
    public void onDestroy() {
        if (application != null) application.exit();
        super.onDestroy();
    }
}
