/*
 * Counts every byte that passes through to the wrapped stream, so getPosition gives the size
 * written so far; flush and close come unchanged from FilterOutputStream.
 */
package oracle.goldengate.handler.xml.operations;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that passes every byte on to the stream it wraps and counts them, so that
 * the writer can tell when a file has reached its maximum size.
 */
public class CounterOutputStream extends FilterOutputStream {
	/**
	 * The number of bytes written so far.
	 */
	private long position = 0;

	/**
	 * Wrap the given stream.
	 * 
	 * @param out - The stream that receives the bytes.
	 */
	public CounterOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		position++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The block goes straight to the wrapped stream because FilterOutputStream's own version
		// calls write(int) per byte, which would add len a second time; the count grows only once
		// the write returns.
		out.write(b, off, len);
		position += len;
	}

	/**
	 * Return the number of bytes written through this stream.
	 * 
	 * @return the byte count
	 */
	public long getPosition() {
		return position;
	}
}
