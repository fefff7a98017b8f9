package com.lantetor.navmusic.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.lantetor.navmusic.task.SongLoaderTask;

import java.io.File;

/**
 * Launcher: reads the Music folder with SongLoaderTask, which opens MainActivity and closes this
 * screen. The path of an audio file the screen was opened with is handed on as fileDir.
 */
public class SplashActivity extends Activity {

    private static final int REQUEST_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadSongs();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadSongs();
        } else {
            finish();
        }
    }

    private void loadSongs() {
        Uri file = Intent.ACTION_VIEW.equals(getIntent().getAction()) ? getIntent().getData() : null;
        // The task reads its parameters as a File array.
        new SongLoaderTask(this, file != null ? file.getPath() : null).execute(new File[0]);
    }
}
