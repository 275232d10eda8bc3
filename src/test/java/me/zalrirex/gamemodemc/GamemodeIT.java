package me.zalrirex.gamemodemc;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** /gamemode and the listener on a server with SPECTATOR not allowed, the announce on and world_the_end disabled. */
public class GamemodeIT {

	static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer("Disabled Worlds:\n- world_the_end\nSettings:\n  gamemodeCommandsEnabled: true\n"
				+ "  allowedGamemodes: [SURVIVAL, CREATIVE, ADVENTURE]\n  keepFlyingOnGamemodeChange: true\n"
				+ "  globalAnnounceWhenPlayerChangeGM: true\n  gamemodeOnWorldChange:\n"
				+ "    keepPlayerGamemode: true\n    resetPlayerGamemodeTo: SURVIVAL\n"
				+ "    resetGamemodeInDisabledWorlds: true\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	static void op(String name) throws Exception {
		server.command("op " + name);
		server.awaitLog("Opped " + name);
	}

	@Test
	public void playerChangesOwnGamemode() throws Exception {
		try (TestPlayer alice = new TestPlayer(server, "Alice"); TestPlayer bob = new TestPlayer(server, "Bob")) {
			op("Alice");
			String creative = server.gamemodeName("creative");
			alice.chat("/gamemode 1");
			alice.awaitChat(server.message("setGamemode", "%gamemode%", creative));
			assertEquals(1, alice.gameMode);
			String announce = server.message("globalAnnounceWhenPlayerChangeGM", "%player%", "Alice", "%gamemode%",
					creative);
			alice.awaitChat(announce);
			bob.awaitChat(announce);

			alice.chat("/gamemode 1");
			alice.awaitChat(server.message("alreadyGamemode"));
			alice.chat("/gamemode 3");
			alice.awaitChat(server.message("disabledGamemode"));
			alice.chat("/gamemode creative");
			alice.awaitChat(server.message("notNumber"));
			alice.chat("/gamemode 7");
			alice.awaitChat(server.message("commandUsage"));
			alice.chat("/gamemode");
			alice.awaitChat(server.message("commandUsage"));
			assertEquals(1, alice.gameMode);

			alice.fly();
			alice.chat("/gamemode 0");
			alice.awaitChat(server.message("setGamemode", "%gamemode%", server.gamemodeName("survival")));
			alice.chat("/gamemode 0");
			alice.awaitChat(server.message("alreadyGamemode"));
			assertEquals(0, alice.gameMode);
			assertEquals("flying and may fly", 0x06, alice.abilities & 0x06);

			bob.chat("/gamemode 1");
			bob.awaitChat(server.message("noPerms"));
			assertEquals(0, bob.gameMode);
		}
	}

	@Test
	public void adminChangesAnotherPlayersGamemode() throws Exception {
		try (TestPlayer carol = new TestPlayer(server, "Carol"); TestPlayer dave = new TestPlayer(server, "Dave")) {
			op("Carol");
			String adventure = server.gamemodeName("adventure");
			carol.chat("/gamemode Dave 2");
			carol.awaitChat(server.message("playerSetGamemode", "%player%", "Dave", "%gamemode%", adventure));
			dave.awaitChat(server.message("setGamemode", "%gamemode%", adventure));
			assertEquals(2, dave.gameMode);
			carol.chat("/gamemode Dave 2");
			carol.awaitChat(server.message("playerAlreadyGamemode", "%player%", "Dave"));

			server.command("gamemode Dave 1");
			server.awaitLog(server.message("playerSetGamemode", "%player%", "Dave", "%gamemode%",
					server.gamemodeName("creative")));
			dave.awaitChat(server.message("setGamemode", "%gamemode%", server.gamemodeName("creative")));
			assertEquals(1, dave.gameMode);

			carol.chat("/gamemode Nobody 1");
			carol.awaitChat(server.message("playerNotFound", "%player%", "Nobody"));
			carol.chat("/gamemode Dave 1 2");
			carol.awaitChat(server.message("commandUsagePlayer"));
			dave.chat("/gamemode Carol 1");
			dave.awaitChat(server.message("noPerms"));
			dave.chat("/gamemode Carol 1 2");
			dave.awaitChat(server.message("commandUsage"));
			assertEquals(0, carol.gameMode);
		}
	}

	@Test
	public void changeOfWorldIntoDisabledWorldResetsGamemode() throws Exception {
		try (TestPlayer erin = new TestPlayer(server, "Erin")) {
			server.command("minecraft:gamemode 1 Erin");
			erin.await(() -> erin.gameMode == 1);
			erin.enterEndPortal(server);
			erin.await(() -> erin.gameMode == 0);

			erin.chat("/gamemode 1");
			erin.awaitChat(server.message("disabledWorld"));
			server.command("gamemode Erin 1");
			server.awaitLog(server.message("playerDisabledWorld", "%player%", "Erin"));
			assertEquals(0, erin.gameMode);
		}
	}

	@Test
	public void joiningInDisabledWorldResetsGamemode() throws Exception {
		try (TestPlayer frank = new TestPlayer(server, "Frank")) {
			frank.enterEndPortal(server);
			server.command("minecraft:gamemode 1 Frank");
			frank.await(() -> frank.gameMode == 1);
		}
		server.awaitLog("Frank left the game");
		try (TestPlayer frank = new TestPlayer(server, "Frank")) {
			assertEquals(1, frank.dimension);
			frank.await(() -> frank.gameMode == 0);
		}
	}
}
