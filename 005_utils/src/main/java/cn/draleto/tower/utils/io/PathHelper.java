/*
 * Path helpers: joining two path strings with exactly one slash, and recursively listing regular
 * files under a folder.
 */
package cn.draleto.tower.utils.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import cn.draleto.tower.utils.common.StringHelper;

public class PathHelper {

    /**
     * 两段路径之间只留一个 /
     */
    public static String join(String first, String second) {
        // A blank side returns the other side untouched, so join(null, "a/") is "a/" and no slash
        // is added.
        if (StringHelper.isBlank(first)) {
            return second;
        }
        if (StringHelper.isBlank(second)) {
            return first;
        }
        // Strips trailing slashes from the first part and leading slashes from the second, so
        // "a//" and "/b" give "a/b".
        return first.replaceAll("/+$", "") + "/" + second.replaceAll("^/+", "");
    }

    /**
     * 目录下（含子目录）文件名以 ending 结尾的文件，ending 为空时返回全部文件
     */
    public static List<File> listFiles(String folder, String ending) throws IOException {
        // Files.walk keeps directory handles open until the stream is closed, which is why it sits
        // in try-with-resources. A missing folder throws NoSuchFileException.
        try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
            return paths.filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .filter(f -> StringHelper.isBlank(ending) || f.getName().endsWith(ending))
                    .collect(Collectors.toList());
        }
    }
}
