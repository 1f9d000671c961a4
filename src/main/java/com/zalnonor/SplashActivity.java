package com.zalnonor;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.GameFiles;
import com.zalnonor.util.Prefs;
import com.zalnonor.util.Ui;
import com.zalnonor.util.WastelandBackdrop;

import java.io.File;

/**
 * Заставка: фон WastelandBackdrop с плавным зумом, затем автоматический
 * переход в главное меню. Нажатие пропускает заставку мгновенно.
 */
public final class SplashActivity extends Activity {

    // Время показа заставки до автоматического перехода.
    private static final long DURATION_MS = 3200L;

    private boolean done;
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Повторный запуск от иконки при уже работающем приложении:
        // закрываем заставку, возвращаясь в существующую задачу.
        if (!isTaskRoot()
                && getIntent() != null
                && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }
        Ui.immersive(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Фон заставки.
        WastelandBackdrop back = new WastelandBackdrop(this);
        root.addView(back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Колонка с текстом по центру
        LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER);
        new MainActivityHelper().accept(col);

        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // Плавный зум фона.
        ObjectAnimator zoom = ObjectAnimator.ofFloat(back, "zoom", 1.0f, 1.12f);
        zoom.setDuration(DURATION_MS + 1500);
        zoom.setInterpolator(new LinearInterpolator());
        zoom.start();

        // Плавное появление
        back.setAlpha(0f);
        back.animate().alpha(1f).setDuration(900).start();

        root.setOnClickListener(v -> next());

        handler.postDelayed(this::next, DURATION_MS);
    }

    public void next() {
        if (done) return;
        done = true;
        Intent i = new Intent(this, MainActivity.class);
        GameDef g = autostartGame();
        if (g != null) i.putExtra("autostart", g.id);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /** Автозапуск игры при старте, если включено в настройках и всё готово. */
    private GameDef autostartGame() {
        // Флаг незавершённого запуска: сбрасываем его вместе с уведомлением
        // о падении и в этот раз игру автоматически не запускаем.
        if (Prefs.get(this).getBoolean("launch_pending", false)) {
            Prefs.get(this).edit().putBoolean("launch_pending", false)
                    .putBoolean("crash_notice", false).apply();
            return null;
        }
        // Автозапуск последней игры, если он включён, не заблокирован,
        // файлы игры на месте, движок готов и онбординг пройден.
        if (Prefs.get(this).getBoolean("autostart", false)
                && !Prefs.get(this).getBoolean("autostart_blocked", false)) {
            String id = Prefs.get(this).getString("last_game", null);
            if (id != null) {
                GameDef g = GameDef.byId(id);
                String dir = g.gameDir(this);
                if (dir != null && GameFiles.validate(g, new File(dir)).ok()
                        && FalloutEngine.ready(this) && Prefs.get(this).getBoolean("onboarded_v2", false)) {
                    return g;
                }
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) Ui.immersive(this);
    }
}
