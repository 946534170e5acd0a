/*
 * Stands in for JPush's cn.jpush.android.api.TagAliasCallback, written from the app's calls:
 * MainActivity implements gotResult (code 0 = set, 6002 = timeout, retried later).
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    void gotResult(int code, String alias, Set<String> tags);
}
