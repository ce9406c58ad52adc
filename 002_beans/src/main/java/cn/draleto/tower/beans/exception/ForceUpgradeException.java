/*
 * Unchecked exception with a fixed message telling the user to upgrade the app before retrying.
 */
package cn.draleto.tower.beans.exception;

public class ForceUpgradeException extends RuntimeException{
	private static final long serialVersionUID = -3258146591440952531L;
	
	public ForceUpgradeException(){
		super("请将APP升级到最新版本后再操作!（苹果用户到APP Store升级）");
	}

}
