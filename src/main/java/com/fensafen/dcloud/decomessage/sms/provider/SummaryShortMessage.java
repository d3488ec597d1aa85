package com.fensafen.dcloud.decomessage.sms.provider;

import android.database.Cursor;
import android.net.Uri;

/**
 * A summary row per destination. It carries the latest message's fields plus the total and unread
 * counts for that destination.
 */
public class SummaryShortMessage extends ShortMessage {
	public static final Uri CONTENT_URI = Uri.parse("content://com.fensafen.dcloud.decomessage.sms.provider.SMSContentProvider/ShortMessage/Summary");
	public static final Uri CONTENT_FILTER_URI = Uri.parse("content://com.fensafen.dcloud.decomessage.sms.provider.SMSContentProvider/ShortMessage/Summary/filter");
	
	// Message count.
	public int messageCount = 0; 
	
	// Unread count.
	public int unreadCount = 0;   
	
	/**
	 * Extends the parent Columns, so the inherited INDEX_ constants 0 to 13 keep working. The
	 * PROJECTION below hides the parent's array.
	 */
	public static class Columns extends ShortMessage.Columns {
		public static final String MESSAGE_COUNT = "message_count";
		public static final String UNREAD_COUNT = "unread_count";
		/**
		 * The first 14 entries must stay identical to ShortMessage.Columns.PROJECTION in the same
		 * order, because the inherited INDEX_ constants are used to read them. The two counts are
		 * appended at 14 and 15.
		 */
		public static final String[] PROJECTION = {
			_ID, 				// 0
			MESSAGE_TYPE, 		// 1
			DESTINATION, 		// 2
			TIMESTAMP, 			// 3
			MESSAGE, 			// 4
			DELIVERED, 			// 5
			DRAFT, 				// 6
			UNREAD, 			// 7
			PROTECTION, 		// 8
			REGISTERED_DATE, 	// 9
			LAST_UPDATED, 		// 10
			MSG_CONVERT, 		// 11
			BASE_ID, 			// 12
			ORG_MESSAGE, 		// 13
			MESSAGE_COUNT, 		// 14
			UNREAD_COUNT 		// 15
		};
		
		// 送信済数のインデックス
		public static final int INDEX_MESSAGE_COUNT = 14;
		
		// 未読数のインデックス
		public static final int INDEX_UNREAD_COUNT = 15;
	}
	
	/**
	 * Default constructor.
	 */
	public SummaryShortMessage(){
	}
	
	/**
	 * Constructor.
	 * @param id { long:ID of message. }
	 * @param messageType { int:Type(Send, Received, Sample) of short message. }
	 * @param destination { String:PhoneNumber of destination or sender.(+819000000000/09000000000) }
	 * @param displayName { String:Name of destination or sender. }
	 * @param timestamp { long:date and time in ms from 1970/1/1 00:00:00 }
	 * @param message { String:Message text. }
	 * @param delivered { boolean:Delivered flag. }
	 * @param draft { boolean:Drafted flag. }
	 * @param unread { boolean:Unread flag. }
	 * @param protection { boolean:Protection flag. }
	 * @param registeredDate { long:Registered date and time which is sended to DecoCA. }
	 * @param lastUpdated { long:Last Update date and time. }
	 * @param isMsgConverted { boolean:Message converted flag. }
	 * @param baseId { long:ID which coverted message based on. }
	 * @param orgMessage { String:Original message (text to be displayed when failed to convert or exception) }
	 * @param messageCount { int:送信者毎の送信済数 }
	 * @param unreadCount { int:送信者毎の未読数 }
	 */
	public SummaryShortMessage(
			long id, 				// 0
			int messageType, 		// 1
			String destination, 	// 2
			String displayName, 	// 3
			long timestamp, 		// 4
			String message, 		// 5
			boolean delivered, 		// 6
			boolean draft, 			// 7
			boolean unread, 		// 8
			boolean protection, 	// 9
			long registeredDate,	// 10
			long lastUpdated,		// 11
			boolean isMsgConverted,	// 12
			long baseId,			// 13
			String orgMessage,		// 14
			int messageCount,		// 15
			int unreadCount			// 16
	){
		// 親クラスの設定
		super(
				id, messageType, destination, displayName, timestamp, message, 
				delivered, draft, unread, protection, registeredDate, lastUpdated, 
				isMsgConverted, baseId, orgMessage
		);
		
		// 自クラスの設定
		this.messageCount = messageCount;
		this.unreadCount = unreadCount;
	}
	
