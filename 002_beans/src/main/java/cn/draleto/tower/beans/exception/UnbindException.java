/*
 * Unchecked exception built from a single message string.
 */
package cn.draleto.tower.beans.exception;

public class UnbindException extends RuntimeException{
	private static final long serialVersionUID = 2811576116662326128L;
	public UnbindException(String msg){
		super(msg);
	}

}
