/*
 * Keeps a player's game mode in line with the config when they join or change worlds. Each handler
 * rereads the config at event time, so edits picked up by a reload apply at once. The target mode
 * name under Settings.gamemodeOnWorldChange.resetPlayerGamemodeTo must be an exact GameMode
 * constant such as SURVIVAL, or GameMode.valueOf throws.
 */
package me.zalrirex.gamemodemc;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class Events implements Listener {

	Main plugin;
	/**
	 * Refilled from the config on every event rather than kept between events.
	 */
	List<String> disabledWorlds;

	public Events(Main pl) {
		this.plugin = pl;
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onWorldChange(PlayerChangedWorldEvent event) {
		// The event fires after the move, so p.getWorld() is the destination world.
		disabledWorlds = plugin.getConfig().getStringList("Disabled Worlds");
		Player p = event.getPlayer();
		// With keepPlayerGamemode false, every world change resets the mode. Otherwise only
		// arriving in a disabled world does, and only if resetGamemodeInDisabledWorlds is on.
		if (!plugin.getConfig().getBoolean("Settings.gamemodeOnWorldChange.keepPlayerGamemode")) {
			p.setGameMode(GameMode.valueOf(
					plugin.getConfig().getString("Settings.gamemodeOnWorldChange.resetPlayerGamemodeTo")));
		} else {
			if (plugin.getConfig().getBoolean("Settings.gamemodeOnWorldChange.resetGamemodeInDisabledWorlds")
					&& disabledWorlds.contains(p.getWorld().getName())) {
				p.setGameMode(GameMode.valueOf(
						plugin.getConfig().getString("Settings.gamemodeOnWorldChange.resetPlayerGamemodeTo")));
			}
		}
	}

	@EventHandler(priority = EventPriority.NORMAL)
	public void onJoin(PlayerJoinEvent event) {
		disabledWorlds = plugin.getConfig().getStringList("Disabled Worlds");
		Player p = event.getPlayer();
		// Joining uses the same world-change keys, so a player who logs in inside a disabled world
		// is reset just as if they had moved there.
		if (plugin.getConfig().getBoolean("Settings.gamemodeOnWorldChange.resetGamemodeInDisabledWorlds")
				&& disabledWorlds.contains(p.getWorld().getName())) {
			p.setGameMode(GameMode.valueOf(
					plugin.getConfig().getString("Settings.gamemodeOnWorldChange.resetPlayerGamemodeTo")));
		}
	}
}
