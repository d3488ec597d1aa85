/*
 * Shows a dialog where the user drags palettes into a new order and submits that order on OK.
 * createSortPaletteDialog asks EmojiApiHelper for the user's palette list and passes mHandler as
 * the receiver. When mHandler gets a message with what 2, it fills two parallel arrays of ids and
 * names and attaches a ListAdapter that reads them. DragListener moves entries in both arrays
 * together as rows are dragged, and tracks mDraggingPosition so the adapter hides the moving row.
 * On OK the id order is sent to sortPalette, a toast reports the result, and on success mPostWhat
 * is posted to the caller's handler.
 */
package com.fensafen.dcloud.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fensafen.dcloud.baseapp.EmojiPaletteData;

import java.util.ArrayList;

class EmojiPaletteSortView {
    private Context mContext;

    private SortableListView mListView;
    private ListAdapter mAdapter;
    /**
     * mPaletteIdList and mPaletteNameList are indexed together, so entry i of each describes the
     * same palette; both stay null until mHandler receives the list.
     */
    private String[] mPaletteIdList;
    private String[] mPaletteNameList;
    /**
     * A value of -1 means no row is being dragged.
     */
    private int mDraggingPosition = -1;

    private static final String ID_LIBRARY = "com.fensafen.dcloud.sdk.emojipalette";
    /**
     * Optional; when set, it receives mPostWhat after a successful sort.
     */
    private Handler mPostHandler;
    private int mPostWhat;
    
    //パレット配置ダイアログ
    private AlertDialog mDialog = null;
    
    public EmojiPaletteSortView(Context context, Handler postHandler, int postWhat){
        mContext = context;
        mPostHandler = postHandler;
        mPostWhat = postWhat;
    }
    
    /**
     * Each call builds a new dialog, which also requests the palette list again.
     */
    public void showSortDialog(View view){
        //すでに表示されていた場合には何もしない
        if (mDialog != null && mDialog.isShowing()) return;
        
        mDialog = createSortPaletteDialog();
        Util.showDialog(mContext, view, mDialog);     
        
    }
    
