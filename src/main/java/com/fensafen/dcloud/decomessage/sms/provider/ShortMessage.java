package com.fensafen.dcloud.decomessage.sms.provider;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SMS row from the provider. It can be built from a cursor, from a Parcel, or field by field.
 * displayName has no column and is filled in separately.
 */
public class ShortMessage implements Parcelable {
	public static final Uri CONTENT_URI = Uri.parse("content://com.fensafen.dcloud.decomessage.sms.provider.SMSContentProvider/ShortMessage");
	public static final Uri CONTENT_THREAD_URI = Uri.parse("content://com.fensafen.dcloud.decomessage.sms.provider.SMSContentProvider/ShortMessage/Thread");
	
	// Message type constants.
	public static final int MESSAGE_TYPE_SEND = 1;		// Send message.
	public static final int MESSAGE_TYPE_RECEIVED = 2;	// Received message.
	public static final int MESSAGE_TYPE_SAMPLE = 3;	// Sample message.
	
	// ID of message.
	public long id = 0;
	
	// Type(Send, Received, Sample) of short message.
	public int messageType = 0;
	
	// PhoneNumber of destination or sender.(+819000000000/09000000000)
	public String destination = null;
	
	// Name of destination or sender.
	public String displayName = null;
	
	// Date and time of send, received.
	public long timestamp = 0;
	
	// Message text.
	public String message = null;
	
	// Delivered flag.
	public boolean isDelivered = false;
	
	// Drafted flag.
	public boolean isDraft = false;
	
	// Unread flag.
	public boolean isUnread = false;
	
	// Protection flag.
	public boolean isProtection = false;
	
	// Registered date and time which is sended to DecoCA.
	public long registeredDate = 0;

	// Last Update date and time.
	public long lastUpdated = 0;

	// MsgConvert(sent text to replaced emoji image which can be converted) flg.
	public boolean isMsgConvert = false;
	
	// BaseID(origin ID which associated emoji message)
	public long baseId = 0;
	
	// Original message (text to be displayed when failed to convert or exception)
	public String orgMessage = null;
    
	public static class Columns{
		public static final String _ID = "_id";
		public static final String MESSAGE_TYPE = "message_type";		// MESSAGE_TYPE_SEND, MESSAGE_TYPE_RECEIVED, MESSAGE_TYPE_SAMPLE
		public static final String DESTINATION = "destination";			// +819000000000/09000000000
		public static final String TIMESTAMP = "timestamp";				// date and time in ms from 1970/1/1 00:00:00
		public static final String MESSAGE = "message";					// Message body.
		public static final String DELIVERED = "delivered";				// Delivered flag.
		public static final String DRAFT = "draft";						// Drafted flag.
		public static final String UNREAD = "unread";					// Unread flag.
		public static final String PROTECTION = "protection";			// Protection flag.
		public static final String REGISTERED_DATE = "registered_date";	// Registered date and time which is sended to DecoCA.
		public static final String LAST_UPDATED = "last_updated";		// Last Update date and time.
		public static final String MSG_CONVERT = "msg_convert";			// Image converted flg
		public static final String BASE_ID = "base_id";		// ID that is associated of converted message
		public static final String ORG_MESSAGE = "org_message";			// Message body(for save to search and display in case convert error)
		
		/**
		 * Order matters: each INDEX_ constant below is a position in this array. Reordering or
		 * inserting a column means updating the matching INDEX_ values.
		 * SummaryShortMessage.Columns relies on positions 0 to 13 being the same.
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
			ORG_MESSAGE 		// 13
		};
			
		/**
		 * The values 0 to 13 must match the positions in PROJECTION.
		 */
		public static final int INDEX_ID = 0;
		public static final int INDEX_MESSAGE_TYPE = 1;
		public static final int INDEX_DESTINATION = 2;
		public static final int INDEX_TIMESTAMP = 3;
		public static final int INDEX_MESSAGE = 4;
		public static final int INDEX_DELIVERED = 5;
		public static final int INDEX_DRAFT = 6;
		public static final int INDEX_UNREAD = 7;
		public static final int INDEX_PROTECTION = 8;
		public static final int INDEX_REGISTERED_DATE = 9;
		public static final int INDEX_LAST_UPDATED = 10;
		public static final int INDEX_MSG_CONVERT = 11;
		public static final int INDEX_BASE_ID = 12;
		public static final int INDEX_ORG_MESSAGE = 13;
	}
	
