package jp.peldavio.puzzle;

/** デバッグが有効かどうかを保存する */
public final class BuildConfig {
    /** デバッグが有効ならtrueとする */
    public final static boolean DEBUG = true;
}
