/*
 * Runs ScriptHelper, ScriptOutputHandler, TarHelper and ZipHelper against real shell programs in a
 * new temporary directory, which makeFolder fills before each test with args.sh, a.txt and b.txt.
 * Every helper call gets that directory as its working directory, so names such as args.sh and
 * a.txt resolve inside it. Results are checked through ScriptResult's exit code and captured text,
 * and a timeout or a program that cannot start comes back as ScriptException. The tests need sh,
 * sleep and seq on the path.
 */
package cn.draleto.tower.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.draleto.tower.utils.common.JsonHelper;
import cn.draleto.tower.utils.exception.ScriptException;
import cn.draleto.tower.utils.script.ScriptHelper;
import cn.draleto.tower.utils.script.ScriptOutputHandler;
import cn.draleto.tower.utils.script.ScriptResult;
import cn.draleto.tower.utils.script.TarHelper;
import cn.draleto.tower.utils.script.ZipHelper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ScriptAndArchiveTest {

    private Path dir;

    @Before
    public void makeFolder() throws Exception {
        // A new directory for every test, so archives written or files deleted by one test never
        // affect another.
        dir = Files.createTempDirectory("scripts");
        // prints each argument on its own line, and a line on stderr
        write("args.sh", "for a in \"$@\"; do echo \"[$a]\"; done\necho err >&2\nexit 3\n");
        // args.sh ends with exit 3, the exit code asserted below, and its stderr line appears
        // after the argument lines in getContent, so both streams are captured into one text.
        write("a.txt", "alpha");
        write("b.txt", "beta");
    }

    private void write(String name, String content) throws Exception {
        Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    public void commandPassesJsonOrOneArgumentPerElement() throws Exception {
        // A map becomes one JSON argument, printed bracketed by the script. Exit code 3 comes back
        // in the result, not as an exception.
        ScriptResult result = ScriptHelper.command(dir.toString(), "/bin/sh", "args.sh", ImmutableMap.of("a", 1));
        assertEquals(3, result.getExitCode());
        assertEquals("[{\"a\":1}]\nerr\n", result.getContent());

        // A List<Object> takes the other overload, and each element becomes its own argument:
        // strings and numbers as plain text, the nested list as JSON.
        List<Object> params = Lists.newArrayList("test.mp3", 2000, Collections.singletonList(ImmutableMap.of("s", 1)));
        result = ScriptHelper.command(dir.toString(), "/bin/sh", "args.sh", params);
        assertEquals("[test.mp3]\n[2000]\n[[{\"s\":1}]]\nerr\n", result.getContent());
        // toString of ScriptResult includes the exit code in the form exitCode=3.
        assertTrue(result.toString().contains("exitCode=3"));

        // a List<String> goes to the generic overload: one JSON array argument
        List<String> names = Arrays.asList("x", "y");
        result = ScriptHelper.command(dir.toString(), "/bin/sh", "args.sh", names);
        assertEquals("[[\"x\",\"y\"]]\nerr\n", result.getContent());
    }

    @Test
    public void outputHandlerTimesOutAndFailsToStart() throws Exception {
        try {
            // The time limit of 1 is less than the 5 the process sleeps, so the call must throw
            // with exactly this message.
            ScriptOutputHandler.process(new ProcessBuilder("sleep", "5"), 1);
            fail("no timeout");
        } catch (ScriptException e) {
            assertEquals("执行超时", e.getMessage());
        }
        // the timed-out process is killed: it never writes its file
        try {
            ScriptOutputHandler.process(new ProcessBuilder("sh", "-c", "sleep 2; touch late").directory(dir.toFile()), 1);
            fail("no timeout");
        } catch (ScriptException expected) {
            // Waiting past the 2 the shell sleeps would let it create late if it were still alive,
            // so its absence shows that the timeout ended the process.
            Thread.sleep(2500);
            assertFalse(Files.exists(dir.resolve("late")));
        }
        // more output than a pipe holds is read while the process runs
        assertEquals(588895, ScriptOutputHandler.process(new ProcessBuilder("seq", "100000"), 5).getContent().length());
        try {
            // A path that does not exist cannot be started, and that failure must come as
            // ScriptException.
            ScriptOutputHandler.process(new ProcessBuilder(dir.resolve("none").toString()), 1);
            fail("started a missing program");
        } catch (ScriptException expected) {
            // expected
        }
    }

    @Test
    public void tarAndZipRoundTrip() throws Exception {
        String pwd = dir.toString();
        List<String> files = Arrays.asList("a.txt", "b.txt");
        // Each archive holds both files by relative name, so after the deletes below, extracting
        // restores them in place.
        assertEquals(0, TarHelper.tar(pwd, files, "p.tar").getExitCode());
        assertEquals(0, TarHelper.tarGzip(pwd, files, "p.tar.gz").getExitCode());
        assertEquals(0, ZipHelper.zip(pwd, files, "p.zip").getExitCode());
        Files.delete(dir.resolve("a.txt"));
        Files.delete(dir.resolve("b.txt"));

        assertEquals(0, TarHelper.untar(pwd, "p.tar").getExitCode());
        assertEquals("alpha", read("a.txt"));
        // b.txt came back from p.tar, so it is removed again to show that untarGzip restores it on
        // its own.
        Files.delete(dir.resolve("b.txt"));
        assertEquals(0, TarHelper.untarGzip(pwd, "p.tar.gz").getExitCode());
        assertEquals("beta", read("b.txt"));
        // The third argument is a target folder under pwd, so the file lands at out/a.txt.
        assertEquals(0, ZipHelper.unzip(pwd, "p.zip", "out").getExitCode());
        assertEquals("alpha", read("out/a.txt"));
        // A missing archive is reported through a nonzero exit code, not an exception.
        assertNotEquals(0, TarHelper.untar(pwd, "missing.tar").getExitCode());

        // gzip replaces a.txt with a.txt.gz, as the next assertion checks, and gunzip reverses
        // that.
        assertEquals(0, ZipHelper.gzip(pwd, "a.txt").getExitCode());
        assertFalse(new File(pwd, "a.txt").exists());
        assertEquals(0, ZipHelper.gunzip(pwd, "a.txt.gz").getExitCode());
        assertEquals("alpha", read("a.txt"));
    }
}
