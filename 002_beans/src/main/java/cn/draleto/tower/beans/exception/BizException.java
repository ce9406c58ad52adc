/*
 * Carries a message and an optional cause; the code is read through getCode rather than a field,
 * so a subclass changes it by overriding that method.
 */
package cn.draleto.tower.beans.exception;

/**
 * Unchecked business error. The base class has code 0, so the global handler answers 100;
 * subclasses override getCode to give their own code.
 */
public class BizException extends RuntimeException{
	private static final long serialVersionUID = -5517185226734628126L;
	public BizException(String msg){
		super(msg);
	}

	public BizException(String msg, Throwable cause){
		super(msg, cause);
	}

	public int getCode(){
		return 0;
	}

}