	/**
	 * Default constructor.
	 */
	public ShortMessage(){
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
	 * @param isConvert { boolean:Message converted flag. }
	 * @param baseId { long:ID which coverted message based on. }
	 * @param orgMessage { String:Original message (text to be displayed when failed to convert or exception) }
	 */
	public ShortMessage(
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
			boolean isConvert, 		// 12
			long baseId,			// 13
			String orgMessage		// 14
	){
		this.id 			= id;
		this.messageType = messageType;
		this.destination = destination;
		this.displayName = displayName;
		this.timestamp 	= timestamp;
		this.message 	= message;
		this.isDelivered 	= delivered;
		this.isDraft 	= draft;
		this.isUnread 	= unread;
		this.isProtection 	= protection;
		this.registeredDate 	= registeredDate;
		this.lastUpdated = lastUpdated;
		this.isMsgConvert = isConvert;
		this.baseId 		= baseId;
		this.orgMessage 	= orgMessage;
	}
	
	/**
	 * Constructor with cursor instance.
	 * @param cursor { Cursor instance. }
	 */
	public ShortMessage(Cursor cursor){
		// The cursor must have been queried with Columns.PROJECTION, or a projection with the same
		// first 14 positions, because columns are read by index and not by name.
		this.id 		= cursor.getLong(Columns.INDEX_ID);
		this.messageType = cursor.getInt(Columns.INDEX_MESSAGE_TYPE);
		this.destination = cursor.getString(Columns.INDEX_DESTINATION);
		// There is no column for the name, so a cursor-built message always starts with a null
		// displayName.
		this.displayName = null;
		this.timestamp 	= cursor.getLong(Columns.INDEX_TIMESTAMP);
		this.message 	= cursor.getString(Columns.INDEX_MESSAGE);
		// Flags are stored as integers, and only exactly 1 reads as true. Any other stored value,
		// such as 2, reads as false.
		this.isDelivered 	= (cursor.getInt(Columns.INDEX_DELIVERED) == 1)? true:false ;
		this.isDraft 	= (cursor.getInt(Columns.INDEX_DRAFT) == 1)? true:false;
		this.isUnread 	= (cursor.getInt(Columns.INDEX_UNREAD) == 1)? true:false;
		this.isProtection 	= (cursor.getInt(Columns.INDEX_PROTECTION) == 1)? true:false;
		this.registeredDate 	= cursor.getLong(Columns.INDEX_REGISTERED_DATE);
		this.lastUpdated = cursor.getLong(Columns.INDEX_LAST_UPDATED);
		this.isMsgConvert = (cursor.getInt(Columns.INDEX_MSG_CONVERT) == 1)? true:false;
		this.baseId 		= cursor.getLong(Columns.INDEX_BASE_ID);
		this.orgMessage = cursor.getString(Columns.INDEX_ORG_MESSAGE);
	}
	
	/**
	 * Fields must be read in exactly the order writeToParcel writes them. A mismatch shifts every
	 * later field.
	 */
	private ShortMessage(Parcel in) {
		this.id = in.readLong();
		this.messageType = in.readInt();
		this.destination = in.readString();
		this.displayName = in.readString();
		this.timestamp = in.readLong();
		this.message = in.readString();
		// writeValue stored each boolean as a boxed Boolean, so readValue returns a Boolean here.
		// Passing null as the class loader is enough for that type.
		this.isDelivered = ((Boolean)in.readValue(null)).booleanValue();
		this.isDraft = ((Boolean)in.readValue(null)).booleanValue();
		this.isUnread = ((Boolean)in.readValue(null)).booleanValue();
		this.isProtection = ((Boolean)in.readValue(null)).booleanValue();
		this.registeredDate = in.readLong();
		this.lastUpdated = in.readLong();
		this.isMsgConvert = ((Boolean)in.readValue(null)).booleanValue();
		this.baseId = in.readLong();
		this.orgMessage = in.readString();
	}

	/**
	 * @return id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id セットする id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return messageType
	 */
	public int getMessageType() {
		return messageType;
	}

	/**
	 * @param messageType セットする messageType
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return destination
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * @param destination セットする destination
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * @return displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName セットする displayName
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp セットする timestamp
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message セットする message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return isDelivered
	 */
	public boolean isDelivered() {
		return isDelivered;
	}

	/**
	 * @param isDelivered セットする isDelivered
	 */
	public void setDelivered(boolean isDelivered) {
		this.isDelivered = isDelivered;
	}

	/**
	 * @return isDraft
	 */
	public boolean isDraft() {
		return isDraft;
	}

	/**
	 * @param isDraft セットする isDraft
	 */
	public void setDraft(boolean isDraft) {
		this.isDraft = isDraft;
	}

	/**
	 * @return isUnread
	 */
	public boolean isUnread() {
		return isUnread;
	}

	/**
	 * @param isUnread セットする isUnread
	 */
	public void setUnread(boolean isUnread) {
		this.isUnread = isUnread;
	}
	
	/**
	 * @return isProtection
	 */
	public boolean isProtection() {
		return isProtection;
	}
	
	/**
	 * @param isProtection セットする isProtection
	 */
	public void setProtection(boolean isProtection) {
		this.isProtection = isProtection;
	}

	/**
	 * 送信日時を取得します。
	 * @return registeredDate
	 */
	public long getRegisteredDate() {
		return registeredDate;
	}

	/**
	 * 送信日時を設定します。
	 * @param registeredDate セットする registeredDate
	 */
	public void setRegisteredDate(long registeredDate) {
		this.registeredDate = registeredDate;
	}

	/**
	 * 最終更新日時を取得します。
	 * @return lastUpdated
	 */
	public long getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * 最終更新日時を設定します。
	 * @param lastUpdated セットする lastUpdated
	 */
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * メッセージ変換済みかどうかを取得します。
	 * @return isMsgConvert
	 */
	public boolean isMsgConvert() {
		return isMsgConvert;
	}

	/**
	 * メッセージ変換済み識別flgを設定します。
	 * @param isMsgConvert セットする isMsgConvert
	 */
	public void setMsgConvert(boolean isMsgConvert) {
		this.isMsgConvert = isMsgConvert;
	}

	/**
	 * 基準となるID(emojiタグ変換のみの場合、同じ)を取得します。
	 * @return BaseId
	 */
	public long getBaseId() {
		return baseId;
	}

	/**
	 * 基準となるIDを設定します。
	 * @param baseId セットする baseId
	 */
	public void setbaseId(long baseId) {
		this.baseId = baseId;
	}

	/**
	 * 元メッセージを取得します。
	 * @return orgMessage
	 */
	public String getOrgMessage() {
		return orgMessage;
	}

	/**
	 * 元メッセージを設定します。
	 * @param message セットする orgMessage
	 */
	public void setOrgMessage(String message) {
		this.orgMessage = message;
	}
	
	/**
	 * Every field that equals compares is included, so equal objects hash alike. 1231 and 1237 are
	 * the values Boolean.hashCode uses. Each long is folded into an int by XOR with its high half.
	 * For example, id 0x1_0000_0002 gives 0x1 ^ 0x1_0000_0002, and its low 32 bits are 3.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((destination == null) ? 0 : destination.hashCode());
		result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + (isDelivered ? 1231 : 1237);
		result = prime * result + (isDraft ? 1231 : 1237);
		result = prime * result + (isProtection ? 1231 : 1237);
		result = prime * result + (isUnread ? 1231 : 1237);
		result = prime * result + (int) (lastUpdated ^ (lastUpdated >>> 32));
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + messageType;
		result = prime * result + (int) (registeredDate ^ (registeredDate >>> 32));
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		// The condition is written the other way round, but the result is the same as the other
		// booleans: 1231 for true, 1237 for false.
		result = prime * result + (!this.isMsgConvert ? 1237 : 1231);
		result = prime * result + (int) (baseId ^ (baseId >>> 32));
		result = prime * result + ((orgMessage != null) ? orgMessage.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof, not getClass, so a SummaryShortMessage passes this check and is compared on
		// the fields below only.
		if (!(obj instanceof ShortMessage))
			return false;
		ShortMessage other = (ShortMessage) obj;
		if (destination == null) {
			if (other.destination != null)
				return false;
		} else if (!destination.equals(other.destination))
			return false;
		if (displayName == null) {
			if (other.displayName != null)
				return false;
		} else if (!displayName.equals(other.displayName))
			return false;
		if (id != other.id)
			return false;
		if (isDelivered != other.isDelivered)
			return false;
		if (isDraft != other.isDraft)
			return false;
		if (isProtection != other.isProtection)
			return false;
		if (isUnread != other.isUnread)
			return false;
		if (lastUpdated != other.lastUpdated)
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (messageType != other.messageType)
			return false;
		if (registeredDate != other.registeredDate)
			return false;
		if (timestamp != other.timestamp)
			return false;
		if (isMsgConvert != other.isMsgConvert)
			return false;
		if (baseId != other.baseId)
			return false;
		if (orgMessage == null) {
			if (other.orgMessage != null)
				return false;
		} else if (!orgMessage.equals(other.orgMessage))
			return false;
		return true;
	}

	/**
	 * Returns a string containing a concise, human-readable description of this object.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ShortMessage [" +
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
				", isMsgConvert=" + isMsgConvert +
				", baseId=" + baseId +
				", orgMessage=" + orgMessage +
				"]";
	}

	/**
	 * Zero means the parcel holds no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order is the parcel format. Any change must be mirrored in the Parcel constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		out.writeInt(this.messageType);
		out.writeString(this.destination);
		out.writeString(this.displayName);
		out.writeLong(this.timestamp);
		out.writeString(this.message);
		out.writeValue(isDelivered);
		out.writeValue(isDraft);
		out.writeValue(isUnread);
		out.writeValue(isProtection);
		out.writeLong(this.registeredDate);
		out.writeLong(this.lastUpdated);
		out.writeValue(this.isMsgConvert);
		out.writeLong(this.baseId);
		out.writeString(this.orgMessage);
	}

	/**
	 * Android looks up this exact field name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<ShortMessage> CREATOR
			= new Parcelable.Creator<ShortMessage>() {
		public ShortMessage createFromParcel(Parcel in) {
			return new ShortMessage(in);
		}

		public ShortMessage[] newArray(int size) {
			return new ShortMessage[size];
		}
	};
	
}
