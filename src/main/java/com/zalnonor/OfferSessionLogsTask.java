package com.zalnonor;

/** Runnable that offers the last session's logs on the given activity. */
class OfferSessionLogsTask implements Runnable {
    final MainActivity activity;
    OfferSessionLogsTask(final MainActivity activity) { this.activity = activity; }
    /**
     * Shows a dialog, so it must run on the UI thread.
     */
    @Override public void run() { activity.offerSessionLogs(); }
}
