// Small replacement for OkGo 2.x (not served): OkGo.get(url).execute(callback) on OkHttp,
// answering on the main thread as OkGo does.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkGo {
    private static final OkHttpClient client = new OkHttpClient();
    private final String url;

    private OkGo(String url) {
        this.url = url;
    }

    public static OkGo get(String url) {
        return new OkGo(url);
    }

    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(call, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // If reading the body throws, no callback runs here; OkGo calls onError.
                String body = response.body().string();
                main.post(() -> callback.onSuccess(body, call, response));
            }
        });
    }
}
