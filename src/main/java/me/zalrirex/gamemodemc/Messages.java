/*
 * Holds the plugin's chat text as static state shared with Main. setup opens messages.yml in the
 * plugin's data folder, attaches the copy bundled in the jar as defaults, and writes any missing
 * keys back to disk. loadMessages then turns each entry into a ready-to-send string. Calls must go
 * constructor, setup, loadMessages: setup reads the static plugin field, and loadMessages reads
 * the configuration that setup loaded.
 */
package me.zalrirex.gamemodemc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Messages {

	/**
	 * The live messages.yml contents; Main also reads it directly for the GamemodesNames entries.
	 */
	static FileConfiguration MessagesConfig;
	static File messagesFile;

	static Main plugin;

	static String prefix;
	static String commandsDisabled;
	static String commandUsage;
	static String disabledWorld;
	static String notNumber;
	static String disabledGamemode;
	static String gamemodeSet;
	static String playerDisabledWorld;
	static String noPerms;
	static String playerGamemodeSet;
	static String playerNotFound;
	static String alreadyGamemode;
	static String playerAlreadyGamemode;
	static String commandUsagePlayer;
	static String globalAnnounceWhenPlayerChangeGM;

	/**
	 * Only stores the plugin statically; every later call is static and depends on it.
	 */
	public Messages(Main pl) {
		Messages.plugin = pl;
	}

	public static void setup() {
		messagesFile = new File(plugin.getDataFolder(), "messages.yml");
		// If the file does not exist yet, loadConfiguration gives an empty configuration, so on
		// the first run the save below writes out every bundled default.
		MessagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
		Messages.reloadMessagesConfig();
		Messages.getMessagesConfig().options().copyDefaults(true);
		saveMessagesConfig();
	}

	/**
	 * Despite the name, it does not reread the file on disk; it only attaches the bundled
	 * messages.yml as defaults. If the jar has no such resource, no defaults are set.
	 */
	public static void reloadMessagesConfig() {
		InputStream defaultMessagesStream = plugin.getResource("messages.yml");
		if (defaultMessagesStream != null) {
			YamlConfiguration defaultMessages = YamlConfiguration.loadConfiguration(defaultMessagesStream);
			MessagesConfig.setDefaults(defaultMessages);
		}
	}

	public static void saveMessagesConfig() {
		try {
			// On an IOException the error is logged and the in-memory configuration is still used,
			// even though the file may not have been written.
			MessagesConfig.save(messagesFile);
		} catch (IOException ex) {
			Logger.getLogger("Minecraft").log(Level.INFO, "[LiteGamemode] " + "Error with saving messages config: "
					+ ex.getClass() + ":" + ex.getMessage());
		}
	}

	public static FileConfiguration getMessagesConfig() {
		return MessagesConfig;
	}

	/**
	 * getString falls back to the bundled default when the file lacks a key. Each message gets the
	 * prefix in front and every & turned into §, the Minecraft colour-code character. For example,
	 * a prefix "&8[LG] " and a message "&cNo permission" become "§8[LG] §cNo permission". A key
	 * found in neither the file nor the defaults gives null, and the replace call then throws.
	 */
	public static void loadMessages() {
		FileConfiguration msgs = Messages.getMessagesConfig();
		prefix = msgs.getString("Prefix").replace("&", "§");
		noPerms = prefix + msgs.getString("Messages.noPerms").replace("&", "§");
		commandsDisabled = prefix + msgs.getString("Messages.commandsDisabled").replace("&", "§");
		commandUsage = prefix + msgs.getString("Messages.commandUsage").replace("&", "§");
		commandUsagePlayer = prefix + msgs.getString("Messages.commandUsagePlayer").replace("&", "§");
		alreadyGamemode = prefix + msgs.getString("Messages.alreadyGamemode").replace("&", "§");
		playerAlreadyGamemode = prefix + msgs.getString("Messages.playerAlreadyGamemode").replace("&", "§");
		disabledWorld = prefix + msgs.getString("Messages.disabledWorld").replace("&", "§");
		playerDisabledWorld = prefix + msgs.getString("Messages.playerDisabledWorld").replace("&", "§");
		notNumber = prefix + msgs.getString("Messages.notNumber").replace("&", "§");
		disabledGamemode = prefix + msgs.getString("Messages.disabledGamemode").replace("&", "§");
		gamemodeSet = prefix + msgs.getString("Messages.setGamemode").replace("&", "§");
		playerGamemodeSet = prefix + msgs.getString("Messages.playerSetGamemode").replace("&", "§");
		playerNotFound = prefix + msgs.getString("Messages.playerNotFound").replace("&", "§");
		globalAnnounceWhenPlayerChangeGM = prefix + msgs.getString("Messages.globalAnnounceWhenPlayerChangeGM").replace("&", "§");
	}

}
