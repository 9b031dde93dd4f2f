/*
 * Sends HTTP requests described by a ParamRequest over HttpURLConnection and returns the response
 * body as a string. execute first hands any URL the recovery client says it can handle to that
 * client. Otherwise it appends non-POST parameters to the query, opens a connection with fixed
 * timeouts and standard headers, and for POST calls post to write either a multipart body (when a
 * files map is present) or a URL-encoded form. A status of 300 or above, or no status at all,
 * yields null; otherwise getInputStream picks a gzip or raw-deflate decoder from Content-Encoding
 * and the body is read as UTF-8. The only state kept between calls is inside the recovery client.
 */
package com.calrito.lib.kit.network.http;

import android.content.Context;

import com.calrito.lib.kit.application.PuzzApplication;
import com.calrito.lib.kit.network.request.ParamRequest;
import com.calrito.lib.kit.network.request.RequestData;
import com.evvivo.nthbe.android.nthbe.network.NthbeServiceRecoveryClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Simple http client which uses {@link HttpURLConnection} and handles gzip and deflate compression.
 * It also handles on the fly parameter encoding and file uploading
 **/
public class UrlConnectionClient {
    /**
     * Charset used to URL-encode parameters, to encode request bodies and to decode responses; it
     * is also sent as Accept-Charset.
     */
    private static final String CONTENT_CHARSET = "UTF-8";

    /**
     * Created once per client and consulted on every execute; its state lasts until
     * resetServiceRecovery is called.
     */
    private final NthbeServiceRecoveryClient serviceRecoveryClient;

    public UrlConnectionClient(Context context) {
        serviceRecoveryClient = new NthbeServiceRecoveryClient(context);
    }

    /**
     * Returns {@link HttpURLConnection#getInputStream()}, or {@link GZIPInputStream} or {@link InflaterInputStream}
     * if the server is using compression
     *
     * @param connection The connection to get the correct stream from
     * @return The input stream for the connection
     */
    private static InputStream getInputStream(HttpURLConnection connection) throws IOException {
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        // Looks up the exact key Content-Encoding. The values are checked in order and the first
        // one containing gzip or deflate decides the stream, so a single value "gzip, deflate"
        // picks gzip.
        List<String> encoding = headerFields.get("Content-Encoding");
        if (encoding != null) {
            for (String encodingPart : encoding) {
                if (encodingPart != null) {
                    if (encodingPart.contains("gzip")) {
                        return new GZIPInputStream(connection.getInputStream());
                    } else if (encodingPart.contains("deflate")) {
                        // Inflater(true) expects raw deflate data with no zlib header or trailing
                        // checksum.
                        return new InflaterInputStream(connection.getInputStream(), new Inflater(true));
                    }
                }
            }
        }

        // With no Content-Encoding header, or no recognised value in it, the raw stream is
        // returned undecoded.
        return connection.getInputStream();
    }

    /**
     * Executes the {@link RequestData} using the supplied http method. Returns the response as string.
     *
     * @param request    The {@link RequestData} to execute
     * @param httpMethod The http method to use, like "POST" or "GET"
     * @return The response as string, or null if the request failed
     * @throws IOException If there is some kind of IO error.
     */
    public String execute(RequestData request, String httpMethod) throws IOException {
        // Any RequestData passed here must be a ParamRequest, or a ClassCastException is thrown
        // before any network work.
        ParamRequest requestData = (ParamRequest) request;

        Map<String, String> parameters = requestData.getParameters();
        Map<String, List<String>> headers = requestData.getHeaders();

        String url = request.uri.toString();
        // Use recovery client, if it can handle the request
        if (serviceRecoveryClient.canHandle(url)) {
            // The recovery client's result is returned as is, so none of the headers, timeouts or
            // status handling below apply to it.
            return serviceRecoveryClient.execute(request, httpMethod);
        }

        // Parameter placement follows request.isPost(), not httpMethod: only non-POST requests put
        // parameters in the URL, while POST parameters go into the body in post.
        if (!request.isPost() && parameters != null && !parameters.isEmpty()) {
            StringBuilder bodyBuilder = new StringBuilder(256);
            if (url.contains("?")) {
                bodyBuilder.append('&');
            } else {
                bodyBuilder.append('?');
            }

            int pos = 0;
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                String param = parameter.getKey();
                String value = parameter.getValue();
                // pos only records whether a pair has been written yet, so & goes between pairs
                // and never directly after the leading separator.
                if (pos != 0) {
                    bodyBuilder.append("&");
                }
                bodyBuilder.append(URLEncoder.encode(param, CONTENT_CHARSET));
                bodyBuilder.append("=").append(URLEncoder.encode(value, CONTENT_CHARSET));
                pos++;
            }
            url = url + bodyBuilder.toString();
        }