	/**
	 * Constructor with cursor instance.
	 * @param cursor { Cursor instance. }
	 */
	public SummaryShortMessage(Cursor cursor){
		// The implicit super() runs the parent's empty constructor, and all fields are set here.
		// The cursor must come from this 16-column PROJECTION, since the counts are read at
		// positions 14 and 15.
		this.id 		= cursor.getLong(Columns.INDEX_ID);
		this.messageType = cursor.getInt(Columns.INDEX_MESSAGE_TYPE);
		this.destination = cursor.getString(Columns.INDEX_DESTINATION);
		// Like the parent, the name has no column and starts as null.
		this.displayName = null;
		this.timestamp 	= cursor.getLong(Columns.INDEX_TIMESTAMP);
		this.message 	= cursor.getString(Columns.INDEX_MESSAGE);
		this.isDelivered 	= (cursor.getInt(Columns.INDEX_DELIVERED) == 1)? true:false ;
		this.isDraft 	= (cursor.getInt(Columns.INDEX_DRAFT) == 1)? true:false;
		this.isUnread 	= (cursor.getInt(Columns.INDEX_UNREAD) == 1)? true:false;
		this.isProtection 	= (cursor.getInt(Columns.INDEX_PROTECTION) == 1)? true:false;
		this.registeredDate 	= cursor.getLong(Columns.INDEX_REGISTERED_DATE);
		this.lastUpdated = cursor.getLong(Columns.INDEX_LAST_UPDATED);
		this.isMsgConvert = (cursor.getInt(Columns.INDEX_MSG_CONVERT) == 1)? true:false;
		this.baseId 		= cursor.getLong(Columns.INDEX_BASE_ID);
		this.orgMessage = cursor.getString(Columns.INDEX_ORG_MESSAGE);
		this.messageCount = cursor.getInt(Columns.INDEX_MESSAGE_COUNT);
		this.unreadCount = cursor.getInt(Columns.INDEX_UNREAD_COUNT);
	}
	
	/**
	 * 送信者毎の送信済数を取得します。
	 * @return messageCount
	 */
	public int getMessageCount() {
		return messageCount;
	}
	
	/**
	 * 送信者毎の送信済数を設定します。
	 * @param messageCount セットする messageCount
	 */
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	
	/**
	 * 送信者毎の未読数を取得します。
	 * @return unreadCount
	 */
	public int getUnreadCount() {
		return unreadCount;
	}
	
	/**
	 * 送信者毎の未読数を設定します。
	 * @param unreadCount セットする unreadCount
	 */
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	/**
	 * Builds on the parent hash, so the counts change the result on top of every parent field.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + messageCount;
		result = prime * result + unreadCount;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent check runs first and compares all the shared fields. It also accepts a plain
		// ShortMessage.
		if (!super.equals(obj))
			return false;
		// This check is needed before the cast, because the parent check alone lets a plain
		// ShortMessage through.
		if (!(obj instanceof SummaryShortMessage))
			return false;
		SummaryShortMessage other = (SummaryShortMessage) obj;
		if (messageCount != other.messageCount)
			return false;
		if (unreadCount != other.unreadCount)
			return false;
		return true;
	}

	/**
	 * Returns a string containing a concise, human-readable description of this object.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "SummaryShortMessage [" +
				"id=" + id +
				", messageType=" + messageType +
				", destination=" + destination +
				", displayName=" + displayName +
				", timestamp=" + timestamp +
				", message=" + message +
				", isDelivered=" + isDelivered +
				", isDraft=" + isDraft +
				", isProtection=" + isProtection +
				", isUnread=" + isUnread +
				", registeredDate=" + registeredDate +
				", lastUpdated=" + lastUpdated +
				", isMsgConverted=" + isMsgConvert +
				", baseId=" + baseId +
				", orgMessage=" + orgMessage +
				", messageCount=" + messageCount +
				", unreadCount=" + unreadCount +
				"]";
	}
	
}
