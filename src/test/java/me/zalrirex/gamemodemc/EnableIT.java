/*
 * Starts a server with no config of its own, stops it, then reads its log and the files the
 * plug-in left behind. The log must show config, messages and events loaded in that order before
 * the enable line, and the disable line after it.
 */
package me.zalrirex.gamemodemc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Test;

public class EnableIT {

	@Test
	public void enablesWritesItsFilesAndDisablesOnStop() throws Exception {
		TestServer server = new TestServer(null);
		// Closing first lets the stop finish, so the disable line is already in the log when it is
		// read.
		server.close();
		String log = new String(Files.readAllBytes(new File(server.folder, "logs/latest.log").toPath()),
				StandardCharsets.UTF_8);
		int config = log.indexOf("[LiteGamemode] Config loaded!");
		int messages = log.indexOf("[LiteGamemode] Messages loaded!");
		int events = log.indexOf("[LiteGamemode] Events loaded!");
		int enabled = log.indexOf("LiteGamemode Enabled!");
		assertTrue(log, 0 <= config && config < messages && messages < events && events < enabled);
		assertTrue(log, log.indexOf("LiteGamemode Disabled!") > enabled);

		// No config was given, so this file is the one the plug-in wrote itself.
		YamlConfiguration written = YamlConfiguration.loadConfiguration(new File(server.pluginFolder, "config.yml"));
		assertEquals("SURVIVAL", written.getString("Settings.gamemodeOnWorldChange.resetPlayerGamemodeTo"));
		assertEquals(4, written.getStringList("Settings.allowedGamemodes").size());
		assertTrue(written.isList("Disabled Worlds"));
		assertEquals("[LiteGamemode] Your gamemode is now Creative.",
				server.message("setGamemode", "%gamemode%", server.gamemodeName("creative")));
	}
}
