/*
 * Holds a stream and a consumer until run is called. run then reads the stream to its end, decodes
 * the bytes as UTF-8 and passes the whole text to the consumer in a single call.
 */
package cn.draleto.tower.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.apache.commons.compress.utils.IOUtils;

/**
 * 把整个流按 UTF-8 读成文本（保留换行）交给 consumer
 */
public class StringStreamHandler {

    private final InputStream inputStream;

    private final Consumer<String> consumer;

    public StringStreamHandler(InputStream inputStream, Consumer<String> consumer) {
        this.inputStream = inputStream;
        this.consumer = consumer;
    }

    public void run() throws IOException {
        // Closes the stream after reading, even if the consumer throws. The stream cannot be read
        // again, so run is meant to be called once per instance.
        try (InputStream is = inputStream) {
            consumer.accept(new String(IOUtils.toByteArray(is), StandardCharsets.UTF_8));
        }
    }
}
