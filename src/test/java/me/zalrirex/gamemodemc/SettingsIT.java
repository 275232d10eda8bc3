/*
 * Checks a server whose config keeps no world disabled and resets the game mode at every change of
 * world, and checks that /gamemode reload picks up edits made to the plug-in's files on disk.
 */
package me.zalrirex.gamemodemc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The settings that change what the jobs do: a reset at every change of world, and /gamemode reload. */
public class SettingsIT {

	static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer("Disabled Worlds: []\nSettings:\n  gamemodeOnWorldChange:\n"
				+ "    keepPlayerGamemode: false\n    resetPlayerGamemodeTo: ADVENTURE\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void changeOfWorldResetsGamemodeWhenNotKept() throws Exception {
		try (TestPlayer ivy = new TestPlayer(server, "Ivy")) {
			ivy.setGameMode(server, 1);
			ivy.enterEndPortal(server);
			// With keepPlayerGamemode false, any change of world sets the mode to ADVENTURE, which
			// is 2.
			ivy.await(() -> ivy.gameMode == 2);
		}
	}

	@Test
	public void reloadRereadsSettingsAndMessages() throws Exception {
		try (TestPlayer gina = new TestPlayer(server, "Gina"); TestPlayer hank = new TestPlayer(server, "Hank")) {
			server.op("Gina");
			// Both files are edited while the server runs; the plug-in is not expected to see the
			// changes until the reload.
			File configFile = new File(server.pluginFolder, "config.yml");
			YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
			config.set("Settings.allowedGamemodes", Arrays.asList("SURVIVAL", "CREATIVE", "ADVENTURE"));
			config.save(configFile);
			File messagesFile = new File(server.pluginFolder, "messages.yml");
			YamlConfiguration messages = YamlConfiguration.loadConfiguration(messagesFile);
			messages.set("Messages.disabledGamemode", "&cSpectator is switched off.");
			messages.save(messagesFile);

			hank.command("/gamemode reload", server.message("noPerms"));
			// Before the reload SPECTATOR is still accepted, since the edit to allowedGamemodes
			// has not been read yet.
			gina.command("/gamemode 3", server.message("setGamemode", "%gamemode%", server.gamemodeName("spectator")));
			assertEquals(3, gina.gameMode);

			gina.command("/gamemode reload", "[LiteGamemode] Plugin reloaded");
			// Going back to survival first keeps the next attempt from getting alreadyGamemode;
			// its reply is not awaited, because the next awaitChat discards every line up to its
			// match.
			gina.chat("/gamemode 0");
			gina.command("/gamemode 3", "[LiteGamemode] Spectator is switched off.");
			assertEquals(0, gina.gameMode);
		}
	}
}
