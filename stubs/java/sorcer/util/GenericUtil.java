// Stand-in for SORCER's sorcer.util.GenericUtil, written from its callers in this project.
package sorcer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class GenericUtil {

	private static String osName() {
		return System.getProperty("os.name", "");
	}

	private static boolean is64() {
		return System.getProperty("os.arch", "").contains("64");
	}

	public static boolean isLinux() {
		return osName().startsWith("Linux");
	}

	public static boolean isMac() {
		return osName().startsWith("Mac");
	}

	public static boolean isWindows() {
		return osName().startsWith("Windows");
	}

	public static boolean isWindows32() {
		return isWindows() && !is64();
	}

	public static boolean isWindows64() {
		return isWindows() && is64();
	}

	/** the environment variable; throws when it is not set */
	public static String getEnvVar(String name) {
		String value = System.getenv(name);
		if (value == null)
			throw new IllegalStateException("environment variable " + name + " is not set");
		return value;
	}

	/** the environment variable, or "" when it is not set */
	public static String getEnvVarNoException(String name) {
		String value = System.getenv(name);
		return value == null ? "" : value;
	}

	public static void checkFileExistsAndIsReadable(File file, Object caller) throws IOException {
		if (!file.exists() || !file.canRead())
			throw new IOException("file " + file.getAbsolutePath() + " needed by " + caller.getClass().getName()
					+ " does not exist or is not readable");
	}

	public static void download(URL url, File file) throws IOException {
		try (InputStream in = url.openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void writeUrlToFile(URL url, File file) throws IOException {
		download(url, file);
	}

	public static Vector<String> getFileContents(File file) throws IOException {
		return new Vector<>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
	}

	public static Vector<String> getFileContents(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new Vector<>(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).split("\r?\n")));
		}
	}

	private static void writeLines(File file, List<?> lines, StandardOpenOption... options) throws IOException {
		List<String> text = new ArrayList<>();
		for (Object line : lines)
			text.add(String.valueOf(line));
		Files.write(file.toPath(), text, StandardCharsets.ISO_8859_1, options);
	}

	public static void setFileContents(File file, String contents) throws IOException {
		Files.write(file.toPath(), contents.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void setFileContents(File file, String[] lines) throws IOException {
		writeLines(file, Arrays.asList(lines));
	}

	public static void setFileContents(File file, Vector<?> lines) throws IOException {
		writeLines(file, lines);
	}

	public static void appendFileContents(File file, String[] lines) throws IOException {
		writeLines(file, Arrays.asList(lines), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	public static void appendFileContents(File file, Vector<String> lines) throws IOException {
		writeLines(file, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** the values, comma separated, or one a line */
	public static String arrayToString(Object[] array, boolean onePerLine) {
		if (array == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++)
			sb.append(i == 0 ? "" : onePerLine ? "\n" : ", ").append(array[i]);
		return sb.toString();
	}

	/** converts CRLF line ends to LF in place */
	public static void dos2unix(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		setFileContents(file, text.replace("\r\n", "\n"));
	}

	/** the files in the folder whose name ends with "." + extension; empty when none */
	public static File[] getFilesWithExtension(File dir, String extension) {
		File[] files = dir.listFiles((d, name) -> name.endsWith("." + extension));
		return files == null ? new File[0] : files;
	}

	/** a new instance of the class, made with the constructor that takes the arguments */
	public static Object getInstance(String className, Object[] args) throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		for (Constructor<?> c : Class.forName(className).getConstructors()) {
			Class<?>[] types = c.getParameterTypes();
			boolean fits = types.length == args.length;
			for (int i = 0; fits && i < types.length; i++)
				fits = args[i] == null || types[i].isInstance(args[i]);
			if (fits)
				return c.newInstance(args);
		}
		throw new NoSuchMethodException(className + " has no constructor for " + Arrays.toString(args));
	}

	public static Object readObjectFromFile(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		}
	}

	public static void writeObjectToFile(File file, Object object) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		}
	}

	/** waits until the file can be read; throws when the timeout (ms) passes */
	public static void waitForFileToExistAndBeReadable(File file, int timeoutMillis, int pollMillis) throws IOException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!(file.exists() && file.canRead())) {
			if (System.currentTimeMillis() > end)
				throw new IOException("timed out waiting for " + file.getAbsolutePath());
			try {
				Thread.sleep(pollMillis);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	public static File getShellScriptFile(String name, String dirWithTrailingSlash) throws IOException {
		return new File(dirWithTrailingSlash + name + ".sh");
	}

	/**
	 * The lines of a bash script that goes to the scratch folder, sets up the
	 * MATLAB runtime from its folder and env script, and runs the command.
	 */
	public static Vector<String> getScriptToRunCompiledMatlabExec(String commandLine, File dir, String mcrHome, String mcrEnv) {
		Vector<String> lines = new Vector<>();
		lines.add("#!/bin/bash");
		lines.add("cd '" + dir.getAbsolutePath() + "'");
		lines.add("export MCR_HOME='" + mcrHome + "'");
		lines.add("source '" + mcrEnv + "'");
		lines.add(commandLine);
		return lines;
	}

	public static int runShellScript(File scriptFile, Vector<String> lines, File logFile, long timeoutMillis)
			throws IOException, InterruptedException {
		return runShellScript(scriptFile, lines, logFile, timeoutMillis, false, false, false, new Vector<String>());
	}

	public static int runShellScript(File scriptFile, Vector<String> lines, File logFile, long timeoutMillis,
			boolean runInBackground, boolean debug, boolean removeScriptFile) throws IOException, InterruptedException {
		return runShellScript(scriptFile, lines, logFile, timeoutMillis, runInBackground, debug, removeScriptFile,
				new Vector<String>());
	}

	/**
	 * Writes the lines to the script, runs it with bash in the script's folder
	 * with its output to the log file (timeout in ms, 0 is none) and returns
	 * its exit status. On a timeout the script and the extra kill commands are
	 * ended and the status is -1. A script run in the background returns 0.
	 * A removed script is kept for the record as <script>.script.
	 */
	public static int runShellScript(File scriptFile, Vector<String> lines, File logFile, long timeoutMillis,
			boolean runInBackground, boolean debug, boolean removeScriptFile, Vector<String> extraKillCommands)
			throws IOException, InterruptedException {
		setFileContents(scriptFile, lines);
		if (debug)
			System.out.println("running " + scriptFile + ":\n" + String.join("\n", lines));
		ProcessBuilder pb = new ProcessBuilder("bash", scriptFile.getAbsolutePath())
				.directory(scriptFile.getAbsoluteFile().getParentFile()).redirectErrorStream(true);
		if (logFile != null)
			pb.redirectOutput(logFile);
		else
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		Process process = pb.start();
		if (runInBackground)
			return 0;
		int status;
		if (timeoutMillis > 0 && !process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			for (String kill : extraKillCommands)
				new ProcessBuilder("bash", "-c", kill).start().waitFor();
			status = -1;
		} else {
			status = process.waitFor();
		}
		if (removeScriptFile)
			scriptFile.renameTo(new File(scriptFile.getPath() + ".script"));
		return status;
	}

	/** writes dir + scriptName and runs it with the shell command in dir */
	public static int runShellScript(String scriptName, String unused, Vector<String> lines, String dirWithTrailingSlash,
			Vector<String> shellCommand) throws IOException, InterruptedException {
		File scriptFile = new File(dirWithTrailingSlash + scriptName);
		setFileContents(scriptFile, lines);
		List<String> command = new ArrayList<>(shellCommand);
		command.add(scriptFile.getAbsolutePath());
		return new ProcessBuilder(command).directory(new File(dirWithTrailingSlash)).inheritIO().start().waitFor();
	}

	/** SLURM is not here: the job runs on this machine */
	public static int runShellScriptViaSlurm(String jobName, File scriptFile, Vector<String> lines, File logFile,
			long timeoutMillis) throws IOException, InterruptedException {
		return runShellScript(scriptFile, lines, logFile, timeoutMillis);
	}

	public static int runShellScriptViaSlurm2(String jobName, File scriptFile, Vector<String> lines)
			throws IOException, InterruptedException {
		return runShellScript(scriptFile, lines, null, 0);
	}

	public static int runShellScriptViaSlurm3(String jobName, File scriptFile, Vector<String> lines, File logFile,
			long timeoutMillis) throws IOException, InterruptedException {
		return runShellScript(scriptFile, lines, logFile, timeoutMillis);
	}
}
