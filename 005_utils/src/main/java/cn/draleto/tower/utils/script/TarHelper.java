/*
 * Packs and unpacks tar archives, optionally gzip-compressed, by running the system tar command in
 * directory pwd. Each call goes through ScriptOutputHandler with a fixed 20-second timeout, and
 * stderr is merged into the collected output. A failing tar shows up as a non-zero exit code in
 * the returned ScriptResult; only start failures, interrupts and timeouts throw.
 */
package cn.draleto.tower.utils.script;

import cn.draleto.tower.utils.exception.ScriptException;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

public class TarHelper {

    /**
     * 将文件打包为.tar
     *
     * @param pwd
     * @param srcFiles
     * @param outPath
     * @return
     * @throws ScriptException
     */
    public static ScriptResult tar(String pwd, List<String> srcFiles, String outPath) throws ScriptException {
        // Relative paths in outPath and srcFiles resolve against pwd. Each srcFiles entry becomes
        // its own argument, so [a.txt, dir] gives tar -cf out.tar a.txt dir.
        ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
        List<String> command = Lists.newArrayList();
        command.add("tar");
        command.add("-cf");
        command.add(outPath);
        command.addAll(srcFiles);
        builder.command(command);
        builder.redirectErrorStream(true);

        return ScriptOutputHandler.process(builder, 20);
    }

    /**
     * 解压.tar文件
     *
     * @param pwd
     * @param srcFile
     * @throws ScriptException
     */
    public static ScriptResult untar(String pwd, String srcFile) throws ScriptException {
        // Extracts into pwd itself, because no target directory option is passed.
        ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
        List<String> command = Lists.newArrayList();
        command.add("tar");
        command.add("-xf");
        command.add(srcFile);
        builder.command(command);
        builder.redirectErrorStream(true);

        return ScriptOutputHandler.process(builder, 20);
    }

    /**
     * 将文件打包，压缩为.tar.gz文件
     *
     * @param pwd
     * @param srcFiles
     * @param outPath
     * @throws ScriptException
     */
    public static ScriptResult tarGzip(String pwd, List<String> srcFiles, String outPath) throws ScriptException  {
        // Same as tar, but the z flag makes the archive gzip-compressed.
        ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
        List<String> command = Lists.newArrayList();
        command.add("tar");
        command.add("-czf");
        command.add(outPath);
        command.addAll(srcFiles);
        builder.command(command);
        builder.redirectErrorStream(true);

        return ScriptOutputHandler.process(builder, 20);
    }

    /**
     * 解压.tar.gz文件
     *
     * @param pwd
     * @param srcFile
     * @throws ScriptException
     */
    public static ScriptResult untarGzip(String pwd, String srcFile) throws ScriptException {
        // Extracts into pwd; the z flag requires a gzip-compressed archive.
        ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
        List<String> command = Lists.newArrayList();
        command.add("tar");
        command.add("-xzf");
        command.add(srcFile);
        builder.command(command);
        builder.redirectErrorStream(true);

        return ScriptOutputHandler.process(builder, 20);
    }

}
