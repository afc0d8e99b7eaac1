package com.calvizo.ludo;

/** Shows the comments of the feed post named by the "postId" extra, headed by its "postPreview" text. */
public class CommentsActivity extends BaseActivity {
}
