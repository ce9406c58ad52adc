/*
 * Access states, each pairing a display title with a lowercase code string, read through title()
 * and code().
 */
package cn.draleto.tower.beans.enums;

public enum AccessEnum{

	NORMAL("正常", "normal"),
	INTERNAL("内部", "internal"),
	DELETED("删除", "deleted"),
	;
	
	private String title;
	private String code;

	public String title()
	{
		return this.title;
	}

	public String code()
	{
		return this.code;
	}

	AccessEnum(String title, String code)
	{
		this.title = title;
		this.code = code;
	}
}
