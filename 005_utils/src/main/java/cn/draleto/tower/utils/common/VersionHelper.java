package cn.draleto.tower.utils.common;

import cn.draleto.tower.utils.type.TypeConverterFactory;

public class VersionHelper {

    /**
     * True only when version is strictly higher: "1.2.10" against "1.2.9" compares 1=1, then 2=2,
     * then 10>9. Equal versions give false.
     */
    public static boolean isNew(String version, String baseVersion){
        int[] versionParts = getVersionParts(version);
        int[] baseVersionParts = getVersionParts(baseVersion);
        if(versionParts.length != 3) return false;
        // 依次比较主、次、修订版本号
        for (int i = 0; i < 3; i++) {
            int verNum = versionParts[i];
            int baseVerNum = baseVersionParts[i];
            if(verNum < baseVerNum) return false;
            if(verNum > baseVerNum) return true;
        }
        return false;
    }

    /**
     * Missing parts stay 0, so "2.1" reads as 2.1.0. A null version throws inside the try and
     * yields 0.0.0.
     */
    private static int[] getVersionParts(String version) {
        int[] results = new int[]{0,0,0};
        try{
            String[] parts = version.split("\\.");
            for (int i = 0; i < parts.length; i++) {
                results[i] = TypeConverterFactory.convert(parts[i], Integer.class, 0);
            }
        }catch (Exception e){
        }
        return results;
    }
}
