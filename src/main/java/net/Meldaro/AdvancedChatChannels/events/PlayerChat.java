/*
 * Replaces the proxy's normal chat forwarding with channel routing. Each non-command chat line
 * from a player is cancelled and then re-sent to online players within the sender's channel scope.
 * The sender must be unmuted, hold the channel's send permission, and be on one of the channel's
 * servers, unless the channel lists "global" or the sender has bypass. Each recipient gets at most
 * one copy, built from the channel template and the sender's group prefix.
 */
package net.Meldaro.AdvancedChatChannels.events;

import net.Meldaro.AdvancedChatChannels.PlayerData;
import net.Meldaro.AdvancedChatChannels.SettingsManager;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerChat implements Listener{
	
	@EventHandler
	public void onPlayerChat(ChatEvent e){
		// Commands pass through untouched, so the proxy and backend servers still handle them.
		if(!(e.getSender() instanceof ProxiedPlayer) || e.getMessage().startsWith("/"))
			return;
			// Cancelling stops the original line from reaching the backend server, so the only
			// copies players see are the ones sent below.
			e.setCancelled(true);
			ProxiedPlayer player = (ProxiedPlayer)e.getSender();
			// Used without a null check, so this relies on PlayerJoin having created data for
			// every connected player.
			PlayerData pa = PlayerData.findPlayerData(player);
			
			if(pa.isMuted()){
				player.sendMessage(SettingsManager.getMessage("you-are-muted"));
				return;
			}
			if(!pa.getChannel().hasPermission(player, "send")){
				player.sendMessage(SettingsManager.getMessage("no-permissions"));
				return;
			}
			
			boolean inServer = false;
			for(String serverName : pa.getChannel().getServerNames()){
				if(serverName.equalsIgnoreCase(player.getServer().getInfo().getName()) || serverName.equalsIgnoreCase("global"))
					inServer = true;
			}
			if((inServer == false) && !pa.getChannel().hasPermissionToBypass(player)){
				player.sendMessage(SettingsManager.getMessage("wrong-server"));
				return;
			}
			for(ProxiedPlayer p : BungeeCord.getInstance().getPlayers()) {
				boolean bypass = false;
				if(pa.getChannel().hasPermissionToBypass(p))
					bypass = true;
				for(String serverName : pa.getChannel().getServerNames()){
					// A recipient qualifies on the first matching server entry. The break after
					// sending, or after a failed receive check, ensures at most one copy per
					// recipient, and a recipient without receive permission is skipped entirely.
					if(((serverName.equalsIgnoreCase("global")) || (serverName.equalsIgnoreCase(p.getServer().getInfo().getName())) || bypass)) {
						if (!pa.getChannel().hasPermission(p, "receive"))
							break;
						String message = pa.getChannel().getMessage();
						if (message.equalsIgnoreCase("none")) 
							message = SettingsManager.getMessage("default-message");
						String prefix = "";
						// Groups are scanned in key order and each match overwrites prefix, so the
						// last matching group wins. A group matches through its
						// channels.prefix.<group> permission or by listing the sender's name,
						// ignoring case. With no match the prefix stays empty.
						for(String groupName : SettingsManager.getConfig().getSection("groups").getKeys()) {
							if(player.hasPermission("channels.prefix." + groupName))
								prefix = ChatColor.translateAlternateColorCodes('&', SettingsManager.getConfig().getString("groups." + groupName + ".prefix"));
							for(String userName : SettingsManager.getConfig().getStringList("groups." + groupName + ".users")) {
								if(userName.equalsIgnoreCase(player.getName()))
									prefix = ChatColor.translateAlternateColorCodes('&', SettingsManager.getConfig().getString("groups." + groupName + ".prefix"));
							}
						}
						message = message.replace("%player", player.getDisplayName()).replace("%channel", pa.getChannel().getDisplayName()).replace("%message", e.getMessage()).replace("%prefix", prefix);
						p.sendMessage(message);
						break;
					}
				}
			}
	}

}
