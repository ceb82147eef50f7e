package fr.lordania.io;

import static org.junit.Assert.assertEquals;

import fr.lordania.ui.TaggerUI;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the command line on an input written to a file and returns what it wrote. */
public final class FormatRun {

	public static File file(String content, String suffix) throws IOException {
		File in = File.createTempFile("format", suffix);
		in.deleteOnExit();
		Files.write(in.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return in;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** TaggerUI ARGS -o OUT IN; the run must succeed. */
	public static String run(File in, String... args) throws IOException {
		File out = File.createTempFile("format", ".out");
		out.deleteOnExit();
		List<String> all = new ArrayList<>(Arrays.asList(args));
		all.addAll(Arrays.asList("-o", out.getPath(), in.getPath()));
		assertEquals("exit status of " + all, 0, TaggerUI.start(all.toArray(new String[0])));
		return read(out);
	}

	public static String run(String input, String suffix, String... args) throws IOException {
		return run(file(input, suffix), args);
	}
}
