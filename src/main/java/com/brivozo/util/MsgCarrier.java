/*
 * Mutable one-value holder that calls fill in to hand back a message beside their result.
 */
package com.brivozo.util;

public class MsgCarrier<T>{
	private T msg;
	public MsgCarrier() {
	}
	public MsgCarrier(T msg){
		this.msg = msg;
	}
	public T getMsg() {
		return msg;
	}
	public void setMsg(T msg) {
		this.msg = msg;
	}
}