        // Opening does not connect yet. Every property below has to be set before connect,
        // getOutputStream or getResponseCode, which is why post runs only after all headers are
        // set.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setAllowUserInteraction(false);
        // Redirects are not followed, so a 3xx response falls into the null-returning branch
        // below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(httpMethod);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // Each value in a header's list is added as a separate request property; entries whose
        // list is null are skipped.
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                List<String> values = entry.getValue();
                if (values == null) {
                    continue;
                }
                String name = entry.getKey();

                for (String v : values) {
                    connection.addRequestProperty(name, v);
                }
            }
        }
        // Locale.toString gives forms such as en_US.
        connection.addRequestProperty("Accept-Language", Locale.getDefault().toString());
        connection.addRequestProperty("X-InstallId", PuzzApplication.getInstallId());
        String userAgent = PuzzApplication.getDefaultUserAgent();
        if (userAgent != null) {
            // setRequestProperty replaces any User-Agent supplied in the request's own headers,
            // while addRequestProperty keeps earlier values alongside the new one.
            connection.setRequestProperty("User-Agent", userAgent);
            connection.addRequestProperty("PZMOBILE", userAgent);
        }
        // Asks the server not to keep the socket alive, which matches the disconnect done after
        // every response.
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Location", url);
        connection.setRequestProperty("Referrer", url);
        connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
        connection.setRequestProperty("Accept-Charset", CONTENT_CHARSET);

        // post writes the whole body and closes the output stream, which already opens the
        // connection; connect is ignored on a connection that is already open.
        if (request.isPost()) {
            post(request, connection);
        }

        connection.connect();
        // -1 means no status was received; it stays -1 only if both attempts below throw.
        int responseCode = -1;
        try {
            // getResponseCode is called a second time if the first call throws; a second failure
            // is only logged, not rethrown.
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            // retry once
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException ioException) {
                // status is set to be -1 here
                ioException.printStackTrace();
            }
        }

        // Any status of 300 or above, including redirects and errors, and the -1 case return null
        // without reading a body; JsonHunter passes that null on and Hunter.run dispatches it as a
        // failure.
        if (responseCode >= 300 || responseCode == -1) {
            connection.disconnect();
            return null;
        } else {
            InputStream input = null;
            try {
                input = getInputStream(connection);
                StringBuffer contents = new StringBuffer();
                // Decoding happens after decompression and always uses UTF-8, whatever charset the
                // response names.
                InputStreamReader reader = new InputStreamReader(input, CONTENT_CHARSET);
                char[] buf = new char[64];
                int read;
                while ((read = reader.read(buf)) != -1) {
                    contents.append(buf, 0, read);
                }
                reader.close();
                return contents.toString();
            } finally {
                // The stream is closed and the connection disconnected whether reading succeeds
                // or fails.
                try {
                    if (input != null) {
                        input.close();
                    }
                } finally {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Sends a post request over http
     *
     * @param request    The data to send with the request
     * @param connection The connection configured to send a post.
     */
    private void post(RequestData request, HttpURLConnection connection) throws IOException {
        ParamRequest requestData = (ParamRequest) request;

        Map<String, String> parameters = requestData.getParameters();
        Map<String, String> files = requestData.getFiles();

        // Byte count of the line break written after each file's content; it is added to the
        // length computed below.
        int delimLen = "\r\n".getBytes().length;
        String boundary = "----AaJHHGFkdfsgjdfgb03x";
        // Closing marker: two dashes, the boundary, two more dashes and CRLF, written after the
        // last part.
        byte endBoundBytes[] = ("--" + boundary + "--" + "\r\n").getBytes(CONTENT_CHARSET);

        connection.setDoOutput(true);
        // This Content-Type is set for both branches, and the URL-encoded branch replaces it.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setDoOutput(true);

        // The body format depends on whether getFiles returns null. A non-null map, even an empty
        // one, produces multipart/form-data; a null map produces a URL-encoded form.
        if (files != null) {

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            try {
                byte paramData[] = null;
                long totalContent = 0;

                // All plain parameters are built into one byte array up front, so their exact
                // length is known before anything is written.
                if (parameters != null && !parameters.isEmpty()) {

                    StringBuilder builder = new StringBuilder();

                    for (Map.Entry<String, String> param : parameters.entrySet()) {
                        String paramName = param.getKey();
                        String paramValue = param.getValue();
                        builder.append("--" + boundary + "\r\n");
                        // Parameter names and values go into the parts as they are, without URL
                        // encoding.
                        builder.append("Content-Disposition: form-data; name=\"" + paramName + "\"\r\n\r\n");
                        builder.append(paramValue + "\r\n");
                    }
                    paramData = builder.toString().getBytes(CONTENT_CHARSET);
                    totalContent = paramData.length;
                }

                if (files != null && !files.isEmpty()) {
                    for (Map.Entry<String, String> ent : files.entrySet()) {
                        String paramName = ent.getKey();
                        String paramValue = ent.getValue();
                        File paramFile = new File(paramValue);

                        // The header is built here only to measure it. The write loop below
                        // rebuilds the same header, and the two must stay identical or the
                        // declared length will not match the bytes sent.
                        StringBuilder header = new StringBuilder()//
                                .append("--" + boundary + "\r\n")//
                                .append("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=" + URLEncoder.encode(paramFile.getName(), CONTENT_CHARSET) + "\r\n")//
                                .append("Content-Type: application/octet-stream\r\n\r\n");
                        byte[] headerBytes = header.toString().getBytes(CONTENT_CHARSET);

                        // Example: a 120-byte part header, a 1000-byte file and the 2-byte line
                        // break add 1122 to the total. The file size comes from File.length, so
                        // the file must not change between measuring and sending.
                        totalContent += headerBytes.length + paramFile.length() + delimLen;
                    }
                }

                totalContent += endBoundBytes.length;
                connection.setRequestProperty("Content-Length", "" + totalContent);   // Set the content-length
                // Fixed-length streaming sends without buffering the body, and it requires exactly
                // totalContent bytes to be written; writing more or fewer makes the connection
                // throw an IOException.
                connection.setFixedLengthStreamingMode((int) totalContent);     // Set stream to not buffer and set the exact content length

                // Writes go in this order: parameter parts, then each file part as header, content
                // and line break, then the closing marker.
                OutputStream output = connection.getOutputStream();
                try {
                    if (paramData != null) {
                        output.write(paramData);
                    }

                    if (files != null && !files.isEmpty()) {

                        for (Map.Entry<String, String> ent : files.entrySet()) {
                            String paramName = ent.getKey();
                            String paramValue = ent.getValue();
                            File paramFile = new File(paramValue);

                            StringBuilder header = new StringBuilder()//
                                    .append("--" + boundary + "\r\n")//
                                    .append("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=" + URLEncoder.encode(paramFile.getName(), CONTENT_CHARSET) + "\r\n")//
                                    .append("Content-Type: application/octet-stream\r\n\r\n");

                            output.write(header.toString().getBytes(CONTENT_CHARSET));

                            DataInputStream input;
                            // Each file is copied in 1 KB chunks, and the file stream is closed
                            // even if copying fails.
                            input = new DataInputStream(new FileInputStream(paramFile));

                            try {
                                int bytesRead;
                                byte[] dataBuffer = new byte[1024];
                                while ((bytesRead = input.read(dataBuffer)) != -1) {
                                    output.write(dataBuffer, 0, bytesRead);
                                }
                            } finally {
                                input.close();
                            }

                            // Ends the file's part; these are the bytes counted by delimLen above.
                            output.write("\r\n".getBytes());
                        }
                    }

                    output.write(endBoundBytes);
                    output.flush();
                } finally {
                    output.close();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CONTENT_CHARSET);
            StringBuilder bodyBuffer = new StringBuilder(256);
            int pos = 0;
            // This branch iterates parameters directly, so the map must be non-null; an empty map
            // sends an empty body.
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                String param = parameter.getKey();
                String value = parameter.getValue();
                if (pos != 0) {
                    bodyBuffer.append("&");
                }
                bodyBuffer.append(URLEncoder.encode(param, CONTENT_CHARSET));
                bodyBuffer.append("=").append(URLEncoder.encode(value, CONTENT_CHARSET));
                pos++;
            }
            byte[] requestContent = bodyBuffer.toString().getBytes(CONTENT_CHARSET);

            // The length is the byte count of the encoded body; for example, a=1&b=x+y gives 9
            // bytes.
            connection.setFixedLengthStreamingMode(requestContent.length);
            OutputStream output = connection.getOutputStream();
            output.write(requestContent);
            output.flush();
            output.close();
        }
    }

    /**
     * Makes a HTTP GET request to the supplied {@link RequestData}'s URI.
     *
     * @param http The {@link RequestData} to use
     * @return The response as string
     * @throws IOException If an error occurs during the GET request
     */
    public String get(RequestData http) throws IOException {
        // execute places parameters according to request.isPost(), so this yields a plain GET
        // query only for requests whose isPost is false.
        return execute(http, "GET");
    }

    /**
     * Makes a HTTP POST request to the supplied {@link RequestData}'s URI.
     *
     * @param request The {@link RequestData} to use.
     * @return The response as string
     * @throws IOException If an error occurs during the POST request
     */
    public String post(RequestData request) throws IOException {
        return execute(request, "POST");
    }

    public void resetServiceRecovery() {
        // Only delegates; no field of this class changes.
        serviceRecoveryClient.resetRecoveryState();
    }

    public boolean usesServiceRecovery(RequestData data) {
        // Uses the same canHandle check on the URI string as execute, so it tells callers such as
        // JsonHunter whether execute would hand this request to the recovery client.
        return serviceRecoveryClient.canHandle(data.uri.toString());
    }
}
