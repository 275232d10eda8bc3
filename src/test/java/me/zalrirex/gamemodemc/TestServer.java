package me.zalrirex.gamemodemc;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

/** A CraftBukkit 1.8.8 server of its own under target/, with the built plug-in in its plugins/ folder. */
class TestServer implements AutoCloseable {
	final File folder;
	final File pluginFolder;
	final int port;
	private final Process process;
	private final Writer console;
	private final List<String> log = new ArrayList<>();

	/** Starts the server; config, where given, is written as plugins/LiteGamemode/config.yml beforehand. */
	TestServer(String config) throws Exception {
		// Every server gets a fresh folder, so no world, ops or plug-in files carry over.
		folder = Files.createTempDirectory(Paths.get("target"), "server").toFile();
		pluginFolder = new File(folder, "plugins/LiteGamemode");
		pluginFolder.mkdirs();
		// Binds port 0 to get a free port from the system, then releases it for the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		write("eula.txt", "eula=true\n");
		// Offline mode and a compression threshold of -1 let TestPlayer log in without encryption
		// or compression.
		write("server.properties", "online-mode=false\nserver-ip=127.0.0.1\nserver-port=" + port
				+ "\nlevel-type=FLAT\nnetwork-compression-threshold=-1\nspawn-monsters=false\n"
				+ "spawn-animals=false\ngenerate-structures=false\n");
		Files.copy(Paths.get(System.getProperty("plugin.jar")), folder.toPath().resolve("plugins/LiteGamemode.jar"));
		if (config != null) {
			write("plugins/LiteGamemode/config.yml", config);
		}
		// The jar that holds Bukkit on the test classpath is run as the server.
		String host = new File(Bukkit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", host,
				"org.bukkit.craftbukkit.Main", "--nojline", "nogui").directory(folder).redirectErrorStream(true).start();
		console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					synchronized (log) {
						log.add(line);
						log.notifyAll();
					}
				}
			} catch (IOException e) {
				// the server has stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			// On timeout the process is killed rather than left running.
			awaitLine(log, "Done (", 120);
		} catch (AssertionError e) {
			process.destroyForcibly();
			throw e;
		}
	}

	void write(String file, String text) throws IOException {
		Files.write(new File(folder, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a line to the server's console. */
	void command(String line) throws IOException {
		console.write(line + "\n");
		console.flush();
	}

	void op(String name) throws Exception {
		command("op " + name);
		awaitLog("Opped " + name);
	}

	/** Waits for a line of the console's log that contains text; the lines up to it are taken. */
	void awaitLog(String text) throws InterruptedException {
		awaitLine(log, text, 20);
	}

	/** A message of plugins/LiteGamemode/messages.yml as a player reads it: prefixed, placeholders filled, no colours. */
	String message(String key, String... placeholders) {
		YamlConfiguration messages = messages();
		String text = messages.getString("Prefix") + messages.getString("Messages." + key);
		// placeholders are pairs of placeholder and value. An odd count throws on the last one.
		for (int i = 0; i < placeholders.length; i += 2) {
			text = text.replace(placeholders[i], placeholders[i + 1]);
		}
		// Every & is treated as a colour prefix before the colours are stripped.
		return ChatColor.stripColor(text.replace("&", "§"));
	}

	/** The name of a game mode in messages.yml, as %gamemode% puts it in a message. */
	String gamemodeName(String mode) {
		return messages().getString("GamemodesNames." + mode);
	}

	/**
	 * Read afresh on every call, so edits and the plug-in's own writes are always seen.
	 */
	YamlConfiguration messages() {
		return YamlConfiguration.loadConfiguration(new File(pluginFolder, "messages.yml"));
	}

	/**
	 * Lines up to and including the match are removed. A second wait for the same text therefore
	 * needs a new line, and a wait fails if its line came before one already matched.
	 */
	static void awaitLine(List<String> lines, String text, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
		synchronized (lines) {
			while (true) {
				for (int i = 0; i < lines.size(); i++) {
					if (lines.get(i).contains(text)) {
						lines.subList(0, i + 1).clear();
						return;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					fail("No line with \"" + text + "\" in: " + lines);
				}
				// Releases the lock while waiting, so the reader threads can add lines.
				lines.wait(left);
			}
		}
	}

	/** Stops the server as its console's stop does, so that the plug-in is disabled. */
	@Override
	public void close() throws Exception {
		command("stop");
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}
}
