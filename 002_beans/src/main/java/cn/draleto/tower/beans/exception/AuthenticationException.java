/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package cn.draleto.tower.beans.exception;

public class AuthenticationException extends RuntimeException{
	private static final long serialVersionUID = 2811576116662326128L;
	public AuthenticationException(String msg){
		super(msg);
	}

}
