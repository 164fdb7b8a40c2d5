/*
 * Replacement for xUtils 2's HttpUtils (that library is not served here): only download, as
 * AndroidUtils calls it. The work is done by HttpHandler.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {
    /**
     * Downloads url into target on a background thread and returns its handle. With autoResume a
     * partial file is continued. autoRename is taken for the caller's sake: the file stays at
     * target.
     */
    public HttpHandler download(String url, String target, boolean autoResume, boolean autoRename,
                                RequestCallBack<File> callback) {
        HttpHandler handler = new HttpHandler(url, new File(target), autoResume, callback);
        handler.start();
        return handler;
    }
}
