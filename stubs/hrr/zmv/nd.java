package hrr.zmv;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the obfuscated library's resource stream wrapper: reads through the stream it
 * wraps, and reports a missing resource (no stream) as an IOException.
 */
public class nd extends FilterInputStream {

    public nd(final InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        return stream().read();
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        return stream().read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }

    private InputStream stream() throws IOException {
        if (in == null) {
            throw new FileNotFoundException("No such resource");
        }
        return in;
    }
}
