package com.zalnonor;

import android.content.Context;
import android.os.Environment;

import com.zalnonor.game.GameDef;
import com.zalnonor.util.Prefs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test data: a player's game folder on the device's storage, made of placeholder files. */
final class TestGames {
    private TestGames() {
    }

    /** A folder holding every file GameDef requires (placeholder content) and the game's exe. */
    static File folder(GameDef game) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Games/" + game.folder);
        for (String rel : game.requiredFiles) write(new File(dir, rel), "placeholder " + rel);
        write(new File(dir, game.exe), "MZ placeholder");
        return dir;
    }

    /** As the folder picker leaves it: the game's folder stored under its preference key. */
    static File chosen(Context c, GameDef game) throws IOException {
        File dir = folder(game);
        Prefs.get(c).edit().putString(game.dirKey(), dir.getPath()).commit();
        return dir;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
