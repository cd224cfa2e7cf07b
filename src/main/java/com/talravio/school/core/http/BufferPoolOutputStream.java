/*
 * Byte output stream that borrows its backing array from a Volley ByteArrayPool; each write grows
 * it by swapping in a larger pooled array, and close returns the current one, so no write may
 * follow close.
 */
package com.talravio.school.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.android.volley.toolbox.ByteArrayPool;

/**
 * 一个使用字节数组缓冲区池的输出流.
 * 关闭时将缓冲区归还到池中以便复用.
 */
public class BufferPoolOutputStream extends ByteArrayOutputStream {

	private final ByteArrayPool pool;

	public BufferPoolOutputStream(ByteArrayPool pool, int size) {
		this.pool = pool;
		// At least 256 bytes are requested, so a size of 10 still asks the pool for 256.
		buf = pool.getBuf(Math.max(size, 256));
	}

	@Override
	public void close() throws IOException {
		pool.returnBuf(buf);
		buf = null;
		super.close();
	}

	@Override
	public void finalize() {
		pool.returnBuf(buf);
	}

	// 缓冲区大小不够，从池中取一个两倍所需大小的新缓冲区并把旧的缓冲区归还到池中
	private void ensureCapacity(int minCapacity) {
		if (count + minCapacity > buf.length) {
			// Asks for twice the needed total: with count 200, writing 100 bytes exceeds 256, so
			// 600 is requested.
			byte[] newbuf = pool.getBuf((count + minCapacity) * 2);
			System.arraycopy(buf, 0, newbuf, 0, count);
			pool.returnBuf(buf);
			buf = newbuf;
		}
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int len) {
		ensureCapacity(len);
		super.write(buffer, offset, len);
	}

	@Override
	public synchronized void write(int oneByte) {
		ensureCapacity(1);
		super.write(oneByte);
	}
}
