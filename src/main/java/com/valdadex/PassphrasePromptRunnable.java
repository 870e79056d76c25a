/*
 * Defers a call to showPassphrasePrompt on a SecurityQuestionsTask: create binds the task and a
 * list, and each run passes that same list.
 */
package com.valdadex;

import java.util.ArrayList;

/**
 * When run, hands the list to {@link AuthManager.SecurityQuestionsTask#showPassphrasePrompt}.
 */
final class PassphrasePromptRunnable implements Runnable {

    private final AuthManager.SecurityQuestionsTask host;
    private final ArrayList list;

    private PassphrasePromptRunnable(AuthManager.SecurityQuestionsTask host, ArrayList list) {
        this.host = host;
        this.list = list;
    }

    @Override
    public void run() {
        // Nothing is returned, and the list reference is passed as stored, not copied.
        host.showPassphrasePrompt(list);
    }

    public static Runnable create(AuthManager.SecurityQuestionsTask host, ArrayList list) {
        return new PassphrasePromptRunnable(host, list);
    }
}
