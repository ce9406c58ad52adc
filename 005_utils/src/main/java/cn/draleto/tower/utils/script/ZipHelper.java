/*
 * Wraps the zip, unzip, gzip and gunzip commands. Each method builds an argument list, runs it in
 * directory pwd with stderr merged into stdout, and returns ScriptOutputHandler's result.
 * Overloads without a timeout use 100 seconds. A command that fails reports a non-zero exit code
 * in the result, while start failures, interrupts and timeouts throw ScriptException. The main
 * method instead builds a zip archive in-process with Commons Compress.
 */
package cn.draleto.tower.utils.script;

import cn.draleto.tower.utils.exception.ScriptException;
import cn.draleto.tower.utils.io.PathHelper;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class ZipHelper {

    public static ScriptResult zip(String pwd, List<String> srcFiles, String outFile) throws ScriptException {
        return zip(pwd, srcFiles, outFile, 100);
    }

    /**
     * The -r flag makes zip descend into any directory listed in srcFiles, so a directory name
     * archives its whole tree. Both outFile and srcFiles are relative to pwd unless they are
     * absolute.
     */
    public static ScriptResult zip(String pwd, List<String> srcFiles, String outFile, int timeout) throws ScriptException {
        ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
        List<String> command = Lists.newArrayList();

        command.add("zip");
        command.add("-r");
        command.add(outFile);
        command.addAll(srcFiles);

        builder.command(command);
        builder.redirectErrorStream(true);

        return ScriptOutputHandler.process(builder, timeout);
    }

    public static ScriptResult unzip(String pwd, String srcFile, String outDir) throws ScriptException {
        return unzip(pwd, srcFile, outDir, 100);
    }

    /**
     * 解压文件至指定文件夹
     *
     * @param pwd
     * @param srcFile
     * @param outDir
     * @return
     * @throws ScriptException
     */
    public static ScriptResult unzip(String pwd, String srcFile, String outDir, int timeout) throws ScriptException {
        // The -d option puts extracted files under outDir, which is relative to pwd unless it is
        // absolute.
        ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
        List<String> command = Lists.newArrayList();

        command.add("unzip");
        command.add(srcFile);
        command.add("-d");
        command.add(outDir);

        builder.command(command);
        builder.redirectErrorStream(true);

        return ScriptOutputHandler.process(builder, timeout);
    }

    public static ScriptResult gzip(String pwd, String fileName) throws ScriptException {
        return gzip(pwd, fileName, 100);
    }

    /**
     * 压缩当前文件，并删除原文件
     *
     * @param pwd
     * @param fileName
     * @return
     * @throws ScriptException
     */
    public static ScriptResult gzip(String pwd, String fileName, int timeout) throws ScriptException {
        // Handles one file per call; gzip writes fileName.gz beside it in pwd.
        ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
        List<String> command = Lists.newArrayList();

        command.add("gzip");
        command.add(fileName);


        builder.command(command);
        builder.redirectErrorStream(true);

        return ScriptOutputHandler.process(builder, timeout);
    }

    public static ScriptResult gunzip(String pwd, String fileName) throws ScriptException {
        return gunzip(pwd, fileName, 100);
    }

    /**
     * 解压当前压缩文件
     *
     * @param pwd
     * @param fileName
     * @return
     * @throws ScriptException
     */
    public static ScriptResult gunzip(String pwd, String fileName, int timeout) throws ScriptException {
        // fileName should carry the .gz suffix; the decompressed file replaces it in pwd.
        ProcessBuilder builder = new ProcessBuilder().directory(new File(pwd));
        List<String> command = Lists.newArrayList();

        command.add("gunzip");
        command.add(fileName);

        builder.command(command);
        builder.redirectErrorStream(true);

        return ScriptOutputHandler.process(builder, timeout);
    }



    /**
     * Each entry is named by f.getName() alone, so files from different subdirectories land flat
     * at the archive root. Only regular files have their bytes copied, and any other entry stays
     * empty.
     */
    public static void main (String[] args) throws Exception {

        List<File> filesToArchive = PathHelper.listFiles("/Users/demo/Downloads/course-1", "");
        try (ZipArchiveOutputStream zOut = new ZipArchiveOutputStream(new File("/opt/ttttttt.zip"))) {
            for (File f : filesToArchive) {
                ArchiveEntry entry = zOut.createArchiveEntry(f, f.getName());
                zOut.putArchiveEntry(entry);
                if (f.isFile()) {
                    try (InputStream i = Files.newInputStream(f.toPath())) {
                        IOUtils.copy(i, zOut);
                    }
                }
                zOut.closeArchiveEntry();
            }
            // finish writes the archive's central directory, so every entry must already be closed
            // before it runs.
            zOut.finish();
        }

    }
}
