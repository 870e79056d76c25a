package com.valdadex;

import java.util.ArrayList;

/**
 * When run, hands the list to {@link AuthManager.SecurityQuestionsTask}.
 */
final class QuestionsPromptRunnable implements Runnable {

    private final AuthManager.SecurityQuestionsTask host;
    /**
     * The list is passed by reference; its contents are read when run executes, not when this
     * object is created.
     */
    private final ArrayList list;

    /**
     * Private; instances come only from create.
     */
    private QuestionsPromptRunnable(AuthManager.SecurityQuestionsTask host, ArrayList list) {
        this.host = host;
        this.list = list;
    }

    @Override
    public void run() {
        // Calls a different task method than PassphrasePromptRunnable does, with the same arguments.
        host.showQuestions(list);
    }

    /**
     * The raw list is stored without checks, so no element type is enforced here.
     */
    public static Runnable create(AuthManager.SecurityQuestionsTask host, ArrayList list) {
        return new QuestionsPromptRunnable(host, list);
    }
}