    //パレット並び替え用ダイアログ
    private AlertDialog createSortPaletteDialog() {
        final Context context = mContext;
        // Every CommonString lookup below uses this index, so the title, buttons and toasts share
        // one language.
        final int localIndex = CommonString.getLocalIndex();

        //パレットリストを取得
        EmojiApiHelper.getInstance().reqGetUserPaletteList(mHandler, 0, ID_LIBRARY, false);

        mListView = new SortableListView(context);
        mListView.setCacheColorHint(0);
        mListView.setDragListener(new DragListener());
        mListView.setSortable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(CommonString.PALETTE_SORT_TITLE[localIndex]);
        builder.setView(mListView);

        builder.setPositiveButton(CommonString.PALETTE_SORT_OK[localIndex],
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // ret starts true, so with no list or a single palette nothing is sent, yet the
                // success toast still shows and the caller is still notified.
                boolean ret = true;

                if(mPaletteIdList != null && mPaletteIdList.length > 1){
                	// Copies the ids in their current order, already rearranged by DragListener,
                	// for sortPalette.
                	ArrayList<String> paletteList = new ArrayList<String>();
                	int size = mPaletteIdList.length;
                	for(int i=0;i<size;i++){
                		paletteList.add(mPaletteIdList[i]);
                	}
                        //パレットの並び順を通知する
                    ret = EmojiApiHelper.getInstance().sortPalette(paletteList);
                }

                Toast toast;
                if (ret) {
                    toast = Toast.makeText(mContext,
                                    CommonString.PALETTE_SORT_COMPLETE[localIndex],
                                    Toast.LENGTH_SHORT);
                    if(mPostHandler != null){
                        mPostHandler.sendEmptyMessage(mPostWhat);
                    }
                } else {
                    toast = Toast.makeText(mContext,
                                    CommonString.PALETTE_SORT_ERROR[localIndex],
                                    Toast.LENGTH_SHORT);
                }
                toast.setGravity(Gravity.NO_GRAVITY, 0, 0);
                toast.show();
            }
        });
        
        // Cancel sends nothing; the rearranged arrays are just not submitted.
        builder.setNegativeButton(CommonString.PALETTE_SORT_CANCEL[localIndex],
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // nop
            }
        });

        return builder.create();
    }


    /**
     * Reads the outer arrays on every call, so the order changed by DragListener appears after
     * invalidateViews without a new adapter; the arrays must be non-null once it is attached.
     */
    class ListAdapter extends BaseAdapter{

        public ListAdapter(){
            super();
        }
		
        @Override
        public int getCount() {
                return mPaletteIdList.length;
        }

        @Override
        public String getItem(int position) {
                return mPaletteIdList[position];
        }

        @Override
        public long getItemId(int position) {
                // The id is the position, so it changes whenever a row moves.
                return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

                // A TextView is created only when no recycled view is given; the row height is a
                // fixed 80 pixels.
                if(convertView == null){
                        convertView = new TextView(mContext);
                        convertView.setLayoutParams(new AbsListView.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, 80));
                        ((TextView)convertView).setGravity(Gravity.CENTER_VERTICAL);
                }
                TextView view = (TextView) convertView;
                view.setText(mPaletteNameList[position]);
                view.setTextColor(Color.WHITE);
                view.setBackgroundColor(0x80000000);

                // Visibility must be set both ways, because a recycled view hidden for the dragged
                // row would otherwise stay invisible.
                view.setVisibility(position == mDraggingPosition ? View.INVISIBLE : View.VISIBLE);

                return convertView;
        }
    }

    class DragListener extends SortableListView.SimpleDragListener{
        @Override
        public int onStartDrag(int position) {
                mDraggingPosition = position;
                mListView.invalidateViews();
                return position;
        }

        @Override
        public int onDuringDrag(int positionFrom, int positionTo) {
                // A negative position or no movement leaves the arrays untouched and keeps
                // positionFrom.
                if(positionFrom < 0 || positionTo < 0 || positionFrom == positionTo){
                        return positionFrom;
                }

                // Moving down shifts the rows in between up by one: ids [A,B,C,D] with from 1 and
                // to 3 keep B, become [A,C,D,D], then [A,C,D,B].
                if(positionFrom < positionTo){
                        String idTmp = mPaletteIdList[positionFrom];
                        String nameTmp = mPaletteNameList[positionFrom];
                        for (int i=positionFrom; i < positionTo; i++) {
                                mPaletteIdList[i] = mPaletteIdList[i+1];
                                mPaletteNameList[i] = mPaletteNameList[i+1];
                        }
                        mPaletteIdList[positionTo] = idTmp;
                        mPaletteNameList[positionTo] = nameTmp;
                }
                else if(positionFrom > positionTo){
                        String idTmp = mPaletteIdList[positionFrom];
                        String nameTmp = mPaletteNameList[positionFrom];
                        for (int i=positionFrom; i > positionTo; i--) {
                                mPaletteIdList[i] = mPaletteIdList[i-1];
                                mPaletteNameList[i] = mPaletteNameList[i-1];
                        }
                        mPaletteIdList[positionTo] = idTmp;
                        mPaletteNameList[positionTo] = nameTmp;
                }
                // The dragged item now sits at positionTo, so the hidden row follows it there.
                mDraggingPosition = positionTo;
                mListView.invalidateViews();

                return positionTo;
        }

        @Override
        public boolean onStopDrag(int positionFrom, int positionTo) {
                // Clearing the marker makes every row visible again before the base class result
                // is returned.
                mDraggingPosition = -1;
                mListView.invalidateViews();
                return super.onStopDrag(positionFrom, positionTo);
        }
    }

    /**
     * Only what 2 is handled; any other message is ignored.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 2:
                    EmojiPaletteData mPaletteData = (EmojiPaletteData)msg.obj;
                    ArrayList<String> paletteIdList = mPaletteData.idList;
                    ArrayList<String> paletteNameList = mPaletteData.nameList;
                    // The lists become new arrays, which DragListener then reorders in place; a
                    // later message replaces both arrays and the adapter.
                    mPaletteIdList = paletteIdList.toArray(new String[]{});
                    mPaletteNameList = paletteNameList.toArray(new String[]{});
                    
                    mAdapter = new ListAdapter();
                    mListView.setAdapter(mAdapter);
                    break;
                default:
                    break;
            }
        };
    };
}
