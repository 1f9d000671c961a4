/*
 * Tries the channel through the tg: scheme, falls back to its https address for any browser, and
 * if nothing handles that either, shows the address in a long toast.
 */
package com.zalnonor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Outside links. The Telegram channel opens in the app when installed. */
public final class Links {

    /**
     * Feeds both the in-app deep link and the web address.
     */
    public static final String TELEGRAM_CHANNEL = "example_channel";
    public static final String TELEGRAM_URL = "https://t.me/" + TELEGRAM_CHANNEL;

    private Links() {}

    public static void openTelegram(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("tg://resolve?domain=" + TELEGRAM_CHANNEL)));
        } catch (ActivityNotFoundException noApp) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL)));
            } catch (ActivityNotFoundException noBrowser) {
                android.widget.Toast.makeText(context, TELEGRAM_URL, android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }
}
