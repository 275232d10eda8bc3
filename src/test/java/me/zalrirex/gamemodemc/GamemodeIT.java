/*
 * Runs /gamemode and the world-change listener against one server that every test in the class
 * shares. Each test joins players under names of its own, so what one test leaves on the server
 * does not meet another's checks. Expected replies are built from the server's messages.yml, so a
 * change of wording there does not break the tests.
 */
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

	@Test
	public void playerChangesOwnGamemode() throws Exception {
		try (TestPlayer alice = new TestPlayer(server, "Alice"); TestPlayer bob = new TestPlayer(server, "Bob")) {
			server.op("Alice");
			String creative = server.gamemodeName("creative");
			alice.command("/gamemode 1", server.message("setGamemode", "%gamemode%", creative));
			assertEquals(1, alice.gameMode);
			String announce = server.message("globalAnnounceWhenPlayerChangeGM", "%player%", "Alice", "%gamemode%",
					creative);
			// With the announce on, the same line reaches the player who changed as well as every
			// other player, here Bob.
			alice.awaitChat(announce);
			bob.awaitChat(announce);

			// Each reply is awaited in turn: already in that mode, SPECTATOR left out of
			// allowedGamemodes, a word where a number is needed, a number past 3, and no argument
			// at all.
			alice.command("/gamemode 1", server.message("alreadyGamemode"));
			alice.command("/gamemode 3", server.message("disabledGamemode"));
			alice.command("/gamemode creative", server.message("notNumber"));
			alice.command("/gamemode 7", server.message("commandUsage"));
			alice.command("/gamemode", server.message("commandUsage"));
			assertEquals(1, alice.gameMode);

			// keepFlyingOnGamemodeChange is on, so flying before leaving creative must survive the
			// switch to survival.
			alice.fly();
			alice.command("/gamemode 0", server.message("setGamemode", "%gamemode%", server.gamemodeName("survival")));
			alice.command("/gamemode 0", server.message("alreadyGamemode"));
			assertEquals(0, alice.gameMode);
			assertEquals("flying and may fly", 0x06, alice.abilities & 0x06);

			bob.command("/gamemode 1", server.message("noPerms"));
			assertEquals(0, bob.gameMode);
		}
	}

	@Test
	public void adminChangesAnotherPlayersGamemode() throws Exception {
		try (TestPlayer carol = new TestPlayer(server, "Carol"); TestPlayer dave = new TestPlayer(server, "Dave")) {
			server.op("Carol");
			String adventure = server.gamemodeName("adventure");
			carol.command("/gamemode Dave 2",
					server.message("playerSetGamemode", "%player%", "Dave", "%gamemode%", adventure));
			dave.awaitChat(server.message("setGamemode", "%gamemode%", adventure));
			assertEquals(2, dave.gameMode);
			carol.command("/gamemode Dave 2", server.message("playerAlreadyGamemode", "%player%", "Dave"));

			String creative = server.gamemodeName("creative");
			// A console command gets its reply in the server log rather than in chat.
			server.command("gamemode Dave 1");
			server.awaitLog(server.message("playerSetGamemode", "%player%", "Dave", "%gamemode%", creative));
			dave.awaitChat(server.message("setGamemode", "%gamemode%", creative));
			assertEquals(1, dave.gameMode);

			carol.command("/gamemode Nobody 1", server.message("playerNotFound", "%player%", "Nobody"));
			// With three arguments an operator gets the usage for another player, while a
			// non-operator gets the plain usage rather than noPerms.
			carol.command("/gamemode Dave 1 2", server.message("commandUsagePlayer"));
			dave.command("/gamemode Carol 1", server.message("noPerms"));
			dave.command("/gamemode Carol 1 2", server.message("commandUsage"));
			assertEquals(0, carol.gameMode);
		}
	}

	@Test
	public void changeOfWorldIntoDisabledWorldResetsGamemode() throws Exception {
		try (TestPlayer erin = new TestPlayer(server, "Erin")) {
			// The vanilla command sets creative without going through the plug-in's checks.
			erin.setGameMode(server, 1);
			// world_the_end is disabled and resetGamemodeInDisabledWorlds is on, so arriving there
			// puts Erin back to SURVIVAL, which is 0.
			erin.enterEndPortal(server);
			erin.await(() -> erin.gameMode == 0);

			erin.command("/gamemode 1", server.message("disabledWorld"));
			server.command("gamemode Erin 1");
			server.awaitLog(server.message("playerDisabledWorld", "%player%", "Erin"));
			assertEquals(0, erin.gameMode);
		}
	}

	@Test
	public void joiningInDisabledWorldResetsGamemode() throws Exception {
		try (TestPlayer frank = new TestPlayer(server, "Frank")) {
			frank.enterEndPortal(server);
			frank.setGameMode(server, 1);
		}
		// Waiting for the quit to show in the log keeps the second login under the same name from
		// racing the first one's logout.
		server.awaitLog("Frank left the game");
		try (TestPlayer frank = new TestPlayer(server, "Frank")) {
			// Dimension 1 is where enterEndPortal takes a player, so Frank rejoined inside the
			// disabled world and must be reset on joining.
			assertEquals(1, frank.dimension);
			frank.await(() -> frank.gameMode == 0);
		}
	}
}
