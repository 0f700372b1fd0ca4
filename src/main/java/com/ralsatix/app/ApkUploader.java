/*
 * Uploads one file as a single multipart POST and turns the server's JSON reply, or any failure,
 * into a Result. upload builds a streaming request body that copies the file to the connection in
 * 64 KiB reads and reports the running total after each read. It then runs the call synchronously
 * on one shared client, so the caller's thread blocks until the reply or a timeout. A Result
 * carries either an id and size or an error message, never both.
 */
package com.ralsatix.app;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Sends an APK to the server as one multipart/form-data POST to {@code baseUrl}, the file in the
 * field {@code file}, with the Bearer token. The server answers {@code {"id": ..., "size": ...}}.
 */
final class ApkUploader {
    /**
     * Called from inside the request body's write with the bytes sent so far and the file length.
     */
    interface Progress {
        void onProgress(long loaded, long total);
    }

    /**
     * Outcome of one upload: isOk is true exactly when error is null, and then id is non-empty.
     */
    static final class Result {
        final String id;
        final long size;
        final String error;

        private Result(String id, long size, String error) {
            this.id = id;
            this.size = size;
            this.error = error;
        }

        boolean isOk() {
            return error == null;
        }
    }

    /**
     * One client for every upload, so connections are reused. The 60 s write and read timeouts
     * apply to each single I/O operation, not to the whole transfer.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build();

    private ApkUploader() {
    }

    static Result upload(File file, String name, String mime, String baseUrl, String authToken, Progress progress) {
        // A null or empty mime falls back to the APK type.
        final MediaType type = MediaType.parse(mime == null || mime.isEmpty()
            ? "application/vnd.android.package-archive" : mime);
        // Read once. The declared length, the progress total and the fallback size in the reply
        // all use this value, and File.length gives 0 for a missing file.
        final long total = file.length();
        final RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public long contentLength() {
                // With every part's length known, the multipart body can declare its own total
                // length.
                return total;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // loaded starts at zero and the file is reopened on every call, so a repeated
                // write reports progress from the beginning again.
                long loaded = 0;
                try (Source source = Okio.source(file)) {
                    long read;
                    // Reads up to 64 KiB straight into the sink's buffer and flushes it at once.
                    // This keeps memory bounded and makes progress follow bytes handed to the
                    // connection.
                    while ((read = source.read(sink.getBuffer(), 64 * 1024)) != -1) {
                        sink.flush();
                        loaded += read;
                        progress.onProgress(loaded, total);
                    }
                }
            }
        };
        final Request request;
        try {
            // The builder throws IllegalArgumentException for a URL it cannot parse. That becomes
            // a fixed error Result instead of an exception.
            request = new Request.Builder()
                .url(baseUrl)
                .header("authorization", "Bearer " + authToken)
                .post(new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", name, fileBody)
                    .build())
                .build();
        } catch (IllegalArgumentException e) {
            return new Result(null, 0, "上传地址无效");
        }
        // Runs synchronously; try-with-resources closes the response and its body on every path.
        try (Response response = CLIENT.newCall(request).execute()) {
            final String text = response.body() == null ? "" : response.body().string();
            // An empty body becomes an empty object, so the optString fallbacks below apply. A
            // body that is not JSON throws JSONException, which the catch below turns into a
            // generic failure.
            final JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (!response.isSuccessful()) {
                // On a non-2xx status the server's error field wins; otherwise the message ends
                // with the status code, such as 502.
                return new Result(null, 0, json.optString("error", "上传失败: HTTP " + response.code()));
            }
            final String id = json.optString("id", "");
            if (id.isEmpty()) return new Result(null, 0, "上传失败: 服务器未返回 id");
            // A reply without size falls back to the local file length.
            return new Result(id, json.optLong("size", total), null);
        } catch (Exception e) {
            // Network errors, timeouts and unparseable replies all end here, with the exception's
            // message appended.
            return new Result(null, 0, "上传失败: " + e.getMessage());
        }
    }
}
