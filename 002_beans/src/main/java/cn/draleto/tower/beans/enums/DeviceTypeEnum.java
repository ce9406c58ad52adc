/*
 * Device types, each with a display title and a code string; isSuperMemo checks a raw code string
 * against two of them.
 */
package cn.draleto.tower.beans.enums;

public enum DeviceTypeEnum{
	
	DEVICE("桌面1", "device"),
	REDBOY("便携1", "redBoy"),
	NTT001S("桌面2", "ntt001s"),
	NTT001W("防水1", "ntt001w"),
	NTTP1S("音质1", "nttp1s"), 
	NTTR1("读书1", "nttr1"), 
	NTTR1S("读书1S 词典", "nttr1s"), 
	NTTP2("音质2", "nttp2"),
	NTTM1("超记牛-4G版", "nttm1"), 
	NTTM1WIFI("超记牛-WIFI版", "nttm1wifi"),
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

	DeviceTypeEnum(String title, String code)
	{
		this.title = title;
		this.code = code;
	}
	
	/**
	 * Compares by exact, case-sensitive code, so null or "NTTM1" give false; only "nttm1" and
	 * "nttm1wifi" give true.
	 */
	public static boolean isSuperMemo(String deviceType) {
		if (NTTM1.code().equals(deviceType)) {
			return true;
		}
		if (NTTM1WIFI.code().equals(deviceType)) {
			return true;
		}
		return false;
	}

}
