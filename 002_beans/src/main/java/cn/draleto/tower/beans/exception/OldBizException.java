/*
 * Unchecked exception carrying an integer key and a message, plus a status that stays null with
 * the two-argument constructor; the message also goes to the superclass, so getMessage and getMsg
 * agree.
 */
package cn.draleto.tower.beans.exception;

public class OldBizException extends RuntimeException{
	private static final long serialVersionUID = -3258146591440952531L;
	private int key;
	private String msg;
	public Integer status;

	public OldBizException(int key, String msg)
	{
		super(msg);
		this.key = key;
		this.msg = msg;
	}
	
	public OldBizException(int key, String msg,Integer status)
	{
		super(msg);
		this.key = key;
		this.msg = msg;
		this.status = status;
	}

	public int getKey()
	{
		return this.key;
	}

	public String getMsg()
	{
		return this.msg;
	}

	public Integer getStatus() {
		return status;
	}
}
