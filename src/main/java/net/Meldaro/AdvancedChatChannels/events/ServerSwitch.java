/*
 * After a player moves to another backend server, tries to place them in a channel that fits the
 * new server, then reports their current channel. The channel bound to the new server's name is
 * tried first and the one bound to "global" is the fallback, both through Channel.tryToConnect.
 * This happens whenever tryToConnectToProperChannel is set. It happens again if the current
 * channel still covers neither the new server nor global.
 */
package net.Meldaro.AdvancedChatChannels.events;

import net.Meldaro.AdvancedChatChannels.Channel;
import net.Meldaro.AdvancedChatChannels.PlayerData;
import net.Meldaro.AdvancedChatChannels.SettingsManager;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ServerSwitch implements Listener {
	
	@EventHandler
	public void onServerSwitch(ServerSwitchEvent e){
		
		ProxiedPlayer player = e.getPlayer();
		PlayerData pa = PlayerData.findPlayerData(player);
		
		Channel properChannel = Channel.findChannelByServer(player.getServer().getInfo().getName());
		Channel global = Channel.findChannelByServer("global");
		
		if (SettingsManager.tryToConnectToProperChannel){
			if(properChannel != null)
				properChannel.tryToConnect(false, player, true);
			if(global != null){
				// Global is tried only if the player did not end up in the server's own channel,
				// for example when no such channel exists.
				if(pa.getChannel() != properChannel)
					global.tryToConnect(true, player, false);
			}
		}
		
		Boolean isInServer = false;
		
		// Only the channel identical to the player's current one is examined. It covers the new
		// server if any entry equals the server name ignoring case, or is "global".
		for(Channel channel : Channel.getChannels()){
			if(pa.getChannel() == channel)
				for(String serverName : channel.getServerNames()){
					if(player.getServer().getInfo().getName().equalsIgnoreCase(serverName) || serverName.equalsIgnoreCase("global"))
						isInServer = true;
				}
		}
		
		if(isInServer == false){
			if(properChannel != null)
				properChannel.tryToConnect(false, player, true);
			if(global != null && (properChannel == null || pa.getChannel() != properChannel))
				global.tryToConnect(true, player, false);
		}
		
		// Assumes the player has a channel by this point.
		player.sendMessage(ChatColor.translateAlternateColorCodes('&', SettingsManager.getMessage("your-channel").replace("%channel", pa.getChannel().getDisplayName())));
	}

}
