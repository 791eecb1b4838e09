/*
 * Wraps an OkHttp request body so that a callback hears the total length and the running count of
 * bytes sent while the body is written.
 */
package com.lorrelio.sniper.utils.service;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public final class FileRequestBody<T> extends RequestBody {
  private RequestBody requestBody;

  private RetrofitCallback<T> callback;

  private BufferedSink bufferedSink;

  public FileRequestBody(RequestBody requestBody, RetrofitCallback<T> callback) {
    this.requestBody = requestBody;
    this.callback = callback;
  }

  @Override
  public long contentLength() throws IOException {
    return requestBody.contentLength();
  }

  @Override
  public MediaType contentType() {
    return requestBody.contentType();
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    // Every byte the wrapped body writes passes through the counting sink, and the flush pushes
    // the last buffered bytes through before writeTo returns, so the final callback reports the
    // full count.
    bufferedSink = Okio.buffer(sink(sink));
    requestBody.writeTo(bufferedSink);
    bufferedSink.flush();
  }

  private Sink sink(Sink sink) {
    return new ForwardingSink(sink) {
      long bytesWritten = 0;
      long contentLength = 0;

      @Override
      public void write(Buffer source, long byteCount) throws IOException {
        // If a 20000-byte body is written in 8192-byte chunks, onLoading gets (20000, 8192), then
        // (20000, 16384), then (20000, 20000).
        super.write(source, byteCount);
        // Zero means the length has not been fetched yet; contentLength() here resolves to the
        // enclosing body's method, because ForwardingSink has none.
        if (contentLength == 0) {
          //获得contentLength的值，后续不再调用
          contentLength = contentLength();
        }
        //增加当前写入的字节数
        bytesWritten += byteCount;
        //回调上传接口
        callback.onLoading(contentLength, bytesWritten);
      }
    };
  }
}
