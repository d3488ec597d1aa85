/*
 * Turns a long press on a row into a drag, but only after setSortable(true). The pressed row is
 * copied into a bitmap, and from then on touch events drive the drag instead of the list's own
 * handling. Each move asks the listener for the dragged row's new position, given the row under
 * the finger. dispatchDraw paints the copy at the finger. Lifting or cancelling clears the state
 * and reports the start and last positions to the listener.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 行を長押しでつかみ、ドラッグで並び替えるListView
 * <p>
 * 長押しでドラッグ開始(onStartDrag)、指の移動で位置を通知(onDuringDrag)、指を離すと終了(onStopDrag)。
 * 並び替え自体はリスナ側がアダプタのデータを入れ替えて行う。
 */
public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener {
	private boolean mSortable = false;
	/**
	 * Never null, so the touch code calls it without checks; setDragListener swaps a null argument
	 * for a fresh no-op listener.
	 */
	private SimpleDragListener mDragListener = new SimpleDragListener();

	/** ドラッグ中か */
	private boolean mDragging = false;
	/** ドラッグ開始位置 */
	private int mStartPosition = INVALID_POSITION;
	/** ドラッグ中の行の現在位置 */
	private int mPosition = INVALID_POSITION;

	/** ドラッグ中の行の画像と、指に対するつかんだ位置 */
	private Bitmap mDragBitmap;
	/**
	 * Updated on every touch event, even before a drag starts, so onItemLongClick can work out
	 * where the press landed inside the row.
	 */
	private int mTouchY;
	/**
	 * Distance from the row's top to the finger. For example, a touch at y 250 on a row whose top
	 * is 200 gives 50, so the copy is drawn at y-50 and keeps the finger at the same spot on the
	 * row.
	 */
	private int mGrabOffsetY;
	private final Paint mDragPaint = new Paint();

	public SortableListView(Context context) {
		super(context);
		// Alpha 0xc0 is 192 of 255, so rows under the dragged copy still show through.
		mDragPaint.setAlpha(0xc0);
		setOnItemLongClickListener(this);
	}

	public void setSortable(boolean sortable) {
		mSortable = sortable;
	}

	public void setDragListener(SimpleDragListener listener) {
		mDragListener = (listener != null) ? listener : new SimpleDragListener();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press to the list's normal handling, and also stops a
		// second drag from starting while one is in progress.
		if (!mSortable || mDragging) {
			return false;
		}

		//つかんだ行の画像を作る
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(mDragBitmap));
		}
		mGrabOffsetY = mTouchY - view.getTop();

		mDragging = true;
		mStartPosition = position;
		// The listener may move the starting position; its return value is what the first
		// onDuringDrag call receives as positionFrom.
		mPosition = mDragListener.onStartDrag(position);
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mTouchY = (int)ev.getY();
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			// pointToPosition gives INVALID_POSITION when the finger is outside every row, and
			// that value goes to the listener unchanged.
			int to = pointToPosition((int)ev.getX(), mTouchY);
			// The position is chained through the listener: each return value becomes positionFrom
			// on the next move.
			mPosition = mDragListener.onDuringDrag(mPosition, to);
			invalidate();
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			mDragging = false;
			mDragBitmap = null;
			// The return value of onStopDrag is ignored; the positions are reset only after the
			// call, so the listener still sees them.
			mDragListener.onStopDrag(mStartPosition, mPosition);
			mStartPosition = INVALID_POSITION;
			mPosition = INVALID_POSITION;
			invalidate();
			break;
		}
		}
		// Every event is consumed while dragging, so the list does not scroll under the finger.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		//ドラッグ中の行を指の位置に描く
		if (mDragging && mDragBitmap != null) {
			// x stays 0, so the copy follows the finger only vertically.
			canvas.drawBitmap(mDragBitmap, 0, mTouchY - mGrabOffsetY, mDragPaint);
		}
	}

	/**
	 * ドラッグのリスナ（何もしない既定実装）
	 */
	public static class SimpleDragListener {
		/**
		 * ドラッグ開始
		 * @param position つかんだ行
		 * @return ドラッグ中の行の位置
		 */
		public int onStartDrag(int position) {
			return position;
		}

		/**
		 * ドラッグ中
		 * @param positionFrom ドラッグ中の行の位置
		 * @param positionTo 指の下の行（リスト外ならINVALID_POSITION）
		 * @return ドラッグ中の行の新しい位置
		 */
		public int onDuringDrag(int positionFrom, int positionTo) {
			return positionFrom;
		}

		/**
		 * ドラッグ終了
		 * @param positionFrom ドラッグを始めた位置
		 * @param positionTo 最後の位置
		 * @return 処理したか
		 */
		public boolean onStopDrag(int positionFrom, int positionTo) {
			return false;
		}
	}
}
