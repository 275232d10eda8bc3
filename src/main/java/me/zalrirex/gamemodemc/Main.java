/*
 * Plugin entry point: on enable it writes the default config, loads the message file through
 * Messages and registers the Events listener, then it handles the gamemode command. The command
 * takes a number 0–3 for the sender, a player name plus a number for admins, or "reload" to reread
 * both files. Each mode change checks the disabled-world list and the allowed-gamemode list, read
 * fresh from the config on every call. All reply text comes from the static strings that Messages
 * builds, so registerMessages must run before any command is handled and again after a reload.
 */
package me.zalrirex.gamemodemc;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
	Logger logger = Logger.getLogger("Minecraft");
	Messages msgs;
	PluginManager pm = getServer().getPluginManager();
	/**
	 * Taken once from getConfig(). reloadConfig swaps in a new FileConfiguration object, so the
	 * reload branch reassigns this field; without that, later reads would still see the old
	 * values.
	 */
	FileConfiguration config = getConfig();
	/**
	 * Scratch lists refilled from the config on each command instead of being cached, so a reload
	 * takes effect at once.
	 */
	List<String> worlds;
	List<String> gamemodes;

	/**
	 * Order matters: the config file must exist before anything reads it, and the message strings
	 * must be built before the command can reply.
	 */
	public void onEnable() {
		registerConfig();
		registerMessages();
		registerEvents();
		logger.log(Level.INFO, String.format("LiteGamemode Enabled! Plugin made special for Stonebridge Servers",
				getDescription().getName(), getDescription().getVersion()));
	}

	public void onDisable() {
		logger.log(Level.INFO,
				String.format("LiteGamemode Disabled!", getDescription().getName(), getDescription().getVersion()));
	}

	void registerEvents() {
		pm.registerEvents(new Events(this), this);
		logger.info("[LiteGamemode] Events loaded!");
	}

	/**
	 * The constructor puts this plugin in Messages' static field, which setup needs for the data
	 * folder. setup must come before loadMessages, because loadMessages reads the configuration
	 * that setup opens.
	 */
	private void registerMessages() {
		msgs = new Messages(this);
		Messages.setup();
		Messages.loadMessages();
		logger.info("[LiteGamemode] Messages loaded!");
	}

	/**
	 * copyDefaults fills keys missing from the file with the values bundled in the jar's
	 * config.yml. saveConfig then writes the result, which creates the file on the first run.
	 */
	public void registerConfig() {
		config.options().copyDefaults(true);
		config.options().copyHeader(true);
		saveConfig();
		logger.info("[LiteGamemode] Config loaded!");
	}

	/**
	 * Dispatches on the number of arguments. More than two gets a usage message: the admin version
	 * for holders of litegamemode.admin, the plain one otherwise. None gets plain usage. One
	 * argument other than "reload" from a player changes the sender's own mode. Two change a named
	 * player's mode. A first argument of "reload" reloads both files.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (cmd.getName().equalsIgnoreCase("gamemode")) {
			// Master switch: when it is false, every form of the command, reload included, only
			// gets commandsDisabled.
			if (config.getBoolean("Settings.gamemodeCommandsEnabled")) {
				if (args.length > 2 && !sender.hasPermission("litegamemode.admin")) {
					sender.sendMessage(Messages.commandUsage);
					return false;
				}
				if (args.length > 2 && sender.hasPermission("litegamemode.admin")) {
					sender.sendMessage(Messages.commandUsagePlayer);
					return false;
				}
				if (args.length == 0) {
					sender.sendMessage(Messages.commandUsage);
					return false;
				}
				// Self path, e.g. "/gamemode 1" from a player. "reload" is excluded here so it
				// falls through to the reload branch at the end.
				if (!args[0].equalsIgnoreCase("reload") && sender instanceof Player && args.length == 1) {
					Player player = (Player) sender;

					worlds = config.getStringList("Disabled Worlds");
					gamemodes = config.getStringList("Settings.allowedGamemodes");

					// The sender's current world is checked before the argument is parsed, so in a
					// disabled world any argument gets disabledWorld.
					if (!(worlds.contains(player.getWorld().getName()))) {
						// Non-integers such as "c" or "2.5" get notNumber. Integers outside 0–3,
						// such as "-1" or "4", get commandUsage.
						if (isNumber(args[0])) {
							Integer gm = Integer.valueOf(args[0]);
							if ((gm >= 0) && (gm <= 3)) {
								// Numbers map in order to SURVIVAL, CREATIVE, ADVENTURE and
								// SPECTATOR. Each case checks, in this order, that the mode is
								// listed in allowedGamemodes, that the sender has that mode's
								// permission, and that they are not already in it. The list match
								// is case-sensitive, so entries must be upper case.
								switch (gm) {
								case 0:
									if (!(gamemodes.contains("SURVIVAL"))) {
										player.sendMessage(Messages.disabledGamemode);
										break;
									}
									if (player.hasPermission("litegamemode.survival")) {
										if (player.getGameMode() != GameMode.SURVIVAL) {
											// Read before setGameMode, because switching to
											// survival or adventure turns flight off and isFlying
											// would then report false.
											Boolean flying = false;
											if (config.getBoolean("Settings.keepFlyingOnGamemodeChange")
													&& player.isFlying()) {
												flying = true;
											}
											player.setGameMode(GameMode.SURVIVAL);
											// The template was already colour-converted in
											// loadMessages; only the substituted mode name still
											// needs & turned into §.
											player.sendMessage(Messages.gamemodeSet.replace("%gamemode%",
													Messages.getMessagesConfig().getString("GamemodesNames.survival")
															.replace("&", "§")));
											// getOnlinePlayers includes the sender, so with
											// announcements on they see both their own
											// confirmation and the broadcast.
											if (config.getBoolean("Settings.globalAnnounceWhenPlayerChangeGM")) {
												for (Player pl : Bukkit.getOnlinePlayers()) {
													pl.sendMessage(Messages.globalAnnounceWhenPlayerChangeGM
															.replace("%player%", player.getName())
															.replace("%gamemode%",
																	Messages.getMessagesConfig()
																			.getString("GamemodesNames.survival")
																			.replace("&", "§")));
												}
											}
											// Flight must be allowed before setFlying(true), which
											// Bukkit rejects otherwise. The fall distance is
											// zeroed so the height gained while flying does not
											// count as a fall on landing.
											if (flying) {
												player.setAllowFlight(true);
												player.setFallDistance(0.0F);
												player.setFlying(true);
											}
											break;
										}
										// Reached only with the permission; if the player is
										// already in the requested mode, nothing changes and the
										// setting is not applied again.
										player.sendMessage(Messages.alreadyGamemode);
										break;
									}
									player.sendMessage(Messages.noPerms);
									break;
								// Same checks as survival, with the creative permission and name
								// key.
								case 1:
									if (!(gamemodes.contains("CREATIVE"))) {
										player.sendMessage(Messages.disabledGamemode);
										break;
									}
									if (player.hasPermission("litegamemode.creative")) {
										if (player.getGameMode() != GameMode.CREATIVE) {
											Boolean flying = false;
											if (config.getBoolean("Settings.keepFlyingOnGamemodeChange")
													&& player.isFlying()) {
												flying = true;
											}
											player.setGameMode(GameMode.CREATIVE);
											player.sendMessage(Messages.gamemodeSet.replace("%gamemode%",
													Messages.getMessagesConfig().getString("GamemodesNames.creative")
															.replace("&", "§")));
											if (config.getBoolean("Settings.globalAnnounceWhenPlayerChangeGM")) {
												for (Player pl : Bukkit.getOnlinePlayers()) {
													pl.sendMessage(Messages.globalAnnounceWhenPlayerChangeGM
															.replace("%player%", player.getName())
															.replace("%gamemode%",
																	Messages.getMessagesConfig()
																			.getString("GamemodesNames.creative")
																			.replace("&", "§")));
												}
											}
											if (flying) {
												player.setAllowFlight(true);
												player.setFallDistance(0.0F);
												player.setFlying(true);
											}
											break;
										}
										player.sendMessage(Messages.alreadyGamemode);
										break;
									}
									player.sendMessage(Messages.noPerms);
									break;
								case 2:
									if (!(gamemodes.contains("ADVENTURE"))) {
										player.sendMessage(Messages.disabledGamemode);
										break;
									}
									if (player.hasPermission("litegamemode.adventure")) {
										if (player.getGameMode() != GameMode.ADVENTURE) {
											Boolean flying = false;
											if (config.getBoolean("Settings.keepFlyingOnGamemodeChange")
													&& player.isFlying()) {
												flying = true;
											}
											player.setGameMode(GameMode.ADVENTURE);
											player.sendMessage(Messages.gamemodeSet.replace("%gamemode%",
													Messages.getMessagesConfig().getString("GamemodesNames.adventure")
															.replace("&", "§")));
											if (config.getBoolean("Settings.globalAnnounceWhenPlayerChangeGM")) {
												for (Player pl : Bukkit.getOnlinePlayers()) {
													pl.sendMessage(Messages.globalAnnounceWhenPlayerChangeGM
															.replace("%player%", player.getName())
															.replace("%gamemode%",
																	Messages.getMessagesConfig()
																			.getString("GamemodesNames.adventure")
																			.replace("&", "§")));
												}
											}
											if (flying) {
												player.setAllowFlight(true);
												player.setFallDistance(0.0F);
												player.setFlying(true);
											}
											break;
										}
										player.sendMessage(Messages.alreadyGamemode);
										break;
									}
									player.sendMessage(Messages.noPerms);
									break;
								// Spectator follows the same pattern; as the last case it needs no
								// break.
								case 3:
									if (!(gamemodes.contains("SPECTATOR"))) {
										player.sendMessage(Messages.disabledGamemode);
										break;
									}
									if (player.hasPermission("litegamemode.spectator")) {
										if (player.getGameMode() != GameMode.SPECTATOR) {
											Boolean flying = false;
											if (config.getBoolean("Settings.keepFlyingOnGamemodeChange")
													&& player.isFlying()) {
												flying = true;
											}
											player.setGameMode(GameMode.SPECTATOR);
											player.sendMessage(Messages.gamemodeSet.replace("%gamemode%",
													Messages.getMessagesConfig().getString("GamemodesNames.spectator")
															.replace("&", "§")));
											if (config.getBoolean("Settings.globalAnnounceWhenPlayerChangeGM")) {
												for (Player pl : Bukkit.getOnlinePlayers()) {
													pl.sendMessage(Messages.globalAnnounceWhenPlayerChangeGM
															.replace("%player%", player.getName())
															.replace("%gamemode%",
																	Messages.getMessagesConfig()
																			.getString("GamemodesNames.spectator")
																			.replace("&", "§")));
												}
											}
											if (flying) {
												player.setAllowFlight(true);
												player.setFallDistance(0.0F);
												player.setFlying(true);
											}
											break;
										}
										player.sendMessage(Messages.alreadyGamemode);
										break;
									}
									player.sendMessage(Messages.noPerms);
								}

							} else {
								player.sendMessage(Messages.commandUsage);
							}
						} else {
							player.sendMessage(Messages.notNumber);
						}
					} else {
						player.sendMessage(Messages.disabledWorld);
					}
					// Every self-path outcome has sent its own message by now, so the method ends
					// here.
					return false;
				}
				// Admin path, e.g. "/gamemode Steve 3". Only litegamemode.admin is checked, not
				// the per-mode permissions. The disabled-world check uses the target's world, not
				// the sender's, and no global announcement is sent.
				if (args.length == 2) {
					if (sender.hasPermission("litegamemode.admin")) {
						// getPlayer looks up online players only, so an offline name leads to
						// playerNotFound.
						if (Bukkit.getPlayer(args[0]) != null) {
							worlds = config.getStringList("Disabled Worlds");
							gamemodes = config.getStringList("Settings.allowedGamemodes");
							Player player = Bukkit.getPlayer(args[0]);

							if (!(worlds.contains(player.getWorld().getName()))) {
								if (isNumber(args[1])) {
									Integer gm = Integer.valueOf(args[1]);

									if ((gm >= 0) && (gm <= 3)) {
										switch (gm) {
										case 0:
											if (!(gamemodes.contains("SURVIVAL"))) {
												sender.sendMessage(Messages.disabledGamemode);
												break;
											}
											if (player.getGameMode() != GameMode.SURVIVAL) {
												Boolean flying = false;
												if (config.getBoolean("Settings.keepFlyingOnGamemodeChange")
														&& player.isFlying()) {
													flying = true;
												}
												player.setGameMode(GameMode.SURVIVAL);
												player.sendMessage(Messages.gamemodeSet.replace("%gamemode%",
														Messages.getMessagesConfig().getString("GamemodesNames.survival")
																.replace("&", "§")));
												// Here & is replaced after the placeholders are
												// filled in, so colour codes inside the mode name
												// and the player name are converted too.
												sender.sendMessage(
														Messages.playerGamemodeSet
																.replace("%gamemode%",
																		Messages.getMessagesConfig()
																				.getString("GamemodesNames.survival"))
																.replace("%player%", player.getName())
																.replace("&", "§"));
												if (flying) {
													player.setAllowFlight(true);
													player.setFallDistance(0.0F);
													player.setFlying(true);
												}
												break;
											}
											// The target is already in the requested mode: only
											// the sender is told, and the target gets no message.
											sender.sendMessage(Messages.playerAlreadyGamemode.replace("%player%",
													player.getName()));
											break;
										case 1:
											if (!(gamemodes.contains("CREATIVE"))) {
												sender.sendMessage(Messages.disabledGamemode);
												break;
											}
											if (player.getGameMode() != GameMode.CREATIVE) {
												Boolean flying = false;
												if (config.getBoolean("Settings.keepFlyingOnGamemodeChange")
														&& player.isFlying()) {
													flying = true;
												}
												player.setGameMode(GameMode.CREATIVE);
												player.sendMessage(Messages.gamemodeSet.replace("%gamemode%",
														Messages.getMessagesConfig().getString("GamemodesNames.creative")
																.replace("&", "§")));
												sender.sendMessage(
														Messages.playerGamemodeSet
																.replace("%gamemode%",
																		Messages.getMessagesConfig()
																				.getString("GamemodesNames.creative"))
																.replace("%player%", player.getName())
																.replace("&", "§"));
												if (flying) {
													player.setAllowFlight(true);
													player.setFallDistance(0.0F);
													player.setFlying(true);
												}
												break;
											}
											sender.sendMessage(Messages.playerAlreadyGamemode.replace("%player%",
													player.getName()));
											break;
										case 2:
											if (!(gamemodes.contains("ADVENTURE"))) {
												sender.sendMessage(Messages.disabledGamemode);
												break;
											}
											if (player.getGameMode() != GameMode.ADVENTURE) {
												Boolean flying = false;
												if (config.getBoolean("Settings.keepFlyingOnGamemodeChange")
														&& player.isFlying()) {
													flying = true;
												}
												player.setGameMode(GameMode.ADVENTURE);
												player.sendMessage(Messages.gamemodeSet.replace("%gamemode%",
														Messages.getMessagesConfig().getString("GamemodesNames.adventure")
																.replace("&", "§")));
												sender.sendMessage(
														Messages.playerGamemodeSet
																.replace("%gamemode%",
																		Messages.getMessagesConfig()
																				.getString("GamemodesNames.adventure"))
																.replace("%player%", player.getName())
																.replace("&", "§"));
												if (flying) {
													player.setAllowFlight(true);
													player.setFallDistance(0.0F);
													player.setFlying(true);
												}
												break;
											}
											sender.sendMessage(Messages.playerAlreadyGamemode.replace("%player%",
													player.getName()));
											break;
										case 3:
											if (!(gamemodes.contains("SPECTATOR"))) {
												sender.sendMessage(Messages.disabledGamemode);
												break;
											}
											if (player.getGameMode() != GameMode.SPECTATOR) {
												Boolean flying = false;
												if (config.getBoolean("Settings.keepFlyingOnGamemodeChange")
														&& player.isFlying()) {
													flying = true;
												}
												player.setGameMode(GameMode.SPECTATOR);
												player.sendMessage(Messages.gamemodeSet.replace("%gamemode%",
														Messages.getMessagesConfig().getString("GamemodesNames.spectator")
																.replace("&", "§")));
												sender.sendMessage(
														Messages.playerGamemodeSet
																.replace("%gamemode%",
																		Messages.getMessagesConfig()
																				.getString("GamemodesNames.spectator"))
																.replace("%player%", player.getName())
																.replace("&", "§"));
												if (flying) {
													player.setAllowFlight(true);
													player.setFallDistance(0.0F);
													player.setFlying(true);
												}
												break;
											}
											sender.sendMessage(Messages.playerAlreadyGamemode.replace("%player%",
													player.getName()));
										}

									} else {
										// Out-of-range numbers get the admin usage message rather
										// than the plain one.
										sender.sendMessage(Messages.commandUsagePlayer);
									}
								} else {
									sender.sendMessage(Messages.notNumber);
								}
							} else {
								sender.sendMessage(Messages.playerDisabledWorld.replace("%player%", player.getName()));
							}
						} else {
							sender.sendMessage(Messages.playerNotFound.replace("%player%", args[0]));
						}
					} else {
						sender.sendMessage(Messages.noPerms);
					}

				}
				// Checked last and regardless of argument count. The config must be reloaded and
				// reassigned before Messages.setup and loadMessages rebuild the strings, since
				// those read messages.yml afresh.
				if (args[0].equalsIgnoreCase("reload")) {
					if (sender.hasPermission("litegamemode.admin")) {
						reloadConfig();
						config = getConfig();
						Messages.setup();
						Messages.loadMessages();
						sender.sendMessage("§8[§aLiteGamemode§8] §fPlugin reloaded");
					} else {
						sender.sendMessage(Messages.noPerms);
					}
				}
			} else {
				sender.sendMessage(Messages.commandsDisabled);
			}

		}
		return false;
	}

	/**
	 * parseInt accepts an optional sign and rejects values outside the int range, so "-2" passes
	 * (then fails the 0–3 check) while "2147483648" returns false.
	 */
	public boolean isNumber(String s) {
		try {
			Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;
	}

}
