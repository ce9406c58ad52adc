package cn.draleto.tower.provider.cdn;

import java.io.File;
import java.io.InputStream;

/**
 * Upload methods return the stored key. The token methods throw unless an implementation overrides
 * them.
 */
public interface CdnProvider {

    public default String getVoiceUpToken() {
        throw new UnsupportedOperationException();
    }

    public default String getResourceUpToken(ResourceTypeEnum type) {
        throw new UnsupportedOperationException();
    }

    /**
     * 上传资源文件
     *
     * @param type     资源类型(例如 ResourceTypeEnum.BOOKS,将会上传在books文件夹下)
     * @param key      文件名 包括后缀
     * @param file     文件
     */
    public String uploadResource(ResourceTypeEnum type, String key, File file);

    /**
     * 上传资源文件
     *
     * @param type     资源类型(例如 ResourceTypeEnum.BOOKS,将会上传在books文件夹下)
     * @param key      文件名 包括后缀
     * @param inputStream     输入流
     */
    public String uploadResource(ResourceTypeEnum type, String key, InputStream inputStream);

}
