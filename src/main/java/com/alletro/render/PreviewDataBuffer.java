/*
 * Pools a fixed number of reusable frame holders that move between an idle queue and a filled
 * queue. appendPreviewData takes an idle holder, or the newest filled one when none is idle,
 * copies the bytes in and queues it at the tail. A reader calls consumePreviewData to take the
 * oldest filled holder, which marks it as being read so fillData leaves its bytes alone. The
 * reader then hands it back through finishConsumePreviewData, which clears its flags and returns
 * it to the idle queue. Optionally, a separate holder keeps a copy of the latest appended frame
 * for copyLastPreviewData.
 */
package com.alletro.render;

import java.util.ArrayDeque;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;

public class PreviewDataBuffer {
	public static final String TAG = "PreviewDataBuffer";
	/**
	 * PreviewData for store frame data
	 */
	public static class PreviewData {
		/**
		 * Heap ByteBuffer so array() can be used for the copies; it is replaced whenever a frame
		 * of a different byte length arrives.
		 */
		public ByteBuffer mData = null;
		public int mWidth = 0;
		public int mHeight = 0;
		public int mFormat = 0;
		/**
		 * Set by fillData and cleared by markConsumed; while mIsConsuming is true, fillData skips
		 * copying, so bytes a reader holds are not overwritten.
		 */
		boolean mHasData = false;
		boolean mIsConsuming = false;

		/**
		 * Keeps the buffer only when its capacity equals cap exactly, so a 100-byte frame after a
		 * 120-byte one allocates anew; on OutOfMemoryError mData stays null and callers check for
		 * that.
		 */
		private void allocate(final int cap) throws IllegalArgumentException {

			if ( (mData != null) && (mData.capacity() != cap) ) {
				mData = null;
			}
			if (mData == null) {
				try {
					mData = ByteBuffer.allocate(cap);
				} catch (final OutOfMemoryError e) {
				}

				if (mData != null) {
					mData.order(ByteOrder.nativeOrder());
				}
			}
		}

		PreviewData markInConsuming() {
			synchronized (this) {
				mIsConsuming = true;
			}
			return this;
		}

		PreviewData markConsumed() {
			synchronized (this) {
				mHasData = false;
				mIsConsuming = false;
			}
			return this;
		}

		/**
		 * Copies the whole array to the start of mData; if the frame is being read or allocation
		 * failed, the old contents and mHasData stay as they were.
		 */
		PreviewData fillData(final byte[] data) {
			synchronized (this) {
				if (!mIsConsuming) {
					allocate(data.length);
					if (mData != null) {
						System.arraycopy(data, 0, mData.array(), 0, data.length);
						mHasData = true;
					}
				}
			}
			return this;
		}

		/**
		 * Copies size, format and the full backing capacity, reallocating the target when
		 * capacities differ; the two flags are not copied, and a null source buffer leaves the
		 * target's bytes untouched.
		 */
		protected void copyTo(final PreviewData otherData) {
			if (otherData != null) {
				otherData.mFormat = mFormat;
				otherData.mHeight = mHeight;
				otherData.mWidth = mWidth;
				if (mData != null) {
					if ( (otherData.mData == null) || (mData.capacity() != otherData.mData.capacity()) ) {
						otherData.allocate(mData.capacity());
					}
					if (otherData.mData != null) {
						System.arraycopy(mData.array(), 0, otherData.mData.array(), 0, mData.capacity());
					}
				}
			}
		}
	};

	private boolean mKeepLastPreviewData = true;
	private PreviewData mLastPreviewData = null;
	final int mCapacity;
	private final ArrayBlockingQueue<PreviewData> mUnusedBuffers;
	private final ArrayDeque<PreviewData> mFilledBuffers;

	public PreviewDataBuffer(final int capacity) {
		mCapacity = capacity;
		mUnusedBuffers = new ArrayBlockingQueue<PreviewData>(mCapacity, true);
		mFilledBuffers = new ArrayDeque<PreviewData>();
		// All pooled holders are created here; append and consume only move them between the two
		// queues.
		for (int i=0; i<capacity; i++) {
			mUnusedBuffers.add(new PreviewData());
		}
	}

	public PreviewDataBuffer() {
		this(1);
	}

	/**
	 * Enabling replaces any saved frame with an empty holder, so copyLastPreviewData yields null
	 * data until the next append.
	 */
	public void setKeepLastFrameData(final boolean keep_last_preview_data) {
		mKeepLastPreviewData = keep_last_preview_data;
		if (mKeepLastPreviewData) {
			mLastPreviewData = new PreviewData();
		} else {
			mLastPreviewData = null;
		}
	}

	/**
	 * Returns false only when the idle queue and the filled deque are both empty; with capacity 1
	 * and that one frame held by a reader, the new frame is dropped.
	 */
	public boolean appendPreviewData(final byte[] data, final int width, final int height, final int format) {
		boolean retCode = false;
		PreviewData frame;
		synchronized (mUnusedBuffers) {
			frame = mUnusedBuffers.poll();
		}
		// With every holder in use, the newest queued frame is overwritten instead of waiting for
		// a reader to return one.
		if (frame == null) {
			synchronized (mFilledBuffers) {
				frame = mFilledBuffers.peekLast();
				if ( (frame != null) && !frame.mIsConsuming) {
					mFilledBuffers.removeLast();
				}
			}
		}
		if (frame != null) {
			frame.mWidth = width;
			frame.mHeight = height;
			frame.mFormat = format;
			frame.fillData(data);
			synchronized (mFilledBuffers) {
				mFilledBuffers.addLast(frame);
			}
			// The saved copy is made under the saved holder's lock, so copyLastPreviewData does
			// not read it mid-copy.
			if (mKeepLastPreviewData && (mLastPreviewData != null)) {
				synchronized (mLastPreviewData) {
					frame.copyTo(mLastPreviewData); // the data still stay in frame object.
				}
			}
			retCode = true;
		}
		
		return retCode;
	}

	/**
	 * The caller owns the returned frame until passing it to finishConsumePreviewData; null means
	 * nothing is queued.
	 */
	public PreviewData consumePreviewData() {
		PreviewData frame;
		synchronized (mFilledBuffers) {
			frame = mFilledBuffers.pollFirst();
		}
		if (frame != null) {
			frame.markInConsuming();
		}
		return frame;
	}

	/**
	 * Returns a new holder with its own copy of the saved frame, or null when keeping is off.
	 */
	public PreviewData copyLastPreviewData() {
		PreviewData frame = null;
		if (mLastPreviewData != null) {
			synchronized (mLastPreviewData) {
				frame = new PreviewData();
				mLastPreviewData.copyTo(frame);
			}
		}
		return frame;
	}

	/**
	 * Call once per consumed frame: flags are cleared before re-queuing, and add throws
	 * IllegalStateException if the idle queue is already full.
	 */
	public void finishConsumePreviewData(final PreviewData frame) {
		if (frame != null) {
			frame.markConsumed();
			synchronized (mUnusedBuffers) {
				mUnusedBuffers.add(frame); // recycle unused frame
			}
		}
	}

	/**
	 * Takes and recycles queued frames one by one until none remain, leaving those holders idle.
	 */
	public void consumeAllPreviewData() {
		PreviewData frame;
		for ( ; ; ) {
			frame = consumePreviewData();
			if (frame == null) {
				break;
			}
			finishConsumePreviewData(frame);
		}
	}
}
