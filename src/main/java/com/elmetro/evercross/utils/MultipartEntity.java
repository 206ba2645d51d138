/*
 * addPart appends encoded parts to an in-memory buffer. Every HttpEntity method serves that buffer
 * followed by a closing boundary, which body() adds each time the body is read. The body is never
 * streamed, so the whole file sits in memory and the same bytes can be sent again.
 */
package com.elmetro.evercross.utils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** multipart/form-data body with the fixed boundary AaB03x: the token field and the uploaded file. */
public class MultipartEntity implements HttpEntity {

    private static final String BOUNDARY = "AaB03x";
    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Each call writes a token field, then one file part named by name and fileName. The stream is
     * read to its end but not closed here.
     */
    public void addPart(String token, String name, String fileName, InputStream data) {
        try {
            write("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"token\"\r\n\r\n"
                    + token + "\r\n");
            write("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            byte[] buf = new byte[4096];
            int n;
            while ((n = data.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // CRLF ends the file's bytes before the next boundary line.
            write("\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    // the parts written so far, closed by the last boundary
    private byte[] body() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] parts = out.toByteArray();
        // Rebuilt on every call, so getContentLength, getContent and writeTo give matching bytes
        // as long as no addPart comes between them.
        byte[] end = ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        all.write(parts, 0, parts.length);
        all.write(end, 0, end.length);
        return all.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        // True because the body is held in memory and can be produced again.
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        return body().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(body());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        outstream.write(body());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void consumeContent() {
    }
}
