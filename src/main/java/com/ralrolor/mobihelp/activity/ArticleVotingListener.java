package com.ralrolor.mobihelp.activity;

/**
 * Told by the article's web view and its chrome client when the voting bar and the title should come
 * or go.
 */
public interface ArticleVotingListener {

    /** Scrolled near the bottom of the article: the voting bar slides in. */
    void showVotingView();

    /** Scrolled away from the bottom: the voting bar slides out. */
    void hideVotingView();

    /** A video went full screen: title, divider and voting bar are hidden. */
    void hideTitleAndVoting();

    /** The full-screen video closed: title, divider and voting bar come back. */
    void showTitleAndVoting();
}
