/*
 * Handles the /acc proxy command for players. "list" shows the channels the caller may receive
 * from or bypass, and "mute" toggles a player's muted flag stored under players.<name>.muted in
 * the players file. The stored flag decides the new value. When the target is online and has
 * PlayerData, the result is written under their current name and both sides are told; otherwise
 * only the file changes and the caller is told. Non-player senders get no reply.
 */
package net.Meldaro.AdvancedChatChannels.commands;

import net.Meldaro.AdvancedChatChannels.Channel;
import net.Meldaro.AdvancedChatChannels.PlayerData;
import net.Meldaro.AdvancedChatChannels.SettingsManager;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ACC extends Command {
	
	public ACC(){
		super("acc");
	}

	/**
	 * The two branches are tested one after the other. An unrecognised first argument matches
	 * neither and gets no reply.
	 */
	public void execute(CommandSender sender, String[] args) {
		
		if (!(sender instanceof ProxiedPlayer))
			return;
		ProxiedPlayer player = (ProxiedPlayer)sender;
		
		if (args.length < 1) {
			player.sendMessage(SettingsManager.getMessage("usage").replace("%usage", "/acc list, /acc mute."));
			return;
		}
		
		if (args[0].equalsIgnoreCase("list")) {
			 player.sendMessage(SettingsManager.getMessage("channels-list"));
			for (Channel channel : Channel.getChannels()){
				// A channel is listed if the player may receive from it or holds its bypass
				// permission; only lacking both hides it.
				if(!channel.hasPermission(player, "receive") && !channel.hasPermissionToBypass(player))
					continue;
				player.sendMessage("- " + ChatColor.translateAlternateColorCodes('&', channel.getDisplayName()));
			}
		}
		
		if (args[0].equalsIgnoreCase("mute")) {
			if (!player.hasPermission("channels.mute")) {
				player.sendMessage(SettingsManager.getMessage("no-permissions"));
				return;
			}
			if (args.length < 2) {
				player.sendMessage(SettingsManager.getMessage("usage").replaceAll("%usage", "/acc mute <player>"));
				return;
			}
			// The target must already have an entry, which PlayerJoin writes on first login. The
			// argument is used verbatim as part of the key.
			if (!SettingsManager.getPlayers().contains("players." + args[1])) {
				player.sendMessage(SettingsManager.getMessage("player-never-logged"));
				return;
			}
			boolean muted = SettingsManager.getPlayers().getBoolean("players." + args[1] + ".muted");
			PlayerData mPa = PlayerData.findPlayerData(BungeeCord.getInstance().getPlayer(args[1]));
			// Flips the stored value. A false or absent flag becomes true, so the first toggle on
			// a player mutes them.
			muted = !muted;
			if (mPa != null) {
				ProxiedPlayer mPlayer = mPa.getPlayer();
				SettingsManager.getPlayers().set("players." + mPlayer.getName() + ".muted", muted);
				SettingsManager.save();
				if (muted) {
					mPlayer.sendMessage(SettingsManager.getMessage("you-have-been-muted"));
					player.sendMessage(SettingsManager.getMessage("player-has-been-muted"));
				}else {
					mPlayer.sendMessage(SettingsManager.getMessage("you-have-been-unmuted"));
					player.sendMessage(SettingsManager.getMessage("player-has-been-unmuted"));
				}
			} else {
				SettingsManager.getPlayers().set("players." + args[1] + ".muted", muted);
				SettingsManager.save();
				player.sendMessage(SettingsManager.getMessage(muted ? "player-has-been-muted" : "player-has-been-unmuted"));
			}
		}
	}

}
