/*
 * Stand-in for OkHttpDataSource of ExoPlayer's OkHttp extension (extension-okhttp), which the
 * package registry does not serve. It keeps the extension's class name and the part of its API that
 * the app uses: OkHttpDataSource.Factory(callFactory).setUserAgent(..), a DataSource.Factory whose
 * sources read over HTTP through the OkHttp Call.Factory they are given (the app's own client).
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException;
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** A DataSource that makes one GET request per open through an OkHttp Call.Factory. */
public class OkHttpDataSource extends BaseDataSource {

    /** Makes OkHttpDataSource instances that share the call factory and the user agent. */
    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;
        private String userAgent;

        /**
         * The library's Factory can also be given default request properties and a transfer
         * listener. This one takes only the call factory and a user agent, so the sources it makes
         * never get a TransferListener added.
         */
        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        /** Sent as the User-Agent header of every request; null leaves the client's own. */
        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent);
        }
    }

    private final Call.Factory callFactory;
    private final String userAgent;

    private DataSpec dataSpec;
    private Response response;
    private InputStream responseStream;
    private boolean opened;
    // C.LENGTH_UNSET when neither the DataSpec nor the response gives a length.
    private long bytesToRead;
    private long bytesRead;

    /**
     * Unlike the library's OkHttpDataSource, which is an HttpDataSource, this class is only a
     * BaseDataSource. Casts or instanceof checks against HttpDataSource fail on it, and it has no
     * request properties to set or clear.
     */
    public OkHttpDataSource(Call.Factory callFactory, String userAgent) {
        super(/* isNetwork= */ true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesToRead = 0;
        transferInitializing(dataSpec);

        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // position 100 with length 50 asks for "bytes=100-149"; an unset length leaves the end open.
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                range += dataSpec.position + dataSpec.length - 1;
            }
            builder.header("Range", range);
        }
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            builder.header("Accept-Encoding", "identity");
        }

        try {
            // This always sends a GET and ignores the DataSpec's HTTP method and body. The
            // library's OkHttpDataSource builds the request with the method and body the DataSpec
            // names.
            response = callFactory.newCall(builder.get().build()).execute();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        ResponseBody body = response.body();
        int responseCode = response.code();
        if (!response.isSuccessful()) {
            Map<String, List<String>> headers = response.headers().toMultimap();
            byte[] errorBody = body != null ? body.bytes() : new byte[0];
            String message = response.message();
            closeResponse();
            throw new InvalidResponseCodeException(responseCode, message, headers, dataSpec, errorBody);
        }
        responseStream = body.byteStream();

        // A server that ignores the Range header answers 200 with the whole resource, so the bytes
        // before the position are skipped here.
        long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            long contentLength = body.contentLength();
            bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }

        opened = true;
        transferStarted(dataSpec);
        try {
            skipFully(bytesToSkip);
        } catch (IOException e) {
            closeResponse();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            readLength = (int) Math.min(readLength, remaining);
        }
        int read;
        try {
            read = responseStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void close() {
        if (opened) {
            opened = false;
            transferEnded();
            closeResponse();
        }
    }

    private void skipFully(long bytesToSkip) throws IOException {
        byte[] skipBuffer = new byte[4096];
        while (bytesToSkip > 0) {
            int read = responseStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
            if (read == -1) {
                throw new java.io.EOFException();
            }
            bytesToSkip -= read;
            bytesTransferred(read);
        }
    }

    private void closeResponse() {
        if (response != null) {
            response.close();
            response = null;
        }
        responseStream = null;
    }
}
