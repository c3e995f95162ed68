/*
 * Holds one chat message as a mutable value object that is shared by the parser, the local store,
 * the send and fetch callbacks and the chat list. A new instance counts as a user message that is
 * unread, sent successfully and has no server or local IDs yet, so callers set only the fields
 * that differ.
 */
package com.baidu.android.feedback.message;

public class FeedbackMessage {

	private int msgType = 1;//消息来源，1：user 2：server
	private String msgBody;//消息内容text
	private boolean hasRead = false;//消息是否已读
	private long msgId = 0;//消息在服务端ID
	private long queueId = 0; //消息插入本地SQL表的ID
	private boolean sendOk = true; //消息是否发送成功
	private long time; //消息发送时间

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}

	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}

	public String getMsgBody() {
		return msgBody;
	}

	public void setSendOk(boolean sendOk) {
		this.sendOk = sendOk;
	}

	public void setQueueId(long queueId) {
		this.queueId = queueId;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getQueueId() {
		return queueId;
	}

	/**
	 * The value is in milliseconds since the epoch. It comes from System.currentTimeMillis() or
	 * from a server timestamp multiplied by 1000, and ChatAdapter compares it in milliseconds.
	 */
	public long getTime() {
		return time;
	}

	public boolean isHasRead() {
		return hasRead;
	}

	@Override
	public String toString() {
		String s = "FBMessage: \n";
		s += "msgId="+msgId;
		s += ", from="+msgType;
		s += ", hasRead="+hasRead;
		s += ", queueId="+queueId;
		s += ", time="+time;
		s += ", msgBody="+msgBody;
		s += ", sendOk="+sendOk;
		s += ", queueId="+queueId;
		return s;
	}
}
