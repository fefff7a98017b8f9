/*
 * Host part (not a library stand-in): starts an app under Robolectric from the command line.
 *
 *   java -Drobolectric.usePreinstrumentedJars=false -cp <app test class path> com.lantetor.stubs.Start \
 *       ACTIVITY MUSIC_FOLDER PNG [QUALIFIERS]
 *
 * ACTIVITY is an activity class name, "launcher" for the manifest's launcher activity, or
 * "view:FILE" to open an audio file as another app would (a VIEW intent; FILE is inside the Music
 * folder, or an absolute path, copied into the external storage's Download folder as a file handed
 * over by another app would be);
 * MUSIC_FOLDER is copied into the emulated external storage's Music folder ("-" for none);
 * PNG is where the picture of the screen goes; QUALIFIERS (optional) are Robolectric device
 * qualifiers such as "round-w320dp-h320dp". It installs the MediaStore stand-in, launches through
 * Host, prints the visible texts of the top activity and saves the PNG. The app module's test
 * class path supplies the manifest, resources and robolectric.properties. With the system property
 * lastfm.images=FOLDER it first starts the Last.fm stand-in (LastFmServer) on that folder and
 * sets the app's lastfm_base_url setting to it.
 */
package com.lantetor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class Start {

    private static final String ACTIVITY = "start.activity";
    private static final String MUSIC = "start.music";
    private static final String PNG = "start.png";
    private static final String QUALIFIERS = "start.qualifiers";
    private static final String LASTFM_IMAGES = "lastfm.images";

    private Start() {
    }

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: Start ACTIVITY|launcher MUSIC_FOLDER|- OUTPUT.png [QUALIFIERS]");
            System.exit(2);
        }
        // The run happens in Robolectric's sandbox, which sees system properties but not this class's fields.
        System.setProperty(ACTIVITY, args[0]);
        System.setProperty(MUSIC, args[1]);
        System.setProperty(PNG, args[2]);
        System.setProperty(QUALIFIERS, args.length > 3 ? args[3] : "");
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, as a Robolectric test. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void run() throws Exception {
            String qualifiers = System.getProperty(QUALIFIERS, "");
            if (!qualifiers.isEmpty()) {
                RuntimeEnvironment.setQualifiers(qualifiers);
            }
            File music = new File(Environment.getExternalStorageDirectory(), "Music");
            String source = System.getProperty(MUSIC, "-");
            if (!source.equals("-")) {
                copy(new File(source), music);
            }
            MediaStoreProvider store = MediaStoreProvider.install();
            String images = System.getProperty(LASTFM_IMAGES, "");
            if (!images.isEmpty()) {
                LastFmServer lastFm = LastFmServer.start(new File(images), 0);
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putString("lastfm_base_url", lastFm.getBaseUrl()).commit();
                System.out.println("Last.fm stand-in: " + lastFm.getBaseUrl());
            }

            String activity = System.getProperty(ACTIVITY);
            Host host;
            if (activity.equals("launcher")) {
                host = Host.launch();
            } else if (activity.startsWith("view:")) {
                File file = new File(activity.substring("view:".length()));
                if (!file.isAbsolute()) {
                    file = new File(music, file.getPath());
                } else {
                    File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + file.getName());
                    download.getParentFile().mkdirs();
                    Files.copy(file.toPath(), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    file = download;
                    store.scanFile(file, null);
                }
                host = new Host().start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/*"));
            } else {
                Class<?> type = Class.forName(activity);
                host = Host.launch(type.asSubclass(Activity.class));
            }

            Activity top = host.getActivity();
            if (top == null) {
                System.out.println("No activity is open.");
                return;
            }
            View root = top.getWindow().getDecorView();
            layOut(root);
            // Images load on Glide's own threads, which Host does not wait for, and cross-fade in
            // from the first frame drawn: wait for them, draw a frame and let the fades end.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                host.run();
            }
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            host.advance(1000);
            System.out.println("Screen: " + top.getClass().getName());
            for (String text : visibleTexts(root)) {
                System.out.println("  " + text);
            }
            File png = new File(System.getProperty(PNG));
            savePng(root, png);
            System.out.println("Picture: " + png.getAbsolutePath());
        }
    }

    /** The texts of the shown TextViews (buttons, switches... too) that are on screen, in view-tree order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Measures and lays out the view tree at the screen size if nothing has done it yet. */
    public static void layOut(View root) {
        if (root.getWidth() > 0 && root.getHeight() > 0 && !root.isLayoutRequested()) {
            return;
        }
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /** Draws the view tree into a bitmap and writes it as a PNG. */
    public static void savePng(View root, File file) throws IOException {
        layOut(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(to, child.getName()));
                }
            }
        } else if (from.isFile()) {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            throw new IOException("No such file or folder: " + from);
        }
    }
}
